package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;

public final class SetLastCmd {
    
    private SetLastCmd() {}

    /** Emit the command recorder used by popup/retry flows. */
    public static void emit(ScriptWriter w) {

        w.appendLine("def GL_SET_LAST_CMD(kind, cmd, arg):");
        // Never overwrite while retrying (avoids “last cmd” drift during a re-send)
        w.ifCondition("_hidden_SYS_GRIPLINK_IN_RETRY == True");
            w.appendLine("return None");
        w.end();

        // Fast path: identical kind/cmd/arg (params are not compared)
        w.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == kind and _hidden_SYS_GRIPLINK_LAST_CMD == cmd and _hidden_SYS_GRIPLINK_LAST_ARG == arg");
            w.appendLine("return None");
        w.end();

        // Record new “last command”
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_KIND = kind");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_CMD  = cmd");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_ARG  = arg");
        w.end();
    }
}

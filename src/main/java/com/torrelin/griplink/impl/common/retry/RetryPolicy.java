package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;

/**
 * Emits GL_SHOULD_RETRY, which GL_POPUP_RETRY and GL_BUILD_RETRY_HINT both consult.
 */
public class RetryPolicy {

    private RetryPolicy() {}

    public static void emit(ScriptWriter w) {
        // Policy: decide whether we enter the interactive retry loop or do a single popup.
        w.appendLine("def GL_SHOULD_RETRY(kind, errcat):");
        w.appendLine("# Decide if we should enter the retry loop based on last command and error category");
        w.appendLine("# Returns True  → retry loop allowed");
        w.appendLine("# Returns False → single popup only (no retry loop)");

        // Checked first, so a send failure allows a retry even for GRIP and FLEXGRIPF.
        w.ifCondition("errcat == \"SNDFAIL\"");
            w.appendLine("return True");
        w.end();

        // GRIP/FLEXGRIPF: no retry loop
        w.ifCondition("kind == \"GRIP\" or kind == \"FLEXGRIPF\"");
            w.appendLine("return False");
        w.end();

            // All other kinds: retry allowed
            w.appendLine("return True");
        w.appendLine("end");
    }
    
}

/*
 * Writes URScript global declarations for the retry flow: the last recorded command (kind, command
 * text, argument and up to three parameters), flags for an active retry, a failed retry and a
 * pending socket drain, and the last error category. Every global starts empty, zero or False, and
 * the retry helpers, the recorder and the socket sync functions read and set them.
 */
package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;

public final class RetryGlobals {

    private RetryGlobals() {}

    /** Emit global retry/drain state. */
    public static void emit(ScriptWriter w) {
        // Globals driving the retry pipeline and drain behavior
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_KIND = \"\"");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_CMD  = \"\"");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_ARG  = \"\"");
        // A count of 0 makes a QUERY replay send an empty parameter list.
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_COUNT = 0");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_1 = 0");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_2 = 0");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_3 = 0");
        w.appendLine("global _hidden_SYS_GRIPLINK_IN_RETRY = False");
        w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = False");
        w.appendLine("global _hidden_SYS_GRIPLINK_DRAIN_NEXT = False");
        w.appendLine("global _hidden_SYS_GRIPLINK_LAST_ERRCAT = \"\"");
    }
}

/*
 * Emits three URScript functions built on the retry globals. GL_RETRY_LAST replays the recorded
 * command according to its kind; GL_POPUP_RETRY shows a popup and keeps replaying until the replay
 * succeeds, unless GL_SHOULD_RETRY refuses; GL_POPUP_RETRY_ERRCODE appends an error code and its
 * name to a message and delegates to GL_POPUP_RETRY. The script must also define GL_QUERY,
 * GL_FUNC_RAW, GL_ASSIGN and GL_SHOULD_RETRY.
 */
package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;

import java.util.ResourceBundle;

public final class RetryHelpers {

    private RetryHelpers() {}

    public static void emit(final ScriptWriter w, final ResourceBundle labels) {
        // GL_RETRY_LAST(): replays last command (exact param count for 0/1/2/3)
        w.appendLine("def GL_RETRY_LAST():");

        // QUERY replay: honor exact param count (0/1/2/3)
        w.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"QUERY\"");
            // A count of zero or less sends no parameters, and any count above 2 reaches the else
            // branch, which sends all three.
            w.ifCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT <= 0");
                w.appendLine("return GL_QUERY(_hidden_SYS_GRIPLINK_LAST_CMD, [], _hidden_SYS_GRIPLINK_LAST_ARG)");
            w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT == 1");
                w.appendLine("return GL_QUERY(_hidden_SYS_GRIPLINK_LAST_CMD, [_hidden_SYS_GRIPLINK_LAST_PARAM_1], _hidden_SYS_GRIPLINK_LAST_ARG)");
            w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT == 2");
            w.appendLine("return GL_QUERY(_hidden_SYS_GRIPLINK_LAST_CMD, [_hidden_SYS_GRIPLINK_LAST_PARAM_1, _hidden_SYS_GRIPLINK_LAST_PARAM_2], _hidden_SYS_GRIPLINK_LAST_ARG)");
            w.elseCondition();
                w.appendLine("return GL_QUERY(_hidden_SYS_GRIPLINK_LAST_CMD, [_hidden_SYS_GRIPLINK_LAST_PARAM_1, _hidden_SYS_GRIPLINK_LAST_PARAM_2, _hidden_SYS_GRIPLINK_LAST_PARAM_3], _hidden_SYS_GRIPLINK_LAST_ARG)");
            w.end();
        // RAW/MULTIPORT → RAW replay
        w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"RAW\" or _hidden_SYS_GRIPLINK_LAST_KIND == \"MULTIPORT\"");
            // MULTIPORT commands are replayed the same way as RAW ones.
            w.appendLine("return GL_FUNC_RAW(_hidden_SYS_GRIPLINK_LAST_CMD, _hidden_SYS_GRIPLINK_LAST_ARG)");
        // ASSIGN replay: the recorded cmd is attribute=value, and the reply is the attribute's echo,
        // not ACK
        w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"ASSIGN\"");
            // Splits the recorded attribute=value at the first '='; for "FORCE=50", eqs_pos is 5,
            // the attribute is str_sub(cmd, 0, 5) = "FORCE" and the value is str_sub(cmd, 6,
            // 8-5-1) = "50".
            w.assign("eqs_pos", "str_find(_hidden_SYS_GRIPLINK_LAST_CMD, \"=\")");
            w.appendLine("return GL_ASSIGN(str_sub(_hidden_SYS_GRIPLINK_LAST_CMD, 0, eqs_pos), str_sub(_hidden_SYS_GRIPLINK_LAST_CMD, eqs_pos+1, str_len(_hidden_SYS_GRIPLINK_LAST_CMD)-eqs_pos-1), _hidden_SYS_GRIPLINK_LAST_ARG)");
        // CONNECT replay (assumes port 10001)
        w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"CONNECT\"");
            // The host comes from LAST_CMD and the socket name from LAST_ARG; the port is always
            // 10001.
            w.appendLine("return socket_open(_hidden_SYS_GRIPLINK_LAST_CMD, 10001, _hidden_SYS_GRIPLINK_LAST_ARG)");
        w.elseCondition();
            // An unrecognized kind counts as a failed replay, so GL_POPUP_RETRY shows its popup
            // again.
            w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
            w.appendLine("return None");
        w.end();
        // The first end closes the kind chain and the second closes the function.
        w.end();

        // GL_POPUP_RETRY(...): shared GUI+retry core; returns final result or ""
        w.appendLine("def GL_POPUP_RETRY(msg, title, warn, err, block):");
            // If policy says no retry for this (kind, errcat), show once and bail
            w.ifCondition("GL_SHOULD_RETRY(_hidden_SYS_GRIPLINK_LAST_KIND, _hidden_SYS_GRIPLINK_LAST_ERRCAT) == False");
                // GRIP/FLEXGRIPF: halt after the popup
                w.appendLine("popup(msg, title, warn, err, block)");
                // Once this single popup has been shown, GRIP and FLEXGRIPF halt the program;
                // since GL_SHOULD_RETRY allows the loop for error category SNDFAIL, those kinds
                // halt only on other categories.
                w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
                w.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"GRIP\" or _hidden_SYS_GRIPLINK_LAST_KIND == \"FLEXGRIPF\"");
                    w.appendLine("halt");
                w.end();
                w.appendLine("return \"\"");
            w.end();
            // The loop ends only by a return, so a command that keeps failing keeps bringing the
            // popup back.
            w.whileCondition("True");
                w.appendLine("popup(msg, title, warn, err, block)");
                w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = False");
                // While IN_RETRY is True, GL_SET_LAST_CMD records nothing and the socket sync
                // helpers drain and scan; it is cleared right after the replay.
                w.appendLine("global _hidden_SYS_GRIPLINK_IN_RETRY = True");
                w.assign("r", "GL_RETRY_LAST()");
                w.appendLine("global _hidden_SYS_GRIPLINK_IN_RETRY = False");
    
                // CONNECT: ok ⇒ exit loop; fail ⇒ mark RETRY_FAILED and loop again
            w.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"CONNECT\"");
                // A CONNECT replay counts as successful only when socket_open returns True.
                w.ifCondition("r == True");
                    w.appendLine("return True");
                w.elseCondition();
                    w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
                w.end();
            w.elseCondition();
                // Other kinds: result OK ⇒ return; not OK ⇒ mark fail and loop again
                w.ifCondition("_hidden_SYS_GRIPLINK_RETRY_FAILED == False");
                    w.appendLine("return r");
                w.elseCondition();
                    w.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
                w.end();
            w.end();
        w.end();
    w.end();

        // GL_POPUP_RETRY_ERRCODE(...): builds " (code: errname)" and delegates
        w.appendLine("def GL_POPUP_RETRY_ERRCODE(base, title, code, warn, err, block):");
            // Builds base + " (" + code + ": " + err_to_str(code) + ")" step by step.
            w.assign("m", "str_cat(base, \" (\")");
            w.assign("m", "str_cat(m, code)");
            w.assign("m", "str_cat(m, \": \")");
            w.assign("m", "str_cat(m, err_to_str(code))");
            w.assign("m", "str_cat(m, \")\")");
            w.appendLine("return GL_POPUP_RETRY(m, title, warn, err, block)");
        w.end();
    }
}

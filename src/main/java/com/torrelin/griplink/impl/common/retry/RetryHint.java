package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.common.util.ScriptText;

import java.util.ResourceBundle;

/**
 * Centralized emission of the "last command" retry hint builder.
 *
 * ! Contract
 * - Emits: GL_BUILD_RETRY_HINT(), which constructs a single-line hint
 *   using the prefix text from localeResources and the last command info globals.
 * - Output: String to be inserted into a popup message.
 * - Honors retry policy: returns empty string when retry is not allowed.
 * - The prefix is the escaped MESSAGES.RETRY_HINT.TEXT, embedded as a literal.
 */
public final class RetryHint {
    private RetryHint() {}

    /** Emits GL_BUILD_RETRY_HINT which formats the last command hint. */
    public static void emit(final ScriptWriter w, final ResourceBundle localeResources) {
    // Escaped at generation time because the text is embedded inside a double-quoted script
    // literal.
    final String prefix = ScriptText.esc(localeResources.getString("MESSAGES.RETRY_HINT.TEXT"));
        w.appendLine("def GL_BUILD_RETRY_HINT():");

        w.appendLine("# Build the retry hint string. If policy denies retry, return empty string.");
        // Embedded literal prefix
        w.appendLine("  __RETRY_HINT_PREFIX = \"" + prefix + "\"");
        // Same policy check as GL_POPUP_RETRY, so no hint appears on a popup that offers no retry.
        w.ifCondition("GL_SHOULD_RETRY(_hidden_SYS_GRIPLINK_LAST_KIND, _hidden_SYS_GRIPLINK_LAST_ERRCAT) == False");
            w.appendLine("return \"\"");
        w.end();
    
        // Build command hint based on last command kind
        w.appendLine("cmd_show = \"\"");
    
        // QUERY: show command with parameters
        w.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"QUERY\"");
            w.appendLine("pstr = \"\"");
            // Example: count 2 with params 3 and 7 and cmd "CMD" gives "CMD[3][7]?"; count 0 gives
            // "CMD?".
            w.ifCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT > 0");
                w.appendLine("pstr = str_cat(\"[\", _hidden_SYS_GRIPLINK_LAST_PARAM_1)");
                w.ifCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT > 1");
                    w.appendLine("pstr = str_cat(pstr, \"][\")");
                    w.appendLine("pstr = str_cat(pstr, _hidden_SYS_GRIPLINK_LAST_PARAM_2)");
                w.end();
                w.ifCondition("_hidden_SYS_GRIPLINK_LAST_PARAM_COUNT > 2");
                    w.appendLine("pstr = str_cat(pstr, \"][\")");
                    w.appendLine("pstr = str_cat(pstr, _hidden_SYS_GRIPLINK_LAST_PARAM_3)");
                w.end();
                w.appendLine("pstr = str_cat(pstr, \"]\")");
            w.end();
            w.appendLine("cmd_show = str_cat(_hidden_SYS_GRIPLINK_LAST_CMD, pstr)");
            w.appendLine("cmd_show = str_cat(cmd_show, \"?\")");
    
        // CONNECT: show as 'CONNECT <host>'
        w.elseIfCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"CONNECT\"");
            // For CONNECT the recorded cmd is the host, the same value GL_RETRY_LAST passes to
            // socket_open.
            w.appendLine("cmd_show = str_cat(\"CONNECT \", _hidden_SYS_GRIPLINK_LAST_CMD)");
    
        // All other kinds: fall back to raw command text
        w.elseCondition();
            w.appendLine("cmd_show = _hidden_SYS_GRIPLINK_LAST_CMD");
        w.end();
    
        // Build final hint: prefix + cmd_show
        w.appendLine("line = str_cat(__RETRY_HINT_PREFIX, cmd_show)");
    
        // Return single-line retry hint
        w.appendLine("return line");
    
        w.end();
    }

}

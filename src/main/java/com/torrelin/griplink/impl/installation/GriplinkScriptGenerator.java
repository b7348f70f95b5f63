/*
 * Generates URScript source text through a ScriptWriter, resolving every user-facing message from
 * the ResourceBundle while the script is generated. generateRootScript, the only public method,
 * emits the top-level state constants, the retry support written by the retry helper classes, and
 * then a chain of GL_* script functions. A script call flows from a public wrapper (GL_GRIP,
 * GL_VALUE, ...) into GL_FUNC, GL_FUNC_MULTIPORT, GL_QUERY or GL_ASSIGN. Those build the command
 * text, send it with socket_send_line and block in GL_SYNC_READ_EXPECT. On failure they emit a
 * popup block that fills __gl_tmp_popup_ret or __gl_tmp_popup_ret_b through GL_POPUP_RETRY, and
 * the caller returns that value. The script functions share _hidden_SYS_GRIPLINK_* globals such as
 * LAST_KIND, DRAIN_NEXT, IN_RETRY and RETRY_FAILED.
 */
package com.torrelin.griplink.impl.installation;

import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.common.retry.RetryGlobals;
import com.torrelin.griplink.impl.common.retry.RetryHelpers;
import com.torrelin.griplink.impl.common.retry.RetryHint;
import com.torrelin.griplink.impl.common.retry.RetryPolicy;
import com.torrelin.griplink.impl.common.retry.SetLastCmd;
import com.torrelin.griplink.impl.common.retry.SocketSync;
import com.torrelin.griplink.impl.common.util.ScriptText;

import java.util.ResourceBundle;

/**
 * Static-only generator with no Java state; each generate method appends one complete script def,
 * or a block of top-level assignments, to the writer it is given.
 */
public class GriplinkScriptGenerator {
	/**
	 * Timeouts are kept as strings so they can be concatenated verbatim as the last argument of
	 * the generated GL_SYNC_READ_EXPECT calls in GL_FUNC_RAW, GL_QUERY and GL_ASSIGN respectively.
	 */
	private static final String __FUNC_TIMEOUT_SECS = "60";
	private static final String __QUERY_TIMEOUT_SECS = "60";
	private static final String __ASSIGN_TIMEOUT_SECS = "60";

	public static void generateRootScript(ScriptWriter writer, final ResourceBundle localeResources) {
		// the ordering is important: functions must be defined before they are used

		generateGlobalVariables(writer);
		// The retry emitters come before GL_FUNC_RAW, which calls GL_SET_LAST_CMD and
		// GL_PRE_DRAIN_ONCE and whose popup blocks call GL_BUILD_RETRY_HINT and GL_POPUP_RETRY.
		RetryGlobals.emit(writer);
		RetryHint.emit(writer, localeResources);
		SetLastCmd.emit(writer);
		RetryPolicy.emit(writer);
		RetryHelpers.emit(writer, localeResources);
		generateGlFuncRaw(writer, localeResources);

		SocketSync.emit(writer);

		// GL_FUNC, GL_FUNC_MULTIPORT, GL_QUERY and GL_ASSIGN are emitted before the public
		// wrappers below, which are thin callers of these four.
		generateGlFunc(writer, localeResources);
		generateGlFuncMultiport(writer, localeResources);
		generateGlQuery(writer, localeResources);
		generateGlAssign(writer, localeResources);
		generateGlConnect(writer, localeResources);
		generateGlBye(writer, localeResources);
		generateGlDevAssert(writer, localeResources);
		generateGlHome(writer, localeResources);
		generateGlEnable(writer, localeResources);
		generateGlDisable(writer, localeResources);
		generateGlGrip(writer, localeResources);
		generateGlRelease(writer, localeResources);
		generateGlMultiGrip(writer, localeResources);
		generateGlMultiRelease(writer, localeResources);
		generateGlFlexgrip(writer, localeResources);
		generateGlFlexrelease(writer, localeResources);
		generateGlClamp(writer, localeResources);
		generateGlLed(writer, localeResources);
		generateGlDevstate(writer, localeResources);
		generateGlValue(writer, localeResources);
		generateGlWaitForStateTransition(writer, localeResources);
		generateGlWaitVal(writer, localeResources);
		generateGlSetVal(writer, localeResources);
		generateGlSetGripcfg(writer, localeResources);
		generateGlGetGripcfg(writer, localeResources);
	}

	// API Implementation

	private static void generateGlConnect(ScriptWriter writer, final ResourceBundle localeResources) {
		// The socket name defaults to "sock_griplink", as in every generated wrapper, so several
		// devices can be driven by passing distinct names.
		writer.appendLine("def GL_CONNECT(ip, sock_name=\"sock_griplink\"):");
		writer.appendLine("GL_SET_LAST_CMD(\"CONNECT\", ip, sock_name)");
		// Any socket already open under this name is closed first, so calling GL_CONNECT again
		// reconnects rather than opening a second socket with the same name.
		writer.appendLine("socket_close(sock_name)");
		// sync() gives up the rest of the control cycle and the short sleep follows, so the close
		// has settled before socket_open reuses the name.
		writer.appendLine("sync()");
		writer.appendLine("sleep(0.05)");
		// socket_open yields a boolean; only an explicit False takes the failure branch.
		writer.assign("res_b", "socket_open(ip, 10001, sock_name)");
		writer.ifCondition("res_b == False");

		writer_append_popup(writer, localeResources, "MESSAGES.SOCKET_OPEN_FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret_b");
		writer.end();
		// On failure the result comes from __gl_tmp_popup_ret_b, not __gl_tmp_popup_ret. The popup
		// helpers put the GL_POPUP_RETRY result into the boolean only while the last kind is
		// CONNECT, which GL_CONNECT records at its start.
		writer.appendLine("return True");
		writer.end();
	}

	private static void generateGlBye(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_BYE(sock_name=\"sock_griplink\"):");
		// BYE takes no parameters, so GL_FUNC builds the command text "BYE()".
		writer.assign("params", "[]");
		writer.assign("res", "GL_FUNC(\"BYE\", params, sock_name)");
		// The socket is closed whether or not BYE succeeded, and GL_FUNC's result is still
		// returned to the caller.
		writer.appendLine("socket_close(sock_name)");
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlDevAssert(ScriptWriter writer, final ResourceBundle localeResources) {
		// Sent as "DEVASSERT(port,vid,pid)" through GL_FUNC, and its response handling is
		// GL_FUNC_RAW's.
		writer.appendLine("def GL_DEVASSERT(port, vid, pid, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port,vid,pid]");
		writer.appendLine("return GL_FUNC(\"DEVASSERT\", params, sock_name)");
		writer.end();
	}

	private static void generateGlHome(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_HOME(port, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port]");
		writer.appendLine("return GL_FUNC(\"HOME\", params, sock_name)");
		writer.end();
	}

	private static void generateGlEnable(ScriptWriter writer, final ResourceBundle localeResources) {
		// With wstr left at True, the ENABLE result held in res is not returned; the caller gets
		// GL_WSTR's query result instead.
		writer.appendLine("def GL_ENABLE(port, wstr=True, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port]");
		writer.assign("res", "GL_FUNC(\"ENABLE\", params, sock_name)");
		writer.ifCondition("wstr == True");
		writer.appendLine("return GL_WSTR(port, sock_name)");
		writer.end();
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlDisable(ScriptWriter writer, final ResourceBundle localeResources) {
		// Same shape as GL_ENABLE: with wstr True the DISABLE result is replaced by GL_WSTR's
		// result.
		writer.appendLine("def GL_DISABLE(port, wstr=True, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port]");
		writer.assign("res", "GL_FUNC(\"DISABLE\", params, sock_name)");
		writer.ifCondition("wstr == True");
		writer.appendLine("return GL_WSTR(port, sock_name)");
		writer.end();
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlGrip(ScriptWriter writer, final ResourceBundle localeResources) {
		// Parameters are joined in this order, so GL_GRIP(0, 1, 1) sends "GRIP(0,1,1)".
		writer.appendLine("def GL_GRIP(port, preset, do_block, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port, preset, do_block]");
		writer.assign("res", "GL_FUNC(\"GRIP\", params, sock_name)");
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlRelease(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_RELEASE(port, preset, do_block, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port, preset, do_block]");
		writer.assign("res", "GL_FUNC(\"RELEASE\", params, sock_name)");
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlMultiGrip(ScriptWriter writer, final ResourceBundle localeResources) {
		// The preset is the only regular parameter; GL_FUNC_MULTIPORT appends the port list after
		// it and handles the optional wait.
		writer.appendLine("def GL_MGRIP(ports, preset, wstr=True, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[preset]");
		writer.assign("res", "GL_FUNC_MULTIPORT(\"MGRIP\", ports, params, wstr, sock_name)");
		writer.end();
	}

	private static void generateGlMultiRelease(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_MRELEASE(ports, preset, wstr=True, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[preset]");
		writer.assign("res", "GL_FUNC_MULTIPORT(\"MRELEASE\", ports, params, wstr, sock_name)");
		writer.end();
	}

	private static void generateGlFlexgrip(ScriptWriter writer, final ResourceBundle localeResources) {
		// Sends the FLEXGRIPF command with all six values in the order listed, for example
		// "FLEXGRIPF(port,position,force,speed,acceleration,do_block)".
		writer.appendLine("def GL_FLEXGRIP(port, position, force, speed, acceleration, do_block, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port, position, force, speed, acceleration, do_block]");
		writer.assign("res", "GL_FUNC(\"FLEXGRIPF\", params, sock_name)");
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlFlexrelease(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_FLEXRELEASE(port, position, speed, acceleration, do_block, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port, position, speed, acceleration, do_block]");
		writer.assign("res", "GL_FUNC(\"FLEXRELEASEF\", params, sock_name)");
		// Only when do_block is exactly 1 does the function follow the move with a GL_WAITVAL on
		// index 0 against the target position, and it returns that wait result instead of res.
		writer.ifCondition("do_block == 1");
		// wait for position
		writer.appendLine("return GL_WAITVAL(port, 0, position, 0.1, 20, sock_name)");
		writer.end();
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlClamp(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_CLAMP(port, state=True, sock_name=\"sock_griplink\"):");
		// True maps to 1 and False to 0; any other value shows the popup and returns None before
		// any command is sent, and the popup result is not passed back.
		writer.ifCondition("state == True");
		writer.assign("state_val", "1");
		writer.elseIfCondition("state == False");
		writer.assign("state_val", "0");
		writer.elseCondition();

		writer_append_popup(writer, localeResources, "MESSAGES.INVALID_CLAMP_STATE.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return None");
		writer.end();
		writer.assign("params", "[port, state_val]");
		writer.appendLine("return GL_FUNC(\"CLAMP\", params, sock_name)");
		writer.end();
	}

	private static void generateGlLed(ScriptWriter writer, final ResourceBundle localeResources) {
		// Sent as "LED(port,preset)" through GL_FUNC.
		writer.appendLine("def GL_LED(port, preset, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port, preset]");
		writer.appendLine("return GL_FUNC(\"LED\", params, sock_name)");
		writer.end();
	}

	private static void generateGlDevstate(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_DEVSTATE(port, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port]");
		writer.assign("tmp", "GL_QUERY(\"DEVSTATE\", params, sock_name)");
		// GL_QUERY returns the text after '=', so the device state is converted to a number here
		// for comparison with the S_* constants' values.
		writer.appendLine("return to_num(tmp)");
		writer.end();
	}

	private static void generateGlValue(ScriptWriter writer, final ResourceBundle localeResources) {
		// Reads one value as text and maps the special tokens before parsing, so callers always
		// receive a number.
		writer.appendLine("def GL_VALUE(port, index, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port,index]");
		writer.assign("resp_str", "to_str(GL_QUERY(\"VALUEF\", params, sock_name))");
		// handle infinity tokens before numeric parsing
		writer.ifCondition("str_find(resp_str, \"+INF\") != -1");
		// "+INF" becomes the largest 32-bit signed integer and "-INF" the smallest, as floats;
		// "+INF" is tested first, and a "-INF" reply does not contain "+INF".
		writer.appendLine("return 2147483647.0");
		writer.elseIfCondition("str_find(resp_str, \"-INF\") != -1");
		writer.appendLine("return -2147483648.0");
		writer.end();
		// Parse number; if NaN, return -1.0 sentinel. NaN != NaN by definition.
		writer.assign("val", "to_num(resp_str)");
		writer.ifCondition("val != val");
		writer.appendLine("return -1.0");
		writer.end();
		writer.appendLine("return val");
		writer.end();
	}

	private static void generateGlWaitForStateTransition(ScriptWriter writer, final ResourceBundle localeResources) {
		// implement function using Griplink API
		writer.appendLine("def GL_WSTR(port, sock_name=\"sock_griplink\"):");
		writer.assign("params_wstr", "[port]");
		// GL_QUERY turns this into the request "WSTR[port]?" and returns the text after '=' in the
		// reply.
		writer.assign("r", "GL_QUERY(\"WSTR\", params_wstr, sock_name)");
		writer.appendLine("return r");
		writer.end();
	}

	private static void generateGlWaitVal(ScriptWriter writer, final ResourceBundle localeResources) {
		// implement function using Griplink API
		writer.appendLine("def GL_WAITVAL(port, index, threshold, windowSize, timeout, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port,index,threshold,windowSize,timeout]");
		// Sent as "WAITVALF(port,index,threshold,windowSize,timeout)"; GL_FUNC_RAW's ACK wait uses
		// its own fixed timeout, separate from the timeout argument here.
		writer.assign("r", "GL_FUNC(\"WAITVALF\", params, sock_name)");
		writer.appendLine("return r");
		writer.end();
	}

	private static void generateGlSetVal(ScriptWriter writer, final ResourceBundle localeResources) {
		// implement function using Griplink API
		writer.appendLine("def GL_SETVAL(port, index, value, sock_name=\"sock_griplink\"):");
		// Sent as "SETVALF(port,index,value)" through GL_FUNC.
		writer.assign("params", "[port,index,value]");
		writer.appendLine("return GL_FUNC(\"SETVALF\", params, sock_name)");
		writer.end();
	}

	private static void generateGlSetGripcfg(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("# --- Public: GL_SETGRIPCFG via GL_ASSIGN (single-quoted tag) ---");
		// Example: tag "T", grip_params [1,2], port 0, preset 3 builds attribute "GRIPCFGF[0][3]"
		// and assignment "['T',1,2,0,0,0,0,0,0]", which GL_ASSIGN joins with '='.
		writer.appendLine("def GL_SETGRIPCFG(port, preset, tag, grip_params, sock_name=\"sock_griplink\"):");
		// assignment = "['" + tag + "'," + grip_params + "]"
		writer.assign("num_grip_params", "get_list_length(grip_params)");
		writer.assign("assignment", "\"['\"");
		writer.assign("assignment", "str_cat(assignment, tag)");
		writer.assign("assignment", "str_cat(assignment, \"',\")");
		// assemble grip parameters string
		writer.assign("grip_param_cnt", "0");
		// Exactly eight values are always written: missing entries are padded with 0, and entries
		// past the eighth are never read.
		writer.whileCondition("grip_param_cnt < 8");
		// add parameter - or 0
		writer.ifCondition("grip_param_cnt < num_grip_params");
		writer.assign("assignment", "str_cat(assignment, grip_params[grip_param_cnt])");
		writer.elseCondition();
		writer.assign("assignment", "str_cat(assignment, \"0\")");
		writer.end();
		// add , between parameters
		writer.ifCondition("grip_param_cnt < 7");
		writer.assign("assignment", "str_cat(assignment, \",\")");
		writer.end();
		// increase counter
		writer.assign("grip_param_cnt", "grip_param_cnt + 1");
		writer.end();
		// close assignment string
		writer.assign("assignment", "str_cat(assignment, \"]\")");
		// assemble attribute
		writer.assign("attribute", "\"GRIPCFGF[\"");
		// port and preset are concatenated as given, so their text form appears directly inside
		// the brackets.
		writer.assign("attribute", "str_cat(attribute, port)");
		writer.assign("attribute", "str_cat(attribute, \"][\")");
		writer.assign("attribute", "str_cat(attribute, preset)");
		writer.assign("attribute", "str_cat(attribute, \"]\")");
		// The GL_SETGRIPCFG def opened above is closed by this literal "end" line, not by writer.end();
		// the two must stay paired.
		writer.appendLine("  return GL_ASSIGN(attribute, assignment, sock_name)");
		writer.appendLine("end");
	}

	private static void generateGlGetGripcfg(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_GETGRIPCFG(port, preset, sock_name=\"sock_griplink\"):");
		writer.assign("params", "[port,preset]");
		// Requested as "GRIPCFGPARAMS[port][preset]?"; the raw text after '=' is returned without
		// any conversion.
		writer.appendLine("return GL_QUERY(\"GRIPCFGPARAMS\", params, sock_name)");
		writer.end();
	}

	/**
	 * Emitted first in the script, at top level, so these eight constants (0 through 7) are
	 * assigned before any def and can be compared with GL_DEVSTATE results.
	 */
	private static void generateGlobalVariables(ScriptWriter writer) {
		// Note: internal variables are prefixed with _hidden_

		writer.assign("S_NOT_CONNECTED", "0");
		writer.assign("S_NOT_INITIALIZED", "1");
		writer.assign("S_IDLE", "2");
		writer.assign("S_RELEASED", "3");
		writer.assign("S_NO_PART", "4");
		writer.assign("S_HOLDING", "5");
		writer.assign("S_ENABLED", "6");
		writer.assign("S_FAULT", "7");
	}

	private static void generateGlFuncRaw(ScriptWriter writer, final ResourceBundle localeResources) {
		// Lowest layer of the send path: it sends an already built command line, waits for an ACK
		// or "ERR " reply, and returns the whole reply line on success.
		writer.appendLine("def GL_FUNC_RAW(cmd, sock_name=\"sock_griplink\"):");
		// The command is recorded as RAW only when no kind is set or the kind is already RAW. A
		// caller that recorded a more specific kind first, such as GL_FUNC_MULTIPORT with
		// MULTIPORT, keeps its own record.
		writer.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"\" or _hidden_SYS_GRIPLINK_LAST_KIND == \"RAW\"");
		writer.appendLine("GL_SET_LAST_CMD(\"RAW\", cmd, sock_name)");
		writer.end();
		// per-command guards (keeps retry semantics localized)
		writer.appendLine("GL_PRE_DRAIN_ONCE(sock_name)");

		// socket_send_line returns False when the send fails; in that case no reply is awaited.
		writer.assign("res_b", "socket_send_line(cmd, sock_name)");
		writer.ifCondition("res_b == False");

		// The failure category is stored in a global before the popup, so it is set even when the
		// popup block returns early because a retry is running.
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_ERRCAT = \"SNDFAIL\"");

		writer_append_popup(writer, localeResources, "LOG.SOCKET_SEND.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		// This returns the popup result string, which is "" when the failure happens inside a
		// retry attempt.
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();

		writer.assign("res_str", "GL_SYNC_READ_EXPECT(sock_name, \"ACK\", \"ERR \", " + __FUNC_TIMEOUT_SECS + ")");
		// Every sender pauses briefly after the read, before the reply is inspected.
		writer.sleep(0.02);
		// An empty reply is treated as a timeout. Any reply containing "ACK" counts as success,
		// even one that also contains "ERR ".
		writer.ifCondition("res_str == \"\"");

		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_ERRCAT = \"POSTSEND_TIMEOUT\"");

		writer_append_popup(writer, localeResources, "LOG.RESPONSE_TIMEOUT.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.elseIfCondition("str_find(res_str, \"ACK\") == -1");
		// Example: reply "ERR 12" has length 6, so resp_len is 2 and str_sub(res_str, 4, 2)
		// extracts "12" as the error code.
		writer.ifCondition("str_find(res_str, \"ERR \") != -1");

		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_ERRCAT = \"POSTSEND_ERR\"");

		writer.assign("resp_len", "str_len(res_str)-4");
		writer.assign("err_code", "str_sub(res_str, 4, resp_len)");

		writer_append_popup_with_errcode(writer, localeResources,
				"MESSAGES.COMMAND.FAILED.WITH_ERROR_CODE.TEXT",
				"MESSAGES.TITLE_ERROR", "err_code", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();

		writer_append_popup(writer, localeResources, "MESSAGES.COMMAND.FAILED.INVALID_RESPONSE_RECEIVED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// On success the caller receives the full reply line, not just "ACK".
		writer.appendLine("return res_str");
		writer.end();
	}

	private static void generateGlFunc(ScriptWriter writer, final ResourceBundle localeResources) {
		// Builds "name(p1,p2,...)" from up to eight parameters; for example GL_FUNC("HOME", [2])
		// sends "HOME(2)" and an empty list gives "HOME()".
		writer.appendLine("def GL_FUNC(name, params, sock_name=\"sock_griplink\"):");
		writer.assign("param_cnt", "0");
		writer.assign("num_params", "get_list_length(params)");
		// More than eight parameters are rejected with a popup and None before anything is sent or
		// recorded.
		writer.ifCondition("num_params > 8");

		writer_append_popup(writer, localeResources, "MESSAGES.SCRIPT.INVALID_NUM_FUNC_ARGS.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return None");
		writer.end();
		writer.assign("cmd", "name");
		writer.assign("cmd", "str_cat(cmd, \"(\")");
		writer.whileCondition("param_cnt < num_params");
		writer.assign("cmd", "str_cat(cmd, params[param_cnt])");
		// A comma is added after every parameter except the last, so there is no trailing
		// separator.
		writer.ifCondition("param_cnt < num_params-1");
		writer.assign("cmd", "str_cat(cmd, \",\")");
		writer.end();
		writer.assign("param_cnt", "param_cnt + 1");
		writer.end();
		writer.assign("cmd", "str_cat(cmd, \")\")");
		// The kind is forced to RAW here because GL_FUNC_RAW records the command only when the
		// kind is empty or RAW. Without this, a kind left by an earlier QUERY or ASSIGN would stop
		// the new command from being recorded.
		writer.appendLine("GL_SET_LAST_CMD(\"RAW\", cmd, sock_name)");
		writer.appendLine("return GL_FUNC_RAW(cmd, sock_name)");
		writer.end();
	}

	private static void generateGlFuncMultiport(ScriptWriter writer, final ResourceBundle localeResources) {
		// Builds "name(params...,portmask)", where the port mask comes from a list of per-port
		// flags, and optionally waits on the same mask with MWAITFOR.
		writer.appendLine("def GL_FUNC_MULTIPORT(name, ports, params, wstr=True, sock_name=\"sock_griplink\"):");
		writer.assign("param_cnt", "0");
		writer.assign("num_params", "get_list_length(params)");
		writer.ifCondition("num_params > 8");

		writer_append_popup(writer, localeResources, "MESSAGES.SCRIPT.INVALID_NUM_FUNC_ARGS.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return None");
		writer.end();

		// build the comma-separated port mask from the list of port flags
		writer.assign("ports_str", "\"\"");
		writer.assign("port_cnt", "get_list_length(ports)");
		writer.assign("port_found", "False");

		// The flag list must have between 1 and 32 entries, otherwise a popup is shown and None is
		// returned before anything is sent.
		writer.ifCondition("port_cnt == 0 or port_cnt > 32");

		writer_append_popup(writer, localeResources, "MESSAGES.INVALID_PORTS_COUNT.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return None");
		writer.end();

		// walk from the highest port down, skipping leading unset ports
		writer.whileCondition("port_cnt > 0");
		// Once a set port has been seen, a comma is prepended before each lower entry, so the
		// separators sit only between emitted entries.
		writer.ifCondition("port_cnt > 0 and port_found == True"); // separate entries with ,
		writer.assign("ports_str", "\",\" + ports_str");
		writer.end();

		// Example: ports [1,0,1,0] gives "1,0,1". Index 3 is unset and skipped, index 2 starts the
		// mask, and indices 1 and 0 are prepended as "0" and "1". Flags other than 1 count as
		// unset.
		writer.ifCondition("ports[port_cnt-1] == 1");
		writer.assign("port_found", "True");
		writer.assign("ports_str", "\"1\" + ports_str");
		writer.elseIfCondition("port_found == True");
		writer.assign("ports_str", "\"0\" + ports_str");
		writer.end();
		writer.assign("port_cnt", "port_cnt-1");
		writer.end();

		// With no flag set, the mask becomes the single entry "0".
		writer.ifCondition("port_found == False");
		writer.assign("ports_str", "\"0\"");
		writer.end();

		writer.assign("cmd", "name");
		writer.assign("cmd", "str_cat(cmd, \"(\")");

		// Parameters go before the ports, so MGRIP with preset 2 and mask "1,0,1" sends
		// "MGRIP(2,1,0,1)". The extra comma is added only when there are parameters, which avoids
		// "NAME(,1,0,1)".
		writer.ifCondition("num_params > 0");
		writer.whileCondition("param_cnt < num_params");
		writer.assign("cmd", "str_cat(cmd, params[param_cnt])");
		writer.ifCondition("param_cnt < num_params-1");
		writer.assign("cmd", "str_cat(cmd, \",\")");
		writer.end();
		writer.assign("param_cnt", "param_cnt + 1");
		writer.end();
		writer.assign("cmd", "str_cat(cmd, \",\")"); // add , if we have params
		writer.end();

		writer.assign("cmd", "str_cat(cmd, ports_str)");

		writer.assign("cmd", "str_cat(cmd, \")\")");
		// MULTIPORT is recorded before the send, so GL_FUNC_RAW's RAW guard does not overwrite
		// this record.
		writer.appendLine("GL_SET_LAST_CMD(\"MULTIPORT\", cmd, sock_name)");
		writer.assign("res", "GL_FUNC_RAW(cmd, sock_name)");

		// With wstr True, the command's own result in res is not returned; the caller gets the
		// result of the MWAITFOR call on the same port mask.
		writer.ifCondition("wstr == True");
		writer.assign("wait_res", "GL_FUNC_RAW(\"MWAITFOR(\"+ports_str+\")\", sock_name)");
		writer.appendLine("return wait_res");
		writer.end();
		writer.appendLine("return res");
		writer.end();
	}

	private static void generateGlQuery(ScriptWriter writer, final ResourceBundle localeResources) {
		// Builds a bracketed query such as "VALUEF[0][1]" and sends it with a trailing '?'. It
		// expects the reply to echo that text, and returns everything after the first '='.
		writer.appendLine("def GL_QUERY(name, params, sock_name=\"sock_griplink\"):");
		writer.assign("param_cnt", "0");
		writer.assign("num_params", "get_list_length(params)");
		// At most three parameters are accepted; more give a popup and None before anything is
		// sent.
		writer.ifCondition("num_params > 3");

		writer_append_popup(writer, localeResources, "MESSAGES.SCRIPT.INVALID_QUERY_PARAM_COUNT.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return None");
		writer.end();
		// With no parameters the query is just the bare name; otherwise each parameter gets its
		// own brackets, e.g. [0,1] gives "VALUEF[0][1]".
		writer.assign("cmd", "name");
		writer.ifCondition("num_params > 0");
		writer.assign("cmd", "str_cat(cmd, \"[\")");
		writer.whileCondition("param_cnt < num_params");
		writer.assign("cmd", "str_cat(cmd, params[param_cnt])");
		writer.ifCondition("param_cnt < num_params-1");
		writer.assign("cmd", "str_cat(cmd, \"][\")");
		writer.end();
		writer.assign("param_cnt", "param_cnt + 1");
		writer.end();
		writer.assign("cmd", "str_cat(cmd, \"]\")");
		writer.end();

		// mirror last-query info into globals
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_COUNT = num_params");
		// Missing parameters are stored as 0, so all three global slots are reassigned on every
		// query and never keep values from an earlier call.
		writer.ifCondition("num_params > 0");
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_1 = params[0]");
		writer.elseCondition();
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_1 = 0");
		writer.end();
		writer.ifCondition("num_params > 1");
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_2 = params[1]");
		writer.elseCondition();
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_2 = 0");
		writer.end();
		writer.ifCondition("num_params > 2");
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_3 = params[2]");
		writer.elseCondition();
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_PARAM_3 = 0");
		writer.end();
		// Only the query name is recorded, not the bracketed command text.
		writer.appendLine("GL_SET_LAST_CMD(\"QUERY\", name, sock_name)");
		// Pre-drain once per command boundary
		writer.appendLine("GL_PRE_DRAIN_ONCE(sock_name)");

		writer.assign("res_b", "socket_send_line(cmd + \"?\", sock_name)");

		writer.ifCondition("res_b == False");
		writer_append_popup(writer, localeResources, "LOG.SOCKET_SEND.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// block for response...
		writer.assign("res_str", "GL_SYNC_READ_EXPECT(sock_name, cmd, \"ERR \", " + __QUERY_TIMEOUT_SECS + ")");
		// The reply was awaited with the bracketed cmd as the expected text, so a matching reply
		// echoes the request.
		writer.sleep(0.02);
		writer.ifCondition("res_str == \"\"");

		writer_append_popup(writer, localeResources, "LOG.RESPONSE_TIMEOUT.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		// The echo check comes first: a reply containing cmd is accepted even if it also contains
		// "ERR ", and only non-echo replies are checked for an error code.
		writer.elseIfCondition("str_find(res_str, cmd) == -1");
		writer.ifCondition("str_find(res_str, \"ERR \") != -1");
		writer.assign("resp_len", "str_len(res_str)-4");
		writer.assign("err_code", "str_sub(res_str, 4, resp_len)");

		writer_append_popup_with_errcode(writer, localeResources,
				"MESSAGES.COMMAND.FAILED.WITH_ERROR_CODE.TEXT",
				"MESSAGES.TITLE_ERROR", "err_code", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();

		// Echo the actual received payload for diagnosis before the generic popup
		writer.appendLine("textmsg(str_cat(str_cat(\"[INVALID_RESPONSE] GL_QUERY expected=\", cmd), str_cat(\" received=\", res_str)))");

		writer_append_popup(writer, localeResources, "MESSAGES.COMMAND.FAILED.INVALID_RESPONSE_RECEIVED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// extract the value
		writer.assign("eqs_pos", "str_find(res_str, \"=\")");
		// The first '=' in the reply marks the value; a reply that echoes cmd but has no '=' gives
		// the missing-equals popup instead of a value.
		writer.ifCondition("eqs_pos == -1");

		writer_append_popup(writer, localeResources, "MESSAGES.COMMAND.FAILED.MISSING_EQUALS.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// substring starting from eqs_pos+1 (to include all spaces)
		writer.assign("resp_len", "str_len(res_str)-eqs_pos");
		writer.assign("resp_val", "str_sub(res_str, eqs_pos+1, resp_len)");
		writer.appendLine("return resp_val");
		writer.end();
	}

	private static void generateGlAssign(ScriptWriter writer, final ResourceBundle localeResources) {
		writer.appendLine("def GL_ASSIGN(attribute, value, sock_name=\"sock_griplink\"):");
		// to_str lets non-string values be assigned; for GL_SETGRIPCFG the text becomes
		// "GRIPCFGF[0][3]=['T',...]".
		writer.assign("cmd", "attribute + \"=\" + to_str(value)");
		writer.appendLine("GL_SET_LAST_CMD(\"ASSIGN\", cmd, sock_name)");
		// Pre-drain once per command boundary
		writer.appendLine("GL_PRE_DRAIN_ONCE(sock_name)");

		// The line is sent without the '?' used by GL_QUERY, which marks it as an assignment
		// rather than a query.
		writer.assign("res_b", "socket_send_line(cmd, sock_name)");

		writer.ifCondition("res_b == False");
		writer_append_popup(writer, localeResources, "LOG.SOCKET_SEND.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// block for response...
		writer.assign("res_str", "GL_SYNC_READ_EXPECT(sock_name, attribute + \"=\", \"ERR \", " + __ASSIGN_TIMEOUT_SECS
				+ ")");
		// In this function the order is timeout, then "ERR ", then the "attribute=" echo. A reply
		// containing both an error and the echo is reported as an error, unlike in GL_QUERY.
		writer.sleep(0.02);
		writer.ifCondition("res_str == \"\"");

		writer_append_popup(writer, localeResources, "LOG.RESPONSE_TIMEOUT.FAILED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.elseIfCondition("str_find(res_str, \"ERR \") != -1");
		writer.assign("resp_len", "str_len(res_str)-4");
		writer.assign("err_code", "str_sub(res_str, 4, resp_len)");
		writer_append_popup_with_errcode(writer, localeResources,
				"MESSAGES.COMMAND.FAILED.WITH_ERROR_CODE.TEXT",
				"MESSAGES.TITLE_ERROR", "err_code", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		// On success the whole reply line is returned, not only the value after '='.
		writer.elseIfCondition("str_find(res_str, attribute + \"=\") != -1");
		writer.appendLine("return res_str");
		writer.elseCondition();

		writer_append_popup(writer, localeResources, "MESSAGES.COMMAND.FAILED.INVALID_RESPONSE_RECEIVED.TEXT",
				"MESSAGES.TITLE_ERROR", false, true, true);
		writer.appendLine("return __gl_tmp_popup_ret");
		writer.end();
		// The first end closes the if/elif/else chain and the second closes the def.
		writer.end();
	}

	/**
	 * Message and title keys are resolved while the script is generated, so the localized text is
	 * baked into the script. A missing key makes ResourceBundle.getString throw
	 * MissingResourceException during generation.
	 */
	private static void writer_append_popup(final ScriptWriter writer, final ResourceBundle localeResources,
			final String tkey_message, final String tkey_title, final boolean is_warning, final boolean is_error,
			final boolean is_blocking) {
		writer_append_popup_raw(writer, localeResources.getString(tkey_message), localeResources.getString(tkey_title),
				is_warning, is_error, is_blocking);
	}

	/**
	 * Same as writer_append_popup, but passes the name of a script variable that holds the error
	 * code, which is inserted into the generated message at run time.
	 */
	private static void writer_append_popup_with_errcode(final ScriptWriter writer,
			final ResourceBundle localeResources,
			final String tkey_message, final String tkey_title, final String err_code_varname,
			final boolean is_warning, final boolean is_error, final boolean is_blocking) {
		writer_append_popup_raw_with_errcode(writer, localeResources.getString(tkey_message),
				localeResources.getString(tkey_title), err_code_varname, is_warning, is_error, is_blocking);
	}

	/**
	 * Appends the resource text keyed by MESSAGES.LOCAL_ERROR.PLEASE_STOP.TEXT after a blank line,
	 * and renders it through the halting popup variant.
	 */
	private static void writer_append_popup_local(final ScriptWriter writer, final ResourceBundle localeResources,
			final String tkey_message, final String tkey_title, final boolean is_warning, final boolean is_error,
			final boolean is_blocking) {
		// synthesize a local message here
		final String msg = localeResources.getString(tkey_message) + "\n\n"
				+ localeResources.getString("MESSAGES.LOCAL_ERROR.PLEASE_STOP.TEXT");
		writer_append_popup_local_raw(writer, msg, localeResources.getString(tkey_title), is_warning, is_error,
				is_blocking);
	}

	/**
	 * Emits an inline popup block, not a def. Callers place it inside a failure branch and return
	 * __gl_tmp_popup_ret or __gl_tmp_popup_ret_b right after, so both are preset here to "" and
	 * False.
	 */
	private static void writer_append_popup_raw(final ScriptWriter writer, final String message, final String title,
			final boolean is_warning, final boolean is_error, final boolean is_blocking) {
		// prefill temporaries
		writer.assign("__gl_tmp_popup_ret", "\"\"");
		writer.assign("__gl_tmp_popup_ret_b", "False");
		writer.assign("__gl_tmp_popup_msg", "\"" + ScriptText.escPopup(message) + "\"");
		writer.assign("__gl_tmp_popup_title", "\"" + ScriptText.escPopup(title) + "\"");
		// Append standardized retry info
		writer.assign("__gl_retry_hint", "GL_BUILD_RETRY_HINT()");
		// The retry hint is appended in both branches, although in the retry branch the message is
		// never shown.
		writer.assign("__gl_tmp_popup_msg", "str_cat(__gl_tmp_popup_msg, __gl_retry_hint)");
		// If already inside a retry attempt, do not re-invoke popup; mark failed and
		// return safely.
		writer.ifCondition("_hidden_SYS_GRIPLINK_IN_RETRY == True");
		// Inside a retry, no popup is shown: the failure is flagged for the running retry and the
		// string result stays "".
		writer.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
		writer.assign("__gl_tmp_popup_ret", "\"\"");
		writer.elseCondition();
		// Arm pre-drain for the next outbound command
		writer.appendLine("global _hidden_SYS_GRIPLINK_DRAIN_NEXT = True");

		// Only for CONNECT does the GL_POPUP_RETRY result go into the boolean, which GL_CONNECT
		// returns; every other kind gets it in the string variable, and the other variable keeps
		// its preset value.
		writer.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"CONNECT\"");

		// The three Java flags become the literal words True or False in the generated call, in
		// the order warning, error, blocking.
		writer.assign("__gl_tmp_popup_ret_b", "GL_POPUP_RETRY(__gl_tmp_popup_msg, __gl_tmp_popup_title, " +
				(is_warning ? "True" : "False") + ", " + (is_error ? "True" : "False") + ", " + (is_blocking ? "True" : "False") + ")");

		writer.assign("__gl_tmp_popup_ret", "\"\"");

		writer.elseCondition();

		// For non-CONNECT kinds the callers return this string, so whatever GL_POPUP_RETRY yields
		// becomes the result of GL_FUNC_RAW, GL_QUERY or GL_ASSIGN.
		writer.assign("__gl_tmp_popup_ret", "GL_POPUP_RETRY(__gl_tmp_popup_msg, __gl_tmp_popup_title, " +
				(is_warning ? "True" : "False") + ", " + (is_error ? "True" : "False") + ", " + (is_blocking ? "True" : "False") + ")");
		writer.end();
		// clean up temporaries
		writer.assign("__gl_tmp_popup_msg", "\"\"");
		writer.assign("__gl_tmp_popup_title", "\"\"");
		writer.end();
	}

	/**
	 * Like writer_append_popup_raw, but the shown text is built in m as "message (code: err_to_str
	 * text)" followed by the retry hint. For err_code "12" that is "message (12: ...)".
	 */
	private static void writer_append_popup_raw_with_errcode(final ScriptWriter writer, final String message,
			final String title, final String err_code_varname, final boolean is_warning, final boolean is_error,
			final boolean is_blocking) {
		// builds the message in a separate variable including the error code and its text
		writer.assign("__gl_tmp_popup_ret", "\"\"");
		// Both return variables are preset here too, so every path leaves a defined value for the
		// caller to return.
		writer.assign("__gl_tmp_popup_ret_b", "False");
		writer.assign("__gl_tmp_popup_msg", "\"" + ScriptText.escPopup(message) + "\"");
		writer.assign("__gl_tmp_popup_title", "\"" + ScriptText.escPopup(title) + "\"");
		// m is built from the quoted message at run time, because the error code only exists as a
		// script variable.
		writer.assign("m", "str_cat(__gl_tmp_popup_msg, \" (\")");
		writer.assign("m", "str_cat(m, " + err_code_varname + ")");
		writer.assign("m", "str_cat(m, \": \")");
		writer.assign("m", "str_cat(m, err_to_str(" + err_code_varname + "))");
		writer.assign("m", "str_cat(m, \")\")");
		// Append standardized retry info
		writer.assign("__gl_retry_hint", "GL_BUILD_RETRY_HINT()");
		writer.assign("m", "str_cat(m, __gl_retry_hint)");
		// Guard popup during retry
		writer.ifCondition("_hidden_SYS_GRIPLINK_IN_RETRY == True");
		// Inside a retry the popup is skipped and the failure is flagged, mirroring
		// writer_append_popup_raw.
		writer.appendLine("global _hidden_SYS_GRIPLINK_RETRY_FAILED = True");
		writer.assign("m", "str_cat(m, __gl_retry_hint)");
		writer.elseCondition();
		// Arm pre-drain for the next outbound command
		writer.appendLine("global _hidden_SYS_GRIPLINK_DRAIN_NEXT = True");

		writer.ifCondition("_hidden_SYS_GRIPLINK_LAST_KIND == \"CONNECT\"");

		writer.assign("__gl_tmp_popup_ret_b", "GL_POPUP_RETRY(m, __gl_tmp_popup_title, " +
				(is_warning ? "True" : "False") + ", " + (is_error ? "True" : "False") + ", " + (is_blocking ? "True" : "False") + ")");

		writer.assign("__gl_tmp_popup_ret", "\"\"");

		writer.elseCondition();

		writer.assign("__gl_tmp_popup_ret", "GL_POPUP_RETRY(m, __gl_tmp_popup_title, " +
				(is_warning ? "True" : "False") + ", " + (is_error ? "True" : "False") + ", " + (is_blocking ? "True" : "False") + ")");
		writer.end();
		// clean up temporaries
		writer.assign("__gl_tmp_popup_msg", "\"\"");
		writer.assign("__gl_tmp_popup_title", "\"\"");
		writer.end();
	}

	private static void writer_append_popup_local_raw(final ScriptWriter writer, final String message,
			final String title,
			final boolean is_warning, final boolean is_error, final boolean is_blocking) {
		// prefill temporaries, reset state, render popup, halt
		writer.assign("__gl_tmp_popup_ret", "\"\"");
		writer.assign("__gl_tmp_popup_ret_b", "False");
		writer.assign("__gl_tmp_popup_msg", "\"" + ScriptText.escPopup(message) + "\"");
		writer.assign("__gl_tmp_popup_title", "\"" + ScriptText.escPopup(title) + "\"");
		// Reset last-command state
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_KIND = \"\"");
		// Clearing the recorded kind, command and argument means the retry helpers no longer hold
		// the failed command.
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_CMD  = \"\"");
		writer.appendLine("global _hidden_SYS_GRIPLINK_LAST_ARG  = \"\"");
		// Show popup and halt program
		writer.appendLine("popup(__gl_tmp_popup_msg, __gl_tmp_popup_title, " +
				(is_warning ? "True" : "False") + ", " + (is_error ? "True" : "False") + ", " + (is_blocking ? "True" : "False") + ")");
		// The generated popup is followed by a halt, so the program stops here.
		writer.appendLine("halt");
		// clean up temporaries
		writer.assign("__gl_tmp_popup_msg", "\"\"");
		writer.assign("__gl_tmp_popup_title", "\"\"");
	}

}

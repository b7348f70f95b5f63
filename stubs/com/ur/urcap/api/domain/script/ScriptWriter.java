/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.script;

/** Writes robot script lines. */
public interface ScriptWriter {
	void appendLine(String line);

	void assign(String variable, String expression);

	void end();

	void ifCondition(String expression);

	void elseIfCondition(String expression);

	void elseCondition();

	void whileCondition(String expression);

	void sleep(double seconds);

	void writeChildren();
}

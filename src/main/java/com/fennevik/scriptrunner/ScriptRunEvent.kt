/*
 * Tracking event named "execution" that carries a status snapshot of a result.
 */
package com.fennevik.scriptrunner

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class ScriptRunEvent(executionResult: ScriptExecutionResult) : ProcessEvent<ScriptStatus>("execution", ScriptStatus(executionResult))

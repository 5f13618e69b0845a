/*
 * Reports a script name as a ProcessEvent tagged "execution_delete".
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class ScriptDeleteEvent(name: String) : ProcessEvent<String>("execution_delete", name)

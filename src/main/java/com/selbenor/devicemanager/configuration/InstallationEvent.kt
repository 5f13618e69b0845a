/*
 * Wraps an installation state as a tracking process event named installation_state.
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.firstinstall.InstallationState
import com.fennevik.sqoolcommon.tracking.ProcessEvent

class InstallationEvent(state: InstallationState) :
    ProcessEvent<InstallationState>("installation_state", state)

/*
 * Maps each global action to the set of configuration commands it enables. PLAY both updates and
 * runs configurations, PAUSE only updates, RESET clears, and STOP and INSTALL enable none.
 */
package com.selbenor.devicemanager.configuration

import java.util.EnumSet

enum class GlobalConfigAction(private val commands: EnumSet<GlobalConfigCommand>) {
    PLAY(EnumSet.of(
            GlobalConfigCommand.UPDATE_CONFIGURATIONS
            , GlobalConfigCommand.RUN_CONFIGURATIONS
    )),
    PAUSE(EnumSet.of(GlobalConfigCommand.UPDATE_CONFIGURATIONS)),
    STOP(EnumSet.noneOf(GlobalConfigCommand::class.java)),
    INSTALL(EnumSet.noneOf(GlobalConfigCommand::class.java)),
    RESET(EnumSet.of(GlobalConfigCommand.CLEAR_CONFIGURATIONS));

    fun has(command: GlobalConfigCommand): Boolean {
        return commands.contains(command)
    }
}

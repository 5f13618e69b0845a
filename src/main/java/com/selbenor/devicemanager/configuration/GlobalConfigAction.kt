package com.selbenor.devicemanager.configuration

import java.util.EnumSet
import java.util.Objects

/**
 * Each action lists the commands it permits. For example, PAUSE still allows updates but not runs,
 * STOP and INSTALL permit nothing, and RESET only clears.
 */
enum class GlobalConfigAction constructor(commands: EnumSet<GlobalConfigCommand>) {
    PLAY(Objects.requireNonNull(EnumSet.of(
            GlobalConfigCommand.UPDATE_CONFIGURATIONS
            , GlobalConfigCommand.RUN_CONFIGURATIONS
    ), "of(...) must not be null")),
    PAUSE(Objects.requireNonNull(EnumSet.of(GlobalConfigCommand.UPDATE_CONFIGURATIONS)
            , "of(...) must not be null")),
    STOP(Objects.requireNonNull(EnumSet.noneOf(GlobalConfigCommand::class.java)
            , "noneOf(...) must not be null")),
    INSTALL(Objects.requireNonNull(EnumSet.noneOf(GlobalConfigCommand::class.java)
            , "noneOf(...) must not be null")),
    RESET(Objects.requireNonNull(EnumSet.of(GlobalConfigCommand.CLEAR_CONFIGURATIONS)
            , "of(...) must not be null"));

    private val commands: EnumSet<GlobalConfigCommand> = commands

    fun has(command: GlobalConfigCommand): Boolean {
        return commands.contains(command)
    }
}

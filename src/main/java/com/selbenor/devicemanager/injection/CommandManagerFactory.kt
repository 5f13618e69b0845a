/*
 * Assembles a CommandManager from three scope lookups: the command-to-handler map, such as the one
 * CommandHandlerMapFactory builds, the MQTT manager and the crash logger.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.android.exception.CrashlyticsLogger
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.status.CommandManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CommandManagerFactory : Function2<Scope, ParametersHolder, CommandManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CommandManager {
        // Koin keys this lookup on the Map class alone, because type arguments are erased, so only
        // one unqualified Map definition can serve it.
        val commandHandlerMap = scope.get<Map<String, CommandHandler>>()
        val mqttManager = scope.get<MQTTManager>()
        val crashLogger = scope.get<CrashlyticsLogger>()
        return CommandManager(commandHandlerMap, mqttManager, crashLogger)
    }
}

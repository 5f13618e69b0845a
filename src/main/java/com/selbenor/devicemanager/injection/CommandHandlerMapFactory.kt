/*
 * Collects every CommandHandler bound in the scope and indexes them by their command string,
 * producing the map that CommandManagerFactory requests.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.status.CommandHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CommandHandlerMapFactory : Function2<Scope, ParametersHolder, Map<String, CommandHandler>> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Map<String, CommandHandler> {
        val handlers = scope.getAll<CommandHandler>()
        // associateBy keeps the last handler for a repeated command, so earlier handlers with the
        // same command are dropped without error.
        return handlers.associateBy { it.command }
    }
}

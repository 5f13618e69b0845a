/*
 * Supplies a function that registers, in a Koin module, a fixed signed-out UserContext produced by
 * UserContextCreator.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.business.UserContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope

// Registers UserContext as a singleton in the root scope.
internal object NoSignInModuleDefinition : Function1<Module, Unit> {
    override fun invoke(module: Module) {
        // UserContextCreator never reads the scope, so this binding has no dependencies and cannot
        // fail on a missing definition.
        module.single(definition = UserContextCreator)
    }
}

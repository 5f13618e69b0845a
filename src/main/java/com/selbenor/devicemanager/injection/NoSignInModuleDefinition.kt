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
    /**
     * Builds the singleton definition by hand instead of using the module DSL.
     */
    override fun invoke(module: Module) {
        val creator: Function2<Scope, ParametersHolder, UserContext> = UserContextCreator

        val bd = BeanDefinition<UserContext>(ScopeRegistry.rootScopeQualifier, UserContext::class, null, creator, Kind.Singleton, emptyList())
        val factory = SingleInstanceFactory<UserContext>(bd)
        // Indexes the factory under UserContext so an unqualified get<UserContext>() finds it.
        module.indexPrimaryType(factory)
        // The singleton is queued for eager creation only when the module is created at start;
        // otherwise it is built on first get.
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(factory)
        }
        KoinDefinition(module, factory)
    }
}

/*
 * Maps each ScriptContext to the Single returned by perform() on a new executor from the factory.
 */
package com.fennevik.scriptrunner

import com.fennevik.common.utils.SequentialTransformer

class SequentialExecutionTransformer(factory: ScriptExecutorFactory)
    : SequentialTransformer<ScriptContext, ScriptExecutionResult>({ payloadExecutionContext ->
    factory.create(payloadExecutionContext).perform()
})

package com.selbenor.devicemanager.annoy

import com.selbenor.devicemanager.data.PreferencesRepository
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.threeten.bp.Instant

/**
 * The clear-storage payload: the apps' data and the accounts are cleared once per unit, the first
 * time it runs; the unit's name is kept as cleared.
 */
class ClearStorageExecutor(
    private val scriptContext: ScriptContext,
    private val preferencesRepository: PreferencesRepository,
    private val annoyUserManager: AnnoyUserManager
) : ScriptExecutor {

    override fun perform(): Single<ScriptExecutionResult> = rxSingle {
        val result = ScriptExecutionResult(scriptContext)
        val tag = scriptContext.name ?: scriptContext.id.toString()
        result.checkResult = !preferencesRepository.isAlreadyClearedStorage(tag)
        result.performResult = result.checkResult && annoyUserManager.clearStorageAndAccounts().also {
            preferencesRepository.setClearedStorage(tag, Instant.now())
        }
        result.result = result.performResult
        result.endTime = Instant.now()
        result
    }

    override fun clean() {
    }
}

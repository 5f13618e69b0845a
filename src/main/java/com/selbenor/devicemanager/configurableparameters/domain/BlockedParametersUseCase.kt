/*
 * Works out which configurable parameters count as blocked and converts parameter names between
 * enum entry names and UserManager restriction keys. It combines the stored BlockedParameters with
 * the support override flag. On construction, a coroutine on the IO dispatcher starts collecting
 * that combined flow into blockedParameters, and the synchronous checks read that field. Turning
 * the override on stores the flag, then schedules a one-off BlockedParametersWorker to run an hour
 * later under a unique name. Turning it off cancels that work.
 */
package com.selbenor.devicemanager.configurableparameters.domain

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.selbenor.devicemanager.configurableparameters.worker.BlockedParametersWorker
import com.selbenor.devicemanager.data.PreferencesRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class BlockedParametersUseCase(
    private val context: Context,
    private val preferencesRepository: PreferencesRepository
) {
    /**
     * Nothing in this class cancels this scope, so the collector launched in init keeps running as
     * long as the scope does.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Mirror of the latest value to apply: the stored one, or null while support's local override
     * is on. It stays null until the first emission, so every check below reports nothing blocked
     * until then.
     */
    internal var blockedParameters: BlockedParameters? = null
    private val workManager = WorkManager.getInstance(context)

    init {
        // Collection starts as soon as the object is built, so a check made right after
        // construction can still see null.
        scope.launch {
            blockParametersToApply().collect { blockedParameters = it }
        }
    }

    val supportUnblockParametersFlow = preferencesRepository.supportUnblockParametersFlow

    /**
     * combine emits only after both flows have emitted once, then again whenever either changes.
     * For example, a stored value of {PRIVATE_DNS} with the flag true gives null, and the same
     * value with the flag false passes through unchanged.
     */
    fun blockParametersToApply(): Flow<BlockedParameters?> =
        combine(
            flow = preferencesRepository.blockedParametersFlow,
            flow2 = preferencesRepository.supportUnblockParametersFlow
        ) { blockedParameters, unblockParametersFlag ->
            when {
                unblockParametersFlag -> {
                    // local flag overriding the blocked parameters
                    Log.e("BlockedParametersUseCase", "Ignoring blocked parameters because local override is effective")
                    null
                }

                else -> blockedParameters
            }
        }


    /**
     * The flag is written before WorkManager is touched. With unblock true, any pending work under
     * the same unique name is replaced, so the one-hour delay restarts from this call.
     */
    suspend fun toggleSupportUnblockParameters(unblock: Boolean) {
        preferencesRepository.setSupportUnblockParameters(unblock)
        if (unblock) {
            setupBlockedParametersWorker()
        } else {
            cancelBlockedParametersWorker()
        }
    }

    /**
     * Only clears the flag. Unlike toggleSupportUnblockParameters(false), it leaves any scheduled
     * worker in place.
     */
    suspend fun cancelSupportUnblockParameters() {
        preferencesRepository.setSupportUnblockParameters(false)
    }


    /**
     * A null value reports false, whether it comes from the override or from no emission yet, and
     * so does isEnabled false. Otherwise the result is true only when the exact name is in
     * parametersToBlock.
     */
    private fun isParameterBlocked(parameter: String): Boolean {
        if (blockedParameters?.isEnabled == false) return false
        return blockedParameters?.parametersToBlock?.contains(parameter) ?: false
    }

    /**
     * Keeps only names that match an entry with isManagedByDM, so with the current entries the
     * result holds at most ADD_LOCK_SCREEN and PRIVATE_DNS. Unknown names drop out, and a null or
     * disabled value gives an empty list.
     */
    fun getBlockedParametersByDeviceManager(): List<String> {
        if (blockedParameters?.isEnabled == false) return emptyList()
        return blockedParameters?.parametersToBlock
            ?.filter { parameter ->
                ConfigurableParametersEnum.entries.any { it.name == parameter && it.isManagedByDM }
            }
            ?: emptyList()
    }
    fun isPrivateDnsParameterBlocked(): Boolean {
        return isParameterBlocked(parameter = "PRIVATE_DNS")
    }

    fun isAddLockScreenParameterBlocked(): Boolean {
        return isParameterBlocked(parameter = "ADD_LOCK_SCREEN")
    }

    /**
     * Unknown names are dropped silently. For example, ["WIFI", "FOO"] yields just the key of
     * UserManager.DISALLOW_CONFIG_WIFI. Input order and duplicates are kept.
     */
    fun getParametersToBlockFromArguments(argumentsList: List<String>): List<String> {
        return argumentsList
            .mapNotNull { argument ->
                ConfigurableParametersEnum.entries.firstOrNull { configurableParameter ->
                    configurableParameter.name == argument
                }
            }
            .map { configurableParameter -> configurableParameter.userManagerReference }
    }

    /**
     * Gives the same result as getParametersToBlockFromArguments, with the key taken inside the
     * lookup.
     */
    fun getParametersToBlock(parametersList: List<String>): List<String> {
        return parametersList
            .mapNotNull { parameterName ->
                ConfigurableParametersEnum.entries
                    .firstOrNull { parameterName == it.name }
                    ?.userManagerReference
            }
    }

    /**
     * Walks the entries in declaration order and returns the name of each one whose key appears in
     * restrictions. MOBILE_DATA and CONFIG_MOBILE_NETWORKS share a key, so that single restriction
     * yields both names.
     */
    fun getBlockedParametersBySystem(restrictions: List<String>): List<String> {
        return ConfigurableParametersEnum.entries.filter { parameter ->
            restrictions.contains(parameter.userManagerReference)
        }.map {
            it.name
        }
    }

    /**
     * The tag is also the unique work name, so cancelBlockedParametersWorker must use the same
     * string.
     */
    private fun setupBlockedParametersWorker() {
        val blockedParametersWorkerTag = "BLOCKED_PARAMETERS_WORKER"
        val request = OneTimeWorkRequest.Builder(BlockedParametersWorker::class.java)
            .addTag(blockedParametersWorkerTag)
            .setInitialDelay(3600L, TimeUnit.SECONDS)
            .build()

        workManager.enqueueUniqueWork(
            blockedParametersWorkerTag,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Cancels by unique name; if no such work is pending, nothing happens.
     */
    private fun cancelBlockedParametersWorker() {
        val blockedParametersWorkerTag = "BLOCKED_PARAMETERS_WORKER"
        workManager.cancelUniqueWork(blockedParametersWorkerTag)
    }
    companion object {
        const val BLOCKED_PARAMETERS_KEY = "blocked_parameters"
    }
}

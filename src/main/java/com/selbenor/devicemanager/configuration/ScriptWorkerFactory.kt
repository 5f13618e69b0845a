/*
 * Acts as WorkManager's factory for background workers and answers "workers" status commands that
 * list, prune or cancel queued work. createWorker builds ScriptWorker directly and other worker
 * classes by reflection. handleCommand lowercases the subcommand, then wraps the WorkManager calls
 * in an rxMaybe coroutine that awaits each operation's future before emitting "ok" or the work
 * list.
 */
package com.selbenor.devicemanager.configuration

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Maybe
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.rx2.rxMaybe

class ScriptWorkerFactory(private val gson: Gson) : WorkerFactory(),
    CommandHandler {
    override val command: String = "workers"

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // ScriptWorker is matched by its fully qualified class name, which is the string
        // WorkManager stores when the work is enqueued.
        return if (workerClassName == ScriptWorker::class.java.name) {
            ScriptWorker(appContext, workerParameters)
        } else {
            // Other workers are built by reflection from their (Context, WorkerParameters) constructor
            tryOrNull {
                // The as? cast yields null for a class that is not a ListenableWorker, so a wrong
                // name gives no worker rather than a ClassCastException.
                Class.forName(workerClassName)
                    .getDeclaredConstructor(
                        Context::class.java,
                        WorkerParameters::class.java
                    )
                    .newInstance(appContext, workerParameters) as? ListenableWorker
            }
        }
    }

    /**
     * Suspends until the future resolves and returns only work tagged "jstasks".
     */
    suspend fun workList(): List<WorkInfo> {
        val instance = WorkManager.getInstance()
        val future = instance.getWorkInfosByTag("jstasks")
        return future.await()
    }

    data class CancelArguments (
        val name: String?,
        val uuid: String?
        )

    override fun handleCommand(command: Command): Maybe<*> {
        /**
         * Locale.ROOT makes "LIST" and "list" match the same branch on any device locale.
         */
        return when (command.command.toLowerCase(Locale.ROOT)) {
            "list" -> {
                CoroutineScope(Dispatchers.Main)
                rxMaybe { workList() }
            }
            "clear" -> {
                CoroutineScope(Dispatchers.Main)
                rxMaybe {
                val instance : WorkManager = WorkManager.getInstance()
                val operation: Operation = instance.cancelAllWork()
                val future : ListenableFuture<Operation.State.SUCCESS> = operation.result
                // Awaiting the result future means "ok" is emitted only after the cancellation has
                // been applied, not merely requested.
                future.await()
                "ok"
            }}
            "prune" -> {
                CoroutineScope(Dispatchers.Main)
                rxMaybe {
                    val operation = WorkManager.getInstance().pruneWork()
                    val future = operation.result
                    future.await()
                    "ok"
                }
            }
            "cancel" -> {
                command.withArguments(gson, CancelArguments::class.java) { args->
                    CoroutineScope(Dispatchers.Main)
                    rxMaybe {
                        val instance : WorkManager = WorkManager.getInstance()

                        var operation : Operation
                        var future : ListenableFuture<Operation.State.SUCCESS>
                        // Both fields are optional and independent: a name cancels unique work and
                        // a uuid cancels one request. When both are given, both are cancelled in
                        // that order.
                        if (args.name != null) {
                            operation = instance.cancelUniqueWork(args.name)
                            future = operation.result
                            future.await()
                        }
                        // Without a uuid the reply is still "ok", even when name was also null and
                        // nothing was cancelled.
                        if (args.uuid == null) {
                            return@rxMaybe "ok"
                        }
                        // UUID.fromString throws IllegalArgumentException on a malformed string,
                        // and the subscriber receives it as the Maybe's error.
                        operation = instance.cancelWorkById(UUID.fromString(args.uuid))
                        future = operation.result
                        future.await()
                        "ok"
                    }
                }
            }
            else -> {
                // An unknown subcommand still completes successfully, with this message as its
                // value.
                Maybe.just("Unknown command ${command.command}")
            }
        }
    }

}

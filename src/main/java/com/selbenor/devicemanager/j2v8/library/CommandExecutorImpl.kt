package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import android.os.Looper
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.utils.AppInstaller
import com.selbenor.devicemanager.utils.LauncherUtils
import com.fennevik.common.services.RequestPerformer
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.register
import com.fennevik.scriptrunner.registerVoid
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import okhttp3.Request
import okio.buffer
import okio.sink

/**
 * Gives scripts a global "executor" object: `http(url, path, cb)` downloads a file,
 * `install(path, packageName, launch, cb)` installs an APK once checked, `uninstall(packageName, cb)`
 * removes an app (cb gets the installer's status), and the launcher's home-screen shortcuts
 * (`addShortcut(intent, title)`, `removeShortcut(packageName)`, `hasShortcut(packageName)`).
 * Callbacks are answered Node-style on the script's thread.
 */
class CommandExecutorImpl(
    executor: InternalScriptExecutor,
    context: Context,
    performer: RequestPerformer,
    installer: AppInstaller,
    launcherUtils: LauncherUtils,
    annoyUserManager: AnnoyUserManager,
    launcherDatabaseHelper: LauncherDatabaseHelper
) : BaseLibraryImpl(executor) {

    init {
        val commands = V8Object(runtime)
        runtime.add("executor", commands)
        runtime.registerResource(commands)

        commands.registerVoid("http") { _, args ->
            val callback = args.callback(2)
            val file = File(args.getString(1)).apply { parentFile?.mkdirs() }
            answer(callback, performer.fetch(Request.Builder().url(args.getString(0)).build(), file.sink().buffer())
                .ignoreElements(), file.absolutePath)
        }
        commands.registerVoid("install") { _, args ->
            val callback = args.callback(3)
            val path = args.getString(0)
            val packageName = args.getString(1)
            val check = installer.checkApkBeforeInstallingIt(path, packageName)
            answer(callback, if (check.validInstallation) installer.enqueue(path, packageName, args.getBoolean(2))
                else Completable.error(IllegalArgumentException(check.errorMessage)), true)
        }
        commands.registerVoid("uninstall") { _, args ->
            val callback = args.callback(1)
            val looper = Looper.myLooper()
            annoyUserManager.uninstallPackage(args.getString(0), false) { _, status ->
                AndroidSchedulers.from(looper).scheduleDirect { resultCallback(callback, status) }
            }
        }
        commands.register("addShortcut") { _, args ->
            launcherDatabaseHelper.addShortcut(args.getString(0), args.getString(1)).isSuccess
        }
        commands.register("removeShortcut") { _, args ->
            launcherDatabaseHelper.removeShortcut(args.getString(0))
        }
        commands.register("hasShortcut") { _, args ->
            launcherUtils.hasShortcut(args.getString(0))
        }
    }

    private fun V8Array.callback(index: Int): V8Object {
        if (length() <= index)
            throw IllegalArgumentException("Bad number or arguments")
        val callback = getObject(index)
        if (callback !is V8Function)
            throw IllegalArgumentException("Callback must be a method")
        executor.registerCallback(callback)
        return callback
    }

    private fun answer(callback: V8Object, completable: Completable, result: Any) {
        completable.observeOn(AndroidSchedulers.from(Looper.myLooper()))
            .subscribe({ resultCallback(callback, result) }, { errorCallback(callback, it) })
    }
}

/*
 * Specialises MQTTItemObserver for script items, fixing the content type to String and the file
 * extension to "js", and turns each emitted version into a ScriptContext.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import io.reactivex.Observable
import java.io.File

/**
 * Each ScriptContext from scriptObservable uses the parent directory of file, the emitted version
 * string and the item's topic. Every read of the getter maps observable again and returns a new
 * Observable.
 */
class ScriptItemObserver constructor(baseDirectory: File,
                                     item: ConfigurationItem,
                                     source: Observable<String>,
                                     api: ConfigurationApi,
                                     gson: Gson) : MQTTItemObserver<String>(baseDirectory,
        item,
        source,
        api,
        gson,
        String::class.java,
        extension = "js") {

    /**
     * Gets the script observable.
     * @return the scrpt observable.
     */
    val scriptObservable: Observable<ScriptContext>
        get() = observable.map { scriptVersion ->
            ScriptContext(file.parentFile, scriptVersion, item.topic)
        }

}

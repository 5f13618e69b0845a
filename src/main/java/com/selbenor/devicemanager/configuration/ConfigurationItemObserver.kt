/*
 * Observes one configuration topic as a String-keyed map of JarPayloadItem, handing everything to
 * MQTTItemObserver along with TYPE.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.model.JarPayloadItem
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import io.reactivex.Observable
import java.io.File
import java.lang.reflect.Type

class ConfigurationItemObserver(
    baseDirectory: File,
    item: ConfigurationItem,
    source: Observable<String>,
    api: ConfigurationApi,
    gson: Gson
) : MQTTItemObserver<Map<String, JarPayloadItem>>(
    baseDirectory,
    item,
    source,
    api,
    gson,
    TYPE
) {

    companion object {

        /**
         * Captures the generic map type at runtime so Gson can parse into it despite erasure;
         * loadConfiguration reuses it.
         */
        val TYPE: Type = object : TypeToken<Map<String, JarPayloadItem>>() {}.type
    }
}

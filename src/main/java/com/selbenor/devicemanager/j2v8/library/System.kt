/*
 * Converts app, location and account data into V8 objects whose fields scripts read by name.
 * Timestamps are turned into JavaScript dates through v8.date.
 */
package com.selbenor.devicemanager.j2v8.library

import android.accounts.Account
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.selbenor.devicemanager.utils.ApplicationInformation
import com.fennevik.common.context.Location
import com.fennevik.scriptrunner.date

fun ApplicationInformation.v8Object(v8: V8) : V8Object {

    // Each add returns the same V8Object, so the chain fills one object, and the caller must
    // release it.
    return V8Object(v8)
        .add("name", this.name)
        .add("applicationId", this.applicationId)
        .add("versionName", this.versionName)
        .add("versionCode", this.versionCode.toInt())
        .add("installerPackageName", this.installerPackageName)
        .add("category", this.category)
        .add("firstInstallTime", v8.date(this.firstInstallTime))
        .add("lastUpdateTime", v8.date(this.lastUpdateTime))
}

fun Location.v8Object(v8: V8) : V8Object {
    return V8Object(v8)
        .add("latitude", latitude)
        .add("longitude", longitude)
        .add("provider", provider)
        .add("timestamp", v8.date(timestamp))

}

fun Account.v8Object(v8: V8) = V8Object(v8)
    .add("name", this.name)
    .add("type", this.type)

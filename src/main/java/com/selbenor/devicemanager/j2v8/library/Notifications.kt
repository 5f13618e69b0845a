/*
 * Builds the app's launcher intent, set to start a new task and clear the old one; the !! throws
 * if the package has no launch activity.
 */
package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import android.content.Intent

fun Context.getApplicationIntent(): Intent = packageManager.getLaunchIntentForPackage(packageName)!!.apply {
    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
}

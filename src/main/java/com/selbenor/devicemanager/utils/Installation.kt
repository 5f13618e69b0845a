/*
 * Holds one install request: the file path, package name, launch flag and its RxJava completion
 * emitter.
 */
package com.selbenor.devicemanager.utils

import io.reactivex.CompletableEmitter

data class Installation(val path: String, val packageName: String, val launch: Boolean, val emitter: CompletableEmitter)

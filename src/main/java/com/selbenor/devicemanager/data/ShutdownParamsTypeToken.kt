/*
 * Subclassing TypeToken lets its type property report ShutdownParams for Gson.
 */
package com.selbenor.devicemanager.data

import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.broadcast.ShutdownParams

class ShutdownParamsTypeToken : TypeToken<ShutdownParams>()

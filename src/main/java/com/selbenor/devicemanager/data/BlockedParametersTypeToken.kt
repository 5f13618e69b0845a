/*
 * Subclassing TypeToken lets its type property report BlockedParameters for Gson.
 */
package com.selbenor.devicemanager.data

import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters

class BlockedParametersTypeToken : TypeToken<BlockedParameters>()

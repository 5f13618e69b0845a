@file:JvmName("SupportViewModelKt")

package com.selbenor.devicemanager.support

const val SERIAL_ID_KEY = "selbenor_device_id"

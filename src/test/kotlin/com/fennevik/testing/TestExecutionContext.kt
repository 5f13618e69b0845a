package com.fennevik.testing

import com.fennevik.common.context.DeviceType
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.Platform
import com.fennevik.common.context.ScreenSize
import com.fennevik.common.encryption.SqoolCrypter
import com.fennevik.common.encryption.SslCrypter
import java.io.File

/** The execution context of a device whose files live in [folder], with the app's crypter. */
fun executionContext(folder: File, environment: String = "prod") = ExecutionContext(
    "com.selbenor.devicemanager", "24.02.00", 24022846, folder, folder, folder, "agent", true, environment,
    "device-1", "model", "hash", DeviceType.Tablet, ScreenSize(800, 1280), Platform.OTHER,
    SslCrypter(String(SqoolCrypter().secretKeySpec.encoded)), "http://localhost", "Android"
)

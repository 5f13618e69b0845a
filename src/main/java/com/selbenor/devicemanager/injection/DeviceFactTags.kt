package com.selbenor.devicemanager.injection

import com.google.gson.JsonElement
import com.selbenor.devicemanager.facts.DeviceFact
import org.threeten.bp.Instant

/** The device's address, the fact tagged "ip". */
class Ip(value: String, timestamp: Instant? = Instant.now()) : DeviceFact.char("ip", value, timestamp)

/** The device's memory figures, the fact tagged "memoryInfo". */
class MemoryInfo(value: JsonElement, timestamp: Instant? = Instant.now()) : DeviceFact.json("memoryInfo", value, timestamp)

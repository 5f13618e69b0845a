package com.selbenor.devicemanager.projection

enum class ProjectionStreamSize(val id: Int, val scale: Float, val quality: Int) {
    FULL(0, 1.0f, 75),
    MEDIUM(1, 0.5f, 32),
    SMALL(2, 0.2f, 15);

    companion object {
        /** The size a client names in its request path ("full", "medium", "small"), else null. */
        fun fromName(name: String): ProjectionStreamSize? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

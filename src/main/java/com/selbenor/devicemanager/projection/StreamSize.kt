package com.selbenor.devicemanager.projection

enum class StreamSize(val id: Int, val scale: Float, val quality: Int) {
    FULL(0, 1.0f, 75),
    MEDIUM(1, 0.5f, 32),
    SMALL(2, 0.2f, 15);
}

package com.selbenor.devicemanager.annoy.domain

class DeviceLockUseCase(
    private val androidSettingsRepository: AndroidSettingsRepository
) {

    /**
     * Writing 1 turns the gesture off. Repeated calls just rewrite the same value.
     */
    fun blockPowerGesture() {
        val settingName = CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED
        androidSettingsRepository.setSecure(settingName, 1)
    }

    companion object {
        // Secure setting that turns off the double-press power button gesture.
        private const val CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED =
            "camera_double_tap_power_gesture_disabled"
    }
}

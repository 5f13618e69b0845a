package com.selbenor.devicemanager.model

import android.content.Intent

/**
 * Describes a platform event together with the intent it came from
 */
open class PlatformEvent {
    enum class Type {
        EMPTY,
        UNKNOWN,
        BOOT,
        CONNECTED,
        DISCONNECTED,
        WIFI_ADD,
        WIFI_REMOVE,
        WIFI_CHANGE,
        APPLICATION_ADD,
        APPLICATION_REMOVE,
        APPLICATION_CHANGE,
        UPDATED,
        CONFIGURED,
        RUN_UNIT,
        MEDIA_MOUNTED,
        MEDIA_UNMOUNTED,
        SCREEN_ON,
        SCREEN_OFF;

        companion object{
            /**
             * Parses @Intent and produces the corresponding @Type value,
             *  @EMPTY if there is no intent or
             *  @UNKNOWN if intent cannot be resolved
             */
            fun fromIntent(intent: Intent?): Type {
                // A null intent gives EMPTY rather than UNKNOWN, so callers can tell "no intent"
                // from "unrecognised action".
                if (intent == null) return EMPTY

                // CONNECTED, DISCONNECTED, WIFI_*, and CONFIGURED are never produced here; they
                // come only from the constructors that take an explicit type.
                return when (intent.action) {
                    Intent.ACTION_BOOT_COMPLETED -> BOOT
                    Intent.ACTION_MY_PACKAGE_REPLACED -> UPDATED
                    Intent.ACTION_PACKAGE_ADDED -> APPLICATION_ADD
                    Intent.ACTION_PACKAGE_FULLY_REMOVED -> APPLICATION_REMOVE
                    Intent.ACTION_PACKAGE_CHANGED -> APPLICATION_CHANGE
                    ACTION_UNIT_SINGLE -> RUN_UNIT
                    Intent.ACTION_MEDIA_MOUNTED -> MEDIA_MOUNTED
                    Intent.ACTION_MEDIA_UNMOUNTED -> MEDIA_UNMOUNTED
                    Intent.ACTION_SCREEN_ON -> SCREEN_ON
                    Intent.ACTION_SCREEN_OFF -> SCREEN_OFF
                    else -> UNKNOWN
                }
            }
        }

    }

    val type: Type
    val intent: Intent?

    constructor(type: Type, intent: Intent? = null) {
        this.intent = intent
        this.type = type
    }
    /**
     * The type is derived from the intent's action, so a null intent yields EMPTY.
     */
    constructor(intent: Intent?) : this(Type.fromIntent(intent) , intent)

    companion object{
        /**
         * Action to perform a single unit execution
         */
        const val ACTION_BASE = "com.selbenor.devicemanager.action"
        // Declared after ACTION_BASE, which a constant may only use once it is initialized:
        // "com.selbenor.devicemanager.action.unit.single".
        const val ACTION_UNIT_SINGLE = "$ACTION_BASE.unit.single"
    }

    /**
     * True for every type except EMPTY and UNKNOWN.
     */
    fun getOfInterest() : Boolean {
        if (type == Type.EMPTY || type == Type.UNKNOWN)
            return false
        return true
    }

    /**
     * The intent built here carries only the action, with no extras or data.
     */
    constructor(type: Type, action : String) : this(type, Intent(action))
}

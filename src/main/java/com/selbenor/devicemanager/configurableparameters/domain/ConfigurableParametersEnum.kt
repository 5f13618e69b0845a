/*
 * Lists the device settings that can be blocked, each with a display title, a description, an
 * optional UserManager restriction key and a flag for settings the app handles itself rather than
 * through a restriction. BlockedParametersUseCase looks entries up by their exact name, both to
 * turn stored names into restriction keys and to turn reported keys back into names, so each
 * entry's name works as a stored identifier. The two entries with isManagedByDM keep the default
 * key.
 */
package com.selbenor.devicemanager.configurableparameters.domain

import android.os.UserManager

/**
 * userManagerReference defaults to empty and isManagedByDM to false. Every entry below sets
 * exactly one of the two.
 */
enum class ConfigurableParametersEnum(
    val title: String,
    val desc: String,
    val userManagerReference: String = "",
    val isManagedByDM: Boolean = false
) {
    /**
     * The order of declaration here sets the order of names that getBlockedParametersBySystem
     * returns.
     */
    WIFI(
        title = "Wifi",
        desc = "Specifies if a user is disallowed from changing Wi-Fi access points via Settings. This does not restrict the user from turning bluetooth on or off",
        userManagerReference = UserManager.DISALLOW_CONFIG_WIFI
    ),
    ADD_USER(
        title = "Block user creation",
        desc = "Specifies if a user is disallowed from adding new users.",
        userManagerReference = UserManager.DISALLOW_ADD_USER
    ),
    BLUETOOTH(
        title = "Bluetooth",
        desc = "Specifies if a user is disallowed from configuring bluetooth via Settings. This does not restrict the user from turning bluetooth on or off",
        userManagerReference = UserManager.DISALLOW_CONFIG_BLUETOOTH
    ),
    USB(
        title = "Usb",
        desc = "Specifies if a user is disallowed from transferring files over USB.",
        userManagerReference = UserManager.DISALLOW_USB_FILE_TRANSFER
    ),
    /**
     * A literal key string stands in place of a UserManager constant here. It must equal the key
     * the system reports, or getBlockedParametersBySystem will never return OEM_UNLOCK.
     */
    OEM_UNLOCK(
        title = "Block OEM unlock",
        desc = "Specifies if a user is not allowed to enable the oem unlock setting",
        userManagerReference = "no_oem_unlock"
    ),
    CONFIG_LOCALE(
        title = "Change Language",
        desc = "Specifies if a user is disallowed from changing the device language.",
        userManagerReference = UserManager.DISALLOW_CONFIG_LOCALE
    ),
    /**
     * Shares DISALLOW_CONFIG_MOBILE_NETWORKS with CONFIG_MOBILE_NETWORKS. Blocking either name
     * applies the same restriction, and reverse lookup of that key returns both names.
     */
    MOBILE_DATA(
        title = "Mobile Data",
        desc = "Specifies if a user is disallowed from configuring mobile networks.",
        userManagerReference = UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS
    ),
    LOCATION(
        title = "Location",
        desc = "Specifies if a user is disallowed from turning on location sharing.",
        userManagerReference = UserManager.DISALLOW_SHARE_LOCATION
    ),
    /**
     * Uses a literal key string, like OEM_UNLOCK, so the same matching rule applies.
     */
    CAMERA(
        title = "Camera",
        desc = "Specifies if a user is able to use camera",
        userManagerReference = "no_camera"
    ),
    MICROPHONE(
        title = "Microphone",
        desc = "Specifies if a user is disallowed from adjusting microphone volume. If set, the microphone will be muted.",
        userManagerReference = UserManager.DISALLOW_UNMUTE_MICROPHONE
    ),
    VOLUME(
        title = "Volume",
        desc = "Specifies if a user is disallowed from adjusting the global volume. If set, the global volume will be muted.",
        userManagerReference = UserManager.DISALLOW_ADJUST_VOLUME
    ),
    /**
     * Same key as MOBILE_DATA, so the two cannot be told apart once converted to restrictions.
     */
    CONFIG_MOBILE_NETWORKS(
        title = "Airplane Mode",
        desc = "Specifies if a user is disallowed from configuring mobile networks",
        userManagerReference = UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS
    ),
    MODIFY_ACCOUNTS(
        title = "Modify Accounts",
        desc = "Specifies if a user is disallowed from adding and removing accounts",
        userManagerReference = UserManager.DISALLOW_MODIFY_ACCOUNTS
    ),
    FACTORY_RESET(
        title = "Factory Reset",
        desc = "Specifies if a user is disallowed from factory resetting from Settings",
        userManagerReference = UserManager.DISALLOW_FACTORY_RESET
    ),
    ADB(
        title = "Adb / Debug Menu",
        desc = "Specifies if a user is disallowed from enabling or accessing debugging features.",
        userManagerReference = UserManager.DISALLOW_DEBUGGING_FEATURES
    ),
    SMS(
        title = "Sms",
        desc = "Specifies that the user is not allowed to send or receive SMS messages.",
        userManagerReference = UserManager.DISALLOW_SMS
    ),
    OUTGOING_CALLS(
        title = "Outgoing Calls",
        desc = "Specifies that the user is not allowed to make outgoing phone calls. Emergency calls are still permitted.",
        userManagerReference = UserManager.DISALLOW_OUTGOING_CALLS
    ),
    VPN(
        title = "VPN",
        desc = "Specifies if a user is disallowed from configuring a VPN.",
        userManagerReference = UserManager.DISALLOW_CONFIG_VPN
    ),
    /**
     * Installing and uninstalling use separate keys, so each can be blocked on its own.
     */
    INSTALL_APPS(
        title = "Install Apps",
        desc = "Specifies if a user is disallowed from installing applications.",
        userManagerReference = UserManager.DISALLOW_INSTALL_APPS
    ),
    UNINSTALL_APPS(
        title = "UnInstall Apps",
        desc = "Specifies if a user is disallowed from uninstalling applications.",
        userManagerReference = UserManager.DISALLOW_UNINSTALL_APPS
    ),
    CONFIG_DATE_TIME(
        title = "Change Date Time",
        desc = "Specifies configuring date, time and timezone is disallowed via Settings.",
        userManagerReference = UserManager.DISALLOW_CONFIG_DATE_TIME
    ),
    NETWORK_RESET(
        title = "Reset Network Settings",
        desc = "Specifies if a user is disallowed from resetting network settings from Settings. ",
        userManagerReference = UserManager.DISALLOW_NETWORK_RESET
    ),
    /**
     * Has a different key from NO_WALLPAPER, so blocking one does not block the other.
     */
    SET_WALLPAPER(
        title = "Change Wallpaper",
        desc = "User restriction to disallow setting a wallpaper",
        userManagerReference = UserManager.DISALLOW_SET_WALLPAPER
    ),
    /**
     * Another literal key string; it is matched only by exact equality.
     */
    NO_WALLPAPER(
        title = "Remove Wallpaper",
        desc = "Hidden user restriction to disallow access to wallpaper manager APIs.",
        userManagerReference = "no_wallpaper"
    ),
    SET_USER_ICON(
        title = "Change user Icon",
        desc = "Specifies if a user is not allowed to change their icon.",
        userManagerReference = UserManager.DISALLOW_SET_USER_ICON
    ),
    /**
     * Has a key separate from the one shared by MOBILE_DATA and CONFIG_MOBILE_NETWORKS.
     */
    AIRPLANE_MODE(
        title = "Activate Airplane mode",
        desc = "Specifies if airplane mode is disallowed on the device.",
        userManagerReference = UserManager.DISALLOW_AIRPLANE_MODE
    ),
    CONFIG_BRIGHTNESS(
        title = "Change device Brightness",
        desc = "Specifies if a user is disallowed from configuring brightness.",
        userManagerReference = UserManager.DISALLOW_CONFIG_BRIGHTNESS
    ),
    AMBIENT_DISPLAY(
        title = "Configure Ambient display",
        desc = "Specifies if ambient display is disallowed for the user",
        userManagerReference = UserManager.DISALLOW_AMBIENT_DISPLAY
    ),
    CONFIG_SCREEN_TIMEOUT(
        title = "Change screen Timeout delay",
        desc = "Specifies if a user is disallowed from changing screen off timeout",
        userManagerReference = UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT
    ),
    PRINTING(
        title = "Use printing services",
        desc = "Specifies whether the user is allowed to print",
        userManagerReference = UserManager.DISALLOW_PRINTING
    ),
    /**
     * The description holds embedded line breaks and leading spaces, and these are part of the
     * text wherever desc is shown.
     */
    INSTALL_UNKNOWN_SOURCES(
        title = "Install apps from unknown sources",
        desc = "ONLY FOR V4.2 / Y10. Specifies if a user is disallowed from enabling the \n     Unknown Sources setting, that allows installation of apps from unknown sources.\n     Unknown sources exclude adb and special apps such as trusted app stores.",
        userManagerReference = UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
    ),
    /**
     * Has no restriction key. getBlockedParametersByDeviceManager keeps this name, and
     * isAddLockScreenParameterBlocked checks the literal "ADD_LOCK_SCREEN", so a renamed entry
     * would no longer match stored lists.
     */
    ADD_LOCK_SCREEN(
        title = "Add lock screen",
        desc = "Specifies if a user is disallowed from adding a credentials (password, PIN, pattern, etc.)",
        isManagedByDM = true
    ),
    /**
     * Also has no restriction key. isPrivateDnsParameterBlocked checks the literal "PRIVATE_DNS",
     * so this name and that string must stay equal.
     */
    PRIVATE_DNS(
        title = "Private DNS",
        desc = "Specifies if a user is disallowed from changing private DNS settings",
        isManagedByDM = true
    )
}

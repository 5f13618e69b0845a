/*
 * Creates a DiskSpaceInfoManagerLauncher with the Android context registered with Koin; resolution
 * fails if no Android context was registered.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.DiskSpaceInfoManagerLauncher
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val DiskSpaceInfoManagerLauncherDefinition: Definition<DiskSpaceInfoManagerLauncher> = {
    DiskSpaceInfoManagerLauncher(context = androidContext())
}

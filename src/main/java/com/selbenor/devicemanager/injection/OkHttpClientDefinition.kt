/*
 * Derives this module's OkHttpClient by applying withUserCertificates() to the client registered
 * under the CORE qualifier.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.injection.CORE
import okhttp3.OkHttpClient
import org.koin.core.definition.Definition

internal val OkHttpClientDefinition: Definition<OkHttpClient> = {
    get<OkHttpClient>(CORE).withUserCertificates()
}

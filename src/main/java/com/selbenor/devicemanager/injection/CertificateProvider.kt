/*
 * Supplies an X509Certificate to Koin by reading a PEM file from the app's assets through
 * ContextUtils, using the scope's Android context.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.android.ContextUtils
import java.security.cert.X509Certificate
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object CertificateProvider : Function2<Scope, ParametersHolder, X509Certificate> {
    override fun invoke(scope: Scope, params: ParametersHolder): X509Certificate {
        val context = scope.androidContext()
        // The asset name is fixed here, so using a different certificate file needs a change at
        // this line.
        val certificateName = "certificate.pem"
        return ContextUtils.getAssetCertificate(context, certificateName)
    }
}

// Stand-in for the bridge library's biometrics service plugin API: the two page-callable tasks,
// their options and the failure they answer with.
package com.salesforce.nimbus.plugin.biometricsservice

import android.content.Context
import kotlinx.serialization.Serializable

interface BiometricsServiceInterface {
    fun checkUserIsDeviceOwner(options: BiometricsServiceOptions?, callback: (Boolean, BiometricsServiceFailure?) -> Unit)
    fun isBiometricsReady(options: BiometricsServiceOptions?, callback: (Boolean, BiometricsServiceFailure?) -> Unit)
}

@Serializable
class BiometricsServiceOptions(val permissionRequestTitle: String? = null)

@Serializable
class BiometricsServiceFailure(val code: String, val message: String, val localizedMessage: String? = null) {
    override fun toString() = "$code: $message"

    companion object {
        fun unknownReason(message: String) = BiometricsServiceFailure("unknownReason", message)

        fun serviceNotEnabled(context: Context, error: String?) =
            BiometricsServiceFailure("serviceNotEnabled", error ?: "The service is not enabled in ${context.packageName}")

        fun hardwareNotAvailable(context: Context) =
            BiometricsServiceFailure("hardwareNotAvailable", "Biometric hardware is not available on this device")

        fun notConfigured(context: Context) =
            BiometricsServiceFailure("notConfigured", "No biometrics or device credential is set up on this device")
    }
}

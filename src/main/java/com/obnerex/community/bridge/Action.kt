/*
 * Models actions received as JSON as a sealed class with two subtypes: opening an external URI and
 * downloading a file. Decoding goes through ActionSerializer, which picks the subtype from the
 * keys in the object. findByName maps a name to a subtype class, using its JavaScriptName
 * annotation if it has one, or else its simple name with the first letter lowercased.
 */
package com.obnerex.community.bridge

import com.obnerex.community.navigation.UriSerializer
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.sfdcid.SfdcIdSerializer
import java.net.URI
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException

@Serializable(with = Action.ActionSerializer::class)
sealed class Action {
    /**
     * The annotation makes findByName match "navigateToExternalURL" instead of the derived
     * "navigateToExternalUri".
     */
    @JavaScriptName("navigateToExternalURL")
    @SerialName("NavigateToExternalUri")
    @Serializable
    data class NavigateToExternalUri(
        @Serializable(with = UriSerializer::class)
        @SerialName("url") val uri: URI
    ) : Action()

    /**
     * With no JavaScriptName, findByName matches this class by "downloadFile".
     */
    @SerialName("DownloadFile")
    @Serializable
    data class DownloadFile(
        @Serializable(SfdcIdSerializer::class) val recordId: SfdcId,
        val fieldId: String? = null,
        val downloadUrl: String? = null
    ) : Action()

    // Picks the subtype from the keys present in the JSON object.
    object ActionSerializer : JsonContentPolymorphicSerializer<Action>(Action::class) {
        override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Action> {
            return when {
                // "url" is checked first, so an object holding both keys decodes as
                // NavigateToExternalUri; a JSON null value is a JsonPrimitive and still counts as
                // present.
                element.jsonObject["url"]?.jsonPrimitive != null -> NavigateToExternalUri.serializer()
                element.jsonObject["recordId"]?.jsonPrimitive != null -> DownloadFile.serializer()
                else -> throw JSONException("Invalid json element")
            }
        }
    }

    // The plugin's Companion.serializer() returns ActionSerializer (from the class annotation), so
    // every Action goes through the key-sniffing serializer instead of a class-discriminator one.
    companion object {
        fun findByName(name: String): KClass<out Action>? {
            // A subclass whose annotation names something else never falls back to its simple
            // name, because the let yields false, not null; returns null when nothing matches.
            return Action::class.sealedSubclasses.firstOrNull { kc ->
                kc.annotations.filterIsInstance<JavaScriptName>().firstOrNull()
                    ?.let { annotation -> annotation.name == name }
                    ?: (kc.simpleName!!
                        .run {
                            // For example, "DownloadFile" becomes "downloadFile"; Locale.US keeps
                            // the result independent of the device locale.
                            if (isNotEmpty()) return@run this[0].lowercase(Locale.US) + substring(1)
                            return@run this
                        } == name)
            }
        }
    }
}

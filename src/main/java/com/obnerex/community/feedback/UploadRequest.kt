/*
 * Models one log upload job whose property names are the service's JSON keys, and turns it into a
 * JSON element through uploadJobJson. The file-wide UseSerializers makes every UUID and Locale
 * property declared here encode as a string through UuidAsString and LocaleAsString; the error
 * record and the attachment each repeat the error time, feedback id and device.
 */
@file:UseSerializers(UuidAsString::class, LocaleAsString::class)

package com.obnerex.community.feedback

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * One log upload job: an error record that names the feedback, and the logs attached to it. The
 * field names are the upload service's.
 */
@Serializable
data class UploadRequest(
    val managed_error: ManagedError,
    val error_attachment: ErrorAttachment,
) {
    @Serializable
    data class Device(
        val sdk_name: String,
        val sdk_version: String,
        val os_name: String,
        val os_version: String,
        val model: String,
        val locale: Locale,
    )

    /**
     * A null device is written as an explicit JSON null, since uploadJobJson uses the default Json
     * settings.
     */
    @Serializable
    data class ManagedError(
        val error_time: Long,
        val app_launch_time: Long,
        val feedback_id: UUID,
        val app: String,
        val device: Device?,
        val lpid: UUID,
        val exception: ErrorException,
    ) {
        @Serializable
        data class ErrorException(val type: String)
    }

    @Serializable
    data class ErrorAttachment(
        val error_time: Long,
        val feedback_id: UUID,
        val data: String,
        val device: Device?,
    )
}

/** The body of one job in the upload's "jobs" array. */
internal fun uploadJobJson(request: UploadRequest) =
    Json.encodeToJsonElement(UploadRequest.serializer(), request)

internal object UuidAsString : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    // Writes the standard hyphenated form; fromString throws IllegalArgumentException on text that
    // is not in that form.
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}

// As a language tag, e.g. "en-US"
internal object LocaleAsString : KSerializer<Locale> {
    override val descriptor = PrimitiveSerialDescriptor("Locale", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Locale) = encoder.encodeString(value.toLanguageTag())
    /**
     * forLanguageTag does not throw on an ill-formed tag, so decoding a locale does not fail here.
     */
    override fun deserialize(decoder: Decoder): Locale = Locale.forLanguageTag(decoder.decodeString())
}

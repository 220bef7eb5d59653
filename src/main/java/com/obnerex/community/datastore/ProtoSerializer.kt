/*
 * Reads and writes one protobuf message for DataStore, using the given parser and, when nothing is
 * stored, the given default.
 */
package com.obnerex.community.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.MessageLite
import java.io.InputStream
import java.io.OutputStream

/**
 * Stores one protobuf message in a DataStore file.
 */
class ProtoSerializer<T : MessageLite>(
    override val defaultValue: T,
    private val parse: (InputStream) -> T,
) : Serializer<T> {

    /**
     * Only a parse failure becomes a CorruptionException, which DataStore can pass to a corruption
     * handler; other I/O errors propagate unchanged.
     */
    override suspend fun readFrom(input: InputStream): T = try {
        parse(input)
    } catch (e: InvalidProtocolBufferException) {
        throw CorruptionException("Cannot read proto.", e)
    }

    override suspend fun writeTo(t: T, output: OutputStream) = t.writeTo(output)
}

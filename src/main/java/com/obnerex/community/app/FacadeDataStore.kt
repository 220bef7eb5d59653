/*
 * Stores the app's Facade metadata as a protobuf file and hands its DataStore to code outside this
 * file.
 */
package com.obnerex.community.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.obnerex.community.datastore.ProtoSerializer
import com.salesforce.mobile.publisher.facade.v2.Facade

/**
 * The delegate keeps one store per process for facade.pb.
 */
private val Context.facadeStore: DataStore<Facade.MobilePublisherAppMetadata> by dataStore(
    fileName = "facade.pb",
    serializer = ProtoSerializer(
        Facade.MobilePublisherAppMetadata.getDefaultInstance(),
        Facade.MobilePublisherAppMetadata::parseFrom,
    ),
)

fun Context.getFacadeDataStore(): DataStore<Facade.MobilePublisherAppMetadata> = facadeStore

/*
 * Maps the one-field snapshot-detection message to and from its Serializable compat form, copying
 * the enabled flag both ways.
 */
package com.salesforce.obnerex.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v2.Facade
import com.salesforce.obnerex.facade.api.SnapshotDetectionCompact
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSnapshotDetectionCompact

@Suppress("DUPLICATE_CLASS_NAMES")
internal fun Facade.SnapshotDetection.asCompat(): SnapshotDetectionCompact = PublisherSnapshotDetectionCompact(
    enabled = this.enabled,
)

/**
 * Builds a fresh message, so nothing from an earlier message carries over.
 */
@Suppress("DUPLICATE_CLASS_NAMES")
internal fun SnapshotDetectionCompact.asProto(): Facade.SnapshotDetection = Facade.SnapshotDetection.newBuilder()
    .setEnabled(this.enabled)
    .build()

/*
 * Wraps a single enabled flag as a data class implementing SnapshotDetectionCompact.
 */
package com.salesforce.obnerex.facade.api.protobuf.data

import com.salesforce.obnerex.facade.api.SnapshotDetectionCompact

data class PublisherSnapshotDetectionCompact(override val enabled: Boolean) : SnapshotDetectionCompact

/*
 * Serializable holder for a single on/off snapshot-detection flag.
 */
package com.salesforce.obnerex.facade.api

import java.io.Serializable

interface SnapshotDetectionCompact : Serializable {
    val enabled: Boolean
}

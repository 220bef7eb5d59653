/*
 * Reads and writes the two biometrics v2 fields of the GlobalData proto through its DataStore.
 * Reads are flows that emit again after later writes.
 */
package com.obnerex.community.biometricsv2

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The biometrics v2 enrolment status and the enrolment dialog count, kept in global data so
 * both outlive the process.
 */
class BiometricsV2Repository(private val globalData: DataStore<GlobalData>) {

    /**
     * A proto that never stored the field yields the field's default value.
     */
    fun biometricsV2EnrollmentStatus(): Flow<GlobalData.BiometricsV2EnrollmentStatus> =
        globalData.data.map { it.biometricsV2EnrollmentStatus }

    suspend fun persistBiometricsV2Enrollment(status: GlobalData.BiometricsV2EnrollmentStatus) {
        globalData.updateData { it.toBuilder().setBiometricsV2EnrollmentStatus(status).build() }
    }

    fun biometricsV2EnrollmentDialogShowCount(): Flow<Int> =
        globalData.data.map { it.biometricsV2EnrollmentDialogShowCount }

    suspend fun incrementBiometricsV2EnrollmentDialogShowCount() {
        globalData.updateData {
            // The count is read and raised inside one updateData transform, so two concurrent
            // increments each count.
            it.toBuilder().setBiometricsV2EnrollmentDialogShowCount(it.biometricsV2EnrollmentDialogShowCount + 1).build()
        }
    }
}

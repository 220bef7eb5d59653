package com.obnerex.community.activity

import androidx.datastore.core.DataStore
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Keeps the stop time in global data. Reads and writes block, so a start right after a stop sees
 * the stored value.
 */
class BgTimerImpl(private val globalData: DataStore<GlobalData>) : BgTimer {

    override var stopTimeMs: Long
        get() = runBlocking { globalData.data.first().backgroundStopTimeMs }
        set(value) {
            runBlocking { globalData.updateData { it.toBuilder().setBackgroundStopTimeMs(value).build() } }
        }

    override val timeInBackgroundMs: Long
        get() = stopTimeMs.let { if (it == 0L) 0L else GlobalServices.getNowInMs() - it }
}

package com.obnerex.community.app

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Compares the version code recorded at the last launch with this one. 0 stands for "none
 * recorded", a launch of an app version that did not record it.
 */
class UpgradeManager(
    private val globalData: DataStore<GlobalData>,
    private val versionCode: Int,
) {
    /**
     * A replay of one lets collectors that start after upgrade() still get this launch's change.
     */
    private val upgrades = MutableSharedFlow<Pair<Int, Int>>(replay = 1)

    /** (fromVersion, toVersion) of this launch, replayed to late collectors. */
    val upgradeSharedFlow: SharedFlow<Pair<Int, Int>> = upgrades

    /**
     * Records this version and reports the change, also when the version is the same.
     */
    suspend fun upgrade() {
        // This stays 0 when the stored record has no version recorded.
        var fromVersion = 0
        // The old value is captured inside the transform, so it belongs to the record being
        // replaced. A retried transform captures it again.
        globalData.updateData { fromVersion = it.lastVersionCode; it.toBuilder().setLastVersionCode(versionCode).build() }
        // This emits even when the version did not change, for example 42 to 42.
        upgrades.emit(fromVersion to versionCode)
    }
}

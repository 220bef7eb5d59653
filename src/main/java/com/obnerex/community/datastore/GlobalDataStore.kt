/*
 * Gives every Context the same GlobalData DataStore, kept in global_data.pb, with the empty
 * message as its default.
 */
package com.obnerex.community.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.obnerex.community.proto.GlobalData

val Context.globalData: DataStore<GlobalData> by dataStore(
    fileName = "global_data.pb",
    serializer = ProtoSerializer(GlobalData.getDefaultInstance(), GlobalData::parseFrom),
)

package com.obnerex.community.sdk

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.ComponentActivity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices

/**
 * Shows the dev support infos, which come as label and value pairs, one pair a row.
 */
class CommunityDevInfoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.dev_info_title)
        // Items pair up as label then value, giving rows of "label: value". An odd count leaves
        // the last item alone on its row.
        val rows = GlobalServices.sdkManager().getDevSupportInfos().chunked(2).map { it.joinToString(": ") }
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@CommunityDevInfoActivity, android.R.layout.simple_list_item_1, rows)
        })
    }
}

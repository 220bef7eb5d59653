/*
 * Composable that shows the localized ask-me-later label in cloudBlue at 14sp; as a RowScope
 * extension it can only be called inside a Row.
 */
package com.obnerex.community.prominentdisclosures

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.obnerex.community.l10n.R
import com.obnerex.community.prominentdisclosures.ui.theme.cloudBlue

@Composable
fun RowScope.ProminentDisclosureAskLaterText() {
    Text(
        text = stringResource(R.string.pd_ask_me_later),
        color = cloudBlue,
        fontSize = 14.sp
    )
}

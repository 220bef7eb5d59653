/*
 * Composable that shows the localized continue label in cloudBlue at 14sp; as a RowScope extension
 * it can only be called inside a Row.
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
fun RowScope.ProminentDisclosureContinueText() {
    Text(
        text = stringResource(id = R.string.pd_continue),
        color = cloudBlue,
        fontSize = 14.sp
    )
}

/*
 * Draws the disclosure as a full-screen white surface holding a centred, scrollable column. The
 * two buttons only call the given lambdas. The caller removes the view and then either puts the
 * permission off or asks Android for it.
 */
package com.obnerex.community.prominentdisclosures

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The full-screen disclosure: image, header and usage texts, with "ask me later" and "continue".
 */
@Composable
internal fun ProminentDisclosureScreen(info: DisclosureInfo, onAskLater: () -> Unit, onContinue: () -> Unit) {
    // The opaque white surface fills the screen, so the page under the added view stays covered.
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        // verticalScroll lets long usage texts or large fonts scroll, so the buttons are not
        // pushed out of reach.
        Column(
            modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(Modifier.height(48.dp))
            // The image is decorative, so it has no content description. info.image must be a
            // drawable resource id that painterResource can load.
            Image(painterResource(info.image), contentDescription = null, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(24.dp))
            // header is a string resource id and is resolved here, in the current locale.
            Text(stringResource(info.header), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // Each usage string becomes its own paragraph with 16 dp above it. An empty list
            // leaves only the header.
            info.usages.forEach {
                Spacer(Modifier.height(16.dp))
                Text(it, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(32.dp))
            // SpaceBetween puts "ask me later" at the start edge and "continue" at the end edge.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onAskLater) { ProminentDisclosureAskLaterText() }
                TextButton(onClick = onContinue) { ProminentDisclosureContinueText() }
            }
        }
    }
}

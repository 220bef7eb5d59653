/*
 * Holds a single colour constant for the disclosure UI theme, given as a packed ARGB value.
 */
package com.obnerex.community.prominentdisclosures.ui.theme

import androidx.compose.ui.graphics.Color

val cloudBlue = Color(0xFF0176D3)

/*
 * Supplies two data-binding adapters for TextViews: one colours the first match of a phrase, the
 * other renders formatted HTML whose links respond to taps.
 */
package com.obnerex.community.feedbackui.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat
import androidx.databinding.BindingAdapter

@BindingAdapter("text", "coloredText", "textColor", "textBackgroundColor")
fun setColoredSpannableText(
    view: TextView,
    text: String,
    coloredText: String,
    @ColorInt textColor: Int,
    @ColorInt backgroundColor: Int,
) {
    // Only the first occurrence is coloured; text without it is shown plain.
    val start = text.indexOf(coloredText)
    view.text = if (start < 0) text else SpannableString(text).apply {
        // For text "Tap Send now" and coloredText "Send", start is 4 and end is 8, so both spans
        // cover characters 4 to 7.
        val end = start + coloredText.length
        setSpan(ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(BackgroundColorSpan(backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

@BindingAdapter("htmlText", "link")
fun setClickableHtmlText(view: TextView, html: String, link: String?) {
    // The HTML holds the link as its first format argument.
    view.text = HtmlCompat.fromHtml(String.format(html, link), HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Without LinkMovementMethod the anchors from fromHtml show as links but do not react to taps.
    view.movementMethod = LinkMovementMethod.getInstance()
}

/*
 * Data binding adapters that link layout attributes to a TextInputLayout or UrlTextInputLayout.
 * testUrl is two-way: setTestUrl writes into the view, the view's change callback fires
 * testUrlAttrChanged, and getTestUrl reads the value back. The other adapters push an error
 * message, a test result, a spinner state or a start icon onto the view.
 */
package com.obnerex.community.urltextinputlayout.ui

import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.testurl.TestUrlResult

@BindingAdapter("errorMessage")
fun setErrorMessage(view: TextInputLayout, message: String?) {
    if (message != null) {
        view.error = message
    } else {
        // A null message also calls clearEditText before the error is removed.
        clearEditText(view)
        view.error = null
    }
}

@BindingAdapter("testUrl")
fun setTestUrl(view: UrlTextInputLayout, value: String?) {
    // Only a different value is written, so a value read back through getTestUrl is not set on the
    // view again.
    if (value != view.testUrl) {
        view.testUrl = value
    }
}

@BindingAdapter("testUrlAttrChanged")
fun setTestUrlAttr(
    view: UrlTextInputLayout,
    testUrlAttrChanged: InverseBindingListener
) = with(view) { onTestUrlChanged { testUrlAttrChanged.onChange() } }


@InverseBindingAdapter(attribute = "testUrl", event = "testUrlAttrChanged")
fun getTestUrl(view: UrlTextInputLayout): String? = view.testUrl

@BindingAdapter("testUrlResult")
fun setTestUrlResult(view: UrlTextInputLayout, value: TestUrlResult?) {
    // A null result leaves the view's current result unchanged.
    value?.let { view.setTestUrlResult(it) }
}

@BindingAdapter("enableSpinner")
fun setEnableSpinner(view: UrlTextInputLayout, value: Boolean) {
    // Any shown error is cleared each time the spinner state is bound, whether the value is true
    // or false.
    view.error = null
    setSpinnerEnabled(view, value)
}

@BindingAdapter("startIcon")
fun setStartIcon(view: TextView, resId: Int) {
    // resId goes in the start slot, and the zeros leave the top, end and bottom without a
    // drawable.
    view.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
}

package com.obnerex.community.activity.ui

import android.view.View
import androidx.databinding.BindingAdapter

@BindingAdapter("visibility")
fun setVisibility(view: View, isVisible: Boolean) {
    // Hidden views take no space, so the fields below move up.
    view.visibility = if (isVisible) View.VISIBLE else View.GONE
}

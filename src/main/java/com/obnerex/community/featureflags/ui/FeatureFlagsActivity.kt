/*
 * Shows the flags from FeatureFlagsViewModel as switches and sends each flip back through
 * updateFlag; every emission of featureFlags drops the old switches and builds the list again.
 */
package com.obnerex.community.featureflags.ui

import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import com.google.android.material.switchmaterial.SwitchMaterial
import com.obnerex.community.R

/**
 * Lists each feature flag with a switch; flipping one overrides the flag until the flags are reset.
 */
class FeatureFlagsActivity : ComponentActivity() {

    private val viewModel: FeatureFlagsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feature_flags_screen)
        val list = findViewById<LinearLayout>(R.id.flags)!!
        // With the activity as lifecycle owner, updates stop once it is destroyed.
        viewModel.featureFlags.observe(this) { flags ->
            list.removeAllViews()
            flags.forEach { flag ->
                list.addView(SwitchMaterial(this).apply {
                    text = flag.name
                    isChecked = flag.isEnabled
                    // Set after isChecked, so filling in the current value does not itself call
                    // updateFlag.
                    setOnCheckedChangeListener { _, checked -> viewModel.updateFlag(flag.name, checked) }
                })
            }
        }
    }
}

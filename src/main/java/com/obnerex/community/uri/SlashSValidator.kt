package com.obnerex.community.uri

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds whether the site entered in the site switcher is served under /s, which decides the
 * community URL the entered URL is tested and stored as.
 */
class SlashSValidator {
    private val slashSSwitchChecked = MutableStateFlow(false)

    fun isSlashSSwitchChecked(): StateFlow<Boolean> = slashSSwitchChecked.asStateFlow()

    fun toggleSlashSSwitch(isChecked: Boolean) {
        slashSSwitchChecked.value = isChecked
    }
}

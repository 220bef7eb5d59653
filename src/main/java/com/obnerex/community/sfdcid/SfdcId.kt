package com.obnerex.community.sfdcid

/**
 * A record id of the site's org, in its 15 or 18 character form. The first three characters name
 * the object type (for example 068 for a file version).
 */
data class SfdcId(val value: String) {
    init {
        // Only 15 or 18 letters or digits pass, else IllegalArgumentException, so keyPrefix always
        // has three characters.
        require((value.length == 15 || value.length == 18) && value.all { it.isLetterOrDigit() }) {
            "Invalid record id: $value"
        }
    }

    val keyPrefix: String get() = value.substring(0, 3)

    override fun toString() = value
}

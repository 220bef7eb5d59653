package com.obnerex.community.prominentdisclosures

/**
 * Where a disclosure comes from: the SDK's own permission needs, or the user permissions of the
 * app configuration.
 */
enum class DisclosureSource {
    MSDK,
    /**
     * The source BaseStandardPermission gives disclosures built from the app configuration.
     */
    FACADE,
}

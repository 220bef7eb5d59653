package com.obnerex.community.prominentdisclosures

/**
 * Marker interface for components that support Prominent Disclosures.
 */
interface DisclosuresSupportedActivity

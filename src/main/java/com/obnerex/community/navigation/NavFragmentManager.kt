package com.obnerex.community.navigation

/**
 * The tabs' fragments, in tab order.
 */
class NavFragmentManager : Iterable<CommunityWebViewFragment> {

    private val fragments = mutableListOf<CommunityWebViewFragment>()

    operator fun get(idx: Int): CommunityWebViewFragment? = fragments.getOrNull(idx)

    fun add(fragment: CommunityWebViewFragment) {
        fragments += fragment
    }

    // A copy, so tabs may be added while the loaders walk the tabs.
    override fun iterator(): Iterator<CommunityWebViewFragment> = fragments.toList().iterator()
}

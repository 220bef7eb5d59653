package com.obnerex.community.navigation

import androidx.fragment.app.Fragment

/**
 * The tabs' fragments, in tab order.
 */
class NavFragmentManager : Iterable<Fragment> {

    private val fragments = mutableListOf<Fragment>()

    /**
     * Null for an index with no tab, for example before the tabs are built.
     */
    operator fun get(idx: Int): Fragment? = fragments.getOrNull(idx)

    fun add(fragment: Fragment) {
        fragments += fragment
    }

    // A copy, so tabs may be added while the loaders walk the tabs.
    override fun iterator(): Iterator<Fragment> = fragments.toList().iterator()
}

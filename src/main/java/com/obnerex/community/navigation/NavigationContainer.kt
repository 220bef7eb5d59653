package com.obnerex.community.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.Biometrics
import java.net.URI

/**
 * The fragment in the main screen's webViewCollection; it holds one child fragment a tab, of
 * which only the current one shows.
 */
class NavigationContainer : Fragment() {

    /** The session lock used while biometrics v2 is off; its device-credential answers come back here. */
    val biometrics: Biometrics get() = checkNotNull(GlobalServices.biometrics) { "Biometrics v2 is on" }

    /**
     * Tabs are added into this layout through its id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.navigation_tabs }

    /**
     * A tab kept from before the activity was recreated is replaced, so every tab starts on its
     * location again.
     */
    internal fun addTab(idx: Int, location: URI, isMain: Boolean): CommunityWebViewFragment {
        // Tags go by index, so a recreated activity finds the old fragment of the same tab.
        val tag = "tab$idx"
        val fragment = CommunityWebViewFragment.create(location, isMain)
        // Removal and addition happen in one transaction. It is committed at once, so the fragment
        // is attached when returned. Allowing state loss also lets it run after the state was
        // saved, when a plain commit would throw.
        childFragmentManager.beginTransaction().apply {
            childFragmentManager.findFragmentByTag(tag)?.let { remove(it) }
            add(R.id.navigation_tabs, fragment, tag)
            // Only tab 0 starts visible.
            if (idx > 0) hide(fragment)
        }.commitNowAllowingStateLoss()
        return fragment
    }

    internal fun showTab(fragment: Fragment) {
        childFragmentManager.beginTransaction().apply {
            // Every child except the chosen one is hidden.
            childFragmentManager.fragments.forEach { if (it === fragment) show(it) else hide(it) }
        }.commitNowAllowingStateLoss()
    }
}

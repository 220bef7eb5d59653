/*
 * Keeps the main screen's views in step with a MainViewModel and the activity. Setters and
 * LiveData changes only set bits in mDirtyFlags and ask for a rebind. executeBindings later takes
 * and clears those bits under the lock, then refreshes just the views whose inputs changed: the
 * splash and old-WebView screens from experience, the update text from invalidWebkitVersion, and
 * the FAB from shouldShowFabButton. Click listeners are attached once and look up the current view
 * model or activity on each click.
 */
package com.obnerex.community.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnerex.community.BR;
import com.obnerex.community.R;
import com.obnerex.community.activity.CommunitiesWebviewActivity;
import com.obnerex.community.activity.SplashExtensionsKt;
import com.obnerex.community.activity.model.Experience;
import com.obnerex.community.activity.model.MainViewModel;
import com.obnerex.community.activity.ui.ViewBindingsKt;
import com.obnerex.community.webview.WebkitManager;

/**
 * Observes two view model slots: 0 experience, 1 invalidWebkitVersion. Bits of mDirtyFlags: 0x1
 * and 0x2 for those slots, 0x4 activity, 0x8 viewModel, 0x10 a full rebind.
 */
public class MainScreenBindingImpl extends MainScreenBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The views that have no binding expression are found by id and stored at these indices of
        // the bindings array.
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.webViewCollection, 7);
        sViewsWithIds.put(R.id.bottomNavigation, 8);
    }
    // android:onClick="@{() -> viewModel.onFabButtonClick()}"
    @NonNull
    private final View.OnClickListener mCallback1 = v -> {
        // The view model is read at click time, so a later setViewModel takes effect without
        // reattaching the listener; with none set, the click does nothing.
        MainViewModel viewModel = mViewModel;
        if (viewModel != null) {
            viewModel.onFabButtonClick();
        }
    };
    // android:onClick="@{() -> activity.openWebkitOnPlayStore()}"
    @NonNull
    private final View.OnClickListener mCallback2 = v -> {
        // Like mCallback1, this reads whichever activity is set when the click happens.
        CommunitiesWebviewActivity activity = mActivity;
        if (activity != null) {
            SplashExtensionsKt.openWebkitOnPlayStore(activity);
        }
    };

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces that with 0x10,
     * which every mask in executeBindings includes.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public MainScreenBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are nine slots: the root coordinator at 0, the bound views at 1 to 5 and the
        // id-found views at 6 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private MainScreenBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observable slots, one for the experience registration and one for
        // the invalidWebkitVersion registration.
        super(bindingComponent, root, 2
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[8]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[5]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (androidx.fragment.app.FragmentContainerView) bindings[7]
            );
        this.coordinator.setTag(null);
        this.fabMenu.setTag(null);
        this.invalidWebkit.setTag(null);
        this.invalidWebkitText.setTag(null);
        this.splash.setTag(null);
        this.updateWebkit.setTag(null);
        setRootTag(root);
        // Queues the first full pass, so every view gets its initial state and both listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, because 0x10 alone already selects every block of
                // executeBindings.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.activity == variableId) {
            setActivity((CommunitiesWebviewActivity) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((MainViewModel) variable);
        }
        else {
            // An unknown variable id is ignored, and the false result reports that it was not
            // handled.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setActivity(@Nullable CommunitiesWebviewActivity Activity) {
        this.mActivity = Activity;
        synchronized(this) {
            // No mask in executeBindings contains 0x4, so a new activity changes no view;
            // mCallback2 simply reads it on the next click.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.activity);
        super.requestRebind();
    }

    @Override
    public void setViewModel(@Nullable MainViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x8 is part of the experience, invalidWebkitVersion and FAB masks, so a new view
            // model re-reads all three and moves the LiveData observers to its instances.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only whole-value changes on slots 0 and 1 count, and a true result makes the caller
        // request a rebind.
        if (fieldId != BR._all || localFieldId > 1) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= localFieldId == 0 ? 0x1L : 0x2L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are taken and cleared under the lock, so a change that arrives while the
            // views update sets fresh bits and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        MainViewModel viewModel = mViewModel;
        androidx.lifecycle.MutableLiveData<Experience> viewModelExperience = null;
        Experience viewModelExperienceGetValue = null;
        androidx.lifecycle.MutableLiveData<WebkitManager.Version.Invalid> viewModelInvalidWebkitVersion = null;
        WebkitManager.Version.Invalid viewModelInvalidWebkitVersionGetValue = null;
        boolean viewModelShouldShowFabButton = false;

        // 0x19 combines full rebind 0x10, viewModel 0x8 and experience 0x1. For example, an
        // experience change alone (0x1) re-reads this LiveData but not the webkit version.
        if ((dirtyFlags & 0x19L) != 0) {
            if (viewModel != null) {
                viewModelExperience = viewModel.getExperience();
            }
            // Points slot 0 at the current LiveData in place of the previous one; when there is no
            // view model, null leaves the slot unobserved.
            updateLiveDataRegistration(0, viewModelExperience);
            if (viewModelExperience != null) {
                viewModelExperienceGetValue = viewModelExperience.getValue();
            }
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            if (viewModel != null) {
                viewModelInvalidWebkitVersion = viewModel.getInvalidWebkitVersion();
            }
            updateLiveDataRegistration(1, viewModelInvalidWebkitVersion);
            if (viewModelInvalidWebkitVersion != null) {
                viewModelInvalidWebkitVersionGetValue = viewModelInvalidWebkitVersion.getValue();
            }
        }
        // shouldShowFabButton is a plain property and is not observed, so the FAB changes only on
        // a full rebind or when a new view model is set.
        if ((dirtyFlags & 0x18L) != 0) {
            if (viewModel != null) {
                viewModelShouldShowFabButton = viewModel.getShouldShowFabButton();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x19L) != 0) {
            // With no view model or a null value, both screens are hidden, because null equals
            // neither constant.
            ViewBindingsKt.setVisibility(this.splash, viewModelExperienceGetValue == Experience.Splash);
            ViewBindingsKt.setVisibility(this.invalidWebkit, viewModelExperienceGetValue == Experience.InvalidWebkit);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            // A null version clears the text; otherwise the minimum version fills in the
            // webkit_update_required format string.
            this.invalidWebkitText.setText(viewModelInvalidWebkitVersionGetValue == null ? null
                : getRoot().getResources().getString(R.string.webkit_update_required, viewModelInvalidWebkitVersionGetValue.getMinVersion()));
        }
        if ((dirtyFlags & 0x18L) != 0) {
            ViewBindingsKt.setVisibility(this.fabMenu, viewModelShouldShowFabButton);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // Listeners are set only on full rebinds, because they look up their target when
            // clicked.
            this.fabMenu.setOnClickListener(mCallback1);
            this.updateWebkit.setOnClickListener(mCallback2);
        }
    }
}

/*
 * Keeps the sandbox switcher screen's views and a SandboxSwitcherViewModel in step in both
 * directions. Changes to the view model or to its LiveData fields arrive in onFieldChange, which
 * sets bits in mDirtyFlags. A rebind then runs executeBindings, which reads only the values whose
 * bits are set, re-registers their LiveData observers and pushes the values into the views. Four
 * InverseBindingListeners copy user edits from the two switches, the URL field and the spinner
 * back into the view model. A click on the switch button reaches select() through the click
 * callback, and the constructor's invalidateAll makes the first pass also install listeners and
 * fixed texts.
 */
package com.obnerex.community.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.obnerex.community.BR;
import com.obnerex.community.R;
import com.obnerex.community.activity.model.SandboxSwitcherViewModel;
import com.obnerex.community.urltextinputlayout.ui.ViewBindingsKt;

public class SandboxSwitcherScreenBindingImpl extends SandboxSwitcherScreenBinding implements com.obnerex.community.generated.callback.OnClickListener.Listener {

    /**
     * No layouts are included, so sIncludes stays null; sViewsWithIds lets mapBindings find title
     * and divider by id and put them in slots 7 and 8 of the bindings array.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 7 and 8 must match the bindings[7] (title) and bindings[8] (divider) casts in the
        // private constructor; the other views fill slots 0 to 6 from their layout tags.
        sViewsWithIds.put(R.id.title, 7);
        sViewsWithIds.put(R.id.divider, 8);
    }
    /**
     * Routes clicks to _internalCallbackOnClick with source id 1; it is attached to switchButton
     * in the one-time block of executeBindings.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Installed on containsSlashS in the 0x200 block. It writes through a plain setter, not
     * LiveData, so the switch state is pushed back only if the view model later reports
     * BR.slashSSwitchChecked, which sets bit 0x100.
     */
    private InverseBindingListener containsSlashSandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes containsSlashS.isChecked() back to viewModel.slashSSwitchChecked
            boolean containsSlashSandroidCheckedViewModelSlashSSwitchChecked = containsSlashS.isChecked();
            // mViewModel is copied to a local so that the null check and the call both use the
            // same object; with no view model set, the change is dropped.
            SandboxSwitcherViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setSlashSSwitchChecked(((boolean) (containsSlashSandroidCheckedViewModelSlashSSwitchChecked)));
            }
        }
    };
    /**
     * The text is read through ViewBindingsKt.getTestUrl and written to testUrl only when both the
     * view model and its testUrl LiveData exist; otherwise the edit stays only in the view.
     */
    private InverseBindingListener customUrltestUrlAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes the url typed into customUrl back to viewModel.testUrl
            java.lang.String testUrltestUrlAttr = ViewBindingsKt.getTestUrl(customUrl);
            SandboxSwitcherViewModel viewModel = mViewModel;
            // viewModel.testUrl
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTestUrl = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.testUrl != null
            boolean viewModelTestUrlJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelTestUrl = viewModel.getTestUrl();

                viewModelTestUrlJavaLangObjectNull = (viewModelTestUrl) != (null);
                if (viewModelTestUrlJavaLangObjectNull) {
                    viewModelTestUrl.setValue(((java.lang.String) (testUrltestUrlAttr)));
                }
            }
        }
    };
    /**
     * Same pattern as the slash-s listener, but the target is the isLwrSite LiveData, so a null
     * LiveData also drops the write.
     */
    private InverseBindingListener isLwrSiteandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes isLwrSite.isChecked() back to viewModel.isLwrSite
            boolean isLwrSiteandroidCheckedViewModelIsLwrSiteGetValue = isLwrSite.isChecked();
            SandboxSwitcherViewModel viewModel = mViewModel;
            // viewModel.isLwrSite
            androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsLwrSite = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.isLwrSite != null
            boolean viewModelIsLwrSiteJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelIsLwrSite = viewModel.isLwrSite();

                viewModelIsLwrSiteJavaLangObjectNull = (viewModelIsLwrSite) != (null);
                if (viewModelIsLwrSiteJavaLangObjectNull) {
                    viewModelIsLwrSite.setValue(((boolean) (isLwrSiteandroidCheckedViewModelIsLwrSiteGetValue)));
                }
            }
        }
    };
    /**
     * Copies the spinner's selected position into selectedItemPosition; selection is a separate
     * LiveData that this listener never writes.
     */
    private InverseBindingListener spinnerandroidSelectedItemPositionAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes spinner.getSelectedItemPosition() back to viewModel.selectedItemPosition
            int spinnerandroidSelectedItemPositionViewModelSelectedItemPositionGetValue = spinner.getSelectedItemPosition();
            SandboxSwitcherViewModel viewModel = mViewModel;
            // viewModel.selectedItemPosition
            androidx.lifecycle.MutableLiveData<java.lang.Integer> viewModelSelectedItemPosition = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.selectedItemPosition != null
            boolean viewModelSelectedItemPositionJavaLangObjectNull = false;

            // Both the view model and its selectedItemPosition LiveData must be non-null before
            // the int is boxed and stored.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelSelectedItemPosition = viewModel.getSelectedItemPosition();

                viewModelSelectedItemPositionJavaLangObjectNull = (viewModelSelectedItemPosition) != (null);
                if (viewModelSelectedItemPositionJavaLangObjectNull) {
                    viewModelSelectedItemPosition.setValue(((int) (spinnerandroidSelectedItemPositionViewModelSelectedItemPositionGetValue)));
                }
            }
        }
    };

    /**
     * mapBindings fills a 9-element array: slots 0 to 6 come from tagged views and slots 7 and 8
     * from sViewsWithIds.
     */
    public SandboxSwitcherScreenBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private SandboxSwitcherScreenBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 8 is the number of observed slots, matching local field ids 0 to 7 in onFieldChange.
        // The array index picks each view, for example bindings[1] is the spinner and bindings[0]
        // the root coordinator.
        super(bindingComponent, root, 8
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[3]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.obnerex.community.urltextinputlayout.ui.UrlTextInputLayout) bindings[2]
            , (android.view.View) bindings[8]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.Spinner) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.widget.TextView) bindings[7]
            );
        // Tags that were used to locate views are cleared; title and divider were found by id, so
        // their tags are left alone.
        this.containsSlashS.setTag(null);
        this.coordinator.setTag(null);
        this.customUrl.setTag(null);
        this.isLwrSite.setTag(null);
        this.slashSRationaleText.setTag(null);
        this.spinner.setTag(null);
        this.switchButton.setTag(null);
        // Marks the root with this binding so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        mCallback2 = new com.obnerex.community.generated.callback.OnClickListener(this, 1);
        // Runs after mCallback2 is created, because the first pass sets switchButton's click
        // listener from it.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs 0x200. Every mask tested in executeBindings contains 0x200 (for
     * example 0x241 & 0x200 is non-zero), so one bit makes every read and every view update run,
     * including the one-time listener block.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    /**
     * Any set bit means a pass is pending; there are no included bindings to ask.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.viewModel is accepted; any other id returns false and changes nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.obnerex.community.activity.model.SandboxSwitcherViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * updateRegistration(6, ...) observes the view model itself in slot 6, so its property
     * notifications reach onChangeViewModel. Bit 0x40 appears in every mask except the 0x200-only
     * block, so a new view model refreshes all values but does not reinstall listeners.
     */
    @Override
    public void setViewModel(@Nullable com.obnerex.community.activity.model.SandboxSwitcherViewModel ViewModel) {
        updateRegistration(6, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot given to updateRegistration or updateLiveDataRegistration: 6 is the
     * view model and the rest are its LiveData fields. Returning true asks for a rebind, and an
     * unknown slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTestUrlResult((androidx.lifecycle.MutableLiveData<com.obnerex.community.testurl.TestUrlResult>) object, fieldId);
            case 1 :
                return onChangeViewModelSelectedItemPosition((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeViewModelIsLwrSite((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeViewModelSelection((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 4 :
                return onChangeViewModelIsTesting((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onChangeViewModelCustomUrlVisibility((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 6 :
                return onChangeViewModel((com.obnerex.community.activity.model.SandboxSwitcherViewModel) object, fieldId);
            case 7 :
                return onChangeViewModelTestUrl((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    // field id 0 means the whole object changed
    private boolean onChangeViewModelTestUrlResult(androidx.lifecycle.MutableLiveData<com.obnerex.community.testurl.TestUrlResult> ViewModelTestUrlResult, int fieldId) {
        // A LiveData change counts only as a whole-object change; bit 0x1 reruns the testUrlResult
        // read and setTestUrlResult, both under mask 0x241.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedItemPosition(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewModelSelectedItemPosition, int fieldId) {
        // Bit 0x2 selects the 0x242 sections: reading selectedItemPosition and calling
        // setSelectedItemPosition on the spinner.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsLwrSite(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelIsLwrSite, int fieldId) {
        // Bit 0x4 selects the 0x244 sections, which re-read isLwrSite and set the switch's checked
        // state.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelection(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewModelSelection, int fieldId) {
        // Bit 0x8 selects the 0x248 sections, which re-read selection and call setSelection on the
        // spinner.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsTesting(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelIsTesting, int fieldId) {
        // Bit 0x10 selects the 0x250 sections, which feed isTesting into setEnableSpinner on
        // customUrl.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCustomUrlVisibility(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelCustomUrlVisibility, int fieldId) {
        // Bit 0x20 selects the 0x260 sections, where one boolean sets the visibility of four
        // views.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(com.obnerex.community.activity.model.SandboxSwitcherViewModel ViewModel, int fieldId) {
        // BR._all means the view model object itself changed and sets 0x40. BR.slashSSwitchChecked
        // sets 0x100, which only the 0x340 masks contain, so only containsSlashS's checked state
        // is refreshed. Any other property returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.slashSSwitchChecked) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelTestUrl(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelTestUrl, int fieldId) {
        // Bit 0x80 selects the 0x2c0 sections, which re-read testUrl and call setTestUrl on
        // customUrl.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking the flags and clearing them under the lock means a change that arrives during
        // this pass sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field variables
        int viewModelSelectionGetValue = 0;
        boolean viewModelIsLwrSiteGetValue = false;
        int viewModelSelectedItemPositionGetValue = 0;
        boolean viewModelIsTestingGetValue = false;
        boolean viewModelCustomUrlVisibilityGetValue = false;
        java.lang.String viewModelSlashSRationaleLink = null;
        java.lang.String viewModelTestUrlGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelCustomUrlVisibility = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> viewModelSelection = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> viewModelSelectedItemPosition = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsLwrSite = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsTesting = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTestUrl = null;
        boolean viewModelSlashSSwitchChecked = false;
        com.obnerex.community.activity.model.SandboxSwitcherViewModel viewModel = mViewModel;
        com.obnerex.community.testurl.TestUrlResult viewModelTestUrlResultGetValue = null;
        androidx.lifecycle.MutableLiveData<com.obnerex.community.testurl.TestUrlResult> viewModelTestUrlResult = null;

        // 0x3ff covers bits 0 to 9, so the reads are skipped only when nothing is dirty.
        if ((dirtyFlags & 0x3ffL) != 0) {

            // Each read block takes the field from the current view model and re-registers it in
            // its slot, which passes null when there is no view model, then takes the value. For
            // example, flags 0x1 run this block and the setTestUrlResult update, and nothing else.
            if ((dirtyFlags & 0x241L) != 0) {
                if (viewModel != null) {
                    // read viewModel.testUrlResult
                    viewModelTestUrlResult = viewModel.getTestUrlResult();
                }
                updateLiveDataRegistration(0, viewModelTestUrlResult);

                if (viewModelTestUrlResult != null) {
                    // read viewModel.testUrlResult.getValue()
                    viewModelTestUrlResultGetValue = viewModelTestUrlResult.getValue();
                }
            }
            if ((dirtyFlags & 0x242L) != 0) {
                if (viewModel != null) {
                    // read viewModel.selectedItemPosition
                    viewModelSelectedItemPosition = viewModel.getSelectedItemPosition();
                }
                // safeUnbox turns a null Integer, from a missing LiveData or an unset value, into
                // 0 before it reaches the spinner.
                updateLiveDataRegistration(1, viewModelSelectedItemPosition);

                // read safeUnbox(viewModel.selectedItemPosition.getValue())
                viewModelSelectedItemPositionGetValue = ViewDataBinding.safeUnbox(viewModelSelectedItemPosition != null ? viewModelSelectedItemPosition.getValue() : null);
            }
            // slashSSwitchChecked is a plain getter with no LiveData registration; fresh values
            // depend on bit 0x100 from property notifications, or on 0x40 and 0x200.
            if ((dirtyFlags & 0x340L) != 0) {
                if (viewModel != null) {
                    // read viewModel.slashSSwitchChecked
                    viewModelSlashSSwitchChecked = viewModel.getSlashSSwitchChecked();
                }
            }
            if ((dirtyFlags & 0x244L) != 0) {
                if (viewModel != null) {
                    // read viewModel.isLwrSite
                    viewModelIsLwrSite = viewModel.isLwrSite();
                }
                updateLiveDataRegistration(2, viewModelIsLwrSite);

                // read safeUnbox(viewModel.isLwrSite.getValue())
                viewModelIsLwrSiteGetValue = ViewDataBinding.safeUnbox(viewModelIsLwrSite != null ? viewModelIsLwrSite.getValue() : null);
            }
            // The rationale link is not observed; it is re-read only when the view model is set
            // (0x40) or everything is invalidated (0x200).
            if ((dirtyFlags & 0x240L) != 0) {
                if (viewModel != null) {
                    // read viewModel.slashSRationaleLink
                    viewModelSlashSRationaleLink = viewModel.getSlashSRationaleLink();
                }
            }
            // selection and selectedItemPosition occupy separate slots 3 and 1, each with its own
            // bit.
            if ((dirtyFlags & 0x248L) != 0) {
                if (viewModel != null) {
                    // read viewModel.selection
                    viewModelSelection = viewModel.getSelection();
                }
                updateLiveDataRegistration(3, viewModelSelection);

                // read safeUnbox(viewModel.selection.getValue())
                viewModelSelectionGetValue = ViewDataBinding.safeUnbox(viewModelSelection != null ? viewModelSelection.getValue() : null);
            }
            if ((dirtyFlags & 0x250L) != 0) {
                if (viewModel != null) {
                    // read viewModel.isTesting
                    viewModelIsTesting = viewModel.isTesting();
                }
                updateLiveDataRegistration(4, viewModelIsTesting);

                // read safeUnbox(viewModel.isTesting.getValue())
                viewModelIsTestingGetValue = ViewDataBinding.safeUnbox(viewModelIsTesting != null ? viewModelIsTesting.getValue() : null);
            }
            // A null customUrlVisibility value unboxes to false.
            if ((dirtyFlags & 0x260L) != 0) {
                if (viewModel != null) {
                    // read viewModel.customUrlVisibility
                    viewModelCustomUrlVisibility = viewModel.getCustomUrlVisibility();
                }
                updateLiveDataRegistration(5, viewModelCustomUrlVisibility);

                // read safeUnbox(viewModel.customUrlVisibility.getValue())
                viewModelCustomUrlVisibilityGetValue = ViewDataBinding.safeUnbox(viewModelCustomUrlVisibility != null ? viewModelCustomUrlVisibility.getValue() : null);
            }
            // 0x2c0 is 0x200, 0x80 and 0x40 together: a full invalidate, a testUrl emission or a
            // new view model.
            if ((dirtyFlags & 0x2c0L) != 0) {
                if (viewModel != null) {
                    // read viewModel.testUrl
                    viewModelTestUrl = viewModel.getTestUrl();
                }
                updateLiveDataRegistration(7, viewModelTestUrl);

                if (viewModelTestUrl != null) {
                    // read viewModel.testUrl.getValue()
                    viewModelTestUrlGetValue = viewModelTestUrl.getValue();
                }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x340L) != 0) {
            // The view updates follow the same masks as the reads, so each setter receives the
            // value read in this pass; the default false is used when no view model is set.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.containsSlashS, viewModelSlashSSwitchChecked);
        }
        if ((dirtyFlags & 0x260L) != 0) {
            com.obnerex.community.activity.ui.ViewBindingsKt.setVisibility(this.containsSlashS, viewModelCustomUrlVisibilityGetValue);
            com.obnerex.community.activity.ui.ViewBindingsKt.setVisibility(this.customUrl, viewModelCustomUrlVisibilityGetValue);
            com.obnerex.community.activity.ui.ViewBindingsKt.setVisibility(this.isLwrSite, viewModelCustomUrlVisibilityGetValue);
            com.obnerex.community.activity.ui.ViewBindingsKt.setVisibility(this.slashSRationaleText, viewModelCustomUrlVisibilityGetValue);
        }
        // Reached only through invalidateAll's 0x200, so the fixed texts and the inverse and click
        // listeners are installed once and survive later setViewModel calls.
        if ((dirtyFlags & 0x200L) != 0) {
            // The label is built from two string resources and two colour resources, so it depends
            // on no view model value.
            com.obnerex.community.feedbackui.ui.ViewBindingsKt.setColoredSpannableText(this.containsSlashS, containsSlashS.getResources().getString(com.obnerex.community.l10n.R.string.site_switch_contains_slashS_text), containsSlashS.getResources().getString(R.string.slashS), getColorFromResource(containsSlashS, R.color.darkGray), getColorFromResource(containsSlashS, R.color.safeWhite));
            // A null OnCheckedChangeListener is passed, so the only reaction to a toggle is the
            // inverse listener writing back to the view model.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.containsSlashS, (android.widget.CompoundButton.OnCheckedChangeListener)null, containsSlashSandroidCheckedAttrChanged);
            com.obnerex.community.urltextinputlayout.ui.ViewBindingsKt.setTestUrlAttr(this.customUrl, customUrltestUrlAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.isLwrSite, isLwrSite.getResources().getString(com.obnerex.community.l10n.R.string.site_switch_is_lwr_site));
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.isLwrSite, (android.widget.CompoundButton.OnCheckedChangeListener)null, isLwrSiteandroidCheckedAttrChanged);
            // Only the inverse listener is given, so selecting an item triggers nothing but the
            // write to selectedItemPosition.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner,
                (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected) null,
                (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null,
                spinnerandroidSelectedItemPositionAttrChanged);
            // Clicks go through mCallback2 to _internalCallbackOnClick instead of a listener that
            // captures the view model, so a later setViewModel is seen at click time.
            this.switchButton.setOnClickListener(mCallback2);
        }
        // isTesting is handed to setEnableSpinner on customUrl, not on the spinner field.
        if ((dirtyFlags & 0x250L) != 0) {
            com.obnerex.community.urltextinputlayout.ui.ViewBindingsKt.setEnableSpinner(this.customUrl, viewModelIsTestingGetValue);
        }
        if ((dirtyFlags & 0x241L) != 0) {
            com.obnerex.community.urltextinputlayout.ui.ViewBindingsKt.setTestUrlResult(this.customUrl, viewModelTestUrlResultGetValue);
        }
        // Pushing testUrl after the inverse listener has written it sends the same string back
        // into customUrl.
        if ((dirtyFlags & 0x2c0L) != 0) {
            com.obnerex.community.urltextinputlayout.ui.ViewBindingsKt.setTestUrl(this.customUrl, viewModelTestUrlGetValue);
        }
        if ((dirtyFlags & 0x244L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.isLwrSite, viewModelIsLwrSiteGetValue);
        }
        if ((dirtyFlags & 0x240L) != 0) {
            com.obnerex.community.feedbackui.ui.ViewBindingsKt.setClickableHtmlText(this.slashSRationaleText, slashSRationaleText.getResources().getString(com.obnerex.community.l10n.R.string.site_switch_why_are_we_asking), viewModelSlashSRationaleLink);
        }
        // Both this block and the next call into the spinner; when both are dirty (for example
        // after 0x40), selectedItemPosition is applied last, so its position ends up selected if
        // the two differ.
        if ((dirtyFlags & 0x248L) != 0) {
            androidx.databinding.adapters.AdapterViewBindingAdapter.setSelection(this.spinner, viewModelSelectionGetValue);
        }
        if ((dirtyFlags & 0x242L) != 0) {
            androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, viewModelSelectedItemPositionGetValue);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.obnerex.community.activity.model.SandboxSwitcherViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;

        // sourceId is not checked because mCallback2 is the only callback; a click while no view
        // model is set does nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.select();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.testUrlResult
        flag 1 (0x2L): viewModel.selectedItemPosition
        flag 2 (0x4L): viewModel.isLwrSite
        flag 3 (0x8L): viewModel.selection
        flag 4 (0x10L): viewModel.isTesting
        flag 5 (0x20L): viewModel.customUrlVisibility
        flag 6 (0x40L): viewModel
        flag 7 (0x80L): viewModel.testUrl
        flag 8 (0x100L): viewModel.slashSSwitchChecked
        flag 9 (0x200L): null
    flag mapping end*/
}

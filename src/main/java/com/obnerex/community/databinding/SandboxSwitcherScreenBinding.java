/*
 * Holds typed references to the views of the sandbox_switcher_screen layout, plus the
 * SandboxSwitcherViewModel they display, and offers static ways to get such a holder through the
 * data binding library. Every inflate overload ends in inflateInternal with the same layout id.
 * The overloads that take no component pass DataBindingUtil's default component. bind attaches to
 * a view that already exists instead of inflating one. The constructor only stores the views it is
 * given; a concrete subclass supplies setViewModel and the lookup of those views.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.obnerex.community.R;
import com.obnerex.community.activity.model.SandboxSwitcherViewModel;
import com.obnerex.community.urltextinputlayout.ui.UrlTextInputLayout;

public abstract class SandboxSwitcherScreenBinding extends ViewDataBinding {
  @NonNull
  public final SwitchMaterial containsSlashS;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final UrlTextInputLayout customUrl;

  @NonNull
  public final View divider;

  @NonNull
  public final SwitchMaterial isLwrSite;

  @NonNull
  public final TextView slashSRationaleText;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final MaterialButton switchButton;

  @NonNull
  public final TextView title;

  /**
   * Protected so that the concrete subclass's setViewModel can assign it; getViewModel returns
   * whatever was last assigned, and null while nothing has been.
   */
  @Bindable
  protected SandboxSwitcherViewModel mViewModel;

  /**
   * The caller hands in views it has already looked up, and they are stored unchanged;
   * _localFieldCount goes to the base class, which uses it as the number of observable slots this
   * binding tracks.
   */
  protected SandboxSwitcherScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SwitchMaterial containsSlashS, CoordinatorLayout coordinator, UrlTextInputLayout customUrl,
      View divider, SwitchMaterial isLwrSite, TextView slashSRationaleText, Spinner spinner,
      MaterialButton switchButton, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.containsSlashS = containsSlashS;
    this.coordinator = coordinator;
    this.customUrl = customUrl;
    this.divider = divider;
    this.isLwrSite = isLwrSite;
    this.slashSRationaleText = slashSRationaleText;
    this.spinner = spinner;
    this.switchButton = switchButton;
    this.title = title;
  }

  public abstract void setViewModel(@Nullable SandboxSwitcherViewModel viewModel);

  @Nullable
  public SandboxSwitcherViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated layout is added to root; otherwise root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SandboxSwitcherScreenBinding>inflateInternal(inflater, R.layout.sandbox_switcher_screen, root, attachToRoot, component);
  }

  @NonNull
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns the layout's root unattached, and its layout
    // parameters are not resolved against any parent.
    return ViewDataBinding.<SandboxSwitcherScreenBinding>inflateInternal(inflater, R.layout.sandbox_switcher_screen, null, false, component);
  }

  public static SandboxSwitcherScreenBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SandboxSwitcherScreenBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind maps the given view against the sandbox_switcher_screen layout id; the cast
    // assumes that this mapping yields this binding type.
    return (SandboxSwitcherScreenBinding)bind(component, view, R.layout.sandbox_switcher_screen);
  }
}

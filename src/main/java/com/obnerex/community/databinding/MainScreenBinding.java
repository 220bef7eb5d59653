/*
 * Gives typed access to the main screen's views and holds the activity and view model that its
 * binding expressions read. Every inflate and bind factory passes R.layout.main_screen to the
 * ViewDataBinding machinery and returns the result as this type. The view fields are set once by
 * the constructor, and the two setters are left abstract for MainScreenBindingImpl, which marks
 * the change and schedules a rebind.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obnerex.community.R;
import com.obnerex.community.activity.CommunitiesWebviewActivity;
import com.obnerex.community.activity.model.MainViewModel;

/**
 * Binding for the main screen: the tabs' container between toolbar and bottom navigation, the
 * splash and old-WebView screens over them, and the FAB.
 */
public abstract class MainScreenBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final FloatingActionButton fabMenu;

  @NonNull
  public final LinearLayout invalidWebkit;

  @NonNull
  public final TextView invalidWebkitText;

  @NonNull
  public final FrameLayout splash;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton updateWebkit;

  @NonNull
  public final FragmentContainerView webViewCollection;

  /**
   * The last activity passed to setActivity, read by the update button's click handler at click
   * time; it is null until one is set.
   */
  @Bindable
  protected CommunitiesWebviewActivity mActivity;

  /**
   * The last view model passed to setViewModel; its LiveData decide the splash and old-WebView
   * screens, the update text and the FAB.
   */
  @Bindable
  protected MainViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass registers, and each view
   * argument fills the matching non-null field.
   */
  protected MainScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavigationView bottomNavigation, CoordinatorLayout coordinator,
      FloatingActionButton fabMenu, LinearLayout invalidWebkit, TextView invalidWebkitText,
      FrameLayout splash, MaterialToolbar toolbar, MaterialButton updateWebkit,
      FragmentContainerView webViewCollection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavigation = bottomNavigation;
    this.coordinator = coordinator;
    this.fabMenu = fabMenu;
    this.invalidWebkit = invalidWebkit;
    this.invalidWebkitText = invalidWebkitText;
    this.splash = splash;
    this.toolbar = toolbar;
    this.updateWebkit = updateWebkit;
    this.webViewCollection = webViewCollection;
  }

  /**
   * Implementations store the activity, mark it dirty and request a rebind; with null, tapping the
   * update button does nothing.
   */
  public abstract void setActivity(@Nullable CommunitiesWebviewActivity activity);

  @Nullable
  public CommunitiesWebviewActivity getActivity() {
    return mActivity;
  }

  public abstract void setViewModel(@Nullable MainViewModel viewModel);

  @Nullable
  public MainViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * With attachToRoot false, root only supplies layout parameters, and the caller adds getRoot()
   * to a parent itself.
   */
  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<MainScreenBinding>inflateInternal(inflater, R.layout.main_screen, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root has no layout parameters until something adds it to a
   * view group.
   */
  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<MainScreenBinding>inflateInternal(inflater, R.layout.main_screen, null, false, component);
  }

  /**
   * Wraps a view already inflated from main_screen; the view must come from that layout.
   */
  public static MainScreenBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MainScreenBinding bind(@NonNull View view, @Nullable Object component) {
    return (MainScreenBinding)bind(component, view, R.layout.main_screen);
  }
}

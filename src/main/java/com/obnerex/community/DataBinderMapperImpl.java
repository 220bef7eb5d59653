/*
 * Links this app's layout resources to their generated binding classes. getDataBinder turns a
 * layout id into a small local constant through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's
 * tag, and builds the matching binding. getLayoutId goes the other way, from a root tag to a
 * layout id, and convertBrIdToString names a bindable id from BR. Static initializers fill all
 * three tables when their class loads, and afterwards they are only read.
 */
package com.obnerex.community;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obnerex.community.databinding.MainScreenBindingImpl;
import com.obnerex.community.databinding.SandboxSwitcherScreenBindingImpl;

/**
 * As the data-binding generator writes it: finds the binding class of a layout from the tag the
 * generator put on the layout's root.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * can only mean a layout this app does not own.
   */
  private static final int LAYOUT_MAINSCREEN = 1;

  private static final int LAYOUT_SANDBOXSWITCHERSCREEN = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.main_screen, LAYOUT_MAINSCREEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sandbox_switcher_screen, LAYOUT_SANDBOXSWITCHERSCREEN);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A layout id missing from the table gets 0 here, so the method skips everything below and
    // returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_MAINSCREEN: {
          // The tag must match exactly. A view inflated from main_screen whose tag differs throws
          // an exception instead of getting a binding.
          if ("layout/main_screen_0".equals(tag)) {
            return new MainScreenBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for main_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_SANDBOXSWITCHERSCREEN: {
          if ("layout/sandbox_switcher_screen_0".equals(tag)) {
            return new SandboxSwitcherScreenBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sandbox_switcher_screen is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only layouts with a <merge> root bind several views, and this app has none.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag or a tag missing from the table both give 0, the same "not found" value
    // getDataBinder uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id with no entry. Ids 2 to 6 have none here, so they come
    // back as null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.activity, "activity");
      sKeys.put(BR.slashSSwitchChecked, "slashSSwitchChecked");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/main_screen_0", R.layout.main_screen);
      sKeys.put("layout/sandbox_switcher_screen_0", R.layout.sandbox_switcher_screen);
    }
  }
}

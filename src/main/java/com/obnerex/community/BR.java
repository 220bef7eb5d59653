package com.obnerex.community;

/**
 * As the data-binding generator writes it: the ids of bindable properties and layout variables.
 */
public class BR {
  /**
   * Id 0 stands for every property at once when a change is notified.
   */
  public static final int _all = 0;

  public static final int activity = 1;

  public static final int slashSSwitchChecked = 7;

  public static final int viewModel = 8;
}

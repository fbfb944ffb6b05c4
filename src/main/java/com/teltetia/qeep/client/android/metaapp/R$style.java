package com.teltetia.qeep.client.android.metaapp;

/**
 * Style ids 2131427328 to 2131427338, one each. Theme_QeepTheme (2131427331) is the only blank
 * final and is set below.
 */
public final class R$style
{
  public static final int ShadowBottomRight = 2131427334;
  public static final int Theme_QeepDarkTheme = 2131427332;
  public static final int Theme_QeepTheme;
  public static final int com_facebook_loginview_default_style = 2131427328;
  public static final int com_facebook_loginview_silver_style = 2131427329;
  public static final int largePopupMenuText = 2131427336;
  public static final int listView = 2131427337;
  public static final int loadingcirclestyle = 2131427338;
  public static final int popupMenu = 2131427335;
  public static final int tooltip_bubble_text = 2131427330;
  public static final int transparentdialog = 2131427333;
  
  static
  {
    Theme_QeepTheme = 2131427331;
  }
}

package com.teltetia.qeep.client.android.metaapp;

/**
 * Raw resource ids. The values rise with the alphabetical order of the names, starting at
 * 2131034112.
 */
public final class R$raw
{
  /**
   * Screen density is part of the name, so each density is a separate id. The caller picks the
   * variant itself, e.g. boxspritesmdpi is 2131034114.
   */
  public static final int boxspriteshdpi = 2131034112;
  public static final int boxspritesldpi = 2131034113;
  public static final int boxspritesmdpi = 2131034114;
  public static final int boxspritesxhdpi = 2131034115;
  public static final int boxspritesxxhdpi = 2131034116;
  public static final int buttonsound = 2131034117;
  public static final int client = 2131034118;
  public static final int fb_icon_hdpi = 2131034119;
  public static final int fb_icon_ldpi = 2131034120;
  public static final int fb_icon_mdpi = 2131034121;
  public static final int fb_icon_new_hdpi = 2131034122;
  public static final int fb_icon_new_ldpi = 2131034123;
  public static final int fb_icon_new_mdpi = 2131034124;
  public static final int fb_icon_new_xhdpi = 2131034125;
  public static final int fb_icon_new_xxhdpi = 2131034126;
  public static final int fb_icon_xhdpi = 2131034127;
  public static final int fb_icon_xxhdpi = 2131034128;
  public static final int gplus_icon_hdpi = 2131034129;
  public static final int gplus_icon_ldpi = 2131034130;
  public static final int gplus_icon_mdpi = 2131034131;
  public static final int gplus_icon_xhdpi = 2131034132;
  public static final int gplus_icon_xxhdpi = 2131034133;
  public static final int gtm_5jbftb = 2131034134;
  public static final int jquery2 = 2131034135;
  public static final int login = 2131034136;
  public static final int register = 2131034137;
  /**
   * The style set has generic, ldpi, mdpi, hdpi and xhdpi entries but no xxhdpi one, unlike the
   * sprite and icon sets.
   */
  public static final int style_generic = 2131034138;
  public static final int style_hdpi = 2131034139;
  public static final int style_ldpi = 2131034140;
  public static final int style_mdpi = 2131034141;
  public static final int style_xhdpi = 2131034142;
  public static final int welcome_variant_f = 2131034144;
  public static final int welcome_variant_g = 2131034145;
}

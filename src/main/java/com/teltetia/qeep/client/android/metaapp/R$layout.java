package com.teltetia.qeep.client.android.metaapp;

/**
 * Layout ids in name order, running unbroken from 2130903040 to 2130903066, 27 entries.
 */
public final class R$layout
{
  /**
   * Blank final, as are chat, darkville, dragontale, main and qeepgame. They are read at run time
   * rather than inlined, and cannot be case labels.
   */
  public static final int areaeight;
  public static final int badge_story_dialog = 2130903041;
  public static final int chat;
  public static final int com_facebook_friendpickerfragment = 2130903043;
  public static final int com_facebook_login_activity_layout = 2130903044;
  public static final int com_facebook_picker_activity_circle_row = 2130903045;
  public static final int com_facebook_picker_checkbox = 2130903046;
  public static final int com_facebook_picker_image = 2130903047;
  public static final int com_facebook_picker_list_row = 2130903048;
  public static final int com_facebook_picker_list_section_header = 2130903049;
  public static final int com_facebook_picker_search_box = 2130903050;
  public static final int com_facebook_picker_title_bar = 2130903051;
  public static final int com_facebook_picker_title_bar_stub = 2130903052;
  public static final int com_facebook_placepickerfragment = 2130903053;
  public static final int com_facebook_placepickerfragment_list_row = 2130903054;
  public static final int com_facebook_search_bar_layout = 2130903055;
  public static final int com_facebook_tooltip_bubble = 2130903056;
  public static final int com_facebook_usersettingsfragment = 2130903057;
  public static final int darkville;
  public static final int dragontale;
  public static final int loadingcircle = 2130903060;
  public static final int loadingcirclelight = 2130903061;
  public static final int main;
  public static final int number_picker = 2130903063;
  public static final int number_picker_pref = 2130903064;
  public static final int qeepgame;
  public static final int swipehint = 2130903066;
  
  static
  {
    // Each blank final above needs exactly one assignment here, or the class fails to compile.
    areaeight = 2130903040;
    chat = 2130903042;
    darkville = 2130903058;
    dragontale = 2130903059;
    main = 2130903062;
    qeepgame = 2130903065;
  }
}

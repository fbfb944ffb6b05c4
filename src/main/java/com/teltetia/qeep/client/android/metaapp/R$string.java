package com.teltetia.qeep.client.android.metaapp;

/**
 * String ids for getString and similar calls. Declarations are alphabetical but values are not, so
 * a field's position says nothing about its number.
 */
public final class R$string
{
  public static final int abmob_mediation_id = 2131230777;

  /**
   * Blank final, filled in by the static block. App_name, facebook_app_id, lang_code,
   * login_welcome_nextButton and every menu entry except menu_surrender share this form. They are
   * read at run time rather than copied into callers, and none can be a case label.
   */
  public static final int app_name;
  /**
   * Auth client texts use 2131230740 to 2131230745. The bad-version title takes 740, ahead of the
   * enabling title at 741, so alphabetical order and numbering differ here too.
   */
  public static final int auth_client_needs_enabling_title = 2131230741;
  public static final int auth_client_needs_installation_title = 2131230742;
  public static final int auth_client_needs_update_title = 2131230743;
  public static final int auth_client_play_services_err_notification_msg = 2131230744;
  public static final int auth_client_requested_by_msg = 2131230745;
  public static final int auth_client_using_bad_version_title = 2131230740;
  public static final int back_cmd = 2131230781;
  public static final int block_user = 2131230837;
  public static final int cancel_cmd = 2131230783;
  /**
   * Facebook strings lie between 2131230747 and 2131230775.
   */
  public static final int com_facebook_choose_friends = 2131230764;
  public static final int com_facebook_dialogloginactivity_ok_button = 2131230747;
  public static final int com_facebook_image_download_unknown_error = 2131230775;
  public static final int com_facebook_internet_permission_error_message = 2131230768;
  public static final int com_facebook_internet_permission_error_title = 2131230767;
  public static final int com_facebook_like_button_liked = 2131230749;
  public static final int com_facebook_like_button_not_liked = 2131230748;
  public static final int com_facebook_loading = 2131230766;
  public static final int com_facebook_loginview_cancel_action = 2131230755;
  public static final int com_facebook_loginview_log_in_button = 2131230751;
  public static final int com_facebook_loginview_log_out_action = 2131230754;
  public static final int com_facebook_loginview_log_out_button = 2131230750;
  public static final int com_facebook_loginview_logged_in_as = 2131230752;
  public static final int com_facebook_loginview_logged_in_using_facebook = 2131230753;
  public static final int com_facebook_logo_content_description = 2131230756;
  public static final int com_facebook_nearby = 2131230765;
  public static final int com_facebook_picker_done_button_text = 2131230763;
  public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131230761;
  public static final int com_facebook_placepicker_subtitle_format = 2131230760;
  public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131230762;
  public static final int com_facebook_requesterror_password_changed = 2131230771;
  public static final int com_facebook_requesterror_permissions = 2131230773;
  public static final int com_facebook_requesterror_reconnect = 2131230772;
  public static final int com_facebook_requesterror_relogin = 2131230770;
  public static final int com_facebook_requesterror_web_login = 2131230769;
  public static final int com_facebook_tooltip_default = 2131230774;
  public static final int com_facebook_usersettingsfragment_log_in_button = 2131230757;
  public static final int com_facebook_usersettingsfragment_logged_in = 2131230758;
  public static final int com_facebook_usersettingsfragment_not_logged_in = 2131230759;
  /**
   * Google Play services texts take the lowest values in the class, from 2131230720 up to
   * 2131230739.
   */
  public static final int common_google_play_services_enable_button = 2131230726;
  public static final int common_google_play_services_enable_text = 2131230725;
  public static final int common_google_play_services_enable_title = 2131230724;
  public static final int common_google_play_services_install_button = 2131230723;
  public static final int common_google_play_services_install_text_phone = 2131230721;
  public static final int common_google_play_services_install_text_tablet = 2131230722;
  public static final int common_google_play_services_install_title = 2131230720;
  public static final int common_google_play_services_invalid_account_text = 2131230732;
  public static final int common_google_play_services_invalid_account_title = 2131230731;
  public static final int common_google_play_services_network_error_text = 2131230730;
  public static final int common_google_play_services_network_error_title = 2131230729;
  public static final int common_google_play_services_unknown_issue = 2131230733;
  public static final int common_google_play_services_unsupported_date_text = 2131230736;
  public static final int common_google_play_services_unsupported_text = 2131230735;
  public static final int common_google_play_services_unsupported_title = 2131230734;
  public static final int common_google_play_services_update_button = 2131230737;
  public static final int common_google_play_services_update_text = 2131230728;
  public static final int common_google_play_services_update_title = 2131230727;
  public static final int common_signin_button_text = 2131230738;
  public static final int common_signin_button_text_long = 2131230739;
  public static final int congrat = 2131230832;
  public static final int connection_issue_game_text = 2131230788;
  public static final int connection_issue_maintenance_text = 2131230789;
  public static final int connection_issue_sorry = 2131230785;
  public static final int connection_issue_text = 2131230786;
  public static final int connection_issue_text_post = 2131230787;
  public static final int connection_issue_title = 2131230784;
  public static final int continue_cmd = 2131230782;
  public static final int currently_loading = 2131230838;
  public static final int dialog_badge_story_bottomtext = 2131230835;
  public static final int dialog_badge_story_toptext = 2131230834;
  public static final int dialog_exit_game_body = 2131230814;
  public static final int dialog_exit_game_no = 2131230816;
  public static final int dialog_exit_game_title = 2131230813;
  public static final int dialog_exit_game_yes = 2131230815;
  public static final int dialog_leave_social_games = 2131230830;
  public static final int dialog_leave_social_games_title = 2131230829;
  public static final int dialog_newphotodialog_gallery = 2131230809;
  public static final int dialog_newphotodialog_newphoto = 2131230807;
  public static final int dialog_newphotodialog_photoblog = 2131230810;
  public static final int dialog_newphotodialog_progress = 2131230811;
  public static final int dialog_newphotodialog_take = 2131230808;
  public static final int dialog_no_sd_card_body = 2131230818;
  public static final int dialog_no_sd_card_header = 2131230817;
  public static final int dialog_no_sd_card_ignore = 2131230819;
  public static final int dialog_no_sd_card_restart = 2131230820;
  public static final int dialog_photoupload_failed_msg = 2131230822;
  public static final int dialog_photoupload_failed_title = 2131230821;
  public static final int exit_cmd = 2131230780;
  public static final int facebook_app_id;
  public static final int facebook_sso_button = 2131230842;
  public static final int female = 2131230856;
  public static final int forgot_password_label = 2131230851;
  public static final int gender_edit = 2131230854;
  public static final int gplus_sso_button = 2131230843;
  public static final int lang_code;
  public static final int location_client_powered_by_google = 2131230746;
  public static final int login_do_label = 2131230850;
  public static final int login_intro_title_android = 2131230852;
  public static final int login_password = 2131230848;
  public static final int login_userAge_label = 2131230853;
  public static final int login_welcome = 2131230841;
  public static final int login_welcome_alreadyUserLink = 2131230844;
  public static final int login_welcome_nextButton;
  public static final int login_withAccount = 2131230845;
  public static final int male = 2131230855;
  /**
   * The menu strings form one run, 2131230794 to 2131230806. It goes friendfeed 794, myprofile
   * 795, search 796, home 797, exit 798, surrender 799, delete_chat 800, create_qms 801, read_all
   * 802, delete_all 803, settings 804, myaccount 805 and help 806.
   */
  public static final int menu_create_qms;
  public static final int menu_delete_all;
  public static final int menu_delete_chat;
  public static final int menu_exit;
  public static final int menu_friendfeed;
  public static final int menu_help;
  public static final int menu_home;
  public static final int menu_myaccount;
  public static final int menu_myprofile;
  public static final int menu_read_all;
  public static final int menu_search;
  public static final int menu_settings;
  /**
   * This sits at 2131230799 inside the menu run but is a compile-time constant. Changing it needs
   * every caller recompiled, unlike its blank final neighbours.
   */
  public static final int menu_surrender = 2131230799;
  public static final int my_photoblog = 2131230861;
  public static final int new_message = 2131230824;
  public static final int new_qms = 2131230860;
  public static final int nickname = 2131230846;
  public static final int ok = 2131230828;
  public static final int photo_share_error = 2131230827;
  public static final int profile_photo_post_url = 2131230862;
  public static final int rating_no = 2131230793;
  public static final int rating_text = 2131230791;
  public static final int rating_title = 2131230790;
  public static final int rating_yes = 2131230792;
  public static final int reg_agb_info_1 = 2131230858;
  public static final int reg_agb_info_2 = 2131230859;
  public static final int reg_do_label = 2131230857;
  public static final int reg_email = 2131230849;
  public static final int reg_password = 2131230847;
  public static final int registration_userAge = 2131230812;
  public static final int report_abuse = 2131230836;
  public static final int send = 2131230823;
  public static final int sending = 2131230831;
  public static final int share = 2131230826;
  public static final int skip = 2131230833;
  public static final int welcomepage_slogan_a = 2131230839;
  public static final int write_a_message = 2131230825;
  
  /**
   * Accessing any field first runs this block, so readers always see these values. Each of the
   * sixteen blank finals must be assigned here exactly once, or the class fails to compile.
   */
  static
  {
    app_name = 2131230778;
    facebook_app_id = 2131230776;
    lang_code = 2131230779;
    menu_home = 2131230797;
    menu_create_qms = 2131230801;
    menu_exit = 2131230798;
    menu_myprofile = 2131230795;
    menu_search = 2131230796;
    menu_friendfeed = 2131230794;
    menu_delete_chat = 2131230800;
    menu_read_all = 2131230802;
    menu_delete_all = 2131230803;
    menu_settings = 2131230804;
    menu_myaccount = 2131230805;
    menu_help = 2131230806;
    login_welcome_nextButton = 2131230840;
  }
}

package com.teltetia.qeep.client.android.metaapp;

/**
 * View ids looked up by name. Fields with an initializer are compile-time constants that javac
 * copies into every class reading them, so a changed value only takes effect once those classes
 * are recompiled. Blank finals are read at run time instead.
 */
public final class R$id
{
	/**
	 * Blank final, set in the static block below. Java requires exactly one assignment there, so
	 * dropping that line or assigning twice fails to compile. It is not a constant expression, so
	 * it cannot serve as a switch case label.
	 */
	public static final int overflow_button;		// (das ... Menü)
    public static final int viewflipper;
    /**
     * Together with the static block, ids 2131165301 to 2131165320 form one unbroken run. For
     * example, progressstatus is 301, content 302, overflow_button 310 and webview1 314.
     */
    public static final int webview1 						= 2131165314;
    public static final int webview2 						= 2131165315;
    public static final int increment 						= 2131165316;
    public static final int timepicker_input 				= 2131165317;
    public static final int decrement 						= 2131165318;
    public static final int pref_num_picker1 				= 2131165319;
    public static final int pref_num_picker2 				= 2131165320;
    public static final int textview;
    public static final int logoview;
    public static final int content;
    public static final int tab_navigation;
    public static final int progressstatus 					= 2131165301;
    public static final int bottomline 						= 2131165311;
    public static final int statuslayout;
    public static final int statusbarlayout;
	public static final int ads_layout;
    public static final int new_message_hint_layout;
    public static final int new_message_hint        		= 2131165249;
    public static final int shadowmask;
    /**
     * These ids run without gaps from 2131165251 to 2131165276.
     */
    public static final int com_facebook_picker_list_view 	= 2131165251;
    public static final int com_facebook_picker_activity_circle 		= 2131165252;
    public static final int com_facebook_login_activity_progress_bar 	= 2131165253;
    public static final int com_facebook_picker_row_activity_circle     = 2131165254;
    public static final int com_facebook_picker_checkbox     			= 2131165255;
    public static final int com_facebook_picker_image     				= 2131165256;
    public static final int com_facebook_picker_profile_pic_stub     	= 2131165257;
    public static final int com_facebook_picker_title     				= 2131165258;
    public static final int com_facebook_picker_checkbox_stub     		= 2131165259;
    public static final int com_facebook_picker_list_section_header    	= 2131165260;
    public static final int com_facebook_picker_top_bar    				= 2131165261;
    public static final int com_facebook_picker_done_button    			= 2131165262;
    public static final int com_facebook_picker_divider    				= 2131165263;
    public static final int com_facebook_picker_title_bar_stub  		= 2131165264;
    public static final int com_facebook_picker_title_bar    			= 2131165265;
    public static final int picker_subtitle    							= 2131165266;
    public static final int com_facebook_search_bar_view    			= 2131165267;
    public static final int com_facebook_picker_search_text    			= 2131165268;
    public static final int com_facebook_body_frame    					= 2131165269;
    public static final int com_facebook_tooltip_bubble_view_top_pointer= 2131165270;
    public static final int com_facebook_button_xout    				= 2131165271;
    public static final int com_facebook_tooltip_bubble_view_text_body  = 2131165272;
    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131165273;
    public static final int com_facebook_usersettingsfragment_logo_image    = 2131165274;
    public static final int com_facebook_usersettingsfragment_profile_name  = 2131165275;
    public static final int com_facebook_usersettingsfragment_login_button  = 2131165276;
    /**
     * Each prefixed set has its own numbers, so content (2131165302) and darkville_content
     * (2131165277) are different ids. Darkville uses 2131165277 to 2131165289 and dragontale
     * 2131165290 to 2131165300.
     */
    public static final int darkville_content;
    public static final int darkville_logobarlayout;
    public static final int darkville_statuslayout;
    public static final int darkville_topline;
    public static final int darkville_statusbarlayout;
    public static final int darkville_textview;
    public static final int darkville_bottomline = 2131165283;
    public static final int darkville_content_frame = 2131165284;
    public static final int darkville_viewflipper;
    public static final int darkville_webview1 = 2131165286;
    public static final int darkville_webview2 = 2131165287;
    public static final int darkville_tabs;
    public static final int darkville_shadowmask;
    public static final int dragontale_content;
    public static final int dragontale_logobarlayout;
    public static final int dragontale_statuslayout;
    public static final int dragontale_topline;
    public static final int dragontale_statusbarlayout;
    public static final int dragontale_textview;
    public static final int dragontale_bottomline = 2131165296;
    public static final int dragontale_content_frame = 2131165297;
    public static final int dragontale_viewflipper;
    public static final int dragontale_tabs;
    public static final int dragontale_shadowmask;
    public static final int areaeight_content;
    public static final int areaeight_logobarlayout;
    public static final int areaeight_statuslayout;
    public static final int areaeight_topline;
    public static final int areaeight_statusbarlayout;
    public static final int areaeight_textview;
    /**
     * The unprefixed contentlayout and btn1 to btn5 sit inside the areaeight run of 2131165200 to
     * 2131165220, as do logobtn (202) and qeeplogobtn (203).
     */
    public static final int areaeight_bottomline = 2131165208;
    public static final int contentlayout = 2131165209;
    public static final int areaeight_content_frame = 2131165210;
    public static final int areaeight_viewflipper;
    public static final int areaeight_webview1 = 2131165212;
    public static final int areaeight_webview2 = 2131165213;
    public static final int areaeight_tabs;
    public static final int btn1 = 2131165215;
    public static final int btn2 = 2131165216;
    public static final int btn3 = 2131165217;
    public static final int btn4 = 2131165218;
    public static final int btn5 = 2131165219;
    public static final int areaeight_shadowmask;
    public static final int qeep_intro_view;
    public static final int scroll_view = 2131165222;
    public static final int text_top = 2131165223;
    public static final int badge_image = 2131165224;
    public static final int text_bottom = 2131165225;
    public static final int chat_content;
    public static final int chat_top_navi_layout = 2131165227;
    public static final int chat_navi_topline = 2131165228;
    public static final int chat_navi_content = 2131165229;
    public static final int chat_qeep_btn = 2131165230;
    public static final int chat_gift_layout = 2131165231;
    public static final int chat_gift_btn;
    public static final int chat_separator = 2131165233;
    public static final int chat_text_area;
    public static final int chat_friend_name;
    public static final int chat_status;
    public static final int chat_ads_layout;
    public static final int chat_mask_layout;
    public static final int chat_mask_dark_line = 2131165239;
    public static final int chat_mask_light_line = 2131165240;
    public static final int chat_mask_button;
    public static final int chat_mask_text_field;
    public static final int chat_contentlayout = 2131165243;
    public static final int message_webview_frame = 2131165244;
    public static final int chat_viewflipper;
    public static final int chat_webview1 = 2131165246;
    public static final int chat_webview2 = 2131165247;
    /**
     * These names hold the lowest values in the class, 2131165184 to 2131165199, and are not in
     * ascending order here.
     */
    public static final int none = 2131165184;
    public static final int hybrid = 2131165188;
    public static final int satellite = 2131165186;
    public static final int normal = 2131165185;
    public static final int terrain = 2131165187;
    public static final int small = 2131165189;
    public static final int large = 2131165190;
    public static final int standard = 2131165191;
    public static final int box_count = 2131165193;
    public static final int button = 2131165192;
    public static final int bottom = 2131165194;
    public static final int inline = 2131165195;
    public static final int top = 2131165196;
    public static final int center = 2131165197;
    public static final int left = 2131165198;
    public static final int right = 2131165199;
    public static final int qeep_navi;
    public static final int topline;
    public static final int qeeplogobtn;
    public static final int logobtn;
    
    /**
     * First access to any field runs this block, so other classes always see the assigned values.
     * All fields together cover 2131165184 to 2131165320 once each, 137 ids. A new or changed
     * value must avoid that run, or two names would refer to the same view id.
     */
    static
    {
    	overflow_button=2131165310;		// (das ... Menü)
        viewflipper=2131165313;
        content=2131165302;
        tab_navigation=2131165305;
        textview=2131165309;
        logoview=2131165308;
        statusbarlayout=2131165307;
        statuslayout=2131165306;
		ads_layout=2131165312;
        qeep_navi=2131165303;
        topline=2131165304;
        qeeplogobtn=2131165203;
        logobtn=2131165202;

        new_message_hint_layout=2131165248;
        shadowmask=2131165250;
        darkville_content=2131165277;
        darkville_logobarlayout=2131165278;
        darkville_statuslayout=2131165279;
        darkville_topline=2131165280;
        darkville_statusbarlayout=2131165281;
        darkville_textview=2131165282;
        darkville_viewflipper=2131165285;
        darkville_tabs=2131165288;
        darkville_shadowmask=2131165289;
        dragontale_content=2131165290;
        dragontale_logobarlayout=2131165291;
        dragontale_statuslayout=2131165292;
        dragontale_topline=2131165293;
        dragontale_statusbarlayout=2131165294;
        dragontale_textview=2131165295;
        dragontale_viewflipper=2131165298;
        dragontale_tabs=2131165299;
        dragontale_shadowmask=2131165300;
        areaeight_content=2131165200;
        areaeight_logobarlayout=2131165201;
        areaeight_statuslayout=2131165204;
        areaeight_topline=2131165205;
        areaeight_statusbarlayout=2131165206;
        areaeight_textview=2131165207;
        areaeight_viewflipper=2131165211;
        areaeight_tabs=2131165214;
        areaeight_shadowmask=2131165220;
        qeep_intro_view=2131165221;
        chat_content=2131165226;
        chat_gift_btn=2131165232;
        chat_text_area=2131165234;
        chat_friend_name=2131165235;
        chat_status=2131165236;
        chat_ads_layout=2131165237;
        chat_mask_layout=2131165238;
        chat_mask_button=2131165241;
        chat_mask_text_field=2131165242;
        chat_viewflipper=2131165245;
    }
}

/*
 * Builds the welcome, login and register screens from raw HTML resources instead of fetching them.
 * Each loader reads its template, fills #translate:key# placeholders with string resources, and
 * sets the stylesheet name and viewport density for the screen density. render then wraps the HTML
 * in a RenderedData and makes it current in ConnectionService, after pushing the previous page
 * onto the history stack. A null template stops with an error log and leaves the screen unchanged.
 */
package com.teltetia.qeep.client.android.lib.network;

import android.app.Activity;
import android.content.Context;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import java.util.regex.Matcher;

public class StaticStartPages {

    private static final Logger LOGGER = new Logger(
            StaticStartPages.class);
    
    public static void loadWelcomePage(AbstractQeepActivity abstractQeepActivity) {
        String welcomePageContent = null;
        if (Tools.isGameApp(abstractQeepActivity) == false) {
            // Non-game apps pick one of two welcome templates with equal odds and track which one
            // was shown; game apps always get variant g and send no tracking event.
            boolean isVariantG = Math.random() < 0.5;
            if (isVariantG) {
                welcomePageContent = Tools.loadRawString(abstractQeepActivity, R.raw.welcome_variant_g);
                ConnectionService.get().track("/navigation/welcomePageVariantG");
            } else {
                welcomePageContent = Tools.loadRawString(abstractQeepActivity, R.raw.welcome_variant_f);
                ConnectionService.get().track("/navigation/welcomePageVariantF");
            }
        } else {
            welcomePageContent = Tools.loadRawString(abstractQeepActivity, R.raw.welcome_variant_g);
        }

        if (welcomePageContent == null) {
            LOGGER.error("null is returned when loading welcome page");
            return;
        }

        // Each key is looked up as #translate:key# in the template; a key the template lacks
        // leaves the content unchanged.
        String[] welcomePageKeys = {"welcomepage_slogan_a", "login_welcome_nextButton", "facebook_sso_button",
                "login_welcome_alreadyUserLink", "gplus_sso_button", "login_do_label"};

        welcomePageContent = translate(abstractQeepActivity, welcomePageContent, welcomePageKeys);
        welcomePageContent = processResolutionSpecifics(abstractQeepActivity, welcomePageContent);

        render(abstractQeepActivity, welcomePageContent, "/navigation/init/qeep", null, false);
    }

    public static void loadLoginPage(AbstractQeepActivity activity) {
        String loginPageContent = Tools.loadRawString(activity, R.raw.login);

        if (loginPageContent == null) {
            LOGGER.error("null is returned when loading login page");
            return;
        }

        String[] loginPageKeys = {"login_withAccount", "nickname", "login_password",
                "login_do_label", "forgot_password_label"};

        loginPageContent = translate(activity, loginPageContent, loginPageKeys);
        loginPageContent = processResolutionSpecifics(activity, loginPageContent);

        // The status bar shows the translated label of the existing-user link.
        render(activity, loginPageContent, "/navigation/oldAccountform", activity.getString(R.string.login_welcome_alreadyUserLink), true);
    }

    public static void loadRegisterPage(AbstractQeepActivity activity) {
        
        String registerPageContent = Tools.loadRawString(activity, R.raw.register);
        
        if (registerPageContent == null) {
            LOGGER.error("null is returned when loading load register Page");
            return;
        }
        
        String[] registerPageKeys = {"login_intro_title_android","nickname", "reg_password", "login_userAge_label", 
                "gender_edit", "female", "male", "reg_agb_info_1", "reg_agb_info_2", "reg_do_label", "reg_email"};
        
        registerPageContent = translate(activity, registerPageContent, registerPageKeys);
        registerPageContent = processResolutionSpecifics(activity, registerPageContent);
        render(activity, registerPageContent, "/navigation/newAccountform", activity.getString(R.string.login_intro_title_android), true);
    }

    /**
     * Checks run in the order ldpi, hdpi, xhdpi, xxhdpi, and anything unmatched keeps the mdpi
     * defaults. xxhdpi reuses the mdpi stylesheet but swaps the density directive for a
     * device-width viewport string.
     */
    private static String processResolutionSpecifics(Activity activity, String pageContent) {
        String cssFileName = "style_mdpi.css";
        String targetDensity = "target-densityDpi=medium-dpi";
        if (Tools.isLdpi(activity)) {
            cssFileName = "style_ldpi.css";
            targetDensity = "target-densityDpi=low-dpi";
        } else if (Tools.isHdpi(activity)) {
            cssFileName = "style_hdpi.css";
            targetDensity = "target-densityDpi=high-dpi";
        } else if (Tools.isXhdpi(activity)) {
            cssFileName = "style_xhdpi.css";
            targetDensity = "target-densityDpi=320";
        } else if (Tools.isXxhdpi(activity)) {
            cssFileName = "style_mdpi.css";
            targetDensity = "width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no";
        }
        pageContent = processPlaceHolder(pageContent, "#replace:css#", cssFileName);
        pageContent = processPlaceHolder(pageContent, "#replace:density#", targetDensity);
        return pageContent;
    }

    private static void render(AbstractQeepActivity abstractQeepActivity, String pageContent, String targetUrl, String statusContent, boolean keyInput) {
        RenderedData introData = new RenderedData(abstractQeepActivity.getDefaultBackgroundColor(), false);
        
        introData.setCurrentPage(pageContent, targetUrl);
        // When keyInput is set, targetUrl is registered as the key-input target of the page.
        if (keyInput) {
            introData.addKeyInput(targetUrl);
        }
        introData.setUrl(targetUrl);
        introData.setShowLogoBar(true);
        introData.setShowLogo(true);
        introData.setShowTabs(false);
        introData.setShowOptionMenu(false);

        if (statusContent != null) {
            introData.setStatusText(statusContent);
        }
        introData.setLayoutType(LayoutType.QEEP_STANDARD);

        // Order matters: the page shown until now is pushed to history before the new one replaces
        // it, so it is not lost.
        ConnectionService.get().pushToHistoryStack(ConnectionService.get().getCurrentRenderedData());
        ConnectionService.get().setCurrentRenderedData(introData);
        ConnectionService.get().updateGui(introData, true, true, false);
    }

    private static String translate(Context c, String pageContent, String[] tags) {
        // Tags are handled in array order, and each replaces only its first placeholder, so a tag
        // used twice in a template is filled once.
        for (String tag : tags) {
            pageContent = processPlaceHolder(pageContent, buildTranslatePlaceHolder(tag), Tools.getStringResourceByName(c, tag));
        }
        return pageContent;
    }

    private static String buildTranslatePlaceHolder(String tag) {
        // For tag "nickname" this yields "#translate:nickname#".
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append("translate");
        sb.append(":");
        sb.append(tag);
        sb.append("#");
        return sb.toString();
    }

    // the replacement is taken literally, so "$" or "\" in translations are kept as they are
    private static String processPlaceHolder(String pageContent, String placeHolder, String translation) {
        // placeHolder is treated as a regular expression; this works because '#', ':' and the tag
        // characters are all literal, and only the first match is replaced.
        return pageContent.replaceFirst(placeHolder, Matcher.quoteReplacement(translation));
    }
}

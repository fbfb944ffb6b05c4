/*
 * Serializable value object for one rendered page: the HTML shown now and its key, other pages by
 * key, and many flags and URLs that the screens and navigation read. Defaults are the standard
 * layout, a bare-hex white background "ffffff", and logo bar, option menu and clickable logo bar
 * all on. deepCopy makes an independent copy through Java serialization, so every field type must
 * stay serializable. Collection getters hand out the live collections, so a caller that changes
 * them changes this object.
 */
package com.teltetia.qeep.client.android.lib.rendering;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A page rendered from a JCL document: its HTML pages plus the page flags the screens read.
 */
public class RenderedData implements Serializable {
    /**
     * Explicit stream version, so serialized copies do not depend on the default that Java
     * computes from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    /**
     * The HTML that PageRenderTask loads; setCurrentPage sets it together with currentPageKey.
     */
    private String currentPage;
    private String currentPageKey;
    /**
     * Declared as HashMap, not Map, so the field is serializable for deepCopy; setPages copies
     * into a new HashMap for the same reason.
     */
    private HashMap<String, String> pages = new HashMap<String, String>();
    private String firstFormId;
    /**
     * Keys of pages recorded by addKeyInput; it is only queried through hasKeyInput.
     */
    private HashSet<String> keyInputs = new HashSet<String>();
    private String htmlDoctype;
    private String pageSnippet;
    private String pullDownToLoadUrl;
    private String pullUpToLoadUrl;
    /**
     * Boxed so that null can mean no factor was given.
     */
    private Double pullUpToLoadFactor;
    private boolean snippetOverload;
    private boolean myOwnChatMessage;
    private String chatRefUrl;
    private String offlineMessageToken;
    /**
     * Any value other than QEEP_STANDARD still decides nothing here; PageRenderTask reads the
     * context's layout, not this one.
     */
    private LayoutType layoutType = LayoutType.QEEP_STANDARD;
    /**
     * Filled through getStatusTexts, which returns this map itself.
     */
    private HashMap<String, String> statusTexts = new HashMap<String, String>();
    /**
     * Maps page ids to tab numbers; updateTabPosition looks up currentTab here.
     */
    private HashMap<String, Integer> tabPositions = new HashMap<String, Integer>();
    private boolean showTabs;
    /**
     * When true, PageRenderTask leaves the tabs and the early WebView background colour alone.
     */
    private boolean ignoreTabs;
    private boolean showLogo;
    private boolean showInterstitial;
    private String forcedBackUrl;
    /**
     * When this object is the service's current rendered data, a non-null value stops the form
     * WebView from being saved on the next forward step.
     */
    private String fixedBackUrl;
    private boolean darkVilleFightVibration;
    private String staticPageCacheRule;
    private String staticPageCacheExpireRule;
    /**
     * Non-null makes PageRenderTask show the chat post input row.
     */
    private String postInputDataUrl;
    private String openSocialUrl;
    private String targetUserName;
    private String subStatus;
    private String giftDonateUrl;
    /**
     * True hides the chat status line in PageRenderTask.
     */
    private boolean systemUser;
    private String targetUserLink;
    private String deleteChatUrl;
    private String pageName;
    private boolean silentReload;
    private String ignoreTargetUserUrl;
    private int progressDisplay;
    private boolean forceHideSwipeArrow;
    /**
     * With mediation on, true suppresses the banner and false allows it.
     */
    private boolean adOnPageDeactivated;
    /**
     * These three flags default to true; the rest default to false or null.
     */
    private boolean showLogoBar = true;
    private boolean showOptionMenu = true;
    private boolean clickableLogoBar = true;
    private String swipeLeftUrl;
    private String swipeRightUrl;
    /**
     * Six hex digits without '#'; PageRenderTask adds '#' and parses it, so a value that already
     * has '#' or is malformed makes rendering throw.
     */
    private String bgColor = "ffffff";
    /**
     * Returned live by getProperties; no copy is made.
     */
    private HashMap<String, String> properties = new HashMap<String, String>();
    private String redirect;
    /**
     * Null until updateTabPosition finds the id; PageRenderTask then falls back to tab 0.
     */
    private Integer currentTab;
    private String statusText;
    /**
     * Only the two-argument constructor sets this; there is no setter.
     */
    private boolean pseudoContent;

    /**
     * Keeps every declared default, for example bgColor "ffffff" and layout QEEP_STANDARD.
     */
    public RenderedData() {
    }

    /** A locally made page; pseudoContent marks a placeholder that is no real page content. */
    public RenderedData(String bgColor, boolean pseudoContent) {
        // The given colour replaces the default and must keep the same bare-hex form.
        this.bgColor = bgColor;
        this.pseudoContent = pseudoContent;
    }

    /**
     * Writes the whole object graph to an in-memory byte array and reads it back, so maps and sets
     * are duplicated, not shared. A field that is not serializable makes writeObject throw an
     * IOException.
     */
    public RenderedData deepCopy() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(this);
        // Closing flushes the object stream, so the byte array is complete before it is read back.
        out.close();
        return (RenderedData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    public boolean isPseudoContent() { return pseudoContent; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    /**
     * Both values are always set together, so the key never describes HTML that has since been
     * replaced.
     */
    public void setCurrentPage(String html, String key) {
        this.currentPage = html;
        this.currentPageKey = key;
    }
    public String getCurrentPage() { return currentPage; }
    public String getCurrentPageKey() { return currentPageKey; }

    /**
     * The live map; writing to it changes this page.
     */
    public Map<String, String> getPages() { return pages; }
    /**
     * Copies the entries, so later changes to the caller's map do not reach this object; a null
     * argument throws NullPointerException.
     */
    public void setPages(Map<String, String> pages) { this.pages = new HashMap<String, String>(pages); }

    public String getFirstFormId() { return firstFormId; }
    public void setFirstFormId(String firstFormId) { this.firstFormId = firstFormId; }

    /**
     * A key already in the set is ignored.
     */
    public void addKeyInput(String pageKey) { keyInputs.add(pageKey); }
    public boolean hasKeyInput(String pageKey) { return keyInputs.contains(pageKey); }

    public String getHtmlDoctype() { return htmlDoctype; }
    public void setHtmlDoctype(String htmlDoctype) { this.htmlDoctype = htmlDoctype; }

    public String getPageSnippet() { return pageSnippet; }
    public void setPageSnippet(String pageSnippet) { this.pageSnippet = pageSnippet; }

    public String getPullDownToLoadUrl() { return pullDownToLoadUrl; }
    public void setPullDownToLoadUrl(String url) { this.pullDownToLoadUrl = url; }

    public String getPullUpToLoadUrl() { return pullUpToLoadUrl; }
    public void setPullUpToLoadUrl(String url) { this.pullUpToLoadUrl = url; }

    public Double getPullUpToLoadFactor() { return pullUpToLoadFactor; }
    public void setPullUpToLoadFactor(Double factor) { this.pullUpToLoadFactor = factor; }

    public boolean isSnippetOverload() { return snippetOverload; }
    public void setSnippetOverload(boolean snippetOverload) { this.snippetOverload = snippetOverload; }

    public boolean isMyOwnChatMessage() { return myOwnChatMessage; }
    public void setMyOwnChatMessage(boolean myOwnChatMessage) { this.myOwnChatMessage = myOwnChatMessage; }

    public String getChatRefUrl() { return chatRefUrl; }
    public void setChatRefUrl(String chatRefUrl) { this.chatRefUrl = chatRefUrl; }

    public String getOfflineMessageToken() { return offlineMessageToken; }
    public void setOfflineMessageToken(String token) { this.offlineMessageToken = token; }

    public LayoutType getLayoutType() { return layoutType; }
    public void setLayoutType(LayoutType layoutType) { this.layoutType = layoutType; }

    public Map<String, String> getStatusTexts() { return statusTexts; }
    public Map<String, Integer> getTabPositions() { return tabPositions; }

    public boolean isShowTabs() { return showTabs; }
    public void setShowTabs(boolean showTabs) { this.showTabs = showTabs; }

    public boolean isIgnoreTabs() { return ignoreTabs; }

    public boolean isShowLogo() { return showLogo; }
    public void setShowLogo(boolean showLogo) { this.showLogo = showLogo; }

    public boolean isShowInterstitial() { return showInterstitial; }
    public void setShowInterstitial(boolean showInterstitial) { this.showInterstitial = showInterstitial; }

    public String getForcedBackUrl() { return forcedBackUrl; }
    public void setForcedBackUrl(String forcedBackUrl) { this.forcedBackUrl = forcedBackUrl; }

    public String getFixedBackUrl() { return fixedBackUrl; }
    public void setFixedBackUrl(String fixedBackUrl) { this.fixedBackUrl = fixedBackUrl; }

    public boolean isDarkVilleFightVibration() { return darkVilleFightVibration; }
    public void setDarkVilleFightVibration(boolean value) { this.darkVilleFightVibration = value; }

    public String getStaticPageCacheRule() { return staticPageCacheRule; }
    public void setStaticPageCacheRule(String rule) { this.staticPageCacheRule = rule; }

    public String getStaticPageCacheExpireRule() { return staticPageCacheExpireRule; }
    public void setStaticPageCacheExpireRule(String rule) { this.staticPageCacheExpireRule = rule; }

    public String getPostInputDataUrl() { return postInputDataUrl; }
    public void setPostInputDataUrl(String url) { this.postInputDataUrl = url; }

    public String getOpenSocialUrl() { return openSocialUrl; }
    public void setOpenSocialUrl(String openSocialUrl) { this.openSocialUrl = openSocialUrl; }

    public String getTargetUserName() { return targetUserName; }
    public void setTargetUserName(String targetUserName) { this.targetUserName = targetUserName; }

    public String getSubStatus() { return subStatus; }
    public void setSubStatus(String subStatus) { this.subStatus = subStatus; }

    public String getGiftDonateUrl() { return giftDonateUrl; }
    public void setGiftDonateUrl(String giftDonateUrl) { this.giftDonateUrl = giftDonateUrl; }

    public boolean isSystemUser() { return systemUser; }
    public void setSystemUser(boolean systemUser) { this.systemUser = systemUser; }

    public String getTargetUserLink() { return targetUserLink; }
    public void setTargetUserLink(String targetUserLink) { this.targetUserLink = targetUserLink; }

    public String getDeleteChatUrl() { return deleteChatUrl; }
    public void setDeleteChatUrl(String deleteChatUrl) { this.deleteChatUrl = deleteChatUrl; }

    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }

    public boolean isSilentReload() { return silentReload; }
    public void setSilentReload(boolean silentReload) { this.silentReload = silentReload; }

    public String getIgnoreTargetUserUrl() { return ignoreTargetUserUrl; }
    public void setIgnoreTargetUserUrl(String url) { this.ignoreTargetUserUrl = url; }

    public int getProgressDisplay() { return progressDisplay; }
    public void setProgressDisplay(int progressDisplay) { this.progressDisplay = progressDisplay; }

    public boolean isForceHideSwipeArrow() { return forceHideSwipeArrow; }
    public void setForceHideSwipeArrow(boolean value) { this.forceHideSwipeArrow = value; }

    public boolean isAdOnPageDeactivated() { return adOnPageDeactivated; }
    public void setAdOnPageDeactivated(boolean value) { this.adOnPageDeactivated = value; }

    public boolean isShowLogoBar() { return showLogoBar; }
    public void setShowLogoBar(boolean showLogoBar) { this.showLogoBar = showLogoBar; }

    public boolean isShowOptionMenu() { return showOptionMenu; }
    public void setShowOptionMenu(boolean showOptionMenu) { this.showOptionMenu = showOptionMenu; }

    public boolean isClickableLogoBar() { return clickableLogoBar; }
    public void setClickableLogoBar(boolean clickableLogoBar) { this.clickableLogoBar = clickableLogoBar; }

    public String getSwipeLeftUrl() { return swipeLeftUrl; }
    public void setSwipeLeftUrl(String swipeLeftUrl) { this.swipeLeftUrl = swipeLeftUrl; }

    public String getSwipeRightUrl() { return swipeRightUrl; }
    public void setSwipeRightUrl(String swipeRightUrl) { this.swipeRightUrl = swipeRightUrl; }

    /**
     * Bare hex without '#', as PageRenderTask expects.
     */
    public String getBgColor() { return bgColor; }
    public void setBgColor(String bgColor) { this.bgColor = bgColor; }

    public Map<String, String> getProperties() { return properties; }

    public String getRedirect() { return redirect; }
    public void setRedirect(String redirect) { this.redirect = redirect; }

    /**
     * Null until updateTabPosition runs; an id missing from tabPositions sets it back to null,
     * because HashMap.get returns null.
     */
    public Integer getCurrentTab() { return currentTab; }
    /** Takes the tab of the page with this id as the current tab. */
    public void updateTabPosition(String id) { this.currentTab = tabPositions.get(id); }

    /**
     * Passed as it is to the tab control, null included, when tab visibility switches.
     */
    public String getStatusText() { return statusText; }
    public void setStatusText(String statusText) { this.statusText = statusText; }
}

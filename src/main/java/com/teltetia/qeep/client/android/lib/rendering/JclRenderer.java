/*
 * Turns a parsed XML page payload into a RenderedData. Each <html> element becomes one HTML page
 * string, stored under its id, and its attributes fill in the page settings. <prop> elements add
 * properties and <clientRedirect> sets a redirect. The constructor attaches a pull parser to the
 * byte array, and renderWbxmlToHtml then consumes it in one forward pass. For each <html> start
 * tag it hands the parser to writeXhtml, which copies the nested elements back as markup and
 * rewrites some resource URLs. writeXhtml returns with the parser on the matching </html>, so the
 * outer loop resumes just after that page.
 */
package com.teltetia.qeep.client.android.lib.rendering;

import android.text.TextUtils;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.LocalFileContentProvider;
import com.teltetia.qeep.client.android.lib.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JclRenderer {
    private static final Logger LOGGER = new Logger(JclRenderer.class);
    /**
     * Created in the constructor and advanced by rendering, so a second render call would start
     * where the first one stopped rather than at the top.
     */
    private XmlPullParser xmlParser = null;
    private String url;
    /**
     * Kept only so the error log can print the whole input when parsing fails.
     */
    private byte[] rawData;
    private String packageName;


    public JclRenderer(byte[] data, String url, String packageName) {
        this.url = url;
        this.packageName = packageName;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            this.xmlParser = factory.newPullParser();
            // A null encoding lets the pull parser detect the input encoding itself.
            this.xmlParser.setInput(new ByteArrayInputStream(data), null);
            rawData = data;
        } catch (XmlPullParserException e) {
            // Parser setup failures are rethrown unchecked, so callers of the constructor have no
            // checked exception to handle.
            throw new RuntimeException(e);
        }

    }

    public RenderedData renderWbxmlToHtml() {
        long time = System.currentTimeMillis();
        String defaultId = null;
        Map<String, String> pages = new HashMap<String, String>();
        RenderedData result = new RenderedData();
        // Tabs stay hidden unless a main (non-snippet) html element sets showTabs to exactly
        // "true".
        result.setShowTabs(false);
        result.setUrl(url);
        try {
            // next() advances the parser and getEventType() reads that same event. Start tags that
            // are not html, prop or clientRedirect are skipped, so only their children can match.
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                switch (xmlParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if ("html".equals(xmlParser.getName())) {
                            String id = xmlParser.getAttributeValue(null, "id");
                            // save the default id
                            if (defaultId == null) {
                                // Only the first html element fixes the default id, and a missing
                                // id becomes "default". Example: a first <html> without an id and
                                // a second with id="b" give defaultId "default" and page keys
                                // "default" and "b".
                                defaultId = id != null ? id : "default";
                                result.setFirstFormId(defaultId);
                            }
                            // id can be null!
                            id = id != null ? id : "default";
                            // This group runs for every html element, so the last element wins,
                            // and an absent attribute overwrites an earlier value with null.
                            result.setHtmlDoctype(xmlParser.getAttributeValue(null, "androidHtmlDoctype"));
                            result.setPageSnippet(xmlParser.getAttributeValue(null, "androidPageSnippet"));
                            result.setPullDownToLoadUrl(xmlParser.getAttributeValue(null, "androidPullDownToLoad"));
                            result.setPullUpToLoadUrl(xmlParser.getAttributeValue(null, "androidPullUpToLoad"));
                            // Only the exact string "true" counts as true; "TRUE" or an absent
                            // attribute gives false.
                            result.setSnippetOverload("true".equals(xmlParser.getAttributeValue(null, "androidSnippetOverload")));
                            result.setMyOwnChatMessage("true".equals(xmlParser.getAttributeValue(null, "androidMyOwnChatMessage")));
                            result.setChatRefUrl(xmlParser.getAttributeValue(null, "androidChatRefUrl"));
                            result.setOfflineMessageToken(xmlParser.getAttributeValue(null, "androidOfflineMessageToken"));
                            // Any androidClass value other than the six listed, including none,
                            // gives QEEP_STANDARD.
                            result.setLayoutType("areaEight".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.AREAEIGHT :
                                    "darkVille".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.DARKVILLE :
                                            "dragonTale".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.DRAGONTALE :
                                                    "qeepGame".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.QEEP_GAME :
                                                            "openSocial".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.OPENSOCIAL :
                                                                    "chat".equals(xmlParser.getAttributeValue(null, "androidClass")) ? LayoutType.CHAT : LayoutType.QEEP_STANDARD
                            );

                            // some attributes are only in the main snippet!
                            if (result.getPageSnippet() == null) {
                                // This block runs only when the current element has no
                                // androidPageSnippet, because getPageSnippet was just set from it.
                                // A snippet element therefore leaves these values as an earlier
                                // element set them.
                                result.getStatusTexts().put(id, xmlParser.getAttributeValue(null, "title"));
                                result.setShowTabs("true".equals(xmlParser.getAttributeValue(null, "showTabs")));
                                // A non-numeric currentTab makes Integer.valueOf throw. The outer
                                // catch then stops parsing, and only the pages collected so far
                                // are kept.
                                result.getTabPositions().put(id, xmlParser.getAttributeValue(null, "currentTab") == null ? null : Integer.valueOf(xmlParser.getAttributeValue(null, "currentTab")));
                                result.setShowLogo("true".equals(xmlParser.getAttributeValue(null, "androidShowLogo")));
                                result.setShowInterstitial("true".equals(xmlParser.getAttributeValue(null, "androidShowInterstitialV2")));
                                result.setForcedBackUrl(xmlParser.getAttributeValue(null, "androidForceBackUrl"));
                                result.setFixedBackUrl(xmlParser.getAttributeValue(null, "androidFixedBackUrl"));
                                result.setDarkVilleFightVibration("true".equals(xmlParser.getAttributeValue(null, "androidFightVibration")));
                                result.setStaticPageCacheRule(xmlParser.getAttributeValue(null, "androidStaticPageCache"));
                                result.setStaticPageCacheExpireRule(xmlParser.getAttributeValue(null, "androidStaticPageCacheExpire"));
                                result.setPostInputDataUrl(xmlParser.getAttributeValue(null, "androidPostInputData"));

                                result.setOpenSocialUrl(xmlParser.getAttributeValue(null, "androidOpenSocialUrl"));

                                // chat
                                result.setTargetUserName(xmlParser.getAttributeValue(null, "chatUserName"));
                                result.setSubStatus(xmlParser.getAttributeValue(null, "subStatus"));
                                result.setGiftDonateUrl(xmlParser.getAttributeValue(null, "giftDonateUrl"));
                                result.setSystemUser("true".equals(xmlParser.getAttributeValue(null, "systemUser")));
                                result.setTargetUserLink(xmlParser.getAttributeValue(null, "targetUserLink"));
                                result.setDeleteChatUrl(xmlParser.getAttributeValue(null, "androidDeleteChatUrl"));
                                result.setPageName(xmlParser.getAttributeValue(null, "androidPageName"));
                                result.setSilentReload("true".equals(xmlParser.getAttributeValue(null, "androidSilentReload")));
                                result.setIgnoreTargetUserUrl(xmlParser.getAttributeValue(null, "ignoreTargetUserUrl"));

                                // progress display
                                String progressDisplay = xmlParser.getAttributeValue(null, "androidProgressDisplay");
                                if (progressDisplay != null) {
                                    // A non-numeric value throws here and ends parsing the same
                                    // way as currentTab does.
                                    result.setProgressDisplay(Integer.parseInt(progressDisplay));
                                }

                                // only set if not set before
                                if (!result.isForceHideSwipeArrow()) {
                                    // Once a main element sets this flag, later ones cannot clear
                                    // it.
                                    result.setForceHideSwipeArrow("true".equals(xmlParser.getAttributeValue(null, "androidHideSwipeArrow")));
                                }

                                // only set if not set before
                                if (!result.isAdOnPageDeactivated()) {
                                    result.setAdOnPageDeactivated("true".equals(xmlParser.getAttributeValue(null, "androidAdOnPageDeactivated")));
                                }

                                // These three default to true: only the literal "false" turns them
                                // off.
                                result.setShowLogoBar(!"false".equals(xmlParser.getAttributeValue(null, "androidShowLogoBar")));
                                result.setShowOptionMenu(!"false".equals(xmlParser.getAttributeValue(null, "androidShowOptionMenu")));
                                result.setClickableLogoBar(!"false".equals(xmlParser.getAttributeValue(null, "androidClickableLogoBar")));

                                // only sets the swipe url if there was none before
                                if (result.getSwipeLeftUrl() == null) {
                                    // looks wrong, but is correct
                                    result.setSwipeLeftUrl(xmlParser.getAttributeValue(null, "androidSwipeRight"));
                                }
                                if (result.getSwipeRightUrl() == null) {
                                    // looks wrong, but is correct
                                    result.setSwipeRightUrl(xmlParser.getAttributeValue(null, "androidSwipeLeft"));
                                }
                                result.setPullUpToLoadUrl(xmlParser.getAttributeValue(null, "androidPullUpToLoad"));
                                String pullUpFactor = xmlParser.getAttributeValue(null, "androidPullUpFactor");
                                if (pullUpFactor != null) {
                                    // The factor is parsed as a double, for example "0.5" gives
                                    // 0.5; malformed text throws into the outer catch.
                                    result.setPullUpToLoadFactor(Double.valueOf(pullUpFactor));
                                }
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("pullDownToLoad: " + result.getPullDownToLoadUrl() + ", pullUpToLoad: " + result.getPullUpToLoadUrl());
                                    LOGGER.debug("swipe-right: " + result.getSwipeLeftUrl());
                                    LOGGER.debug("swipe-left: " + result.getSwipeRightUrl());
                                }

                                String redirectTarget = xmlParser.getAttributeValue(null, "androidRedirectTarget");
                                if (redirectTarget != null) {
                                    // The load is issued while parsing, before this method returns
                                    // its result.
                                    ConnectionService.get().load(redirectTarget, null, null, false, false);
                                }

                                String bgColor = xmlParser.getAttributeValue(null, "_cbgColor");
                                if (bgColor != null) {
                                    // An absent attribute keeps the colour set by an earlier
                                    // element.
                                    result.setBgColor(bgColor);
                                }
                            }
                            // The page is an optional doctype line, then "<html>", the inner
                            // markup and "</html>\n". The html element's own attributes are not
                            // copied into the opening tag.
                            StringBuilder document = new StringBuilder();
                            if (result.getHtmlDoctype() != null) {
                                document.append(result.getHtmlDoctype()).append('\n');
                            }
                            document.append("<html>");
                            writeXhtml(document, result, id, xmlParser);
                            // If two html elements share an id, the later page replaces the
                            // earlier one in the map.
                            pages.put(id, document.append("</html>\n").toString());

                        } else if ("prop".equals(xmlParser.getName())) {
                            String n = xmlParser.getAttributeValue(null, "n");
                            String v = xmlParser.getAttributeValue(null, "v");
                            if (v != null) {
                                // Turns the two characters backslash and n into a real newline, so
                                // "a\nb" written literally becomes two lines.
                                v = v.replace("\\n", "\n");
                            }
                            result.getProperties().put(n, v);
                        } else if ("clientRedirect".equals(xmlParser.getName())) {
                            String target = xmlParser.getAttributeValue(null, "target");
                            if (target != null) {
                                // Several clientRedirect elements leave the last target that is
                                // present.
                                result.setRedirect(target);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                    case XmlPullParser.TEXT:
                        break;
                    default:
                        LOGGER.debug("<!-- other event code: " + xmlParser.getEventType() + " -->");
                        break;
                }

            }
        } catch (Exception e) {
            // Catches every failure, including number parsing. It logs the raw bytes decoded with
            // the platform default charset and returns whatever was gathered.
            LOGGER.error(e.getMessage() + ", data is " + new String(rawData), e);
        }
        // With no pages, no current page is chosen and the result carries only the settings,
        // properties and redirect.
        if (pages.size() > 0) {

            result.setPages(pages);
            /** set default page **/
            result.setCurrentPage(pages.get(defaultId), defaultId);
            // Tab position and status text fall back to the default page's entries only when they
            // are not already set.
            if (result.getCurrentTab() == null) {
                result.updateTabPosition(defaultId);
            }
            if (result.getStatusText() == null) {
                result.setStatusText(result.getStatusTexts().get(defaultId));
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Result Size is " + pages.size() + ", rendering took " + (System.currentTimeMillis() - time) + "ms");
        }
        return result;
    }

    /**
     * Precondition: the parser stands on an <html> start tag. The first next() skips it, and the
     * method returns with the parser on the next html end tag without consuming it, so the
     * caller's next() moves past it.
     */
    private void writeXhtml(StringBuilder result, RenderedData resultData, String formId, XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        xmlParser.next();
        int tabs = 0;
        boolean foundInputNode = false;
        while (xmlParser.getEventType() != XmlPullParser.END_TAG || !"html".equals(xmlParser.getName())) {
            switch (xmlParser.getEventType()) {
                case XmlPullParser.START_TAG:
                    // Every attribute is written as name="value", and each branch below closes the
                    // quote itself.
                    result.append("<").append(xmlParser.getName());
                    for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                        String attributeName = xmlParser.getAttributeName(i);
                        String attributeValue = xmlParser.getAttributeValue(i);
                        // fix the url
                        result.append(" ").append(attributeName).append("=\"");
                        // A bare relative link with no slash, colon or ".jcl" gets the "/im/"
                        // prefix, so href="inbox.do" becomes href="/im/inbox.do".
                        if ("a".equals(xmlParser.getName()) && "href".equals(attributeName) && !attributeValue.contains("/") && !attributeValue.contains(":") && !attributeValue.contains(".jcl")) {
                            result.append("/im/");
                            result.append(TextUtils.htmlEncode(attributeValue)).append("\"");
                        } else if ("src".equals(attributeName) && attributeValue.contains("jquery-2.1.1.min.js")) {
                            // The original script reference is dropped and replaced by the bundled
                            // raw resource path.
                            result.append("file:///android_res/raw/jquery2.1.1.js").append("\"");
                        } else if (("href".equals(attributeName) && attributeValue.contains("/static_res/")) || ("href".equals(attributeName) && attributeValue.contains("/cssBridge.do"))) {
                            result.append("content://").append(packageName).append("/");
                            LocalFileContentProvider.storePrefix(attributeValue);
                            result.append(URLEncoder.encode(URLEncoder.encode(attributeValue, "UTF-8"), "UTF-8")).append("\"");
                        } else if ("src".equals(attributeName) && attributeValue.contains("/static_res/")) {
                            result.append("content://").append(packageName).append("/");
                            LocalFileContentProvider.storePrefix(attributeValue);
                            result.append(URLEncoder.encode(URLEncoder.encode(attributeValue, "UTF-8"), "UTF-8")).append("\"");
                        } else {
                            // All other values go through TextUtils.htmlEncode, which escapes <,
                            // >, &, ' and ".
                            result.append(TextUtils.htmlEncode(attributeValue)).append("\"");
                        }
                    }
                    if ("body".equals(xmlParser.getName())) {
                        // Every body tag gets this onload attribute after its own attributes.
                        result.append(" onload=\"heightOfDiv();\" ");
                    }
                    // addKeyInput is called at most once per page, on the first input or textarea.
                    if (!foundInputNode && ("input".equals(xmlParser.getName()) || "textarea".equals(xmlParser.getName()))) {
                        resultData.addKeyInput(formId);
                        foundInputNode = true;
                    }
                    if ("br".equals(xmlParser.getName())) {
                        // br is written self-closing, and its end tag is skipped below, so each br
                        // appears once as <br/>.
                        result.append("/>");
                    } else {
                        result.append(">");
                    }
                    tabs += 2;
                    break;
                case XmlPullParser.END_TAG:
                    tabs -= 2;
                    if (!"br".equals(xmlParser.getName())) {
                        result.append("</").append(xmlParser.getName()).append(">");
                    }
                    break;
                case XmlPullParser.TEXT:
                    result.append(RenderingTools.htmlEscape(xmlParser.getText()));
                    break;
                default:
                    // Other events, such as comments or processing instructions, are kept as HTML
                    // comments holding the numeric event code.
                    result.append("<!-- other event code: ").append(xmlParser.getEventType()).append(" -->");
                    break;
            }
            // Advancing at the end lets the loop test see the next event; an html end tag then
            // stops the loop before it is consumed.
            xmlParser.next();
        }
    }
}

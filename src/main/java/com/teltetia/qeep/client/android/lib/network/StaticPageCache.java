/*
 * Keeps rendered pages by URL so they can be shown again without the server. It stores deep
 * copies, so later changes to the caller's RenderedData do not reach the cache. A fixed set of
 * default URLs lets callers check whether a URL is one of them. Entries are removed only by
 * explicit expiry, for one URL, a list or all at once, with no size or time limit.
 */
package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StaticPageCache {

    private final static Logger LOGGER = new Logger(
            StaticPageCache.class);

    private Map<String, RenderedData> pages = new HashMap<String, RenderedData>();
    private Set<String> defaultPages = new HashSet<String>();
    
    /**
     * The second slot is replaced in the constructor by the per-user contact list path when a uid
     * is stored; the array always has two entries.
     */
    private String[] defaultNotificationExpires = new String[] {"/im/qeepMain", "/im/contactList" };

    public StaticPageCache() {
        defaultPages.add("/im/qmsMain");
        defaultPages.add("/im/blogMain");
        defaultPages.add("/im/gameMain");
        defaultPages.add("/im/mainSearchForm");
        defaultPages.add("/im/userSearchForm");
        defaultPages.add("/im/blogSearchForm");
        defaultPages.add("/im/file/im/info/index.jcl");
        defaultPages.add("/im/qeepMain");
        // The uid is read only here, so a cache built before a uid is stored keeps the bare paths
        // for its whole life.
        if (Registry.get() != null && Registry.get().get("uid", null) != null) {
            String contactListPath = "/im/contactList/" + Registry.get().get("uid", null);
            defaultPages.add(contactListPath);
            defaultNotificationExpires[1] = contactListPath;
        }
    }

    public boolean isDefaultStaticCachePage(String url) {
        LOGGER.debug("checking for default url=" + url);
        return defaultPages.contains(url);
    }
    
    public String[] getDefaultNotificationExpires() {
        // Returns the internal array itself, so writing into it changes what every later caller
        // gets.
        return defaultNotificationExpires;
    }

    public RenderedData getPage(String url) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fetching " + url + " from cache, contains=" + (pages.containsKey(url)));
        }
        return pages.get(url);
    }

    public boolean hasPage(String url) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checking " + url + " from cache, contains=" + (pages.containsKey(url)));
        }
        return pages.keySet().contains(url);
    }

    public void addPage(String url, RenderedData page) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("adding " + url + " to cache.");
        }
        // If the copy fails, the error is reported and the page is not cached, and any older entry
        // for the URL stays in place.
        try {
            RenderedData newPage = page.deepCopy();
            pages.put(url, newPage);
        } catch (IOException e) {
            Tools.sendException("cannot copy the RenderedData", e, "");
            LOGGER.error("cannot copy the RenderedData", e);
        } catch (ClassNotFoundException e) {
            Tools.sendException("cannot copy the RenderedData", e, "");
            LOGGER.error("cannot copy the RenderedData", e);
        }
    }

    public void expirePage(String url) {
        pages.remove(url);
    }
    public void expirePages(String ...  urls) {
        // URLs that are not cached are skipped without error.
        for (String url : urls) {
            expirePage(url);
        }
    }

    public void expireAllPages() {
        pages.clear();
    }
}

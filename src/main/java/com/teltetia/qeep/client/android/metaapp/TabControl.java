/*
 * Keeps an activity's tab bar, logo bar and status bar in step with the server pages. initTabs
 * picks the views for a layout type and installs a TabDrawable that paints the tabs, replacing any
 * previous drawable. On the standard layout it also maps touches to tabs. selectTab, setCurrentTab
 * and setNewContentIndicator update the drawable's lit index and badges and then repaint, and
 * selectTab also loads the tab's page through ConnectionService. Tab numbers are 1-based, while
 * the drawable indexes its slots from 0.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.TabControlInterface;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;

/**
 * The tab bar, status text and logo bar of a layout. Tabs are numbered as the server numbers them,
 * from 1 at the left (0 = no tab).
 */
public class TabControl implements TabControlInterface {

    /** Pages of the tabs of the standard layout; the game worlds' tab buttons load their own. */
    static final String[] TAB_URLS = { "/im/qeepMain", "/im/gameMain", "/im/qmsMain" };

    private final AbstractQeepActivity activity;
    /**
     * Null for the chat layout or when the activity has no view with that id.
     */
    private View tabBar;
    /**
     * The game world's own logo bar, or else the activity's status bar.
     */
    private View logoBar;
    /**
     * Replaced on each initTabs call; selectTab, setCurrentTab and setNewContentIndicator
     * dereference it, so initTabs must run first.
     */
    private TabDrawable tabDrawable;
    /**
     * The 1-based tab number, 0 for none; it is kept across initTabs calls so that a new drawable
     * lights the same tab.
     */
    private int currentTab;

    public TabControl(AbstractQeepActivity activity) {
        this.activity = activity;
    }

    public void initTabs(LayoutType layoutType) {
        int tabsId;
        int logoBarId = 0;
        // Game-world bars paint 5 slots and the standard layout paints one slot per TAB_URLS
        // entry; chat keeps 5 but has no bar to paint on.
        int count = 5;
        switch (layoutType) {
        case AREAEIGHT:
            tabsId = R.id.areaeight_tabs;
            logoBarId = R.id.areaeight_logobarlayout;
            break;
        case DARKVILLE:
            tabsId = R.id.darkville_tabs;
            logoBarId = R.id.darkville_logobarlayout;
            break;
        case DRAGONTALE:
            tabsId = R.id.dragontale_tabs;
            logoBarId = R.id.dragontale_logobarlayout;
            break;
        case CHAT:
            // Chat has no tab bar, and its logoBarId stays 0, so the status bar serves as the logo
            // bar.
            tabsId = 0;
            break;
        default:
            tabsId = R.id.tab_navigation;
            count = TAB_URLS.length;
        }
        // the game worlds' bar of their own logo buttons, else the status bar that holds the logo
        logoBar = logoBarId != 0 ? activity.findViewById(logoBarId) : activity.getStatusbarLayout();
        tabBar = tabsId != 0 ? activity.findViewById(tabsId) : null;
        // The old drawable is detached from its view, clearing its touch listener and background,
        // before the new drawable is built.
        if (tabDrawable != null) {
            tabDrawable.destroy();
        }
        tabDrawable = new TabDrawable(count);
        if (tabBar != null) {
            tabDrawable.view = tabBar;
            tabBar.setBackgroundDrawable(tabDrawable);
            // Only the standard bar gets touch handling; the game-world bars are painted but
            // receive no touch mapping here.
            if (tabsId == R.id.tab_navigation) {
                tabBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0) {
                            // Maps x to a tab by equal widths; for example, width 300 and x=150
                            // give 150*3/300=1, plus 1, which is tab 2. An x at the right edge
                            // gives 4, which selectTab ignores.
                            selectTab((int) (event.getX() * TAB_URLS.length / v.getWidth()) + 1);
                        }
                        // Every touch event is consumed, including those that select nothing.
                        return true;
                    }
                });
            }
        }
        // Restores the highlight of the tab that was current before re-initialisation; tab 0
        // becomes -1, so no slot is lit.
        tabDrawable.current = currentTab - 1;
    }

    void selectTab(int tab) {
        // Tabs outside 1 to 3 are ignored.
        if (tab >= 1 && tab <= TAB_URLS.length) {
            // a tab with new content shows its page fresh from the server, not from the static cache
            boolean newContent = tabDrawable.badges[tab - 1];
            // The badge is read before setCurrentTab, because setCurrentTab clears it.
            setCurrentTab(tab);
            ConnectionService.get().loadShortCutUrl(TAB_URLS[tab - 1], newContent);
        }
    }

    public TabDrawable getTabDrawable() {
        return tabDrawable;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    public void setCurrentTab(int tab) {
        // There is no range check here, so currentTab and the lit index take any value; only
        // clearing the badge is bounded.
        currentTab = tab;
        tabDrawable.current = tab - 1;
        if (tab >= 1 && tab <= tabDrawable.badges.length) {
            tabDrawable.badges[tab - 1] = false;
        }
        repaintNavigation();
    }

    @Override
    public int getClientTab(int serverTab) {
        // Identity mapping, because client and server number their tabs the same way.
        return serverTab;
    }

    @Override
    public void setNewContentIndicator(int clientTab) {
        // Out-of-range tabs and the tab currently shown never get a badge.
        if (clientTab >= 1 && clientTab <= tabDrawable.badges.length && clientTab != currentTab) {
            tabDrawable.badges[clientTab - 1] = true;
            repaintNavigation();
        }
    }

    @Override
    public void switchTabs(boolean visible) {
        if (tabBar != null) {
            tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setStatusText(String text, boolean showLogo) {
        if (activity.getTextView() != null) {
            activity.getTextView().setText(text);
        }
        if (activity.getStatusbarLayout() != null) {
            // The status bar stays visible while there is text or a logo; for example, null text
            // with showLogo false hides it.
            activity.getStatusbarLayout().setVisibility(text != null || showLogo ? View.VISIBLE : View.GONE);
        }
        if (activity.getLogoView() != null) {
            activity.getLogoView().setVisibility(showLogo ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isStatusVisible() {
        return activity.getStatusbarLayout() != null && activity.getStatusbarLayout().getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isTabsVisible() {
        return tabBar != null && tabBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void refreshTabNavigation() {
        if (ConnectionService.get() != null && ConnectionService.get().getCurrentRenderedData() != null
                && ConnectionService.get().getCurrentRenderedData().getCurrentTab() != null) {
            // The server's current tab wins when the rendered page carries one; otherwise only a
            // repaint happens.
            setCurrentTab(getClientTab(ConnectionService.get().getCurrentRenderedData().getCurrentTab()));
        } else {
            repaintNavigation();
        }
    }

    @Override
    public void showLogoBar(boolean show) {
        if (logoBar != null) {
            logoBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setClickableLogoBar(boolean clickable) {
        if (logoBar != null) {
            logoBar.setClickable(clickable);
        }
    }

    @Override
    public void repaintNavigation() {
        if (tabBar != null) {
            // invalidate makes the bar redraw its background TabDrawable with the updated state.
            tabBar.invalidate();
        }
    }

    /**
     * Paints the tab bar: the current tab lit, a dot on tabs with new content.
     */
    public static class TabDrawable extends Drawable {
        /**
         * One new-content flag per painted slot, indexed as the tab number minus 1.
         */
        final boolean[] badges;
        /**
         * Index of the lit slot; -1 or an out-of-range index lights no slot.
         */
        int current = -1;
        /**
         * The view this drawable is installed on, kept so that destroy can detach it.
         */
        View view;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TabDrawable(int count) {
            badges = new boolean[count];
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The slots share the width equally; for example, 300 px with 3 slots gives 100 px
            // each.
            float tabWidth = bounds.width() / (float) badges.length;
            paint.setColor(Color.parseColor("#6e7d1e"));
            // The whole bar is filled with the base colour first, and the lit slot and badges are
            // drawn over it.
            canvas.drawRect(bounds, paint);
            for (int i = 0; i < badges.length; i++) {
                float left = bounds.left + i * tabWidth;
                if (i == current) {
                    paint.setColor(Color.parseColor("#a0b419"));
                    canvas.drawRect(left, bounds.top, left + tabWidth, bounds.bottom, paint);
                }
                if (badges[i]) {
                    paint.setColor(Color.RED);
                    // The badge radius is a sixth of the bar height, and the dot is centred two
                    // radii in from the slot's top-right corner; for example, height 48 gives
                    // radius 8, centred 16 px from the right and the top.
                    float radius = bounds.height() / 6f;
                    canvas.drawCircle(left + tabWidth - 2 * radius, bounds.top + 2 * radius, radius, paint);
                }
            }
        }

        /** Takes the drawable off its tab bar. */
        public void destroy() {
            if (view != null) {
                view.setOnTouchListener(null);
                view.setBackgroundDrawable(null);
                view = null;
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Reports the drawable as opaque, because draw covers the whole bounds.
            return PixelFormat.OPAQUE;
        }
    }
}

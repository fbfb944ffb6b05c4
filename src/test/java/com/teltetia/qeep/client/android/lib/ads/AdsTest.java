/*
 * Exercises the ads code through AppHarness. One test plays a game until the server wins and then
 * checks the AdMob banner slot and the interstitial handler's log. Another checks when a returning
 * user's start prepares the interstitial. A third calls every mediation adapter directly and waits
 * until each has reported a failed ad request. Logged messages from the AdmobInterstitialHandler
 * tag are what the interstitial checks rely on.
 */
package com.teltetia.qeep.client.android.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.AdView;
import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.metaapp.QeepGameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** AdMob banner and interstitial asked for by pages; the mediation adapters ask their networks, which have no ad here. */
public class AdsTest extends AppHarness {

    @Test
    public void finishedGamesResultShowsBannerSlotAndAsksForInterstitial() throws Exception {
        start(null);
        register("ad");
        follow("/im/gameMain");
        waitFor("games", () -> rendered("Tic-tac-toe"));
        follow("/im/gamePlay");
        // Each activity is built from the intent the previous one started: the main activity
        // starts the game pages, and they start GameActivity.
        QeepGameActivity gamePages = Robolectric.buildActivity(QeepGameActivity.class, waitForStarted(activity)).setup().get();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, waitForStarted(gamePages)).setup().get();
        // X in the centre, right of it, bottom right: the server's O blocks, then completes the left column
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_CENTER}, {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER},
                {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}};
        // Each move records the board, sends its keys, and waits for the stored board to change.
        // It then gives the looper a second so the reply is handled before the next move.
        for (int[] keys : moves) {
            String before = Registry.get().get("gameBoard", "");
            for (int key : keys) {
                game.onKeyDown(key, null);
            }
            waitFor("answer", () -> !before.equals(Registry.get().get("gameBoard", "")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Three moves for X, ending in a loss to the server's O in the left column.
        waitFor("lost", () -> "lost".equals(Registry.get().get("gameState", null)));
        // Either log text passes, so the check holds whether or not an ad could be shown.
        waitFor("interstitial", () -> logged("displayed the interstitial", "can't show interstitial"));
        assertTrue(gamePages.getCurrentAdView() instanceof AdView);
        assertEquals(gamePages.getAdLayout(), gamePages.getCurrentAdView().getParent());
    }

    @Test
    public void returningUsersStartPreparesTheInterstitialBeforeAPageAsks() throws Exception {
        start(null);
        register("pre");
        restart();
        // After the first restart the user is no longer new, yet nothing has been prepared. Only
        // the second restart is expected to prepare the interstitial.
        waitFor("returning user's settings", () -> "false".equals(Registry.get().get("firstTimeStart", null)));
        assertFalse(logged("prepared the interstitial"));
        restart();
        waitFor("preload", () -> logged("prepared the interstitial"));
    }

    /** Whether the interstitial handler logged a message with one of these texts. */
    private static boolean logged(String... texts) {
        // True when any message under that tag contains any of the given texts.
        return ShadowLog.getLogsForTag("AdmobInterstitialHandler").stream()
                .anyMatch(l -> Arrays.stream(texts).anyMatch(l.msg::contains));
    }

    @Test
    public void mediationAdaptersReportNoFill() throws Exception {
        start(null);
        activity.activateAdvertising();
        List<String> failed = new ArrayList<>();
        // A request with all fields null and the boolean false.
        MediationAdRequest request = new MediationAdRequest(null, null, null, false, null);
        CustomEventBanner[] banners = {new AmazonAdBanner(), new AppiaAdBanner(), new BuzzcityAdBanner(), new FacebookAdBanner(),
                new InneractiveAdBanner(), new MojivaAdBanner(), new NexageAdBannerAPILevel8(), new SmaatoAdBanner(),
                new SmaatoAdBannerV2(), new SmaatoSDKAdBannerV2(), new TapjoyAdBanner(), new YocAdBanner()};
        for (CustomEventBanner banner : banners) {
            banner.requestBannerAd(new CustomEventBannerListener() {
                public void onReceivedAd(View view) { }
                public void onFailedToReceiveAd() { failed.add(banner.getClass().getSimpleName()); }
                public void onClick() { }
                public void onPresentScreen() { }
                public void onDismissScreen() { }
                public void onLeaveApplication() { }
            }, activity, "1;1", "1;1", AdSize.BANNER, request, null);
        }
        CustomEventInterstitial[] interstitials = {new AmazonInterstitial(), new FacebookInterstitial(), new MopubQeepInterstitial()};
        for (CustomEventInterstitial interstitial : interstitials) {
            interstitial.requestInterstitialAd(new CustomEventInterstitialListener() {
                public void onReceivedAd() { }
                public void onFailedToReceiveAd() { failed.add(interstitial.getClass().getSimpleName()); }
                public void onPresentScreen() { }
                public void onDismissScreen() { }
                public void onLeaveApplication() { }
            }, activity, "1;1", "1;1", request, null);
        }
        // Waits for 15 failures (12 banners and 3 interstitials). The distinct count then requires
        // each adapter to have failed at least once; repeated failures from one adapter are
        // tolerated.
        waitFor("no fill from every network", () -> failed.size() >= banners.length + interstitials.length);
        assertEquals(banners.length + interstitials.length, failed.stream().distinct().count());
    }
}

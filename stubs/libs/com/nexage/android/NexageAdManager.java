// Stand-in for Nexage's NexageAdManager (not served).
package com.nexage.android;

public class NexageAdManager {
    public enum Gender { Female, Male, Other }

    public interface Listener {
        void onAdViewActivatedWithError(NexageAdView view, String position, Throwable exception);
        void onAdPLMustExpand(NexageAdView view, boolean expand);
        void onAdViewActivated(NexageAdView view, String position);
        boolean onAdViewLoaderPLWillPlay(NexageAdView view, boolean play);
        void onAdViewLoaderWillExpand(NexageAdView view, boolean expand);
        void onAdViewResize(NexageAdView view, int width, int height);
        void onAdViewsInvalidInfo(NexageAdView view);
    }

    /**
     * These setters ignore their argument; the Nexage SDK keeps it for ad targeting.
     */
    public static void setAge(int age) { }
    public static void setGender(Gender gender) { }
}

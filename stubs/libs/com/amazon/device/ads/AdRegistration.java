// Stand-in for Amazon Mobile Ads' AdRegistration (not served).
package com.amazon.device.ads;

public class AdRegistration {
    public static void setAppKey(String appKey) { }
    public static void enableTesting(boolean enable) { }
    public static void enableLogging(boolean enable) { }
}

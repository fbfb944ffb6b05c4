// Stand-in for Amazon Mobile Ads' AdTargetingOptions (not served).
package com.amazon.device.ads;

public class AdTargetingOptions {
    public void enableGeoLocation(boolean enable) { }
    public void setAge(int age) { }
}

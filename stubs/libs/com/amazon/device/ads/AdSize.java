// Stand-in for Amazon Mobile Ads' AdSize (not served).
package com.amazon.device.ads;

public enum AdSize {
    SIZE_320x50
}

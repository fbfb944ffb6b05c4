// Stand-in for Amazon Mobile Ads' AdProperties (not served).
package com.amazon.device.ads;

public interface AdProperties { }

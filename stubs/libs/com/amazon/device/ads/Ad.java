// Stand-in for Amazon Mobile Ads' Ad (not served).
package com.amazon.device.ads;

public interface Ad { }

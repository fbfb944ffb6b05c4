// Stand-in for Facebook Audience Network's Ad (not served).
package com.facebook.ads;

public interface Ad { }

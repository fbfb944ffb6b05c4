// Stand-in for MoPub's MoPubErrorCode (not served).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}

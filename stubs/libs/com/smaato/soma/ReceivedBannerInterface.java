// Stand-in for Smaato SOMA's ReceivedBannerInterface (not served).
package com.smaato.soma;

public interface ReceivedBannerInterface {
    ErrorCode getErrorCode();
}

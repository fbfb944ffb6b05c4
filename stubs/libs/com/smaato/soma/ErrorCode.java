// Stand-in for Smaato SOMA's ErrorCode (not served).
package com.smaato.soma;

public enum ErrorCode {
    NO_ERROR, NO_AD_AVAILABLE
}

// Stand-in for SupersonicAds' OnOfferWallListener (not served).
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
    void onOWShowSuccess();
    void onOWShowFail(String error);
    boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
    void onGetOWCreditsFailed(String error);
    void onOWGeneric(String msg, String properties);
}

// Stand-in for SponsorPay's SponsorPayPublisher (not served): the offer wall intent names no activity of this app.
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        return new Intent("com.sponsorpay.publisher.OFFER_WALL");
    }
}

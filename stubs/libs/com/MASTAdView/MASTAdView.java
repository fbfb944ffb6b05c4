// Stand-in for Mojiva's MASTAdView (not served): its download fails, told to the listener when set.
package com.MASTAdView;

import android.content.Context;

public class MASTAdView extends MASTAdViewCore {
    public MASTAdView(Context context, int site, int zone) {
        super(context);
    }

    public void setAdserverURL(String url) { }
    public void setTextColor(int color) { }
    public void update() { }
    public void setOnAdDownload(MASTOnAdDownload listener) {
        listener.error(this, "no ad");
    }

    public void setOnAdClickListener(MASTOnAdClickListener listener) { }
}

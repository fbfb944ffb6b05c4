// Stand-in for Mojiva's MASTAdViewCore (not served): the base of MASTAdView and its listener types.
package com.MASTAdView;

import android.content.Context;
import android.widget.FrameLayout;

public class MASTAdViewCore extends FrameLayout {
    public interface MASTOnAdDownload {
        void begin(MASTAdView view);
        void end(MASTAdView view);
        void error(MASTAdView view, String reason);
    }

    public interface MASTOnAdClickListener {
        boolean click(MASTAdView view, String url);
    }

    MASTAdViewCore(Context context) {
        super(context);
    }
}

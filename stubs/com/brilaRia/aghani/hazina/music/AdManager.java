// Stand-in for the ad network's banner loader: it shows no ads.
package com.brilaRia.aghani.hazina.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    /** Leaves the ad layout empty and gone. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /** Asks for new ads: there are none. */
    public static void refresh() {
    }
}

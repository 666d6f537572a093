package com.talveno.fntmace;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN: ads are not rebuilt here. This plain stand-in only marks the ad area with a grey
 * "Ad" strip, so the screen's layout shows where an ad would go; it loads and shows no ads.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadInto(Activity activity, LinearLayout layout) {
        if (layout == null || layout.getChildCount() > 0) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.DKGRAY);
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static void resume() {
        // nothing to resume: the stand-in shows no ads
    }
}

package com.talveno.fntmace;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the screen at index in activity_000_classes, or the app's label for an index
     * outside it.
     */
    static String getTitle(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < names.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + names[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}

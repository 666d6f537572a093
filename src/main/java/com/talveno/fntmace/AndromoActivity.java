package com.talveno.fntmace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through setContentView(),
 * then puts the layout's toolbar in place as the action bar and reports the toolbar's colours
 * through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a context's theme is of a given kind, by the theme's resource name.
     */
    public static class ThemeHelper {
        /**
         * True when the name of the activity's theme (or the application's, when the activity
         * has none) contains the given name, ignoring case.
         */
        public boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof AndromoActivity) {
                try {
                    AndromoActivity activity = (AndromoActivity) context;
                    theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // keep the application's theme
                }
            }
            if (theme == 0 || name == null) {
                return false;
            }
            return context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.init(this);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The toolbar's colours are reported once the subclass's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // -1 stands for a colour the toolbar does not give
                int backgroundColor = -1;
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) background).getColor();
                }
                int color = ThemeUtils.getThemeColor(toolbar.getContext(), R.attr.colorPrimary);
                onToolbarSwatchReady(backgroundColor, color != 0 ? color : -1);
            }
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu that the subclass has inflated. This base adds no items of its
     * own, so addBaseItems only matters to subclasses that have some.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the toolbar's background colour and its foreground colour, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
    }

    /**
     * Called when ads that were held back may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Class names of the screens above this one, relative to the package.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}

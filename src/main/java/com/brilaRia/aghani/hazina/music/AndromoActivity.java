/*
 * Gives every player screen the same setup. onCreate asks the subclass to set its layout, then
 * wires or hides the toolbar, colours the status bar and logs a View event, all steered by the
 * abstract hooks. After creation, onPostCreate reports that no toolbar swatch exists and posts
 * onDelayedAdLoad to run once the first layout has been done. Up navigation finds a parent through
 * findParent, which walks getParentClassNamesArray() and asks the PackageManager which of those
 * names are activities of this app. NavigationChecker gives other code the same lookup.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the player screens. onCreate puts up the screen's layout through setContentView() and
 * makes the layout's toolbar the action bar, with Up to a parent screen when one is an activity of
 * this app. The screen's hooks say what it wants.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below: the toolbar only exists once the subclass has set
        // its layout, so every layout used here has to contain R.id.toolbar.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // The Up arrow shows when either hook is true; what Up then does is decided in
            // onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }

        // The status bar takes the theme's dark primary colour (API 21 and up)
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Type and title come from the subclass hooks. Since this runs in every onCreate, a
        // recreated screen, as after a rotation, logs the view again.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Runs after the screen's onCreate, so its controls are inflated. No image gives the toolbar a
     * swatch here: -1 and -1 mean none, and the screen takes its colours from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);

        // Once the screen has been laid out
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items with the inflater:
     * the menu is shown when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Both must hold, the framework's default result and the screen's flag: show false hides
        // the menu whatever the inflater added.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called once, after the screen is first laid out. Screens call this, then load their ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up goes to the first of getParentClassNamesArray() that is an activity of this app.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = findParent(this);
        // With null, AppCompat's default onSupportNavigateUp finds no parent and does not
        // navigate.
        return parent != null ? new Intent().setClassName(this, parent) : null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A detail screen goes back to the screen that opened it
        if (isDetailActivity()) {
            // finish() returns to whatever activity lies below in the task, not to a parent from
            // the array.
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * The first class name of the screen's getParentClassNamesArray() that this app declares as
     * an activity, or null.
     */
    private static String findParent(AndromoActivity activity) {
        // The array order is the priority: with {A, B} where only B is declared, B is returned.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // Flags 0 because only the lookup's success matters and the info is thrown away.
                // The ComponentName ties the name to this app's package, so a class of another
                // package is not found.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True: the base colours the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one goes Up to. */
    public abstract String[] getParentClassNamesArray();

    /** True: Up goes back to the screen that opened this one. */
    protected abstract boolean isDetailActivity();

    /** True: the toolbar shows Up to the parent screen. */
    protected abstract boolean isParentReachable();

    /** False: the toolbar is hidden. */
    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours are known. swatchColor colours the controls' background, -1 = none;
     * swatchTitleColor is for icons and titles, -1 = take it from R.attr.toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleColor);

    /**
     * Tells a screen whether it can go Up to a parent: whether one of its
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class NavigationChecker {
        /**
         * context is the asking screen; parentKind names the kind of parent it asks for (every
         * screen asks for "material"), and any such activity counts.
         */
        public boolean isReachable(Context context, String parentKind) {
            // parentKind is not used. The cast requires context to be an AndromoActivity; any
            // other context throws ClassCastException.
            return findParent((AndromoActivity) context) != null;
        }
    }
}

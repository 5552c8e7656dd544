/*
 * Gives every screen one shared life cycle. onCreate sets the layout through the abstract
 * setContentView, sets up or hides the action bar, and posts onDelayedAdLoad to run half a second
 * later. onPostCreate reads the toolbar theme's colours and passes them to onToolbarSwatchReady,
 * and onStart logs a view to Analytics. onDestroy cancels the delayed ad load if it has not run
 * yet. Up navigation and ParentChecker both find the parent through getParentIntent, which checks
 * the screen's parent class names against the package manager.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, the action bar with its title and the
 * up arrow to the parent screen, hands the toolbar theme's colours to the screen, loads the ad a
 * moment after the start and reports each screen view to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after onCreate onDelayedAdLoad runs, in milliseconds. */
    private static final long AD_LOAD_DELAY = 500;

    /**
     * Bound to the main looper, so the delayed ad load always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so that onDestroy can remove the same Runnable that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so an action bar installed while the layout is set
        // is the one configured below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and then neither the up arrow nor hiding
        // applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the subclass says a parent can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Fires AD_LOAD_DELAY (500 ms) after onCreate, unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    /**
     * Runs once the screen's onCreate has finished, so that its views exist: the toolbar theme's
     * colour and text colour go to onToolbarSwatchReady, -1 for each when the theme has none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int color = -1;
        int textColor = -1;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A result of 0 means the theme has no toolbar_theme, so both colours stay -1 and the
        // status bar is left alone.
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            color = ThemeUtils.getPrimaryColor(toolbarContext);
            textColor = ThemeUtils.getTextColor(toolbarContext);
            // setStatusBarColor exists only from Lollipop (API 21), hence the version check.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
        }
        onToolbarSwatchReady(color, textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before the base onDestroy, so onDelayedAdLoad never runs for a screen destroyed
        // within the first 500 ms.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The up arrow goes back to the screen that opened a detail screen, and from any other screen
     * to its parent, the first reachable one of getParentClassNamesArray().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent parent = getParentIntent(this);
                if (parent != null) {
                    // With CLEAR_TOP and SINGLE_TOP, a parent already in the task is brought
                    // forward and gets this intent, and the screens above it are closed, instead
                    // of a second copy being started.
                    startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
            // Reached in every case, including a detail screen or a parent that does not resolve,
            // so the up arrow always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens' options menu, after they have filled it.
     *
     * @param showMenu whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu is shown only when the base class agrees and showMenu is true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called a moment after onCreate, when the screen loads its ad. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and its text colour; -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** A detail screen's up arrow closes it instead of opening its parent. */
    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The intent of the first of the screen's parents that the app declares, or null. */
    static Intent getParentIntent(AndromoActivity activity) {
        // Parents are tried in array order and the first declared one wins. For example, with
        // ["A", "B"] where only B is declared, B's intent comes back. An empty array gives null.
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            // resolveActivity returns null for a class name that no declared activity matches.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Tells a screen whether it can navigate up to its parent.
     */
    public static class ParentChecker {
        /**
         * @param style the look of the up navigation, "material" for the toolbar's arrow
         * @return whether one of the screen's parents is declared in the app
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The answer depends only on getParentIntent, so style never changes it.
            return getParentIntent(activity) != null;
        }
    }
}

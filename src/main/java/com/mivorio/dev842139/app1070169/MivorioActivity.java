package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate inflates the screen's layout through the
 * setContentView() hook, so a screen can look up its views right after super.onCreate.
 * The action bar is the screen's toolbar; Up leads to the first class named in
 * getParentClassNamesArray() while isParentReachable() allows it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay after onCreate before onDelayedAdLoad runs. */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the app runs under a named theme; the app's theme name is R.string.app_theme. */
    public static class ThemeHelper {
        public boolean isTheme(Context context, String theme) {
            return theme.equals(context.getString(R.string.app_theme));
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's color is the theme's primary color; -1 leaves the text colors to the theme.
        onToolbarSwatchReady(AppInfo.getThemeColor(this), -1);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Runs once, some time after onCreate; screens load their banner again here. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's background and text colors; -1 means no color. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called by a screen that has inflated its own menu; the base adds no items (the screens pass false). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

package net.mivorio.dev715649.app1009484;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the screen through the subclass's setContentView()
 * hook and, when isToolbarEnabled(), makes the layout's Toolbar the action bar, with an Up button
 * when a parent screen of this app is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes the options menu that a screen inflated; the screens add no common items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for loading the screen's ad later than onCreate. */
    public void onDelayedAdLoad() {
    }

    /** Hook for the colours taken from a toolbar image; -1 when there is none. */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int complementaryToolbarColor) {
    }

    /**
     * Tells whether one of an activity's parent screens is an activity of this app.
     */
    public static class ParentChecker {

        public boolean isParentReachable(MivorioActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String name : parents) {
                String className = name.indexOf('.') == -1 ? activity.getPackageName() + "." + name : name;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }
}

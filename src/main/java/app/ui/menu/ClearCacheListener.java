/*
 * Empties the activity's web view history and cache, including disk files, then reloads the page.
 */
package app.ui.menu;

import android.view.MenuItem;

import com.garmevia.ui.main.GarmeviaActivity;

public final class ClearCacheListener implements MenuItem.OnMenuItemClickListener {

    public final GarmeviaActivity activity;

    public ClearCacheListener(GarmeviaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        activity.getWebView().clearHistory();
        activity.getWebView().clearCache(true);
        // Reload runs last, so the page is fetched again after the cache is emptied.
        activity.getWebView().reload();
        return true;
    }
}

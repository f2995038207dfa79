/*
 * Opens the about screen when the menu item is clicked, passing the view model's appId as the
 * "app_id" extra.
 */
package app.ui.menu;

import android.content.Intent;
import android.view.MenuItem;

import com.garmevia.ui.about.MiniappAboutActivity;
import com.garmevia.ui.main.GarmeviaActivity;

public final class AboutMenuListener implements MenuItem.OnMenuItemClickListener {

    public final GarmeviaActivity activity;

    public AboutMenuListener(GarmeviaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(
                new Intent(activity, MiniappAboutActivity.class).putExtra("app_id", activity.getViewModel().appId));
        // Returning true marks the click as handled, so the menu does no further processing.
        return true;
    }
}

/*
 * Click listener that does nothing; the DashboardFragment passed in is not kept.
 */
package app.monitor;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(final DashboardFragment owner) {
    }

    @Override
    public void onClick(View v) {
        // No operation
    }
}

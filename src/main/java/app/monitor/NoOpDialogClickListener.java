/*
 * Dialog click listener that ignores both the click and the activity passed to its constructor.
 */
package app.monitor;

import android.content.DialogInterface;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener(DeviceDetailActivity activity) {
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

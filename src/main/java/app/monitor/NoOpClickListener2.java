package app.monitor;

import android.content.DialogInterface;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

/**
 * Dialog button handler that does nothing; the activity argument is accepted and ignored.
 */
public class NoOpClickListener2 implements DialogInterface.OnClickListener {
    public NoOpClickListener2(DeviceDetailActivity activity) {
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

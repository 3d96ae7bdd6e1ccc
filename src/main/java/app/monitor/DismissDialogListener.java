/*
 * Click handler that only dismisses the dialog it was given, leaving the owner's filter selection
 * as it is.
 */
package app.monitor;

import android.app.Dialog;
import android.view.View;

public class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissDialogListener(DevicesFragment owner, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

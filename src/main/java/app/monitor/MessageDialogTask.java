/*
 * Shows a modal alert with the given title and message and a single OK button. The button's
 * listener is empty, so pressing it only dismisses the dialog. Run it on the UI thread, for
 * example through runOnUiThread, since it creates and shows a dialog.
 */
package app.monitor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selletra.powerpanelenterpriseapp.R;

public final class MessageDialogTask implements Runnable {
    public final Context context;
    public final String message;
    public final String title;

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
        builder.setMessage(message);
        builder.setTitle(title);
        String ok = context.getResources().getString(R.string.OK);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public MessageDialogTask(Context context, String message, String title) {
        this.context = context;
        this.message = message;
        this.title = title;
    }
}

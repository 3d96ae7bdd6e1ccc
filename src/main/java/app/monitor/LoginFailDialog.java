/*
 * Shows a modal alert reporting a failed login, taking its title, message and OK label from string
 * resources. UiHelper.showLoginFailedDialog posts it with runOnUiThread. Its fields are public
 * because the OK button's LogoutClickListener reads context and activity back from it to log out
 * and reopen the login screen.
 */
package app.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.selletra.powerpanelenterpriseapp.R;

public final class LoginFailDialog implements Runnable {
    public final Context context;
    public final Activity activity;

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
        String msg = context.getResources().getString(R.string.get_fail_login_alert);
        builder.setMessage(msg);
        String title = context.getResources().getString(R.string.alert);
        builder.setTitle(title);
        String ok = context.getResources().getString(R.string.OK);
        builder.setPositiveButton(ok, new LogoutClickListener(this));
        Dialog dialog = builder.create();
        // Taps outside the alert do not close it, so they cannot skip the logout that OK triggers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public LoginFailDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}

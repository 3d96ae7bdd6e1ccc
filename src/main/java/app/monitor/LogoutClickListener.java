/*
 * Handles OK on the login-failure alert. It starts a logout request on a new thread and, when an
 * activity is known, reopens LoginActivity in a fresh task.
 */
package app.monitor;

import android.content.DialogInterface;
import android.content.Intent;

import com.selletra.powerpanelenterprise.LoginActivity;

public class LogoutClickListener implements DialogInterface.OnClickListener {
    public final LoginFailDialog owner;

    public void onClick(DialogInterface dialog, int which) {
        new Thread(new LogoutRequestTask(owner.context)).start();
        if (owner.activity != null) {
            Intent intent = new Intent();
            // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Back
            // cannot return to the screens behind the login.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(owner.context, LoginActivity.class);
            owner.activity.startActivity(intent);
        }
    }

    public LogoutClickListener(LoginFailDialog owner) {
        this.owner = owner;
    }
}

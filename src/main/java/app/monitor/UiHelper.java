/*
 * Static UI helpers for logging out locally, converting dp to pixels, hiding the keyboard,
 * building rounded backgrounds and posting alerts. logout(Context) clears session state across
 * AppState, RefreshTimer, Firebase topic subscriptions and stored preferences. The dialog helpers
 * only post work with runOnUiThread, so they can be called from background threads.
 */
package app.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;

public class UiHelper {
    public static boolean enabled = true;

    /**
     * The pattern gives a four-digit year, then a two-digit month and a two-digit day, joined by
     * hyphens.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static void logout(Context context) {
        // Unsubscribes each stored topic before the list is cleared below; empty entries are
        // skipped, since an empty name is not a valid topic.
        for (int i = 0; i < AppState.topics.size(); i++) {
            if (!AppState.topics.get(i).isEmpty()) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                String topic = AppState.topics.get(i);
                messaging.unsubscribeFromTopic(topic);
            }
        }
        // Clears the refresh flag before cancelling the timer. Nulling the reference afterwards
        // marks that no timer exists.
        RefreshTimer.refreshEnabled = false;
        if (RefreshTimer.refreshTimer != null) {
            RefreshTimer.refreshTimer.cancel();
            RefreshTimer.refreshTimer = null;
        }
        SharedPreferences preferences = context.getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored values are overwritten with empty strings rather than removed, and apply() writes
        // them asynchronously.
        editor.putString("http.context.store", "");
        editor.putString("login.store", "");
        AppState.topics.clear();
        editor.putString("topics.store", "");
        editor.apply();
        // Clears the in-memory session and the loaded flag, after their stored copies.
        AppState.session = null;
        AppState.loaded = false;
    }

    /**
     * Multiplies by the display density and truncates toward zero: 10 dp at density 2.75 gives
     * 27.5, returned as 27.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a fresh View stands in so a window token can still be asked for.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Gives view a solid rectangle of color, with corners rounded by dp converted to pixels.
     * corner 0 rounds all four, 1 the left pair, 2 the right pair and 3 the top pair, and any
     * other value leaves square corners. Example: corner 1 with dp 5 at density 2 gives the radii
     * {10,10,0,0,0,0,10,10}.
     */
    public static void setRoundedBackground(View view, int color, int corner, float dp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        if (corner == 0) {
            drawable.setCornerRadius(dpToPx(context, dp));
        }
        else if (corner == 1) {
            // Radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
            drawable.setCornerRadii(new float[]{dpToPx(context, dp), dpToPx(context, dp),
                    0, 0, 0, 0, dpToPx(context, dp), dpToPx(context, dp)});
        }
        else if (corner == 2) {
            drawable.setCornerRadii(new float[]{0, 0, dpToPx(context, dp), dpToPx(context, dp),
                    dpToPx(context, dp), dpToPx(context, dp), 0, 0});
        }
        else if (corner == 3) {
            drawable.setCornerRadii(new float[]{dpToPx(context, dp), dpToPx(context, dp),
                    dpToPx(context, dp), dpToPx(context, dp), 0, 0, 0, 0});
        }
        view.setBackgroundDrawable(drawable);
    }

    public static void showLoginFailedDialog(Activity activity, Context context) {
        // A null activity shows nothing, since there is nothing to post to.
        if (activity != null) {
            activity.runOnUiThread(new LoginFailDialog(context, activity));
        }
    }

    /**
     * Posts an alert with msgTitle and msg. The negative button, labeled OK, only closes it; the
     * positive one opens DeviceDetailActivity for the given map and device.
     */
    public static void showEquipmentDialog(Activity activity, Context context, String msgTitle, String msg, String deviceId, String mapId) {
        // The catch covers only the posting, such as a null activity. Errors while building or
        // showing the dialog happen later on the UI thread and are not caught here.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
                    String textMsg = msg;
                    builder.setMessage(textMsg);
                    String textTitle = msgTitle;
                    builder.setTitle(textTitle);
                    String ok = context.getResources().getString(R.string.OK);
                    builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    String viewEquipment = context.getResources().getString(R.string.view_equipment);
                    builder.setPositiveButton(viewEquipment, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent();
                            intent.setClass(context, DeviceDetailActivity.class);
                            // The extras inputMapId and inputDeviceId carry the map and the device
                            // to DeviceDetailActivity.
                            intent.putExtra("inputMapId", mapId);
                            intent.putExtra("inputDeviceId", deviceId);
                            activity.startActivity(intent);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}

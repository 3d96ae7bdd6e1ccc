/*
 * The flow runs as follows. onCreate applies the stored language and enables the options menu.
 * onCreateView inflates the layout, wires the language row to SelectLanguageActivity and the
 * logout button to a confirmation dialog, and reads the app version through the activity field
 * that onAttach set. It then starts AccountInfoTask, which later fills userNameTextView and
 * reveals settingsLayout on the UI thread. Confirming logout disables the button, sends a logout
 * request on a background thread, calls UiHelper.logout, and opens LoginActivity on a new task.
 */
package app.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selletra.powerpanelenterprise.LoginActivity;
import com.selletra.powerpanelenterprise.SelectLanguageActivity;
import com.selletra.powerpanelenterpriseapp.R;

/**
 * Settings screen showing the signed-in account, current language, app version, a language picker
 * and a logout button. The activity field is set on attach and cleared in onDetach, so it is only usable
 * while attached.
 */
public class SettingsFragment extends Fragment {
    /**
     * Public because AccountInfoTask writes to it. It is assigned in onCreateView before that task
     * starts, so it is set by the time the task's update runs.
     */
    public LinearLayout settingsLayout;
    /**
     * Filled only by AccountInfoTask and empty until its reply arrives.
     */
    public TextView userNameTextView;
    public TextView logoutButton, currentLanguageTextView, appVersionTextView;
    public RelativeLayout languageView;
    public View rootView;
    public Activity activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(getContext());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);


        settingsLayout = rootView.findViewById(R.id.settingsLayout);
        userNameTextView = rootView.findViewById(R.id.userNameTextView);
        currentLanguageTextView = rootView.findViewById(R.id.currentLanguageTextView);
        // A null language shows an empty label rather than the text "null".
        currentLanguageTextView.setText(LocaleHelper.language != null ? LocaleHelper.language : "");

        languageView = rootView.findViewById(R.id.languageView);
        languageView.setBackgroundResource(R.drawable.shape_corner_white_bg_10);
        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SelectLanguageActivity.class);
                // Opens the picker and does not wait for a result.
                startActivity(intent);
            }
        });
        logoutButton = rootView.findViewById(R.id.logoutButton);
        logoutButton.setBackgroundResource(R.drawable.shape_corner_red_bg_10);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Built from the clicked view's context with the CustomDialog style.
                AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext(), R.style.CustomDialog);

                String messageText = getResources().getString(R.string.logout_alert);
                dialog.setMessage(messageText);

                String titleText = getResources().getString(R.string.logout);
                dialog.setTitle(titleText);

                dialog.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Disabled so a second tap cannot open another logout dialog while this
                        // one proceeds.
                        logoutButton.setClickable(false);
                        Context context = getContext();
                        // Captured before the session is cleared, because the fragment may already
                        // be detached and getActivity() would then return null.
                        Activity hostActivity = getActivity();
                        // The request runs on its own thread, and UiHelper.logout runs right after
                        // without waiting for the reply.
                        new Thread(new LogoutRequestTask(context)).start();
                        UiHelper.logout(context);
                        if (hostActivity != null) {
                            // Return to the login screen on a fresh task
                            Intent intent = new Intent();
                            // CLEAR_TASK with NEW_TASK removes the existing back stack, so Back
                            // cannot return to the signed-in screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setClass(context, LoginActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                });
                Dialog logoutDialog = dialog.create();
                // Only a button, not a tap outside, closes the dialog.
                logoutDialog.setCanceledOnTouchOutside(false);

                logoutDialog.show();
            }
        });

        appVersionTextView = rootView.findViewById(R.id.appVersionTextView);
        String version = "";
        try {
            // The activity field is set in onAttach, which runs before onCreateView. Any failure
            // leaves version empty, so the label reads the version string followed by a single
            // space.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVersionTextView.setText(getResources().getString(R.string.version) + " " + version);

        // The task holds this fragment and calls getActivity itself, so if the fragment detaches
        // first, its UI update is skipped.
        new Thread(new AccountInfoTask(this)).start();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast assumes the host context is an Activity; any other context throws
        // ClassCastException.
        this.activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment holds no reference to its old activity after detaching.
        activity = null;
    }

    @Override
    public void setUserVisibleHint(final boolean visible) {
        // Only calls super and adds no behaviour of its own.
        super.setUserVisibleHint(visible);
    }


}

/*
 * Login screen that collects a server IPv4 address, port, account and password, and opens the main
 * tab screen once the server accepts them and background loaders report success. Every text change
 * runs updateLoginButtonState, so the button is enabled only while all four fields are filled and
 * the address matches the IP pattern. A tap hides the keyboard and runs loginRunnable on a new
 * thread. That runnable posts the request, swaps push topics, starts four loader tasks and polls
 * the four volatile result fields this activity gives them. Success saves the connection details
 * to AppState and shared preferences; failure shows the red fail view.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.monitor.AppState;
import app.monitor.ApiClient;
import app.monitor.FetchDevicesTask;
import app.monitor.FetchMapsTask;
import app.monitor.FetchPortalsTask;
import app.monitor.LocaleHelper;
import app.monitor.StatusStyleLoader;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Bottom edge of the logo layout from its first layout pass, and 0 until then. The layout
     * listener compares later heights against it to decide when the full text logo fits again.
     */
    public int logoFullHeight = 0;
    public EditText ipInput;
    public ImageView ipClearButton;
    public EditText portInput;
    public ImageView portClearButton;
    public EditText accountInput;
    public ImageView accountClearButton;
    public EditText passwordInput;
    public ImageView passwordClearButton;
    public TextView loginButton;
    public LinearLayout failView;
    public TextView failMessageView1;
    public TextView failMessageView2;
    public ProgressBar progressBar;
    public RelativeLayout logoLayout;
    public LinearLayout inputLayout;

    public ImageView logoImageView;

    public static void updateLoginButtonState(LoginActivity loginActivity) {
        if (TextUtils.isEmpty(loginActivity.ipInput.getText().toString().trim()) || TextUtils.isEmpty(loginActivity.portInput.getText().toString().trim()) || TextUtils.isEmpty(loginActivity.accountInput.getText().toString().trim()) || TextUtils.isEmpty(loginActivity.passwordInput.getText().toString().trim()) || !Patterns.IP_ADDRESS.matcher(loginActivity.ipInput.getText().toString().trim()).matches()) {
            if (loginActivity.loginButton.isEnabled()) {
                loginActivity.loginButton.setEnabled(false);
                loginActivity.loginButton.setBackgroundColor(loginActivity.getColor(R.color.login_btn_gray));
            }
        } else if (!loginActivity.loginButton.isEnabled()) {
            loginActivity.loginButton.setEnabled(true);
            loginActivity.loginButton.setBackgroundColor(loginActivity.getColor(R.color.mainColor));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it sets up is in place
        // before the layout is inflated.
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The receiver is registered in onStart and unregistered in onStop under this field, so
        // both calls must use the same instance.
        registeredReceiver = pushReceiver;
        inputLayout = findViewById(R.id.inputLayout);
        inputLayout.setBackgroundResource(R.drawable.shape_corner_white_bg_gray_bd_5);
        ((GradientDrawable) inputLayout.getBackground()).setColor(-1);
        ipInput = findViewById(R.id.ipInput);
        // Focus shows this field's clear button (0 is VISIBLE), and losing focus hides it while
        // keeping its space (4 is INVISIBLE). The other three fields repeat this pattern with
        // their own buttons.
        ipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView clearButton;
                int visibility;
                if (hasFocus) {
                    clearButton = ipClearButton;
                    visibility = 0;
                } else {
                    clearButton = ipClearButton;
                    visibility = 4;
                }
                clearButton.setVisibility(visibility);
            }
        });
        // Re-evaluates the login button after every edit, including the setText calls from onStart
        // and from the clear buttons.
        ipInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginActivity.updateLoginButtonState(LoginActivity.this);
            }
        });
        portInput = findViewById(R.id.portInput);
        portInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView clearButton;
                int visibility;
                if (hasFocus) {
                    clearButton = portClearButton;
                    visibility = 0;
                } else {
                    clearButton = portClearButton;
                    visibility = 4;
                }
                clearButton.setVisibility(visibility);
            }
        });
        portInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginActivity.updateLoginButtonState(LoginActivity.this);
            }
        });
        accountInput = findViewById(R.id.accountInput);
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView clearButton;
                int visibility;
                if (hasFocus) {
                    clearButton = accountClearButton;
                    visibility = 0;
                } else {
                    clearButton = accountClearButton;
                    visibility = 4;
                }
                clearButton.setVisibility(visibility);
            }
        });
        accountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginActivity.updateLoginButtonState(LoginActivity.this);
            }
        });
        passwordInput = findViewById(R.id.passwordInput);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView clearButton;
                int visibility;
                if (hasFocus) {
                    clearButton = passwordClearButton;
                    visibility = 0;
                } else {
                    clearButton = passwordClearButton;
                    visibility = 4;
                }
                clearButton.setVisibility(visibility);
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginActivity.updateLoginButtonState(LoginActivity.this);
            }
        });
        // Clearing via setText("") fires the field's text watcher, which disables the login button
        // because the field is now empty.
        ipClearButton = findViewById(R.id.ipClear);
        ipClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ipInput.setText("");
            }
        });
        portClearButton = findViewById(R.id.portClear);
        portClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                portInput.setText("");
            }
        });
        accountClearButton = findViewById(R.id.accountClear);
        accountClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountInput.setText("");
            }
        });
        passwordClearButton = findViewById(R.id.passwordClear);
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
        // The button starts disabled and gray; the text watchers turn it on once every field is
        // valid.
        loginButton = findViewById(R.id.loginButton);
        loginButton.setEnabled(false);
        loginButton.setBackgroundColor(getColor(R.color.login_btn_gray));
        loginButton.setOnClickListener(loginClickListener);
        progressBar = findViewById(R.id.progressBar);
        failView = findViewById(R.id.failView);
        failMessageView1 = findViewById(R.id.msg1);
        failMessageView2 = findViewById(R.id.msg2);
        logoLayout = findViewById(R.id.logoLayout);
        // Switch between the full logo and the icon when the layout height changes (e.g. keyboard shown)
        logoLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Trace: the first layout has oldBottom 0 and bottom, say, 800, so the image is
                // unchanged and logoFullHeight becomes 800. The keyboard shrinking the layout to
                // 400 shows the icon. Growing back to exactly 800 shows the text logo, while
                // growing only to 600 keeps the icon.
                if (bottom > oldBottom) {
                    if (oldBottom > 0) {
                        if (LoginActivity.this.logoFullHeight <= 0 || bottom != LoginActivity.this.logoFullHeight) {
                            LoginActivity.this.logoImageView.setImageResource(R.drawable.logo_icon);
                        } else {
                            LoginActivity.this.logoImageView.setImageResource(R.drawable.logo_text);
                        }
                    }
                } else if (oldBottom > bottom) {
                    LoginActivity.this.logoImageView.setImageResource(R.drawable.logo_icon);
                }
                if (oldBottom == 0 && bottom > 0) {
                    LoginActivity.this.logoFullHeight = bottom;
                }
            }
        });
        // Assigned after the listener is added. This works because layout callbacks run only after
        // onCreate has returned.
        logoImageView = findViewById(R.id.logoImageView);
    }

    @Override
    public void onBackPressed() {
        // Closes this activity and those below it with the same affinity, instead of returning to
        // an earlier screen.
        finishAffinity();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered in onStop, so it pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registeredReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Prefills the fields from AppState, and each setText fires the text watchers so the
        // button state matches the restored values. The password is not prefilled, so the button
        // stays disabled until one is typed.
        ipInput.setText(AppState.serverIp);
        portInput.setText(AppState.serverPort);
        accountInput.setText(AppState.account);
        setFailViewVisible(false);
        // While this screen is started, only intents with the action "notification" sent through
        // the local broadcast manager reach pushReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(registeredReceiver, new IntentFilter("notification"));
    }

    /**
     * Shows the fail panel with a red status bar. Otherwise it hides the panel as INVISIBLE,
     * keeping its space, and restores the gray status bar.
     */
    public final void setFailViewVisible(boolean visible) {
        int i = 0;
        if (visible) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorRed));
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.loginBackgroundGray));
            i = 4;
        }
        failView.setVisibility(i);
    }

    public View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Disabled at once so a second tap cannot start a parallel login thread; loginRunnable
            // re-enables it when done.
            loginButton.setEnabled(false);
            setFailViewVisible(false);
            progressBar.setVisibility(View.VISIBLE);
            View view = LoginActivity.this.getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) LoginActivity.this.getSystemService("input_method"))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Network work runs off the UI thread, and the runnable posts its UI changes back
            // through runOnUiThread.
            new Thread(loginRunnable).start();
        }
    };
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LoginActivity loginActivity = LoginActivity.this;
            // Each extra defaults to an empty string when absent, and this activity is passed as
            // both the context and the owner argument.
            UiHelper.showEquipmentDialog(loginActivity, loginActivity, intent.getExtras().getString("title", ""), intent
                    .getExtras().getString("message", ""), intent.getExtras().getString("deviceId", ""), intent
                    .getExtras().getString("mapId", ""));
        }
    };
    /**
     * Tri-state, where null means not yet reported. loginRunnable resets them to null, then its
     * wait loop treats them as the results of the loader tasks, which are given this activity.
     */
    public volatile Boolean serverCheckResult = null;
    public volatile Boolean authResult = null;
    public volatile Boolean deviceResult = null;
    public volatile Boolean userResult = null;
    public Runnable loginRunnable = new Runnable() {
        public void run() {
            Runnable restoreLoginButton;
            boolean isLoginSuccess = false;
            // The body is built by hand, with JSONObject.quote escaping the account and password.
            // For example, it produces {"Account":"a\"b","Password":"pw","LoginType":"Mobile"}.
            String res = new ApiClient(LoginActivity.this).sendRequest(0, ipInput
                    .getText().toString(), portInput
                    .getText().toString(), new StringBuilder()
                    .append("{\"Account\":").append(JSONObject.quote(accountInput
                            .getText().toString()))
                    .append(",\"Password\":").append(JSONObject.quote(passwordInput
                            .getText().toString()))
                    .append(",\"LoginType\":\"Mobile\"}")
                    .toString());
            JSONObject response = null;
            // Any parse or JSON exception below is swallowed, which leaves isLoginSuccess at
            // whatever it held when the exception was thrown.
            try {
                response = new JSONObject(res);
                // A missing or null Flag leaves isLoginSuccess false and the stored topics
                // untouched. When Flag is present, every earlier non-empty topic is unsubscribed
                // and the list is cleared, whether the flag is true or false.
                if (!response.isNull("Flag")) {
                    isLoginSuccess = response.getBoolean("Flag");
                    int idx = 0;
                    while (true) {
                        if (idx >= AppState.topics.size()) {
                            AppState.topics.clear();
                            break;
                        }
                        if (!AppState.topics.get(idx).isEmpty()) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(AppState.topics.get(idx));
                        }
                        idx++;
                    }
                    if (!response.isNull("Content")) {
                        JSONObject content = response.getJSONObject("Content");
                        if (!content.isNull("Topics")) {
                            // Topics arrives as a string holding a JSON array, hence getString
                            // followed by a new JSONArray parse. Each entry is subscribed and kept
                            // so the next login can unsubscribe it.
                            JSONArray topics = new JSONArray(content.getString("Topics"));
                            for (int idx2 = 0; idx2 < topics.length(); idx2++) {
                                String newTopic = topics.getString(idx2);
                                FirebaseMessaging.getInstance().subscribeToTopic(newTopic);
                                AppState.topics.add(newTopic);
                            }
                        }
                    }
                }
                if (!response.isNull("Message")) {
                    response.getString("Message");
                }
            } catch (Exception e) {
            }
            if (isLoginSuccess) {
                // Reset before the loaders start, so values from an earlier attempt cannot count
                // toward this one.
                serverCheckResult = null;
                authResult = null;
                deviceResult = null;
                userResult = null;
                new Thread(new StatusStyleLoader(LoginActivity.this, ipInput
                        .getText().toString(), portInput
                        .getText().toString())).start();
                new Thread(new FetchPortalsTask(LoginActivity.this, accountInput
                        .getText().toString(), ipInput
                        .getText().toString(), portInput
                        .getText().toString())).start();
                new Thread(new FetchMapsTask(LoginActivity.this, accountInput
                        .getText().toString(), ipInput
                        .getText().toString(), portInput
                        .getText().toString())).start();
                new Thread(new FetchDevicesTask(LoginActivity.this, accountInput
                        .getText().toString(), ipInput
                        .getText().toString(), portInput
                        .getText().toString())).start();
                // Wait up to 10 seconds for the loader threads to report their results
                int timer = 0;
                // Polls once per second at most 10 times, leaving early once all four are
                // non-null. For example, if all results arrive within 3 s, the wait ends after the
                // third sleep.
                while (timer < 10 && (serverCheckResult == null || authResult == null || deviceResult == null || userResult == null)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ix) {
                        ix.getStackTrace();
                    }
                    timer++;
                }
                // Success needs all four results present and true. One still null after the wait,
                // or any false, fails the whole login.
                isLoginSuccess = serverCheckResult != null && authResult != null && deviceResult != null && userResult != null
                        && serverCheckResult && authResult && deviceResult.booleanValue() && userResult;
            }
            if (isLoginSuccess) {
                // The password is kept only in AppState, while the address, port and account also
                // go to the preferences that MainActivity reads at the next launch.
                AppState.serverIp = ipInput
                        .getText().toString();
                AppState.serverPort = portInput
                        .getText().toString();
                AppState.account = accountInput
                        .getText().toString();
                AppState.password = passwordInput
                        .getText().toString();
                AppState.loaded = true;
                SharedPreferences.Editor editor = getSharedPreferences("com.selletra.powerpanelenterpriseapp", MODE_PRIVATE).edit();
                editor.putString("login.store", "true");
                editor.putString("server.ip.store", ipInput
                        .getText().toString());
                editor.putString("server.port.store", portInput
                        .getText().toString());
                editor.putString("account.store", accountInput
                        .getText().toString());
                // The topic list is written as JSON only when at least one topic is held.
                if (AppState.topics.size() > 0) {
                    editor.putString("topics.store", new Gson().toJson(AppState.topics));
                }
                editor.apply();
                Intent i = new Intent();
                i.setClass(LoginActivity.this
                        .getApplicationContext(), MainTabActivity.class);
                // Started from the background thread. The restore runnable below still runs
                // afterwards on this screen.
                LoginActivity.this.startActivity(i);
            } else {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        failMessageView1.setText(R.string.login_fail_msg1);
                        failMessageView2.setText(R.string.login_fail_msg2);
                        LoginActivity.this.setFailViewVisible(true);
                    }
                });
            }
            // Runs after both outcomes, hiding the spinner and re-enabling the button without
            // re-checking the fields.
            restoreLoginButton = new Runnable() {
                public void run() {
                    LoginActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    LoginActivity.this.loginButton.setEnabled(true);
                }
            };
            runOnUiThread(restoreLoginButton);
        }
    };
    public BroadcastReceiver registeredReceiver;
}

/*
 * Launches the app with no saved session and follows the intent it starts. The intent must target
 * LoginActivity, whose form shows the server address, port, account and password inputs.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchWithoutSavedSessionOpensLoginScreen() throws Exception {
        Intent next = AppHarness.launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the form is laid out
        // before the fields are checked. The login button starts disabled on an empty form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.ipInput.getVisibility());
        assertEquals(View.VISIBLE, login.portInput.getVisibility());
        assertEquals(View.VISIBLE, login.accountInput.getVisibility());
        assertEquals(View.VISIBLE, login.passwordInput.getVisibility());
        assertFalse(login.loginButton.isEnabled());
    }
}

/*
 * Robolectric tests that drive AccessActivity against the local API server of ServerTestBase. Each
 * test first creates an account with a direct POST to /api/register. It then opens the access
 * screen through the intent a splash button starts, types into fields and clicks buttons. Results
 * are checked through field errors, toasts, alert messages, whether the activity finishes, and
 * what AppPreferences has stored. Server answers arrive asynchronously, so the tests poll with
 * waitFor before asserting.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest extends ServerTestBase {

    /**
     * open returns the activity; opened returns the controller, so that a test can recreate the
     * activity.
     */
    private AccessActivity open(int splashButton) {
        return opened(splashButton).get();
    }

    private ActivityController<AccessActivity> opened(int splashButton) {
        // The click only records the started intent. That intent, with whatever page it asks for,
        // is then used to build AccessActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(splashButton).performClick();
        return Robolectric.buildActivity(AccessActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        // Null while the field shows no error.
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Clicks the button, waits for a new alert and returns its message after pressing its Ok. */
    private static String alertAfter(Activity a, int button) {
        // The dialog before the click is remembered so that the wait looks for a new one;
        // otherwise an alert from an earlier call would end the wait at once.
        Dialog last = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != last);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the message TextView inside an AlertDialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for dismissal means the next click starts with no alert showing.
        waitFor(() -> !dialog.isShowing());
        return message;
    }

    private static void serverUser(String email, String password) throws Exception {
        // The account is registered straight on the server, not through the app, always under the
        // name Ann.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("name", "Ann").put("email", email)
                .put("password", password).toString().getBytes("UTF-8"));
        // Requiring 201 makes a failed setup fail here, not later in the test.
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void registerChecksFieldsNeedsNetworkShowsServerErrorsThenSavesUser() throws Exception {
        // An account with this email exists beforehand, so the app's sign-up with it gets the
        // duplicate error.
        serverUser("taken@example.com", "secret1");
        AccessActivity a = open(R.id.btn_reg);
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        ViewPager pager = a.findViewById(R.id.pager);
        // Opened from the sign-up button, the pager starts on page 0, the register page.
        assertEquals(0, pager.getCurrentItem());
        // Tabs and pager in step: switch button, swipe, tab tap, other switch button.
        a.findViewById(R.id.switch_to_login_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        a.findViewById(R.id.switch_to_register_button).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The name stays empty, "bad" is no email, and "123" is under 6 characters, so all three
        // fields get an error.
        type(a, R.id.register_email, "bad");
        type(a, R.id.register_password, "123");
        a.findViewById(R.id.registration_button).performClick();
        assertEquals(a.getString(R.string.error_field_required), error(a, R.id.register_name));
        assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.register_email));
        assertEquals(a.getString(R.string.error_invalid_password), error(a, R.id.register_password));

        type(a, R.id.register_name, "Bea");
        type(a, R.id.register_email, "taken@example.com");
        type(a, R.id.register_password, "secret2");
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the click gives the first_connect toast and the activity stays
        // open; the saved network is restored next.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.registration_button).performClick();
        assertEquals(a.getString(R.string.first_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The expected text is the resource string, a space, and the server's message.
        assertEquals(a.getString(R.string.unable_to_register_account) + " Email has already been taken",
                alertAfter(a, R.id.registration_button));
        type(a, R.id.register_email, "bea@example.com");
        // A fresh email succeeds: the activity finishes and the name, email and a token are saved.
        a.findViewById(R.id.registration_button).performClick();
        waitFor(a::isFinishing);
        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals("Bea", prefs.getName());
        assertEquals("bea@example.com", prefs.getEmail());
        assertNotNull(prefs.getUserToken());
    }

    @Test
    public void logInShowsServerMessageOnWrongPasswordThenSavesUser() throws Exception {
        serverUser("cal@example.com", "secret3");
        // Turned: the screen is made anew and its pager restores the pages.
        AccessActivity a = opened(R.id.btn_email_login).recreate().get();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        type(a, R.id.login_email, "cal@example.com");
        type(a, R.id.login_password, "wrong-1");
        // A wrong password shows the server's message after the resource text, and the activity
        // stays open.
        assertEquals(a.getString(R.string.unable_to_login) + " Wrong email or password",
                alertAfter(a, R.id.email_sign_in_button));
        assertFalse(a.isFinishing());
        type(a, R.id.login_password, "secret3");
        a.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(a::isFinishing);
        assertEquals("cal@example.com", AppPreferences.getInstance().getEmail());
        assertTrue(AppPreferences.getInstance().isLoggedIn());
    }

    @Test
    public void resetNoticesKnownEmailAndClosesCancelled() throws Exception {
        serverUser("dan@example.com", "secret4");
        AccessActivity a = open(R.id.btn_email_login);
        type(a, R.id.login_email, "nobody@example.com");
        // Only the prefix is compared; the rest of the message comes from the server.
        assertTrue(alertAfter(a, R.id.email_forgot_button).startsWith(a.getString(R.string.unable_to_retrieve_account)));
        assertFalse(a.isFinishing());
        type(a, R.id.login_email, "dan@example.com");
        assertEquals("A password reset link has been sent to your email account.",
                alertAfter(a, R.id.email_forgot_button));
        // After a successful reset the activity closes with RESULT_CANCELED and nobody is logged
        // in.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(AppPreferences.getInstance().isLoggedIn());
    }
}

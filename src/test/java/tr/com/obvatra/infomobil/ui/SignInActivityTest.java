/*
 * Drives the sign-in screen: it fills the user, the password and remember-me, clicks log in, and
 * checks the outcome through the alert message or the started activity. Each test starts the
 * StubServer first. The server-down test stops the server and restarts it in a finally block, so
 * tests that run later still find it. The language test changes the spinner, waits for the
 * activity to be recreated, and checks the button label on the new instance and on a later fresh
 * start.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import tr.com.obvatra.infomobil.R;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Builds a new activity on each call and clicks at once. The answer arrives asynchronously, so
     * callers wait through dialogMessage or waitFor.
     */
    private SignInActivity logIn(String user, String password, boolean rememberMe) {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.etUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.etUserPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cbLoginRememberMeTick)).setChecked(rememberMe);
        activity.findViewById(R.id.btnLogIn).performClick();
        return activity;
    }

    /**
     * Waits until any alert has been shown, then returns the message of the latest one.
     */
    private static String dialogMessage() {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Before
    public void startServer() {
        TestSupport.startServer();
    }

    @Test
    public void emptyPasswordShowsDialogAndSendsNoRequest() {
        SignInActivity activity = logIn("demo", "", false);
        assertEquals(activity.getString(R.string.enterUserPass), dialogMessage());
        // An empty password is rejected before any request is sent: the progress bar stays
        // invisible and no screen starts.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbShowVehicles).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsInvalidUserPass() {
        SignInActivity activity = logIn("demo", "wrong", false);
        assertEquals(activity.getString(R.string.invalidUserPass), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsTheErrorDialog() {
        StubServer.stop();
        try {
            SignInActivity activity = logIn("demo", "demo123", false);
            // With no server listening, the request fails. Only the "Error -1" prefix of the
            // message is checked.
            assertTrue(dialogMessage().startsWith("Error -1"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void successOpensVehicleList() {
        SignInActivity activity = logIn("demo", "demo123", true);
        // Waiting for isFinishing ensures the successful answer has been handled before the
        // started intent is read.
        TestSupport.waitFor(activity::isFinishing);
        TestSupport.nextStarted(activity, ListVehiclesActivity.class);
    }

    @Test
    public void otherLanguageSwitchesTheScreenAndStays() {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        // The first start shows the English label.
        assertEquals("Log In", ((Button) controller.get().findViewById(R.id.btnLogIn)).getText().toString());
        SignInActivity first = controller.get();
        ((Spinner) first.findViewById(R.id.languageSpinner)).setSelection(0);
        TestSupport.waitFor(() -> controller.get() != first);
        assertEquals("Giriş Yap", ((Button) controller.get().findViewById(R.id.btnLogIn)).getText().toString());
        // A separate later start still shows the chosen language, so the choice is kept beyond the
        // recreated instance.
        SignInActivity nextStart = Robolectric.setupActivity(SignInActivity.class);
        assertEquals("Giriş Yap", ((Button) nextStart.findViewById(R.id.btnLogIn)).getText().toString());
    }
}

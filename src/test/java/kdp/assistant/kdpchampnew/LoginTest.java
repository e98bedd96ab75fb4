package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

public class LoginTest extends AppCase {

    static void submit(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_send).performClick();
    }

    /** Clicks the view that shows the text, as a user would. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void rightPasswordSavesTheLoginAndOpensDashboard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, "alice", "wonderland");

        assertEquals(DashboardActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("alice", prefs.getString("username", null));
        assertEquals("wonderland", prefs.getString("password", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongOrEmptyLoginShowsTheServiceAnswerAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        submit(login, "alice", "guess");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        submit(login, "", "");
        waitFor(() -> "Please enter your username and password".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, login.findViewById(R.id.button_send).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(prefs.getString("username", null));
    }

    @Test
    public void anUnreachableServiceShowsTheErrorAndGivesTheButtonBack() throws IOException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        service.stop();
        try {
            submit(login, "alice", "wonderland");
            assertEquals(View.GONE, login.findViewById(R.id.button_send).getVisibility());
            waitFor(() -> login.findViewById(R.id.button_send).getVisibility() == View.VISIBLE);
        } finally {
            service.start(PORT);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(prefs.getString("username", null));
    }

    @Test
    public void termsShowTheirLinkAndHelpPagesOpenOutsideTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spanned terms = (Spanned) ((TextView) login.findViewById(R.id.tcs)).getText();
        assertEquals(1, terms.getSpans(0, terms.length(), URLSpan.class).length);

        click(login, "Forgot password?");
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://www.statsportal.example/forgot_password/", forgot.getDataString());
        click(login, "Pricing");
        assertEquals("https://www.statsportal.example/pricing/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void registeringCreatesTheAccountThenGoesOnAsALogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "Register");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), className(intent));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        submit(register, "carol", "secret");

        assertEquals(DashboardActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("Registration successful!", ShadowToast.getTextOfLatestToast());
        assertEquals("carol", prefs.getString("username", null));
        assertEquals("secret", prefs.getString("password", null));
        assertTrue(register.isFinishing());

        // The service now knows the account: a later start logs it in.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(DashboardActivity.class.getName(), className(nextStartedActivity()));
    }

    @Test
    public void aTakenNameOrAnEmptyFieldGetsTheServiceAnswer() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        submit(register, "alice", "another");
        waitFor(() -> "The username alice is taken".equals(ShadowToast.getTextOfLatestToast()));
        submit(register, "dave", "");
        waitFor(() -> "Please choose a username and a password".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, register.findViewById(R.id.button_send).getVisibility());
        assertFalse(register.isFinishing());
        assertNull(prefs.getString("username", null));
    }
}

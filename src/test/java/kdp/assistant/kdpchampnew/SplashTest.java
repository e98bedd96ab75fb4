package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

public class SplashTest extends AppCase {

    @Test
    public void withoutSavedLoginOpensLoginAfterItsDelay() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedLoginThatTheServiceAcceptsOpensDashboard() {
        saveLogin("alice", "wonderland");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertEquals(DashboardActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("Login successful!", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedLoginThatTheServiceRefusesOpensLogin() {
        saveLogin("alice", "an old password");
        Robolectric.buildActivity(Splash.class).setup();

        assertEquals(LoginActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedLoginWithTheServiceUnreachableOpensLogin() throws IOException {
        saveLogin("alice", "wonderland");
        service.stop();
        try {
            Robolectric.buildActivity(Splash.class).setup();
            assertEquals(LoginActivity.class.getName(), className(nextStartedActivity()));
        } finally {
            service.start(PORT);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }
}

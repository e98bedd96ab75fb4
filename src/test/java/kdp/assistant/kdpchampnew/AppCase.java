/*
 * Base for the Robolectric tests: before each test it makes sure the stats service is listening on
 * the port of BuildConfig.LOCAL_IP, installs the Firebase provider and exposes the default shared
 * preferences; after each test it clears Firebase and restores the default time zone. The service
 * sits in a static field, so the first test in the JVM starts it and every later one reuses it.
 * PostingWebView records what screens post, and waitFor lets tests poll for results that arrive on
 * other threads while the main looper keeps running.
 */
package kdp.assistant.kdpchampnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Supplier;

import stubs.StatsService;

/** Starts the app as Android does, against the web service's stand-in on the LOCAL address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppCase.PostingWebView.class)
public abstract class AppCase {
    /**
     * Captured when the class loads, so clearFirebase can undo summerTimeOffset's change to the
     * default zone.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * URI.getPort gives -1 when LOCAL_IP names no port.
     */
    static final int PORT = URI.create(BuildConfig.LOCAL_IP).getPort();
    static StatsService service;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startApp() throws IOException {
        if (service == null) {
            // Path.of resolves stubs against the working directory of the test run.
            service = new StatsService(Path.of("stubs"));
            service.start(PORT);
        }
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kdp.assistant.kdpchampnew.firebaseinitprovider");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void clearFirebase() {
        // Leaves no FirebaseApp behind, so the next test's provider setup starts from none.
        FirebaseApp.clearInstancesForTest();
        TimeZone.setDefault(ZONE);
    }

    /** Robolectric's WebView, keeping also what a page posts: the address and the form a device sends there. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedForm;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The post is not passed on, so nothing loads; both fields stay null until a screen
            // posts, which is what postedUrl waits for.
            postedUrl = url;
            postedForm = new String(postData, StandardCharsets.UTF_8);
        }
    }

    void saveLogin(String username, String password) {
        // commit, not apply, so the login is on disk before the activity under test reads it.
        prefs.edit().putString("username", username).putString("password", password).commit();
    }

    /** Runs the main looper, with its clock, until the value is there: Volley answers from its own threads. */
    static <T> T waitFor(Supplier<T> value) {
        // Up to 400 rounds, each advancing the looper clock by 50 ms and sleeping 20 ms of real
        // time: at least 8 s real and 20 s of looper time before timing out. Null and
        // Boolean.FALSE both count as not there yet, so conditions work as well as values.
        for (int i = 0; i < 400; i++) {
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static String loadedUrl(Activity screen) {
        WebView webview = screen.findViewById(R.id.webview);
        return waitFor(() -> shadowOf(webview).getLastLoadedUrl());
    }

    static PostingWebView webView(Activity screen) {
        return Shadow.extract(screen.findViewById(R.id.webview));
    }

    static String postedUrl(Activity screen) {
        return waitFor(() -> webView(screen).postedUrl);
    }

    /** Makes the default zone one that keeps summer time today; gives its offset now, in hours. */
    static String summerTimeOffset() {
        for (String id : new String[] {"Europe/Berlin", "Australia/Sydney"}) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (zone.inDaylightTime(new Date())) {
                TimeZone.setDefault(zone);
                // Offset while summer time is on is raw plus savings: Berlin 3,600,000 + 3,600,000
                // ms gives 2, Sydney 36,000,000 + 3,600,000 ms gives 11.
                return Integer.toString((zone.getRawOffset() + zone.getDSTSavings()) / 3_600_000);
            }
        }
        throw new AssertionError("neither zone keeps summer time today");
    }

    Intent nextStartedActivity() {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started activity.
        return waitFor(() -> shadowOf(app).getNextStartedActivity());
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }
}

package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PagesTest extends AppCase {

    /** Each drawer page: its screen, its drawer item, its address on the service and its title there. */
    static final Object[][] PAGES = {
            {AdsMonitoringActivity.class, R.id.action_ads_monitoring, "/ads_monitoring_android/", "Ads monitoring"},
            {AmazonFollowersActivity.class, R.id.action_amazon_followers, "/amazon_followers_android/", "Amazon followers"},
            {AuthorStatsActivity.class, R.id.action_author_stats, "/author_stats_android/", "Author stats"},
            {BookStatsActivity.class, R.id.action_book_stats, "/book_stats_android/", "Book stats"},
            {BookshelfActivity.class, R.id.action_bookshelf, "/bookshelf_android/", "Bookshelf"},
            {CompareStatsActivity.class, R.id.action_compare_stats, "/compare_stats_android/", "Compare stats"},
            {CustomExpensesActivity.class, R.id.action_custom_expenses, "/custom_expenses_android/", "Custom expenses"},
            {HistoricalStatsActivity.class, R.id.action_historical_stats, "/historical_stats_android/", "Historical stats"},
            {LogsActivity.class, R.id.action_logs, "/log_tables_android/", "Logs"},
            {MarketplaceStatsActivity.class, R.id.action_marketplace_stats, "/marketplace_stats_android/", "Marketplace stats"},
            {MembershipActivity.class, R.id.action_membership, "/checkout_android/", "Membership"},
            {PricingActivity.class, R.id.action_pricing, "/pricing_android/", "Pricing"},
            {ProfileActivity.class, R.id.action_profile, "/profile_android/", "Profile"},
            {ReferralActivity.class, R.id.action_referral, "/referral_scheme_android/", "Referral"},
            {ReviewsActivity.class, R.id.action_track_reviews, "/reviews_android/", "Reviews"},
            {WidgetSetupActivity.class, R.id.action_widget_setup, "/widget_setup/", "Widget setup"},
            {CookiesActivity.class, R.id.action_setup, "/cookies_android/", "Submit your cookies"},
    };

    @SuppressWarnings("unchecked")
    static Activity open(Object screen) {
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
    }

    /** Asks the service for the page as the WebView does: a GET, or a POST of the form. */
    static String fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void everyPagePostsTheSignedInUsersLoginToItsOwnAddress() throws IOException {
        saveLogin("alice", "wonderland");
        String offset = summerTimeOffset();
        for (Object[] page : PAGES) {
            Activity screen = open(page[0]);
            String html;
            if (page[0] == PricingActivity.class) {
                assertEquals(BuildConfig.LOCAL_IP + page[2], loadedUrl(screen));
                html = fetch(BuildConfig.LOCAL_IP + page[2], null);
            } else {
                assertEquals(BuildConfig.LOCAL_IP + page[2], postedUrl(screen));
                String form = webView(screen).postedForm;
                assertTrue(form, form.startsWith("username=alice&password=wonderland&gmt_offset_hours=" + offset + "&"));
                assertTrue(form, form.endsWith("&app_version=6.0.1"));
                html = fetch(BuildConfig.LOCAL_IP + page[2], form);
                assertTrue(html, html.contains("User: alice"));
            }
            assertTrue(html, html.contains("<h1>" + page[3] + "</h1>"));

            NavigationView drawer = screen.findViewById(R.id.side_nagivation);
            assertTrue(drawer.getMenu().findItem((int) page[1]).isChecked());
            TextView version = drawer.getHeaderView(0).findViewById(R.id.appVersion);
            assertEquals("Version: 6.0.1", version.getText().toString());
        }
    }

    @Test
    public void withoutASavedLoginScreensSendTheUserToLoginButPricingLoads() throws IOException {
        for (Object[] page : PAGES) {
            Activity screen = open(page[0]);
            if (page[0] == PricingActivity.class) {
                String url = loadedUrl(screen);
                assertEquals(BuildConfig.LOCAL_IP + "/pricing_android/", url);
                assertTrue(fetch(url, null).contains("Plans: Free, Premium"));
            } else {
                assertEquals(page[0].toString(), LoginActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
            }
        }
        open(DashboardActivity.class);
        assertEquals(LoginActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void bottomBarAndDrawerOpenTheChosenScreenAndOtherSitesOpenOutside() {
        saveLogin("alice", "wonderland");
        LogsActivity logs = (LogsActivity) open(LogsActivity.class);
        BottomNavigationView bottom = logs.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.action_logs, bottom.getSelectedItemId());

        bottom.setSelectedItemId(R.id.action_book_stats);
        assertEquals(BookStatsActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertTrue(logs.isFinishing());

        ProfileActivity profile = (ProfileActivity) open(ProfileActivity.class);
        NavigationView drawer = profile.findViewById(R.id.side_nagivation);
        drawer.getMenu().performIdentifierAction(R.id.action_bookshelf, 0);
        assertEquals(BookshelfActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));

        WebView webview = logs.findViewById(R.id.webview);
        assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, BuildConfig.LOCAL_IP + "/log_tables_android/"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://www.amazon.com/dp/B000"));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.amazon.com/dp/B000", outside.getDataString());
    }

    @Test
    public void logOutForgetsTheLoginAndOpensLogin() {
        saveLogin("alice", "wonderland");
        Activity reviews = open(ReviewsActivity.class);
        NavigationView drawer = reviews.findViewById(R.id.side_nagivation);
        drawer.getMenu().performIdentifierAction(R.id.action_logout, 0);

        assertEquals(LoginActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertNull(prefs.getString("username", null));
        assertNull(prefs.getString("password", null));
        assertTrue(reviews.isFinishing());
    }

    @Test
    public void pullingDownReloadsThePage() {
        saveLogin("alice", "wonderland");
        Object[][] screens = java.util.Arrays.copyOf(PAGES, PAGES.length + 1);
        screens[PAGES.length] = new Object[] {DashboardActivity.class, R.id.action_dashboard, "/dashboard_android/"};
        for (Object[] page : screens) {
            Activity screen = open(page[0]);
            if (page[0] == PricingActivity.class) {
                loadedUrl(screen);
            } else {
                postedUrl(screen);
            }
            webView(screen).postedUrl = null;

            SwipeRefreshLayout pull = screen.findViewById(R.id.pullToRefresh);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
            assertEquals(BuildConfig.LOCAL_IP + page[2], webView(screen).postedUrl);
            assertTrue(webView(screen).postedForm.startsWith("username=alice&password=wonderland&"));
        }
    }
}

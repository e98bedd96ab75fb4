/*
 * Shows a book statistics web page inside a WebView, loaded by POSTing the saved username and
 * password, the device's current GMT offset in whole hours and the app version name to a server
 * page. onCreate first checks for stored credentials; if either is missing it opens LoginActivity
 * and finishes without building the rest of the screen. Otherwise it wires up the bottom bar, a
 * drawer with side navigation, pull-to-refresh that re-posts the same form, and a WebViewClient
 * that keeps links to recognised hosts inside the WebView and sends every other link to an
 * external viewer. Both menus start the chosen activity with no transition animation and finish
 * this one, so this screen does not stay behind the next.
 */
package kdp.assistant.kdpchampnew;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BookStatsActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    /**
     * Chooses between the local server address and the remote URL for both the first load and
     * every refresh; it comes from the build config, so it is fixed for a given build.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Used twice: as the prefix of the local POST URL, and parsed in isAppHost to match a link's
     * host and port. Uri.parse only yields a host when the string carries a scheme, so local links
     * are matched only if this value includes one.
     */
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Stays "0.0.0" if the package lookup below fails; whatever it holds is what gets posted to
     * the server and shown in the drawer header.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context base) {
        // Copies the current configuration and resets every field, font scale included, to its
        // default, so the layout renders as if the device had default settings rather than the
        // user's font size.
        final Configuration override = new Configuration(base.getResources().getConfiguration());
        override.setToDefaults();
        // The override is applied before super.attachBaseContext so it is in place before any
        // resources are created from this context; an override is rejected once resources exist.
        applyOverrideConfiguration(override);
        super.attachBaseContext(base);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_stats);

        //Bottom Nav View
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // Set before the listener is attached, so marking this tab as selected does not fire the
        // listener and relaunch the activity.
        bottomNav.setSelectedItemId(R.id.action_book_stats);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_dashboard:
                        Intent intent_dashboard = new Intent(BookStatsActivity.this, DashboardActivity.class);
                        startActivity(intent_dashboard);
                        overridePendingTransition(0, 0);
                        finish();
                        break;

                    case R.id.action_book_stats:
                        // Choosing the current screen starts a fresh instance and finishes this
                        // one, which reloads the page from scratch.
                        Intent intent_book_stats = new Intent(BookStatsActivity.this, BookStatsActivity.class);
                        startActivity(intent_book_stats);
                        overridePendingTransition(0, 0);
                        finish();
                        break;

                    case R.id.action_ads_monitoring:
                        Intent intent_ads_monitoring = new Intent(BookStatsActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent_ads_monitoring);
                        overridePendingTransition(0, 0);
                        finish();
                        break;

                    case R.id.action_logs:
                        Intent intent_logs = new Intent(BookStatsActivity.this, LogsActivity.class);
                        startActivity(intent_logs);
                        overridePendingTransition(0, 0);
                        finish();
                    break;
                }
                // Returning true lets the bar show the tapped item as selected.
                return true;
            }
        });

        //Username and password
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The null default means a missing key; both values must be present or the user is sent to
        // the login screen.
        final String stored_username = sharedPref.getString("username", null);
        final String stored_password = sharedPref.getString("password", null);

        if (stored_username != null && stored_password != null) {
            TimeZone tz = TimeZone.getDefault();

            // getOffset is taken at the current instant, so daylight saving is included.
            // TimeUnit.convert truncates toward zero: UTC+5:30 gives 19,800,000 ms and becomes 5,
            // UTC-3:30 gives -12,600,000 ms and becomes -3.
            Long gmt_offset_ms = Long.valueOf(tz.getOffset(System.currentTimeMillis()));
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(gmt_offset_ms, TimeUnit.MILLISECONDS);

            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            //Hamburger menu
            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle is registered as a drawer listener so its icon animates with the drawer,
            // and syncState makes the icon match the drawer's current open or closed state.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            // Shows the home button that the toggle draws as the hamburger icon; taps on it reach
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //Webview
            final WebView webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            // The loaded page relies on JavaScript and DOM storage, which the WebView disables by
            // default.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            //Side navigation menu
            final NavigationView side_nagivation = findViewById(R.id.side_nagivation);
            // Marks the current screen in the side menu so the drawer shows where the user is.
            side_nagivation.getMenu().findItem(R.id.action_book_stats).setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner is shown during the first load and turned off in onPageFinished.
            pullToRefresh.setRefreshing(true);

            //App version
            try {
                // versionName is read from this app's own package; the lookup is by the app's own
                // name, so the catch only guards the checked exception.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //App version in header of navigation sidebar
            View header_view = side_nagivation.getHeaderView(0);
            View header = header_view.findViewById(R.id.header);
            TextView header_text = header.findViewById(R.id.appVersion);
            header_text.setText("Version: " + version);

            WebViewClient webViewClient = new WebViewClient() {
                // Stops the spinner for the first load, for each pull-to-refresh, and for any page
                // followed inside the WebView.
                public void onPageFinished(WebView view, String url) {
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load recognised hosts itself; returning
                    // true means the link was handed off here and the WebView does not navigate.
                    if (isAppHost(url)) {
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            // If no installed app can open the link, the exception is logged and
                            // the tap has no visible effect.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            };
            webView.setWebViewClient(webViewClient);

            try {
                // Builds an application/x-www-form-urlencoded body. For example a username "a b&c"
                // becomes "a+b%26c", and an offset of -3 stays "-3" because URLEncoder leaves '-'
                // unchanged.
                String encoded_post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                        + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                        + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                        + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                String remote_url = "https://www.bookstats.example/book_stats_android/";
                String local_url = local_ip + "/book_stats_android/";


                // LOCAL is a Boolean and is unboxed here to pick the target URL.
                if (LOCAL) {
                    // The encoded string is plain ASCII, so the platform default charset used by
                    // getBytes yields the same bytes as UTF-8.
                    webView.postUrl(local_url, encoded_post_data.getBytes());
                } else {
                    webView.postUrl(remote_url, encoded_post_data.getBytes());
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run in practice.
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // Refresh rebuilds the same body from the credentials and offset captured at creation;
            // version is read from the field at refresh time.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // The body is rebuilt rather than shared with the first load because the
                        // earlier string is local to that try block.
                        String encoded_post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                                + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                                + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                                + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        String remote_url = "https://www.bookstats.example/book_stats_android/";
                        String local_url = local_ip + "/book_stats_android/";

                        if (LOCAL) {
                            webView.postUrl(local_url, encoded_post_data.getBytes());
                        } else {
                            webView.postUrl(remote_url, encoded_post_data.getBytes());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(BookStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Every side menu entry replaces this screen the same way the bottom bar does, except
            // logout, which clears the credentials first.
            side_nagivation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_dashboard:
                            Intent intent_dashboard = new Intent(BookStatsActivity.this, DashboardActivity.class);
                            startActivity(intent_dashboard);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_setup:
                            Intent intent_setup = new Intent(BookStatsActivity.this, CookiesActivity.class);
                            startActivity(intent_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_profile:
                            Intent intent_profile = new Intent(BookStatsActivity.this, ProfileActivity.class);
                            startActivity(intent_profile);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_pricing:
                            Intent intent_pricing = new Intent(BookStatsActivity.this, PricingActivity.class);
                            startActivity(intent_pricing);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_membership:
                            Intent intent_membership = new Intent(BookStatsActivity.this, MembershipActivity.class);
                            startActivity(intent_membership);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_referral:
                            Intent intent_referral = new Intent(BookStatsActivity.this, ReferralActivity.class);
                            startActivity(intent_referral);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logs:
                            Intent intent_logs = new Intent(BookStatsActivity.this, LogsActivity.class);
                            startActivity(intent_logs);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_book_stats:
                            Intent intent_book_stats = new Intent(BookStatsActivity.this, BookStatsActivity.class);
                            startActivity(intent_book_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_ads_monitoring:
                            Intent intent_ads_monitoring = new Intent(BookStatsActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent_ads_monitoring);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_track_reviews:
                            Intent intent_track_reviews = new Intent(BookStatsActivity.this, ReviewsActivity.class);
                            startActivity(intent_track_reviews);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_custom_expenses:
                            Intent intent_custom_expenses = new Intent(BookStatsActivity.this, CustomExpensesActivity.class);
                            startActivity(intent_custom_expenses);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_author_stats:
                            Intent intent_author_stats = new Intent(BookStatsActivity.this, AuthorStatsActivity.class);
                            startActivity(intent_author_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_bookshelf:
                            Intent intent_bookshelf = new Intent(BookStatsActivity.this, BookshelfActivity.class);
                            startActivity(intent_bookshelf);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_amazon_followers:
                            Intent intent_amazon_followers = new Intent(BookStatsActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent_amazon_followers);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_historical_stats:
                            Intent intent_historical_stats = new Intent(BookStatsActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent_historical_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_compare_stats:
                            Intent intent_compare_stats = new Intent(BookStatsActivity.this, CompareStatsActivity.class);
                            startActivity(intent_compare_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_widget_setup:
                            Intent intent_widget_setup = new Intent(BookStatsActivity.this, WidgetSetupActivity.class);
                            startActivity(intent_widget_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_marketplace_stats:
                            Intent intent_marketplace_stats = new Intent(BookStatsActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent_marketplace_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logout:
                            Toast.makeText(BookStatsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();

                            // Removing both keys makes the next onCreate of any screen that checks
                            // them take the login branch.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BookStatsActivity.this);
                            // commit writes synchronously, so the removal is stored before
                            // LoginActivity starts.
                            sharedPref.edit().remove("username").commit();
                            sharedPref.edit().remove("password").commit();

                            Intent intent_logout = new Intent(BookStatsActivity.this, LoginActivity.class);
                            startActivity(intent_logout);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    // Returning true marks the tapped entry as handled and selected.
                    return true;
                }
            });
        } else {
            // Without stored credentials none of the views above are set up; the user goes
            // straight to the login screen and this activity finishes.
            Intent intent = new Intent(BookStatsActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toggle consumes taps on the home button to open or close the drawer; other items
        // fall through to the default handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected((item));
    }

    /**
     * Decides whether a link stays inside the WebView. Only http and https links with a host can
     * qualify; for example "mailto:x" has no host and returns false, so it is opened externally.
     */
    private boolean isAppHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || scheme == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        // Lowercased so the exact and suffix checks below ignore case.
        host = host.toLowerCase();
        // The leading dot in each suffix check means a subdomain such as "app.bookstats.example"
        // matches, while a host like "xbookstats.example" does not.
        if (host.equals("bookstats.example") || host.endsWith(".bookstats.example")
                || host.equals("bookstats-legacy.example") || host.endsWith(".bookstats-legacy.example")) {
            return true;
        }
        // A link also counts as an app host when it matches the configured local address. getPort
        // returns -1 when no port is given, so the port part of the test passes only when both
        // have the same explicit port or both omit it.
        Uri local = Uri.parse(local_ip);
        // If local_ip parses to no host, equalsIgnoreCase(null) returns false and only the fixed
        // domains above are kept in the WebView.
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppHost(url)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }
}

/*
 * Shows the referral page in an embedded WebView for a logged-in user, and lets them move to the
 * app's other screens through a bottom bar and a side drawer. On create, it reads the stored
 * username and password from default shared preferences. If either is missing, it sends the user
 * to LoginActivity and finishes. Otherwise it POSTs the credentials, the device's whole-hour GMT
 * offset and the app version as a form body to the referral page, and posts the same body again on
 * each swipe-to-refresh. Links inside the page stay in the WebView only when isAppUrl accepts
 * them; any other link is handed to an external app.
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Each navigation choice starts the target screen with no transition animation and then finishes
 * this one, so screens replace each other instead of piling up on the back stack.
 */
public class ReferralActivity extends AppCompatActivity {

    /**
     * Assigned only on the logged-in path of onCreate, together with mToggle.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Links the action bar home icon to the drawer; onOptionsItemSelected forwards menu clicks to
     * it.
     */
    private ActionBarDrawerToggle mToggle;
    /**
     * Build-time switch: when true, pages load from local_ip instead of the online host.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Base address for local builds; isAppUrl also parses it to accept links to the same host and
     * port.
     */
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Kept at this value if the package lookup in onCreate fails, so the header and POST body
     * still carry a version string.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context context) {
        // Copies the current configuration and then resets every field to the Configuration
        // defaults, for example fontScale 1. Applying this as an override makes the activity
        // ignore the user's device-level settings such as font scaling. It has to happen here,
        // before the base context is attached and resources are read.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setToDefaults();
        applyOverrideConfiguration(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_stats);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Group 0 is made non-checkable (exclusive flag true), so no bottom item shows as selected
        // while the referral screen is open.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // The bottom bar offers only four destinations. Ids not listed fall
                        // through without any action, yet still return true.
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                Intent intent = new Intent(ReferralActivity.this, DashboardActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                intent = new Intent(ReferralActivity.this, BookStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_ads_monitoring:
                                intent = new Intent(ReferralActivity.this, AdsMonitoringActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_logs:
                                intent = new Intent(ReferralActivity.this, LogsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                        }
                        return true;
                    }
                });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ReferralActivity.this);
        final String stored_username = sharedPreferences.getString("username", null);
        final String stored_password = sharedPreferences.getString("password", null);

        // Both values must be present. URLEncoder.encode below is given these strings directly and
        // cannot take null.
        if (stored_username != null && stored_password != null) {

            // Getting the gmt offset hours which will be sent to the server
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            // Truncates toward zero: a +5:30 zone gives 19,800,000 ms, which becomes 5, and -3:30
            // becomes -3. The offset is taken at the current instant, so it includes daylight
            // saving time.
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            mToggle = new ActionBarDrawerToggle(ReferralActivity.this, mDrawerLayout, R.string.open, R.string.close);

            mDrawerLayout.addDrawerListener(mToggle);
            // syncState draws the toggle icon to match the drawer's current open or closed state.
            mToggle.syncState();
            // Without the home-as-up button, the toggle icon is not shown and the drawer cannot be
            // opened from the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView = findViewById(R.id.webview);
            // JavaScript is turned on because the referral page loaded below is expected to need
            // it.
            webView.getSettings().setJavaScriptEnabled(true);

            final NavigationView navigationView = findViewById(R.id.side_nagivation);
            // Marks the referral entry as the current screen in the drawer.
            navigationView.getMenu().findItem(R.id.action_referral).setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);

            // The spinner is shown right away and stays up until onPageFinished clears it.
            pullToRefresh.setRefreshing(true);

            // Getting the app version
            try {
                // Flags 0 asks only for basic package info, which is enough for versionName.
                PackageInfo pInfo = ReferralActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Displaying the app version in the navigation bar header
            View header = navigationView.getHeaderView(0);
            ((TextView) header.findViewById(R.id.header).findViewById(R.id.appVersion))
                    .setText("Version: " + version);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after the first load and after every refresh, so it also hides the
                    // spinner that a pull gesture starts.
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself. Returning true means
                    // the URL has been handed to another app.
                    if (isAppUrl(url)) {
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If no installed app can open the URL, the exception is only logged
                            // and the page stays where it is.
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });

            try {
                // Each value is percent-encoded to form a valid application/x-www-form-urlencoded
                // body. Encoding with UTF-8 turns any non-ASCII characters into %XX escapes, so
                // the default-charset getBytes call below only ever gets ASCII.
                String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                        + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                        + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                        + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                String online_url = "https://www.appportal.example/referral_scheme_android/";
                // For local builds the path is appended straight to local_ip, so local_ip is
                // expected to hold a scheme and host with no trailing slash.
                String load_url = LOCAL ? local_ip
                        + "/referral_scheme_android/" : online_url;

                // postUrl sends the body as a POST request instead of putting the credentials in a
                // query string.
                webView.postUrl(load_url, post_data.getBytes());
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
                Toast.makeText(ReferralActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // Rebuilds the exact body used for the first load. The captured
                        // credentials and offset are final, so a refresh sends the same values as
                        // the first request.
                        String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                                + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                                + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                                + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        String online_url = "https://www.appportal.example/referral_scheme_android/";
                        String load_url = LOCAL ? local_ip
                                + "/referral_scheme_android/" : online_url;

                        webView.postUrl(load_url, post_data.getBytes());
                    } catch (UnsupportedEncodingException exception) {
                        exception.printStackTrace();
                        Toast.makeText(ReferralActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // The drawer covers every destination. Unlisted ids do nothing but still
                    // report the item as handled.
                    switch (item.getItemId()) {
                        case R.id.action_book_stats:
                            Intent intent = new Intent(ReferralActivity.this, BookStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_author_stats:
                            intent = new Intent(ReferralActivity.this, AuthorStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_ads_monitoring:
                            intent = new Intent(ReferralActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_historical_stats:
                            intent = new Intent(ReferralActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_compare_stats:
                            intent = new Intent(ReferralActivity.this, CompareStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_marketplace_stats:
                            intent = new Intent(ReferralActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_amazon_followers:
                            intent = new Intent(ReferralActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_bookshelf:
                            intent = new Intent(ReferralActivity.this, BookshelfActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_dashboard:
                            intent = new Intent(ReferralActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logs:
                            intent = new Intent(ReferralActivity.this, LogsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_custom_expenses:
                            intent = new Intent(ReferralActivity.this, CustomExpensesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_track_reviews:
                            intent = new Intent(ReferralActivity.this, ReviewsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_setup:
                            intent = new Intent(ReferralActivity.this, CookiesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_widget_setup:
                            intent = new Intent(ReferralActivity.this, WidgetSetupActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_membership:
                            intent = new Intent(ReferralActivity.this, MembershipActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_pricing:
                            intent = new Intent(ReferralActivity.this, PricingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_profile:
                            intent = new Intent(ReferralActivity.this, ProfileActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_referral:
                            // Choosing the current screen starts a fresh ReferralActivity and
                            // finishes this one, which reloads the page from scratch.
                            intent = new Intent(ReferralActivity.this, ReferralActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logout:
                            Toast.makeText(ReferralActivity.this, "Logging out",
                                    Toast.LENGTH_SHORT).show();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ReferralActivity.this);
                            // commit writes synchronously, so both keys are gone before
                            // LoginActivity starts, and any later ReferralActivity.onCreate will
                            // find no stored credentials.
                            sharedPreferences.edit().remove("username").commit();
                            sharedPreferences.edit().remove("password").commit();
                            intent = new Intent(ReferralActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    return true;
                }
            });
        } else {
            // The login screen replaces this one. finish keeps the back button from returning to
            // an activity that has nothing set up.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Decides which links the WebView loads itself. A URL with no host, such as one with only a
     * scheme and a path, returns false and is opened outside the app.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Hosts are lower-cased with the ROOT locale so that the case-sensitive suffix checks
        // below behave the same in every device locale.
        host = host.toLowerCase(Locale.ROOT);
        // Accepts either of the two app domains or any subdomain of them.
        if (isDomainOrSubdomain(host, "appportal.example")
                || isDomainOrSubdomain(host, "appbackend.example")) {
            return true;
        }
        Uri local = Uri.parse(local_ip);
        // Parsing local_ip again on each call picks up its host and port. getPort returns -1 when
        // no port is written, so the ports match only if both URLs leave it out or both give the
        // same number. If local_ip has no host, equalsIgnoreCase(null) is false.
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort();
    }

    private static boolean isDomainOrSubdomain(String host, String domain) {
        // The leading dot ensures only real subdomains match. For domain "a.b", host "x.a.b"
        // matches but "xa.b" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }

    //allows the nav drawer to toggle when the icon is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home icon click and opens or closes the drawer. All other items go
        // to the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

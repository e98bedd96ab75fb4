/*
 * Loads a bookshelf page from the web service into a WebView, with a bottom bar and a side drawer
 * that jump to the app's other screens. onCreate first reads the stored username and password. If
 * either is missing it hands off to the login screen and stops. Otherwise it builds a form-encoded
 * POST carrying the credentials, the device's whole-hour GMT offset and the app version, and loads
 * it into the WebView. Pull-to-refresh rebuilds and resends the same request, and the swipe
 * spinner runs from each request until the page finishes. Links inside the WebView stay there only
 * when isAppUrl accepts them; other links go to an external app, and each listed menu choice
 * starts its screen without animation and finishes this one.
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BookshelfActivity extends AppCompatActivity {
    /**
     * Read once per instance from BuildConfig. When true, both the first load and every refresh
     * post to local_ip instead of the fixed service address.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    /**
     * Shown in the drawer header and sent as app_version; it stays "0.0.0" if the package lookup
     * in onCreate fails.
     */
    String version = "0.0.0";

    private DrawerLayout mDrawerLayout;
    /**
     * Created only on the logged-in path of onCreate. onOptionsItemSelected hands menu taps to it
     * so the home button opens and closes the drawer.
     */
    private ActionBarDrawerToggle mToggle;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and resets it to defaults, so per-device settings held
        // in Configuration, such as font scale, do not reach this activity's resources. The
        // override is applied before super.attachBaseContext so it is in place before resources
        // are first built.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Makes group 0 non-checkable, so tapping an item leaves no item highlighted; the third
        // argument keeps the group exclusive.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
        // Each matched item starts its screen, cancels the transition animation with
        // overridePendingTransition(0,0) so the swap looks instant, and finishes this activity so
        // Back does not return here. Returning true for every id, matched or not, marks the tap as
        // handled.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                Intent dashboardIntent = new Intent(BookshelfActivity.this, DashboardActivity.class);
                                startActivity(dashboardIntent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                Intent bookStatsIntent = new Intent(BookshelfActivity.this, BookStatsActivity.class);
                                startActivity(bookStatsIntent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_logs:
                                Intent logsIntent = new Intent(BookshelfActivity.this, LogsActivity.class);
                                startActivity(logsIntent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_ads_monitoring:
                                Intent adsMonitoringIntent = new Intent(BookshelfActivity.this, AdsMonitoringActivity.class);
                                startActivity(adsMonitoringIntent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                        }

                        return true;
                    }
                });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields null, which the check below treats as logged out.
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);


        // If either value is missing, the user is sent to login and all setup below is skipped;
        // finish() keeps this screen off the back stack.
        if (stored_username == null || stored_password == null) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        } else {


            // Get GMT offset
            Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));
            // TimeUnit conversion truncates toward zero, so only whole hours survive: an offset of
            // +5:30 (19,800,000 ms) becomes 5, and -3:30 becomes -3. getOffset is given the
            // current time, so any daylight saving in effect now is included.
            final String final_gmt = Long.toString(gmt_offset_hours);

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // Links the drawer to the action bar's home button; syncState draws the indicator to
            // match the drawer's current open or closed state.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView mWebView = findViewById(R.id.webview);

            final WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            final NavigationView side_navigationView = findViewById(R.id.side_nagivation);
            MenuItem bookshelf_menuItem = side_navigationView.getMenu().findItem(R.id.action_bookshelf);
            // Marks this screen's entry as the current one in the side drawer.
            bookshelf_menuItem.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner starts before the first request, and onPageFinished below turns it off.
            pullToRefresh.setRefreshing(true);

            try {
                // Flags 0 asks for no extra package data, since only versionName is needed.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Header view 0 is the drawer's first header; the version label sits inside its header
            // layout.
            TextView appVersion = side_navigationView.getHeaderView(0).findViewById(R.id.header).findViewById(R.id.appVersion);
            appVersion.setText("Version: " + version);

            mWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // Stops the spinner for both the first load and every refresh, since both go
                    // through this client.
                    pullToRefresh.setRefreshing(false);
                }

                // Returning false lets the WebView load the link itself. Returning true cancels it
                // here and offers the URL to another app through ACTION_VIEW. If no app can handle
                // it, the exception is only logged and the tap has no visible effect.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isAppUrl(url)) {
                        return false;
                    } else {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });


            try {
                String full_url = "https://www.bookstats.example/bookshelf_android/";
                // URLEncoder applies form encoding, so characters such as & or = in a password
                // cannot break the field list; for example "a&b" becomes "a%26b". The stored
                // values are non-null here because of the earlier check, which URLEncoder.encode
                // needs.
                String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                        + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                        + "&gmt_offset_hours=" + URLEncoder.encode(final_gmt, "UTF-8")
                        + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                // Only the base address changes; the path is the same as on the fixed host.
                if (LOCAL) {
                    full_url = local_ip + "/bookshelf_android/";
                }
                // postUrl sends the bytes as a form POST body, so the fields are not part of the
                // URL. After encoding the body is plain ASCII, so the default charset used by
                // getBytes does not alter it.
                mWebView.postUrl(full_url, post_data.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // The toast is the only sign to the user that the request was not sent.
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // Rebuilds the same request as the first load from the final values captured in
            // onCreate. A refresh therefore resends the credentials read when this activity was
            // created, not any stored later.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    try {
                        String full_url = "https://www.bookstats.example/bookshelf_android/";
                        String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                                + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                                + "&gmt_offset_hours=" + URLEncoder.encode(final_gmt, "UTF-8")
                                + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        if (LOCAL) {
                            full_url = local_ip + "/bookshelf_android/";
                        }

                        mWebView.postUrl(full_url, post_data.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(BookshelfActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Follows the same pattern as the bottom bar, with more targets. The bookshelf entry
            // starts a new instance of this activity, which reruns onCreate and reloads the page.
            side_navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_bookshelf:
                                    Intent bookshelfIntent = new Intent(BookshelfActivity.this, BookshelfActivity.class);
                                    startActivity(bookshelfIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_book_stats:
                                    Intent bookStatsIntent = new Intent(BookshelfActivity.this, BookStatsActivity.class);
                                    startActivity(bookStatsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_marketplace_stats:
                                    Intent marketplaceStatsIntent = new Intent(BookshelfActivity.this, MarketplaceStatsActivity.class);
                                    startActivity(marketplaceStatsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_author_stats:
                                    Intent authorStatsIntent = new Intent(BookshelfActivity.this, AuthorStatsActivity.class);
                                    startActivity(authorStatsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_amazon_followers:
                                    Intent amazonFollowersIntent = new Intent(BookshelfActivity.this, AmazonFollowersActivity.class);
                                    startActivity(amazonFollowersIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_historical_stats:
                                    Intent historicalStatsIntent = new Intent(BookshelfActivity.this, HistoricalStatsActivity.class);
                                    startActivity(historicalStatsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_compare_stats:
                                    Intent compareStatsIntent = new Intent(BookshelfActivity.this, CompareStatsActivity.class);
                                    startActivity(compareStatsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_track_reviews:
                                    Intent reviewsIntent = new Intent(BookshelfActivity.this, ReviewsActivity.class);
                                    startActivity(reviewsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_custom_expenses:
                                    Intent customExpensesIntent = new Intent(BookshelfActivity.this, CustomExpensesActivity.class);
                                    startActivity(customExpensesIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_membership:
                                    Intent membershipIntent = new Intent(BookshelfActivity.this, MembershipActivity.class);
                                    startActivity(membershipIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_setup:
                                    Intent cookiesIntent = new Intent(BookshelfActivity.this, CookiesActivity.class);
                                    startActivity(cookiesIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_pricing:
                                    Intent pricingIntent = new Intent(BookshelfActivity.this, PricingActivity.class);
                                    startActivity(pricingIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_widget_setup:
                                    Intent widgetSetupIntent = new Intent(BookshelfActivity.this, WidgetSetupActivity.class);
                                    startActivity(widgetSetupIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_profile:
                                    Intent profileIntent = new Intent(BookshelfActivity.this, ProfileActivity.class);
                                    startActivity(profileIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_referral:
                                    Intent referralIntent = new Intent(BookshelfActivity.this, ReferralActivity.class);
                                    startActivity(referralIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_dashboard:
                                    Intent dashboardIntent = new Intent(BookshelfActivity.this, DashboardActivity.class);
                                    startActivity(dashboardIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_logs:
                                    Intent logsIntent = new Intent(BookshelfActivity.this, LogsActivity.class);
                                    startActivity(logsIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_ads_monitoring:
                                    Intent adsMonitoringIntent = new Intent(BookshelfActivity.this, AdsMonitoringActivity.class);
                                    startActivity(adsMonitoringIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                                case R.id.action_logout:
                                    // Both keys are removed with commit(), which writes
                                    // synchronously, so the stored credentials are gone before
                                    // LoginActivity starts. A later BookshelfActivity would then
                                    // take the login branch in onCreate.
                                    Toast.makeText(BookshelfActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                                    SharedPreferences prefs_main = PreferenceManager.getDefaultSharedPreferences(BookshelfActivity.this);
                                    prefs_main.edit().remove("username").commit();
                                    prefs_main.edit().remove("password").commit();
                                    Intent loginIntent = new Intent(BookshelfActivity.this, LoginActivity.class);
                                    startActivity(loginIntent);
                                    overridePendingTransition(0,0);
                                    finish();
                                    break;
                            }
                            return true;
                        }
                    }
            );

        }

    }

    /**
     * Lets the drawer toggle claim the home button first; other items fall through to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides which URLs the WebView may open in place. It accepts the two service domains and
     * their subdomains, or a URL whose host, scheme and port all match local_ip.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A URL without a host, such as a mailto: link, is never treated as an app URL, so it goes
        // to an external app.
        if (host == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so the comparisons
        // below behave the same on every device.
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot in each suffix test requires a real subdomain: for a domain d, "shop.d"
        // matches but "myd" does not.
        if (host.equals("bookstats.example") || host.endsWith(".bookstats.example")
                || host.equals("app-backend.example") || host.endsWith(".app-backend.example")) {
            return true;
        }
        // Checked whether or not LOCAL is on. The port must match exactly, and Uri.getPort returns
        // -1 when a URL has no explicit port. So if local_ip names a port, only URLs naming that
        // same port are accepted.
        Uri localUri = Uri.parse(local_ip);
        return host.equalsIgnoreCase(localUri.getHost())
                && localUri.getScheme() != null && localUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && localUri.getPort() == uri.getPort();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(viewIntent);
                return true;
            }
        }
    }
}

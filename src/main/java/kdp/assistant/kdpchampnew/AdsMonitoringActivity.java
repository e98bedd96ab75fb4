/*
 * Shows the ads monitoring screen, a web page loaded into a WebView by POSTing the stored
 * username, password, local GMT offset in whole hours and app version to the service. Navigation
 * is handled by two menus: a bottom bar and a sidebar drawer. Each menu choice starts the chosen
 * activity with no transition animation and finishes this one. With no saved credentials, onCreate
 * goes straight to LoginActivity instead. Both the first load and each pull-to-refresh rebuild the
 * same POST body, and the WebViewClient keeps links to the service's own hosts inside the WebView
 * while handing any other link to an external app.
 */
package kdp.assistant.kdpchampnew;

import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
 * Holds the drawer layout and its toggle so onOptionsItemSelected can pass the home button to the
 * toggle; onCreate assigns both only on the logged-in path.
 */
public class AdsMonitoringActivity extends AppCompatActivity {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Build flags: when LOCAL is true, pages are posted to local_ip instead of the public host,
     * and isAppUrl also treats any URL under local_ip as in-app.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Stays "0.0.0" if the package lookup in onCreate fails, and is sent as app_version in every
     * POST.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current system configuration and resets it with setToDefaults, then applies
        // it as an override so this activity's resources resolve against those defaults (such as a
        // font scale of 1). The override has to be applied before any resources are read, so it
        // runs ahead of super.attachBaseContext.
        Configuration newConfig = new Configuration(newBase.getResources().getConfiguration());
        newConfig.setToDefaults();
        applyOverrideConfiguration(newConfig);
        super.attachBaseContext(newBase);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_monitoring);

        // Navigation bar
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Marks this screen's tab before the listener is attached, so selecting it here does not
        // trigger the listener and restart the activity.
        bottomNavigationView.setSelectedItemId(R.id.action_ads_monitoring);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Intent intent;

                // Each branch opens the chosen screen and finishes this one, so the back stack
                // does not fill with screens. overridePendingTransition(0, 0) makes the switch
                // instant. An id matched by no case does nothing, but the listener still returns
                // true, so the tapped item is shown as selected.
                switch (item.getItemId()) {
                    case R.id.action_dashboard:
                        intent = new Intent(AdsMonitoringActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();

                        break;

                    case R.id.action_book_stats:
                        intent = new Intent(AdsMonitoringActivity.this, BookStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();

                        break;

                    case R.id.action_logs:
                        intent = new Intent(AdsMonitoringActivity.this, LogsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();

                        break;

                    // Reselecting the current tab starts a fresh copy of this activity and
                    // finishes the old one, which reloads the page.
                    case R.id.action_ads_monitoring:
                        intent = new Intent(AdsMonitoringActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();

                        break;
                }

                return true;
            }
        });

        // Credentials are stored in plain default preferences under "username" and "password". The
        // logout branch below removes those same keys.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        // Both values must be present. If either is null, the else branch sends the user to
        // LoginActivity and none of the views below are set up.
        if (stored_username != null && stored_password != null) {
            TimeZone tz = TimeZone.getDefault();
            // Uses the offset in effect right now, so daylight saving is included. TimeUnit
            // conversion truncates toward zero. For example, 19800000 ms (UTC+5:30) becomes 5, and
            // -12600000 ms (UTC-3:30) becomes -3.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(tz.getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            // Sidebar navigation menu
            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle links the drawer to the action bar's home button. syncState sets the
            // indicator to match whether the drawer is open, and setDisplayHomeAsUpEnabled shows
            // that button.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webview = findViewById(R.id.webview);
            WebSettings webSettings = webview.getSettings();
            // The page loaded below relies on JavaScript and DOM storage, so both are turned on
            // before any load starts.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            NavigationView navigationView = findViewById(R.id.side_nagivation);
            Menu menu = navigationView.getMenu();
            MenuItem menuItem = menu.findItem(R.id.action_ads_monitoring);
            // Checks this screen's entry in the sidebar so it matches the bottom bar selection.
            menuItem.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // Shows the refresh spinner at once. onPageFinished in the client below hides it when
            // the first page, or any later one, has loaded.
            pullToRefresh.setRefreshing(true);

            try {
                // Reads versionName from the package manager for both the header label and the
                // POST body. If the lookup fails, the field keeps its default.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The version label is inside the navigation header view, so it is looked up through
            // header 0 rather than through the activity layout.
            TextView textView = navigationView.getHeaderView(0).findViewById(R.id.header).findViewById(R.id.appVersion);
            textView.setText("Version: " + version);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself. Any other URL is
                    // offered to an external app through ACTION_VIEW, and true is returned so the
                    // WebView does not load it. If no app can handle the link, the exception is
                    // logged and the link is dropped.
                    if (isAppUrl(url)) {
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Fires for every finished page, including pages reached by in-app links, so
                    // the spinner clears after any navigation.
                    pullToRefresh.setRefreshing(false);
                }
            });

            // The target is the public host unless LOCAL is set, in which case local_ip plus the
            // same path is used.
            String url = "https://www.service-host.example/ads_monitoring_android/";

            try {
                // Each value is URL-encoded as UTF-8, so the result is plain ASCII and getBytes()
                // gives the same bytes under any default charset. postUrl sends it as a form body,
                // not as a query string in the URL.
                String query = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                webview.postUrl(LOCAL ? local_ip + "/ads_monitoring_android/" : url, query.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // A refresh repeats the initial POST with the same captured credentials, offset and
            // version, so changes made elsewhere after onCreate are not picked up until the
            // activity is recreated.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    String url = "https://www.service-host.example/ads_monitoring_android/";

                    try {
                        String query = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                        webview.postUrl(LOCAL ? local_ip + "/ads_monitoring_android/" : url, query.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(AdsMonitoringActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The sidebar offers more destinations than the bottom bar. Every branch except logout
            // follows the same start-then-finish pattern as the bottom bar.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Intent intent;

                    switch (item.getItemId()) {
                        case R.id.action_dashboard:
                            intent = new Intent(AdsMonitoringActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_amazon_followers:
                            intent = new Intent(AdsMonitoringActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        // As with the bottom bar, choosing the current screen restarts it, which
                        // reloads the page.
                        case R.id.action_ads_monitoring:
                            intent = new Intent(AdsMonitoringActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_book_stats:
                            intent = new Intent(AdsMonitoringActivity.this, BookStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_marketplace_stats:
                            intent = new Intent(AdsMonitoringActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_compare_stats:
                            intent = new Intent(AdsMonitoringActivity.this, CompareStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_author_stats:
                            intent = new Intent(AdsMonitoringActivity.this, AuthorStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_historical_stats:
                            intent = new Intent(AdsMonitoringActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logs:
                            intent = new Intent(AdsMonitoringActivity.this, LogsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_track_reviews:
                            intent = new Intent(AdsMonitoringActivity.this, ReviewsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_referral:
                            intent = new Intent(AdsMonitoringActivity.this, ReferralActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_membership:
                            intent = new Intent(AdsMonitoringActivity.this, MembershipActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_pricing:
                            intent = new Intent(AdsMonitoringActivity.this, PricingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_widget_setup:
                            intent = new Intent(AdsMonitoringActivity.this, WidgetSetupActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_setup:
                            intent = new Intent(AdsMonitoringActivity.this, CookiesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_profile:
                            intent = new Intent(AdsMonitoringActivity.this, ProfileActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_custom_expenses:
                            intent = new Intent(AdsMonitoringActivity.this, CustomExpensesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_bookshelf:
                            intent = new Intent(AdsMonitoringActivity.this, BookshelfActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        // Removes both credential keys before opening LoginActivity. Any later
                        // launch of this activity then finds them missing and redirects to login.
                        case R.id.action_logout:
                            Toast.makeText(AdsMonitoringActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdsMonitoringActivity.this);
                            // commit() writes synchronously, so the keys are gone before the next
                            // activity starts and reads preferences.
                            prefs.edit().remove("username").commit();
                            prefs.edit().remove("password").commit();
                            intent = new Intent(AdsMonitoringActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }

                    return true;
                }
            });
        } else {
            // Without saved credentials the user is sent to login and this activity finishes, so
            // it never shows an empty WebView.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first, opening or closing the drawer. Any
        // other item goes to the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a URL belongs to the app's own service. If so, the WebView loads it; if not,
     * it is sent to an external app.
     */
    private boolean isAppUrl(String url) {
        // Matches local_ip exactly or as a path prefix. The trailing slash in the prefix check
        // stops a longer host that only begins with the same text from matching.
        if (url.equals(local_ip) || url.startsWith(local_ip + "/")) {
            return true;
        }
        // A URL without a host, such as a mailto: link, gives null here and counts as external.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        // The host is lowercased with Locale.ROOT, so the result does not depend on the device
        // language. A host matches either by equality or by ending in a dot plus the domain. For
        // example, "sub.service-host.example" matches, but "otherservice-host.example" does not.
        return host.equals("service-host.example") || host.endsWith(".service-host.example")
                || host.equals("legacy-host.example") || host.endsWith(".legacy-host.example");
    }

    /**
     * Applies the same in-app rule as the anonymous client in onCreate. Unlike that client, it
     * calls startActivity without catching ActivityNotFoundException.
     */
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
}

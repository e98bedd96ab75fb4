/*
 * Shows the signed-in user's log tables in a WebView by POSTing the stored credentials, the
 * device's GMT offset in whole hours and the app version to a server endpoint, and reloads the
 * page on a pull-to-refresh swipe. onCreate first reads username and password from the default
 * SharedPreferences; if either is missing it opens the login screen and returns without wiring
 * anything else. Otherwise it sets up the drawer toggle, the bottom and side navigation menus, and
 * a WebViewClient that keeps the app's own hosts inside the WebView and hands any other link to an
 * external viewer. Each navigation choice starts its target screen with no transition and finishes
 * this one, so this screen does not stay underneath the new one.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class LogsActivity extends AppCompatActivity {
    /**
     * Build flag that picks the base URL: when true, requests go to local_ip, otherwise to the
     * fixed remote host.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Used as a base URL in two places: it is prefixed to "/log_tables_android/" for the POST, and
     * its host, port and scheme are compared in isAppUrl.
     */
    String local_ip = BuildConfig.LOCAL_IP;

    /**
     * Stays "0.0.0" if the package lookup in onCreate fails; the value is shown in the drawer
     * header and sent as app_version.
     */
    String version = "0.0.0";

    /**
     * Copies the incoming configuration and resets every field to its default before the base
     * context is attached, so this activity's resources use a default configuration (for example,
     * font scale 1) instead of the device's settings. The override is applied before
     * super.attachBaseContext so it is in place before the activity's resources are created.
     */
    protected void attachBaseContext(Context newBase) {
        Configuration current_config = new Configuration(
                newBase.getResources().getConfiguration());
        current_config.setToDefaults();
        applyOverrideConfiguration(current_config);
        super.attachBaseContext(newBase);
    }

    /**
     * Set in onCreate only when credentials exist; the toggle also handles the action-bar home
     * button in onOptionsItemSelected.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps the comparison independent of the device language,
        // since some locales map letters like "I" differently.
        host = host.toLowerCase(Locale.ROOT);
        if (isHostOrSubdomain(host, "service-one.example") || isHostOrSubdomain(host, "service-two.example")) {
            return true;
        }
        Uri local = Uri.parse(local_ip);
        return host.equalsIgnoreCase(local.getHost())
                && uri.getPort() == local.getPort()
                && local.getScheme() != null
                && local.getScheme().equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Requires a dot before the domain so a host like "xservice-one.example" is not counted as a
     * subdomain. With domain "service-one.example", the host "a.service-one.example" matches but
     * "service-one.example.net" does not.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // The item is selected before the listener is attached, because setSelectedItemId notifies
        // a registered listener, and that would restart this screen from inside onCreate.
        bottomNav.setSelectedItemId(R.id.action_logs);
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Every case starts the chosen screen with no animation and finishes this
                        // one; choosing Logs recreates this screen, which posts the request again.
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                Intent intent_dashboard = new Intent(LogsActivity.this, DashboardActivity.class);
                                LogsActivity.this.startActivity(intent_dashboard);
                                LogsActivity.this.overridePendingTransition(0, 0);
                                LogsActivity.this.finish();
                                break;
                            case R.id.action_logs:
                                Intent intent_logs = new Intent(LogsActivity.this, LogsActivity.class);
                                LogsActivity.this.startActivity(intent_logs);
                                LogsActivity.this.overridePendingTransition(0, 0);
                                LogsActivity.this.finish();
                                break;
                            case R.id.action_book_stats:
                                Intent intent_book_stats = new Intent(LogsActivity.this, BookStatsActivity.class);
                                LogsActivity.this.startActivity(intent_book_stats);
                                LogsActivity.this.overridePendingTransition(0, 0);
                                LogsActivity.this.finish();
                                break;
                            case R.id.action_ads_monitoring:
                                Intent intent_ads_monitoring = new Intent(LogsActivity.this, AdsMonitoringActivity.class);
                                LogsActivity.this.startActivity(intent_ads_monitoring);
                                LogsActivity.this.overridePendingTransition(0, 0);
                                LogsActivity.this.finish();
                                break;
                        }
                        // Returning true for any id, including ids with no case, makes the tapped
                        // item display as selected.
                        return true;
                    }
                });

        // These keys are the same ones the logout entry removes below.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = sp.getString("username", null);
        final String stored_password = sp.getString("password", null);

        // If either value is missing, only the hand-off to login runs, and none of the views below
        // are wired.
        if (stored_username == null || stored_password == null) {
            Intent i;
            i = new Intent(LogsActivity.this, LoginActivity.class);

            startActivity(i);
            finish();
        } else {
            // getOffset includes daylight saving time at the current instant, so the value can
            // change during the year.
            long millis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // TimeUnit conversion truncates toward zero, so half-hour zones lose their fraction:
            // +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes -3.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle links the drawer to the action bar; syncState draws the indicator to
            // match whether the drawer is open.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            // Shows the home button, whose taps the toggle catches in onOptionsItemSelected to
            // open or close the drawer.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //displays the webview
            final WebView webview = findViewById(R.id.webview);
            WebSettings settings = webview.getSettings();
            // The served page needs JavaScript and DOM storage enabled to work.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            //for the side navigation bar
            NavigationView navigationView = findViewById(R.id.side_nagivation);
            Menu navigationMenu = navigationView.getMenu();
            navigationMenu.findItem(R.id.action_logs).setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner is shown before the first load and is cleared only by onPageFinished in
            // the client below.
            pullToRefresh.setRefreshing(true);

            // On lookup failure the trace is printed and version keeps its default.
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Index 0 is the first header view added to the navigation view.
            View hView = navigationView.getHeaderView(0);
            View nav_header = hView.findViewById(R.id.header);
            TextView appVersion = nav_header.findViewById(R.id.appVersion);
            appVersion.setText("Version: " + version);

            // The client ends the spinner when any page finishes loading, and decides which links
            // stay in the WebView.
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load app URLs itself; other URLs go to
                    // ACTION_VIEW, and returning true stops the WebView from loading them. If no
                    // app can open the link, the exception is printed and the tap does nothing.
                    if (isAppUrl(url)) {
                        return false;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });


            try {
                // Builds a form-encoded body; URLEncoder turns a space into "+" and special
                // characters into %XX, so the username "a b&c" is sent as "a+b%26c" and cannot
                // break the field boundaries.
                String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                        "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                        "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                        "&app_version=" + URLEncoder.encode(version, "UTF-8");
                String remote_url = "https://www.service-one.example/log_tables_android/";
                // After encoding, the body contains only ASCII characters, so getBytes with the
                // default charset gives the same bytes as UTF-8.
                webview.postUrl(LOCAL ? local_ip + "/log_tables_android/" : remote_url, post_data.getBytes());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(LogsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // A refresh re-posts the same body. The credentials, offset and version were captured
            // when onCreate ran, so changes made after that are not sent until the screen is
            // recreated. SwipeRefreshLayout shows its own spinner on a swipe, and onPageFinished
            // hides it.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                                "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                                "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                                "&app_version=" + URLEncoder.encode(version, "UTF-8");
                        String remote_url = "https://www.service-one.example/log_tables_android/";
                        webview.postUrl(LOCAL ? local_ip + "/log_tables_android/" : remote_url, post_data.getBytes());

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(LogsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The side drawer follows the same start-then-finish pattern as the bottom bar, with
            // more destinations plus logout.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_dashboard:
                            Intent intent_dashboard = new Intent(LogsActivity.this, DashboardActivity.class);
                            LogsActivity.this.startActivity(intent_dashboard);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_historical_stats:
                            Intent intent_historical_stats = new Intent(LogsActivity.this, HistoricalStatsActivity.class);
                            LogsActivity.this.startActivity(intent_historical_stats);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_author_stats:
                            Intent intent_author_stats = new Intent(LogsActivity.this, AuthorStatsActivity.class);
                            LogsActivity.this.startActivity(intent_author_stats);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_book_stats:
                            Intent intent_book_stats = new Intent(LogsActivity.this, BookStatsActivity.class);
                            LogsActivity.this.startActivity(intent_book_stats);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_bookshelf:
                            Intent intent_bookshelf = new Intent(LogsActivity.this, BookshelfActivity.class);
                            LogsActivity.this.startActivity(intent_bookshelf);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_marketplace_stats:
                            Intent intent_marketplace_stats = new Intent(LogsActivity.this, MarketplaceStatsActivity.class);
                            LogsActivity.this.startActivity(intent_marketplace_stats);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_compare_stats:
                            Intent intent_compare_stats = new Intent(LogsActivity.this, CompareStatsActivity.class);
                            LogsActivity.this.startActivity(intent_compare_stats);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_track_reviews:
                            Intent intent_track_reviews = new Intent(LogsActivity.this, ReviewsActivity.class);
                            LogsActivity.this.startActivity(intent_track_reviews);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_ads_monitoring:
                            Intent intent_ads_monitoring = new Intent(LogsActivity.this, AdsMonitoringActivity.class);
                            LogsActivity.this.startActivity(intent_ads_monitoring);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_amazon_followers:
                            Intent intent_amazon_followers = new Intent(LogsActivity.this, AmazonFollowersActivity.class);
                            LogsActivity.this.startActivity(intent_amazon_followers);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_custom_expenses:
                            Intent intent_custom_expenses = new Intent(LogsActivity.this, CustomExpensesActivity.class);
                            LogsActivity.this.startActivity(intent_custom_expenses);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_profile:
                            Intent intent_profile = new Intent(LogsActivity.this, ProfileActivity.class);
                            LogsActivity.this.startActivity(intent_profile);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_membership:
                            Intent intent_membership = new Intent(LogsActivity.this, MembershipActivity.class);
                            LogsActivity.this.startActivity(intent_membership);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_pricing:
                            Intent intent_pricing = new Intent(LogsActivity.this, PricingActivity.class);
                            LogsActivity.this.startActivity(intent_pricing);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_referral:
                            Intent intent_referral = new Intent(LogsActivity.this, ReferralActivity.class);
                            LogsActivity.this.startActivity(intent_referral);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        // Both keys are removed with synchronous commit before login starts, so a
                        // later read of these preferences finds no stored credentials and onCreate
                        // sends the user to login.
                        case R.id.action_logout:
                            Toast.makeText(LogsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LogsActivity.this);
                            sp.edit().remove("username").commit();
                            sp.edit().remove("password").commit();
                            Intent intent_logout = new Intent(LogsActivity.this, LoginActivity.class);
                            LogsActivity.this.startActivity(intent_logout);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        // Choosing Logs again recreates this screen, which re-reads the
                        // credentials and reloads the page.
                        case R.id.action_logs:
                            Intent intent_logs = new Intent(LogsActivity.this, LogsActivity.class);
                            LogsActivity.this.startActivity(intent_logs);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_setup:
                            Intent intent_setup = new Intent(LogsActivity.this, CookiesActivity.class);
                            LogsActivity.this.startActivity(intent_setup);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                        case R.id.action_widget_setup:
                            Intent intent_widget_setup = new Intent(LogsActivity.this, WidgetSetupActivity.class);
                            LogsActivity.this.startActivity(intent_widget_setup);
                            LogsActivity.this.overridePendingTransition(0, 0);
                            LogsActivity.this.finish();
                            break;
                    }
                    // Returning true for any id, including ids with no case, makes the tapped item
                    // display as selected.
                    return true;
                }
            });
        }
    }

    /**
     * Routes links like the anonymous client in onCreate, keeping app URLs in the WebView and
     * sending others to ACTION_VIEW. It does not clear the spinner, and its startActivity call has
     * no catch, so an ActivityNotFoundException is not handled here.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }
    }

    /**
     * The toggle handles the home button by opening or closing the drawer; any other item falls
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

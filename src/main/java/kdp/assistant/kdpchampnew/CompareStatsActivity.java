/*
 * Shows a server-rendered stats page inside a WebView for a user whose username and password are
 * kept in the default SharedPreferences, and sends them to the login screen when either is
 * missing. On creation it wires a bottom bar and a side drawer whose items each open another
 * screen and close this one. It posts the stored credentials, the device's whole-hour UTC offset
 * and the app version as a form body, and posts the same body again on pull-to-refresh. Links
 * inside the page stay in the WebView only when isAppUrl accepts their host; any other link is
 * handed to an outside app.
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CompareStatsActivity extends AppCompatActivity {

    /**
     * Build-time switch that decides whether pages load from local_ip instead of the fixed
     * production address.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Base address used when LOCAL is set; isAppUrl parses it as a URI, so it needs a scheme as
     * well as a host and port for its links to be kept in the WebView.
     */
    String local_ip = BuildConfig.LOCAL_IP;

    /**
     * Placeholder that stays in use, and is shown in the drawer header and sent to the server, if
     * the package lookup in onCreate fails.
     */
    String version = "0.0.0";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and resets it to defaults, which among other things
        // sets font scale back to 1.0, so the user's system font size does not change how this
        // screen is laid out.
        final Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_stats);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Makes the items in group 0 non-checkable, so no bottom-bar item looks selected while
        // this screen, which has no bottom-bar entry, is open.
        bottomNavigation.getMenu().setGroupCheckable(0, false, true);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                Intent intent_dashboard = new Intent(CompareStatsActivity.this, DashboardActivity.class);
                                startActivity(intent_dashboard);
                                // Turns off the switch animation, and finish() removes this screen
                                // so the back stack does not grow with every jump between tabs.
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                Intent intent_book_stats = new Intent(CompareStatsActivity.this, BookStatsActivity.class);
                                startActivity(intent_book_stats);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_ads_monitoring:
                                Intent intent_ads_monitoring = new Intent(CompareStatsActivity.this, AdsMonitoringActivity.class);
                                startActivity(intent_ads_monitoring);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_logs:
                                Intent intent_logs = new Intent(CompareStatsActivity.this, LogsActivity.class);
                                startActivity(intent_logs);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                        }
                        return true;
                    }
                });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Either value is null when it has never been saved or was removed by logout; both must be
        // present for the branch below, otherwise the user goes to LoginActivity.
        final String stored_username =  preferences.getString("username", null);
        final String stored_password =  preferences.getString("password", null);

        if (stored_username != null && stored_password != null) {
            // getOffset includes daylight saving for the current instant and is in milliseconds;
            // convert truncates toward zero, so +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes
            // -3.
            Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle links the action-bar home button to the drawer; syncState sets the icon
            // to match whether the drawer is open or closed.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();

            // Shows the home button that onOptionsItemSelected passes on to mToggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView = findViewById(R.id.webview);
            final WebSettings webSettings = webView.getSettings();
            // The page needs JavaScript and DOM storage to run; the lint warning for enabling
            // JavaScript is suppressed on onCreate.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            final NavigationView navigationView = findViewById(R.id.side_nagivation);

            // Marks this screen's entry in the drawer as the current one.
            navigationView.getMenu().findItem(R.id.action_compare_stats).setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);

            // The spinner shows from the first load until onPageFinished, and again after each
            // swipe until that load finishes.
            pullToRefresh.setRefreshing(true);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The version label sits in the first header of the drawer, nested inside the view
            // with id header.
            View header = navigationView.getHeaderView(0);

            View headerLinearLayout = header.findViewById(R.id.header);

            TextView appVersion = headerLinearLayout.findViewById(R.id.appVersion);

            appVersion.setText("Version: " + version);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    // Runs for every finished load, including links followed inside the WebView,
                    // and stops the spinner started by onCreate or by a swipe.
                    pullToRefresh.setRefreshing(false);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the link itself; returning true tells
                    // it the link was handled here, so the page stays as it is.
                    if (isAppUrl(url)) {
                        return false;
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no installed app can open the link, the exception is only logged and
                        // the user stays on the current page.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });

            try {
                // URLEncoder produces application/x-www-form-urlencoded text, so a space in a
                // password becomes + and & becomes %26, which keeps each value inside its own
                // field; an offset of -3 is sent as -3 because a hyphen is not escaped.
                String query_params = "username="+ URLEncoder.encode(stored_username, "UTF-8")+
                        "&password="+ URLEncoder.encode(stored_password, "UTF-8")+
                        "&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")+
                        "&app_version="+URLEncoder.encode(version, "UTF-8");

                String PROD_URL = "https://www.statsportal.example/compare_stats_android/";
                // postUrl sends the body as a POST; since every character is ASCII after encoding,
                // the default charset used by getBytes() does not change the bytes.
                webView.postUrl(LOCAL ? local_ip + "/compare_stats_android/" : PROD_URL, query_params.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(CompareStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // A swipe builds the same body again from the values captured in onCreate, so the
            // offset and version are not read again even if the time zone has changed since.
            pullToRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            try {
                                String query_params = "username="+ URLEncoder.encode(stored_username, "UTF-8")+
                                        "&password="+ URLEncoder.encode(stored_password, "UTF-8")+
                                        "&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")+
                                        "&app_version="+URLEncoder.encode(version, "UTF-8");

                                String PROD_URL = "https://www.statsportal.example/compare_stats_android/";
                                String url = LOCAL ? local_ip + "/compare_stats_android/" : PROD_URL;
                                webView.postUrl(url, query_params.getBytes());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(CompareStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                            }

                        }
                    }
            );

            // Every drawer item starts its screen without animation and finishes this one; picking
            // this screen's own entry starts a fresh copy, which reloads the page from scratch.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_dashboard:
                            Intent intent_dashboard = new Intent(CompareStatsActivity.this, DashboardActivity.class);
                            startActivity(intent_dashboard);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_historical_stats:
                            Intent intent_historical_stats = new Intent(CompareStatsActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent_historical_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_compare_stats:
                            Intent intent_compare_stats = new Intent(CompareStatsActivity.this, CompareStatsActivity.class);
                            startActivity(intent_compare_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_marketplace_stats:
                            Intent intent_marketplace_stats = new Intent(CompareStatsActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent_marketplace_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_custom_expenses:
                            Intent intent_custom_expenses = new Intent(CompareStatsActivity.this, CustomExpensesActivity.class);
                            startActivity(intent_custom_expenses);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_widget_setup:
                            Intent intent_widget_setup = new Intent(CompareStatsActivity.this, WidgetSetupActivity.class);
                            startActivity(intent_widget_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_author_stats:
                            Intent intent_author_stats = new Intent(CompareStatsActivity.this, AuthorStatsActivity.class);
                            startActivity(intent_author_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_book_stats:
                            Intent intent_book_stats = new Intent(CompareStatsActivity.this, BookStatsActivity.class);
                            startActivity(intent_book_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_ads_monitoring:
                            Intent intent_ads_monitoring = new Intent(CompareStatsActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent_ads_monitoring);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_setup:
                            Intent intent_setup = new Intent(CompareStatsActivity.this, CookiesActivity.class);
                            startActivity(intent_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_profile:
                            Intent intent_profile = new Intent(CompareStatsActivity.this, ProfileActivity.class);
                            startActivity(intent_profile);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_membership:
                            Intent intent_membership = new Intent(CompareStatsActivity.this, MembershipActivity.class);
                            startActivity(intent_membership);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_pricing:
                            Intent intent_pricing = new Intent(CompareStatsActivity.this, PricingActivity.class);
                            startActivity(intent_pricing);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_bookshelf:
                            Intent intent_bookshelf = new Intent(CompareStatsActivity.this, BookshelfActivity.class);
                            startActivity(intent_bookshelf);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_track_reviews:
                            Intent intent_track_reviews = new Intent(CompareStatsActivity.this, ReviewsActivity.class);
                            startActivity(intent_track_reviews);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_amazon_followers:
                            Intent intent_amazon_followers = new Intent(CompareStatsActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent_amazon_followers);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_referral:
                            Intent intent_referral = new Intent(CompareStatsActivity.this, ReferralActivity.class);
                            startActivity(intent_referral);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logs:
                            Intent intent_logs = new Intent(CompareStatsActivity.this, LogsActivity.class);
                            startActivity(intent_logs);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        // Logout removes both keys, each with its own synchronous commit, so any
                        // later check for stored credentials finds them gone, and then opens the
                        // login screen.
                        case R.id.action_logout:
                            Toast.makeText(CompareStatsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CompareStatsActivity.this);
                            preferences.edit().remove("username").commit();
                            preferences.edit().remove("password").commit();

                            Intent intent_logout = new Intent(CompareStatsActivity.this, LoginActivity.class);
                            startActivity(intent_logout);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    // Returning true also for an unmatched id still counts the selection as
                    // handled, so the drawer shows that item as selected.
                    return true;
                }
            });
        }
        else {
            // Without both credentials none of the drawer, WebView or listeners are set up; the
            // login screen opens and this one closes at once.
            Intent intent = new Intent(CompareStatsActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mToggle is set only in the logged-in branch of onCreate; it consumes the home-button tap
        // that opens or closes the drawer, and other items go on to the default handling.
        if (mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a link belongs to the app's own servers and should stay in the WebView; this
     * includes the exact listed domains, their subdomains, and the host and port taken from
     * local_ip.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Links without a host, such as mailto: or tel: ones, give null here and are treated as
        // outside links, so they go to another app.
        if (host == null) {
            return false;
        }
        // Lowercased with the ROOT locale so that the matching does not depend on the device
        // language, for example the Turkish dotless i.
        host = host.toLowerCase(Locale.ROOT);
        if (hostMatches(host, "statsportal.example") || hostMatches(host, "legacy-backend.example")) {
            return true;
        }
        Uri local = Uri.parse(local_ip);
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort();
    }

    private static boolean hostMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // Manages the behavior when URLs are loaded
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }
}

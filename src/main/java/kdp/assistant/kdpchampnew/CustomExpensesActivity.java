/*
 * Shows a server-rendered expenses page inside a WebView for a signed-in user, and lets the user
 * move to the app's other screens through a bottom bar and a side drawer. onCreate first reads the
 * stored username and password from the default shared preferences. If either one is missing, it
 * sends the user to LoginActivity and finishes. Otherwise it sets up the drawer, the WebView and
 * pull-to-refresh, then POSTs the credentials, the device's GMT offset and the app version as form
 * fields to a local or public endpoint, chosen by a build flag. Pull-to-refresh repeats the same
 * POST, and the WebView client stops the spinner when a page finishes and hands off-site links to
 * another app.
 */
package kdp.assistant.kdpchampnew;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CustomExpensesActivity extends AppCompatActivity {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Both values come from the build config: LOCAL picks which endpoint onCreate posts to, and
     * local_ip is also matched against URLs to decide which links stay inside the WebView.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Stays as the shown and posted value only when onCreate fails to read the package's
     * versionName.
     */
    String version = "0.0.0";

    /**
     * Copies the incoming configuration and resets the copy with setToDefaults (font scale back to
     * 1, other fields to their defaults), then applies it as an override before passing the base
     * context up. Resources for this screen are then resolved against default values rather than
     * the device's settings.
     */
    protected void attachBaseContext(Context base) {
        // Save current configuration into a new object
        Configuration override = new Configuration(base.getResources().getConfiguration());
        // Set fixed values for font scale and density
        override.setToDefaults();

        // Apply override configuration
        applyOverrideConfiguration(override);
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_expenses);

        // Part of bottom navigation
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Makes menu group 0 non-checkable, so no bottom bar item is highlighted while this screen
        // is showing.
        bottomNavigation.getMenu().setGroupCheckable(0, false, true);
        // Each handled item starts its activity with no transition animation and finishes this
        // one, so screens replace each other instead of stacking on the back stack; an unhandled
        // id does nothing but still returns true.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_dashboard:
                        Intent launchDashboardActivity = new Intent(CustomExpensesActivity.this, DashboardActivity.class);
                        startActivity(launchDashboardActivity);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        Intent launchBookStatsActivity = new Intent(CustomExpensesActivity.this, BookStatsActivity.class);
                        startActivity(launchBookStatsActivity);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        Intent launchAdsMonitoringActivity = new Intent(CustomExpensesActivity.this, AdsMonitoringActivity.class);
                        startActivity(launchAdsMonitoringActivity);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logs:
                        Intent launchLogsActivity = new Intent(CustomExpensesActivity.this, LogsActivity.class);
                        startActivity(launchLogsActivity);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
                return true;
            }
        });

        // The page is loaded only when both keys are present; if either is missing, the else
        // branch at the end sends the user to the login screen instead.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        if((stored_username != null) && (stored_password != null)) {
            // Get the offset from GMT in hours
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            // Part of side navigation
            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle ties the action bar's home button to the drawer. syncState sets its icon
            // to match the drawer's current state, and onOptionsItemSelected forwards presses to
            // it.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView;
            webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are enabled so the loaded page can run its scripts and
            // use local storage.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            NavigationView navigationView = findViewById(R.id.side_nagivation);
            // Marks this screen's own entry as selected in the drawer.
            navigationView.getMenu().findItem(R.id.action_custom_expenses).setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner shows from the start and is cleared only by onPageFinished below.
            pullToRefresh.setRefreshing(true);

            try {
                // If the package lookup throws, version keeps its "0.0.0" default, and that value
                // is both displayed and posted.
                this.version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            }  catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TextView appVersion = navigationView.getHeaderView(0).findViewById(R.id.header).findViewById(R.id.appVersion);
            appVersion.setText("Version: " + version);

            // Stop refreshing loading bar when the web page loads
            webView.setWebViewClient(new WebViewClient() {
                // Runs for every finished load, including the reloads triggered by
                // pull-to-refresh, so each refresh clears its own spinner.
                public void onPageFinished(WebView view, String url) {
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A URL that contains either site name or the local address returns false, so
                    // the WebView loads it itself. Any other URL is opened through ACTION_VIEW,
                    // and returning true cancels the load in the WebView. If no app can handle the
                    // link, the exception is only logged and nothing opens.
                    if ((url.indexOf("stats-portal.example") > -1) || (url.indexOf("legacy-stats.example") > -1) || (url.indexOf(local_ip) > -1)) {
                        return false;
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });

            try {
                // Builds a form-encoded body. Each value is URL-encoded so that characters such as
                // & or = in a password cannot split fields; for example, "a&b" is sent as "a%26b".
                // A negative offset such as "-3" passes through unchanged.
                String url_parameters = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                        "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                        "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                        "&app_version=" + URLEncoder.encode(this.version, "UTF-8");

                String url = "";

                // local_ip is used directly as the prefix, so the path is appended to whatever
                // base the build config supplies.
                if (LOCAL) {
                    url = this.local_ip + "/custom_expenses_android/";
                } else {
                    url = "https://www.stats-portal.example/custom_expenses_android/";
                }

                // postUrl sends the bytes as the request body. After URL encoding the string is
                // plain ASCII, so the default charset used by getBytes gives the same bytes as
                // UTF-8 would.
                webView.postUrl(url, url_parameters.getBytes());
            }  catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // Rebuilds the same body and posts again instead of calling reload, so the server
            // receives the credentials again on each refresh. gmt_offset_hours was captured once
            // in onCreate, so a time-zone change after the screen opens is not sent until the
            // activity is created again.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        String url_parameters = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                                "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                                "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                                "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        String url = "";

                        if (LOCAL) {
                            url = local_ip + "/custom_expenses_android/";
                        } else {
                            url = "https://www.stats-portal.example/custom_expenses_android/";
                        }

                        webView.postUrl(url, url_parameters.getBytes());
                    }  catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(CustomExpensesActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });


            // Uses the same pattern as the bottom bar: start the target screen without animation,
            // then finish this one. Choosing this screen's own entry starts a fresh copy and
            // finishes the current one, which reloads the page from scratch.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // This method will trigger on item Click of navigation menu

                    switch (item.getItemId()) {
                        case R.id.action_dashboard:
                            Intent launchDashboardActivity = new Intent(CustomExpensesActivity.this, DashboardActivity.class);
                            startActivity(launchDashboardActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_bookshelf:
                            Intent launchBookshelfActivity = new Intent(CustomExpensesActivity.this, BookshelfActivity.class);
                            startActivity(launchBookshelfActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_book_stats:
                            Intent launchBookStatsActivity = new Intent(CustomExpensesActivity.this, BookStatsActivity.class);
                            startActivity(launchBookStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_historical_stats:
                            Intent launchHistoricalStatsActivity = new Intent(CustomExpensesActivity.this, HistoricalStatsActivity.class);
                            startActivity(launchHistoricalStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_author_stats:
                            Intent launchAuthorStatsActivity = new Intent(CustomExpensesActivity.this, AuthorStatsActivity.class);
                            startActivity(launchAuthorStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_custom_expenses:
                            Intent launchCustomExpensesActivity = new Intent(CustomExpensesActivity.this, CustomExpensesActivity.class);
                            startActivity(launchCustomExpensesActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_amazon_followers:
                            Intent launchAmazonFollowersActivity = new Intent(CustomExpensesActivity.this, AmazonFollowersActivity.class);
                            startActivity(launchAmazonFollowersActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_compare_stats:
                            Intent launchCompareStatsActivity = new Intent(CustomExpensesActivity.this, CompareStatsActivity.class);
                            startActivity(launchCompareStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_marketplace_stats:
                            Intent launchMarketplaceStatsActivity = new Intent(CustomExpensesActivity.this, MarketplaceStatsActivity.class);
                            startActivity(launchMarketplaceStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_ads_monitoring:
                            Intent launchAdsMonitoringActivity = new Intent(CustomExpensesActivity.this, AdsMonitoringActivity.class);
                            startActivity(launchAdsMonitoringActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logs:
                            Intent launchLogsActivity = new Intent(CustomExpensesActivity.this, LogsActivity.class);
                            startActivity(launchLogsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_profile:
                            Intent launchProfileActivity = new Intent(CustomExpensesActivity.this, ProfileActivity.class);
                            startActivity(launchProfileActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_membership:
                            Intent launchMembershipActivity = new Intent(CustomExpensesActivity.this, MembershipActivity.class);
                            startActivity(launchMembershipActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_pricing:
                            Intent launchPricingActivity = new Intent(CustomExpensesActivity.this, PricingActivity.class);
                            startActivity(launchPricingActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_referral:
                            Intent launchReferralActivity = new Intent(CustomExpensesActivity.this, ReferralActivity.class);
                            startActivity(launchReferralActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_widget_setup:
                            Intent launchWidgetSetupActivity = new Intent(CustomExpensesActivity.this, WidgetSetupActivity.class);
                            startActivity(launchWidgetSetupActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_setup:
                            Intent launchCookiesActivity = new Intent(CustomExpensesActivity.this, CookiesActivity.class);
                            startActivity(launchCookiesActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_track_reviews:
                            Intent launchReviewsActivity = new Intent(CustomExpensesActivity.this, ReviewsActivity.class);
                            startActivity(launchReviewsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        // Each removal is committed synchronously in its own edit, so both keys
                        // are already gone when the login screen is started.
                        case R.id.action_logout:
                            Toast.makeText(CustomExpensesActivity.this, "Logging out", Toast.LENGTH_SHORT).show();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomExpensesActivity.this);
                            prefs.edit().remove("username").commit();
                            prefs.edit().remove("password").commit();

                            Intent launchLoginActivity = new Intent(CustomExpensesActivity.this, LoginActivity.class);
                            startActivity(launchLoginActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    return true;
                }
            });
        } else {
            // Unlike the other screen switches, this one does not override the transition, so the
            // default animation plays.
            Intent launchLoginActivity = new Intent(CustomExpensesActivity.this, LoginActivity.class);
            startActivity(launchLoginActivity);

            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Lets the drawer toggle consume presses on the home button; any other item falls through
        // to the default handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes URLs the same way as the client installed in onCreate: site and local URLs load in
     * the WebView and others open through ACTION_VIEW, here without a catch around startActivity.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url.indexOf("stats-portal.example") > -1) || (url.indexOf("legacy-stats.example") > -1) || (url.indexOf(local_ip) > -1)) {
                return false;
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        }
    }
}

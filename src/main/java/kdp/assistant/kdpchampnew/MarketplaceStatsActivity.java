/*
 * Shows the marketplace statistics page by POSTing the signed-in user's stored credentials, the
 * device's current UTC offset in whole hours and the app version to a server endpoint, and
 * rendering the reply in a WebView. onCreate first requires both credentials in default shared
 * preferences; if either is missing it sends the user to LoginActivity and stops. The same POST is
 * repeated on each pull-to-refresh, and the swipe spinner stays visible until the WebViewClient
 * reports a finished page. Links whose host passes isAppUrl stay in the WebView, and any other URL
 * goes to an external ACTION_VIEW activity. Bottom and drawer menu selections start another screen
 * with no transition animation and finish this one.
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

public class MarketplaceStatsActivity extends AppCompatActivity {

    /**
     * Build-time switch: when true, both the first load and every refresh go to local_ip plus the
     * endpoint path instead of the remote URL; local_ip is also matched in isAppUrl.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    /**
     * Fallback sent as app_version and shown in the drawer header if the package lookup in
     * onCreate fails.
     */
    String version = "0.0.0";

    /**
     * Resets the configuration of the given context to the defaults before attaching it.
     *
     * @param context Context
     */
    @Override
    protected void attachBaseContext(Context context) {
        // The configuration is copied so the base context's own Configuration is not changed;
        // setToDefaults then resets every field of the copy before it is applied as this
        // activity's override.
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        overrideConfiguration.setToDefaults();
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace_stats);

        // Set the navigation view for bottom
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Makes menu group 0 non-checkable so no bottom item is highlighted, because this screen
        // is reached from the drawer rather than from a bottom item.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
        // Each case starts its target, suppresses the animation with (0,0) and finishes this
        // activity, so pressing back does not return here.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent;
                switch (item.getItemId())
                {
                    case R.id.action_ads_monitoring:
                        intent = new Intent(MarketplaceStatsActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, BookStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_dashboard:
                        intent = new Intent(MarketplaceStatsActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_logs:
                        intent = new Intent(MarketplaceStatsActivity.this, LogsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                }
                // True is returned for every item, including ids not matched above, which then do
                // nothing.
                return true;
            }
        });

        // Get the username and password, if not found, go to login screen and return
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A null default is what marks a missing credential; an empty stored string still counts
        // as present.
        final String stored_username = sharedPref.getString("username", null);
        final String stored_password = sharedPref.getString("password", null);
        // Returning early skips all WebView and listener setup, so the captured stored_username
        // and stored_password are non-null wherever the query is built below.
        if((stored_username == null) || (stored_password == null)){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Get the current timezone offset to be used in the api request
        final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

        // Set the drawer for side navigation view
        mDrawerLayout = findViewById(R.id.drawerLayout);
        // The toggle drives the hamburger icon; syncState aligns the icon with the drawer's
        // current open or closed state, and onOptionsItemSelected forwards home taps to it.
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
        // Shows the home button whose taps mToggle handles in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // JavaScript and DOM storage are enabled for the page served by the endpoint.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Get the navigation view
        NavigationView navigationView = findViewById(R.id.side_nagivation);

        // Mark the current menu item checked
        navigationView.getMenu().findItem(R.id.action_marketplace_stats).setChecked(true);

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        // The spinner is turned on before the first POST and is cleared only by onPageFinished in
        // the client set below.
        pullToRefresh.setRefreshing(true);

        // Get the version of the app on run time
        try {
            // versionName from the installed package; on NameNotFoundException the field keeps its
            // fallback value.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set the version of the app in the nav drawer
        View headerView = navigationView.getHeaderView(0);
        View linearLayout = headerView.findViewById(R.id.header);
        TextView appVersion = linearLayout.findViewById(R.id.appVersion);
        // The header view is looked up from the drawer's first header, which must contain the
        // header layout with appVersion.
        appVersion.setText("Version: " + version );

        /**
         * The webViewClient is set before the first request to the webview
         * The pull to refresh is shown until the first page has finished loading
         * After that, the pull to refresh is only shown when the refresh listener is called
         * and when onPageFinished, the pull to refresh is removed again
         */
        webview.setWebViewClient(new WebViewClient() {
            // When loading the complete page, removed the pull to refresh
            public void onPageFinished(WebView view, String url) {
                // Remove the pull to refresh animation
                pullToRefresh.setRefreshing(false);
            }

            /**
             * Keep requests to the app's own servers (or the local server) inside the WebView.
             * These are the data requests made by android app and authorized for the user
             * If the request is for another source, it probably is a link to that website. In that case, open the link in
             * default browser of the user.
             *
             * @param view WebView of the Activity
             * @param url URL of the request
             * @return true or false, tells the WebView on whether to ignore this request or not
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself, keeping navigation on app
                // hosts in place.
                if(isAppUrl(url)){
                    return false;
                } else {
                    // Any other URL goes to whichever app handles ACTION_VIEW; if none exists the
                    // exception is only printed, and true is still returned so the WebView stays
                    // on the current page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
            // Each value is form-encoded separately, so "a b&c" becomes "a+b%26c" and an & or =
            // inside a credential cannot split the fields; a negative offset such as -3 stays
            // "-3".
            final String query = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                    "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                    "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                    "&app_version=" + URLEncoder.encode(version, "UTF-8");
            final String url = "https://www.statsportal.example/marketplace_stats_android/";
            // Load the URL to the webView
            webview.postUrl(LOCAL ? local_ip + "/marketplace_stats_android/" :  url, query.getBytes());

        } catch (UnsupportedEncodingException e) {
            // Thrown only if UTF-8 is unsupported; in that case no request is made and only a
            // toast is shown.
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
        }

        // For pull to swipe acttivity
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // Rebuilt from the same captured values, except version, which is read from
                    // the field at the time of each refresh.
                    final String query = "username=" + URLEncoder.encode(stored_username, "UTF-8") +
                            "&password=" + URLEncoder.encode(stored_password, "UTF-8") +
                            "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") +
                            "&app_version=" + URLEncoder.encode(version, "UTF-8");
                    final String url = "https://www.statsportal.example/marketplace_stats_android/";
                    // Load the URL to the webView
                    webview.postUrl(LOCAL ? local_ip + "/marketplace_stats_android/" : url, query.getBytes());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(MarketplaceStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same start, no-animation, finish pattern as the bottom bar; choosing
        // action_marketplace_stats starts a fresh copy of this activity, which reruns onCreate and
        // reloads the page.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent;
                switch (item.getItemId())
                {
                    case R.id.action_author_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, AuthorStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_historical_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, HistoricalStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_compare_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, CompareStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        intent = new Intent(MarketplaceStatsActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, BookStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_track_reviews:
                        intent = new Intent(MarketplaceStatsActivity.this, ReviewsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_amazon_followers:
                        intent = new Intent(MarketplaceStatsActivity.this, AmazonFollowersActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_custom_expenses:
                        intent = new Intent(MarketplaceStatsActivity.this, CustomExpensesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_bookshelf:
                        intent = new Intent(MarketplaceStatsActivity.this, BookshelfActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_marketplace_stats:
                        intent = new Intent(MarketplaceStatsActivity.this, MarketplaceStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_dashboard:
                        intent = new Intent(MarketplaceStatsActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_logs:
                        intent = new Intent(MarketplaceStatsActivity.this, LogsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_setup:
                        intent = new Intent(MarketplaceStatsActivity.this, CookiesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_membership:
                        intent = new Intent(MarketplaceStatsActivity.this, MembershipActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_pricing:
                        intent = new Intent(MarketplaceStatsActivity.this, PricingActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_referral:
                        intent = new Intent(MarketplaceStatsActivity.this, ReferralActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_profile:
                        intent = new Intent(MarketplaceStatsActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    case R.id.action_widget_setup:
                        intent = new Intent(MarketplaceStatsActivity.this, WidgetSetupActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                    // Logout removes both keys, so the next onCreate of this activity sends the
                    // user to LoginActivity.
                    case R.id.action_logout:
                        Toast.makeText(MarketplaceStatsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MarketplaceStatsActivity.this);
                        // commit writes synchronously, so both keys are already gone by the time
                        // LoginActivity starts.
                        sharedPreferences.edit().remove("username").commit();
                        sharedPreferences.edit().remove("password").commit();
                        intent = new Intent(MarketplaceStatsActivity.this, LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        finish();
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps by opening or closing the drawer; any other item
        // goes to the default handling.
        if (mToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a URL belongs to the app's servers: hosts are compared in lowercase using
     * Locale.ROOT, and a match is the bare domain or any subdomain of either domain, so
     * "api.statsbackend.example" matches while "xstatsportal.example" does not, because endsWith
     * requires the leading dot.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URLs with no host, such as mailto: or data: links, are never app URLs and so open
        // externally.
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.equals("statsportal.example") || host.endsWith(".statsportal.example")
                || host.equals("statsbackend.example") || host.endsWith(".statsbackend.example")) {
            return true;
        }
        Uri local = Uri.parse(local_ip);
        return local.getScheme() != null && local.getScheme().equalsIgnoreCase(uri.getScheme())
                && host.equalsIgnoreCase(local.getHost())
                && uri.getPort() == local.getPort();
    }

    /**
     * Applies the same routing as the client set in onCreate, except that startActivity is not
     * wrapped in a catch, so a URL no app can open throws ActivityNotFoundException from here.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(isAppUrl(url)){
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }

}

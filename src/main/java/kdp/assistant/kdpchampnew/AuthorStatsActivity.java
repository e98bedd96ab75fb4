/*
 * Shows the author statistics page inside a WebView, available only when a username and password
 * are stored in the default shared preferences; without them it goes straight to LoginActivity.
 * Setup in onCreate follows a fixed order: navigation listeners, the drawer toggle, WebView
 * settings, a version lookup, then a form POST of the credentials, the device's whole-hour GMT
 * offset and the app version. Pull-to-refresh sends the same POST again, and the spinner stops
 * when the WebView finishes a page. isAppUrl decides which links stay in the WebView; any other
 * link goes to an external app through ACTION_VIEW.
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

/**
 * Every navigation choice starts the target activity, turns off the transition animation and
 * finishes this one, so screens replace each other rather than stacking.
 */
public class AuthorStatsActivity extends AppCompatActivity{

    /**
     * Build flag that picks the local endpoint built from local_ip over the fixed production URL,
     * on both the first load and each refresh.
     */
    Boolean LOCAL = BuildConfig.LOCAL;

    /**
     * Prefix for the local endpoint URL; isAppUrl also parses it so that its host and port count
     * as in-app links.
     */
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Stays "0.0.0" when the package lookup in onCreate fails; it is shown in the drawer header
     * and sent as app_version.
     */
    String version = "0.0.0";

    /**
     * Set only on the logged-in path of onCreate, as is mToggle.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    /**
     * Copies the incoming configuration and resets the copy with setToDefaults (for example
     * fontScale becomes 1), so this screen's resources ignore the user's system settings such as
     * font size.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.setToDefaults();
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_author_stats);

        // The bottom bar offers four destinations and has no entry for this screen.
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigationView.getMenu();
        // Makes group 0 uncheckable, so no bottom item shows as selected while this screen is
        // open.
        menu.setGroupCheckable(0, false, true);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_dashboard: {
                        Intent intent = new Intent(AuthorStatsActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    }
                    case R.id.action_book_stats: {
                        Intent intent = new Intent(AuthorStatsActivity.this, BookStatsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    }
                    case R.id.action_ads_monitoring: {
                        Intent intent = new Intent(AuthorStatsActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    }
                    case R.id.action_logs: {
                        Intent intent = new Intent(AuthorStatsActivity.this, LogsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    }
                }
                // Returns true for every item, including ids not in the switch, which then do
                // nothing.
                return true;
            }
        });

        // The stored credentials decide which branch runs: both present loads the page; either one
        // null goes to the login screen.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = settings.getString("username", null);
        final String stored_password = settings.getString("password", null);

        if (stored_username != null && stored_password != null) {

            // Converts the current zone offset, DST included, to whole hours by truncating toward
            // zero: +5:30 is 19,800,000 ms, which gives 5, and -3:30 gives -3. It is computed once
            // here and the refresh listener reuses this value.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle must be added as a drawer listener and synced before the home button is
            // enabled, so the icon reflects the drawer state and onOptionsItemSelected can forward
            // taps to it.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView = findViewById(R.id.webview);

            // The loaded page needs JavaScript and DOM storage; without them it loads but its
            // scripts and web storage do not work.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            final NavigationView navigationView = findViewById(R.id.side_nagivation);

            Menu side_navigation_menu = navigationView.getMenu();
            MenuItem side_navigation_menu_item_author_stats = side_navigation_menu.findItem(R.id.action_author_stats);
            // Marks this screen's entry in the side drawer as the current one.
            side_navigation_menu_item_author_stats.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner starts before the POST and is cleared only in onPageFinished, so it
            // stays visible for the whole first load.
            pullToRefresh.setRefreshing(true);

            // The version is read before the header text is set and before the query string is
            // built, because both use the field.
            try {
                version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            View headerView = navigationView.getHeaderView(0);
            View header = headerView.findViewById(R.id.header);
            TextView appVersion = header.findViewById(R.id.appVersion);
            appVersion.setText("Version: " + version);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after any page finishes, whether the first load, a refresh or a
                    // followed link, and stops the spinner each time.
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the link itself; returning true means
                    // the app has handled it.
                    if (isAppUrl(url)) {
                        return false;
                    } else {
                        //Launch the external app to handle intent
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // When no app can open the link, the exception is only logged, and true is
                        // still returned so the WebView stays on the current page.
                        try {
                            AuthorStatsActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });

            try {
                // URLEncoder gives application/x-www-form-urlencoded text in plain ASCII, so
                // getBytes() below produces the same bytes under any default charset.
                String query_string = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                String url = "https://www.statsportal.example/author_stats_android/";
                String local_url = local_ip + "/author_stats_android/";

                // postUrl sends the body as a form POST, so the credentials travel in the request
                // body and not in the URL.
                if (LOCAL) {
                    webView.postUrl(local_url, query_string.getBytes());
                } else {
                    webView.postUrl(url, query_string.getBytes());
                }
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // Rebuilds and re-posts the same request on every pull; version is read from the field
            // again, while the offset stays as computed in onCreate.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        String query_string = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        String url = "https://www.statsportal.example/author_stats_android/";
                        String local_url = local_ip + "/author_stats_android/";

                        if (LOCAL) {
                            webView.postUrl(local_url, query_string.getBytes());
                        } else {
                            webView.postUrl(url, query_string.getBytes());
                        }
                    } catch(UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(AuthorStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_dashboard: {
                            Intent intent = new Intent(AuthorStatsActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_book_stats: {
                            Intent intent = new Intent(AuthorStatsActivity.this, BookStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        // Picking this screen again starts a new instance and finishes the current
                        // one, which sends the login POST again.
                        case R.id.action_author_stats: {
                            Intent intent = new Intent(AuthorStatsActivity.this, AuthorStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_ads_monitoring: {
                            Intent intent = new Intent(AuthorStatsActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_custom_expenses: {
                            Intent intent = new Intent(AuthorStatsActivity.this, CustomExpensesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_setup: {
                            Intent intent = new Intent(AuthorStatsActivity.this, CookiesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_profile: {
                            Intent intent = new Intent(AuthorStatsActivity.this, ProfileActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_membership: {
                            Intent intent = new Intent(AuthorStatsActivity.this, MembershipActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_marketplace_stats: {
                            Intent intent = new Intent(AuthorStatsActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_pricing: {
                            Intent intent = new Intent(AuthorStatsActivity.this, PricingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_referral: {
                            Intent intent = new Intent(AuthorStatsActivity.this, ReferralActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        // Logging out deletes both stored credentials, so the next start of this
                        // activity takes the LoginActivity branch.
                        case R.id.action_logout: {
                            Toast.makeText(AuthorStatsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AuthorStatsActivity.this);
                            // Each key is removed in its own edit and written synchronously with
                            // commit(), so both are gone before LoginActivity starts.
                            settings.edit().remove("username").commit();
                            settings.edit().remove("password").commit();

                            Intent intent = new Intent(AuthorStatsActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_amazon_followers: {
                            Intent intent = new Intent(AuthorStatsActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_widget_setup: {
                            Intent intent = new Intent(AuthorStatsActivity.this, WidgetSetupActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_bookshelf: {
                            Intent intent = new Intent(AuthorStatsActivity.this, BookshelfActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_track_reviews: {
                            Intent intent = new Intent(AuthorStatsActivity.this, ReviewsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_logs: {
                            Intent intent = new Intent(AuthorStatsActivity.this, LogsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_historical_stats: {
                            Intent intent = new Intent(AuthorStatsActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                        case R.id.action_compare_stats: {
                            Intent intent = new Intent(AuthorStatsActivity.this, CompareStatsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        }
                    }
                    // As with the bottom bar, any item id returns true, and unknown ids have no
                    // effect.
                    return true;
                }
            });
        } else {
            // Without stored credentials none of the views are set up and mToggle stays null; the
            // screen is replaced by the login screen with the default transition.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Gives the drawer toggle the first chance at the home button so a tap opens or closes the
     * drawer; other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a link stays in the WebView by checking the parsed host against the local
     * endpoint and two fixed domains; a link with no host, such as a mailto: URI, returns false
     * and is sent to an external app.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Hosts are compared in lower case with Locale.ROOT, so mixed-case hosts match and the
        // result does not depend on the device locale.
        host = host.toLowerCase(Locale.ROOT);
        Uri local = Uri.parse(local_ip);
        // The local endpoint matches only when both host and port are equal; Uri.getPort gives -1
        // when no port is written, so a link without a port matches a local_ip that also has none.
        // If local_ip has no scheme, its host parses as null and this test is always false.
        if (host.equals(local.getHost()) && uri.getPort() == local.getPort()) {
            return true;
        }
        return host.equals("statsportal.example") || host.endsWith(".statsportal.example")
                || host.equals("legacy-backend.example") || host.endsWith(".legacy-backend.example");
    }

    /**
     * Applies the same link rule as the inline client, except that startActivity below has no
     * ActivityNotFoundException handler, so a link no app can open throws from here.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            } else {
                //Launch the external app to handle intent
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }
}

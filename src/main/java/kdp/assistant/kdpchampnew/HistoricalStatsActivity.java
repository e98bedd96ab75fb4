/*
 * Shows the historical stats page in a WebView by POSTing the stored login, the device's hour
 * offset from GMT and the app version to a portal endpoint, and lets the user pull down to send
 * the same POST again. If no stored username or password exists, it hands straight over to
 * LoginActivity instead. The bottom bar and the side drawer move to other screens by starting them
 * and finishing this one. LOCAL and local_ip pick the endpoint base, and isPortalUrl also reads
 * local_ip to decide which links stay inside the WebView and which open in another app.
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
 * Screen that hosts the historical stats web page; all of its setup happens in onCreate, and only
 * after stored credentials have been found.
 */
public class HistoricalStatsActivity extends AppCompatActivity {

    /**
     * Set only when stored credentials exist; onOptionsItemSelected hands it each action bar tap
     * so the home button opens and closes the drawer.
     */
    private ActionBarDrawerToggle mToggle;

    private DrawerLayout mDrawerLayout;

    /**
     * When true, every request goes to local_ip instead of the public URL; isPortalUrl compares
     * links against local_ip whether LOCAL is set or not.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    /**
     * Stays "0.0.0" if the package lookup fails; the same value is shown in the drawer header and
     * sent as app_version.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the device configuration and resets the copy to defaults, so this activity's
        // resources resolve against default values such as a font scale of 1 rather than the
        // user's settings; the override must be applied before resources are first fetched, which
        // is why it happens before super.attachBaseContext.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historical_stats);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigationView.getMenu();
        // Turns off checking for group 0 so no bottom item appears selected, because this screen
        // is not one of the bottom destinations.
        menu.setGroupCheckable(0, false, true);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Each case starts its screen, turns off the transition animation with (0, 0) and
                // finishes this one so Back does not return here; an id that matches no case does
                // nothing but is still reported as handled.
                switch (item.getItemId()) {
                    case R.id.action_dashboard:

                        Intent intent=new Intent(HistoricalStatsActivity.this, DashboardActivity.class);
                        HistoricalStatsActivity.this.startActivity(intent);
                        HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                        HistoricalStatsActivity.this.finish();

                        break;
                    case R.id.action_book_stats:

                        intent=new Intent(HistoricalStatsActivity.this, BookStatsActivity.class);
                        HistoricalStatsActivity.this.startActivity(intent);
                        HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                        HistoricalStatsActivity.this.finish();

                        break;

                    case R.id.action_ads_monitoring:

                        intent=new Intent(HistoricalStatsActivity.this, AdsMonitoringActivity.class);
                        HistoricalStatsActivity.this.startActivity(intent);
                        HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                        HistoricalStatsActivity.this.finish();

                        break;

                    case R.id.action_logs:

                        intent=new Intent(HistoricalStatsActivity.this, LogsActivity.class);
                        HistoricalStatsActivity.this.startActivity(intent);
                        HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                        HistoricalStatsActivity.this.finish();

                        break;
                }
                return true;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        // Both values must be present; if either is null the else branch at the end sends the user
        // to LoginActivity.
        if(stored_username!=null&&stored_password!=null) {
            // The offset is in milliseconds and includes daylight saving at this moment.
            // HOURS.convert truncates toward zero, so +5:30 (19,800,000 ms) becomes 5 and -3:30
            // becomes -3.
            long gmt_offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS);

            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

            mDrawerLayout.addDrawerListener(mToggle);
            // syncState aligns the toggle's icon with the drawer's current open or closed state.
            mToggle.syncState();

            // Shows the home button that mToggle turns into the drawer control.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webview = findViewById(R.id.webview);
            WebSettings webviewsettings = webview.getSettings();
            // The portal page needs JavaScript and DOM storage turned on.
            webviewsettings.setJavaScriptEnabled(true);
            webviewsettings.setDomStorageEnabled(true);

            NavigationView navigationView = findViewById(R.id.side_nagivation);
            Menu menu_side = navigationView.getMenu();
            // Marks this screen's entry in the drawer as the current one.
            MenuItem nav_item = menu_side.findItem(R.id.action_historical_stats);
            nav_item.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The refresh spinner shows from the first load until onPageFinished clears it.
            pullToRefresh.setRefreshing(true);

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }

            // The version label sits inside a header view nested in the drawer's first header.
            View header = navigationView.getHeaderView(0);
            View header_rl = header.findViewById(R.id.header);
            TextView appVersion = header_rl.findViewById(R.id.appVersion);
            appVersion.setText("Version: " + version);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page finishes loading, so it ends both the first load and
                    // any pull-to-refresh load.
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){

                    // Returning false lets the WebView load portal pages itself. Any other link is
                    // passed to the system as ACTION_VIEW; if no app can open it, the exception is
                    // only logged, and true is still returned so the WebView does not navigate
                    // away.
                    if (isPortalUrl(url)) {
                        return false;
                    }
                    else {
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
                // Builds a form body with every value URL-encoded, so a password such as "a&b" is
                // sent as "a%26b" and cannot split into an extra field. The encoded text is pure
                // ASCII, so getBytes yields the same bytes under any default charset.
                String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                String url = "https://www.statsportal.example/historical_stats_android/";

                //Local testing
                webview.postUrl(LOCAL ? local_ip + "/historical_stats_android/" : url, post_data.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On an encoding failure nothing is posted and the spinner keeps spinning, since
                // no page finishes to clear it.
                Toast.makeText(HistoricalStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }

            // A refresh rebuilds the body from the same captured username, password and offset, so
            // changes made elsewhere to the stored credentials take effect only when this activity
            // is created again.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        String post_data = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");

                        String url = "https://www.statsportal.example/historical_stats_android/";

                        //Local testing
                        String loadurl = LOCAL ? local_ip + "/historical_stats_android/" : url;
                        webview.postUrl(loadurl, post_data.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                        Toast.makeText(HistoricalStatsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Each drawer item starts its screen without animation and finishes this one; choosing
            // this screen's own item recreates it, which reloads the page.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    switch (menuItem.getItemId()) {
                        case R.id.action_book_stats:
                            Intent intent = new Intent(HistoricalStatsActivity.this, BookStatsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_author_stats:

                            intent = new Intent(HistoricalStatsActivity.this, AuthorStatsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_historical_stats:

                            intent = new Intent(HistoricalStatsActivity.this, HistoricalStatsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_amazon_followers:

                            intent = new Intent(HistoricalStatsActivity.this, AmazonFollowersActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_custom_expenses:

                            intent = new Intent(HistoricalStatsActivity.this, CustomExpensesActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_bookshelf:

                            intent = new Intent(HistoricalStatsActivity.this, BookshelfActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_compare_stats:

                            intent = new Intent(HistoricalStatsActivity.this, CompareStatsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_membership:

                            intent = new Intent(HistoricalStatsActivity.this, MembershipActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_referral:

                            intent = new Intent(HistoricalStatsActivity.this, ReferralActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_profile:

                            intent = new Intent(HistoricalStatsActivity.this, ProfileActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_widget_setup:

                            intent = new Intent(HistoricalStatsActivity.this, WidgetSetupActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_track_reviews:

                            intent = new Intent(HistoricalStatsActivity.this, ReviewsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_marketplace_stats:

                            intent = new Intent(HistoricalStatsActivity.this, MarketplaceStatsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_setup:

                            intent = new Intent(HistoricalStatsActivity.this, CookiesActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_dashboard:

                            intent = new Intent(HistoricalStatsActivity.this, DashboardActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_logs:

                            intent = new Intent(HistoricalStatsActivity.this, LogsActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_pricing:

                            intent = new Intent(HistoricalStatsActivity.this, PricingActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        // Removes both credentials with synchronous commits before LoginActivity
                        // starts, so every screen that checks the stored login afterward finds it
                        // gone.
                        case R.id.action_logout:
                            Toast.makeText(HistoricalStatsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HistoricalStatsActivity.this);
                            prefs.edit().remove("username").commit();
                            prefs.edit().remove("password").commit();

                            intent = new Intent(HistoricalStatsActivity.this, LoginActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                        case R.id.action_ads_monitoring:

                            intent = new Intent(HistoricalStatsActivity.this, AdsMonitoringActivity.class);
                            HistoricalStatsActivity.this.startActivity(intent);
                            HistoricalStatsActivity.this.overridePendingTransition(0, 0);
                            HistoricalStatsActivity.this.finish();

                            break;
                    }
                    return true;
                }
            });
        }
        else{
            // With no stored login the drawer and WebView are never set up, and the activity
            // finishes right after starting LoginActivity.
            Intent i = new Intent(HistoricalStatsActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Applies the same portal test as the client set in onCreate; non-portal links are launched
     * with startActivity outside any try block.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (isPortalUrl(url)) {
                return false;
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

        }
    }

    /**
     * Returns true for the two portal domain families or for the local base. A URL with no host
     * returns false. The host is lowercased with Locale.ROOT so device locales that change how
     * letters are cased cannot affect the comparison. For the local base, the host, port and
     * scheme must all match: with a base of http on port 8000, https or port 8001 on the same host
     * fail, and a URL that gives no port matches only a base that also gives none, since both
     * report -1.
     */
    private boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (isHostOrSubdomain(host, "statsportal.example") || isHostOrSubdomain(host, "legacystats.example")) {
            return true;
        }
        Uri local = Uri.parse(local_ip);
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort()
                && local.getScheme() != null && local.getScheme().equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isHostOrSubdomain(String host, String domain) {
        // The leading dot means a host that merely ends in the same letters without a dot, such as
        // "xdomain" for "domain", does not count as a subdomain.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button first; any other item goes to the default
        // handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

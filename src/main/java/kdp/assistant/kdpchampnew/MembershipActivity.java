/*
 * Shows a membership checkout page in a WebView. Before that it checks that a username and
 * password are stored in the default shared preferences, and it posts them to the checkout
 * endpoint along with the time-zone offset and app version. If either credential is missing,
 * onCreate sends the user to LoginActivity and stops before the drawer or WebView is set up. The
 * bottom bar and side drawer each start an activity and finish this one, so navigation replaces
 * this screen instead of stacking it. The WebViewClient uses isFrontEndUrl to keep matching links
 * inside the WebView and opens the rest in other apps. Swipe-to-refresh posts the same form again.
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
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MembershipActivity extends AppCompatActivity {

    /**
     * Set in onCreate only after the credential check passes.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate; onOptionsItemSelected asks it first so the action-bar icon opens and
     * closes the drawer.
     */
    private ActionBarDrawerToggle mToggle;

    /**
     * Build flag; when true, both posts go to local_ip instead of the fixed https URL.
     */
    Boolean LOCAL = BuildConfig.LOCAL;

    /**
     * Base URL prefixed to "/checkout_android/" when LOCAL is set; isFrontEndUrl also parses it to
     * accept its host and port.
     */
    String local_ip = BuildConfig.LOCAL_IP;

    /**
     * Stays "0.0.0" if the package lookup in onCreate fails; it is shown in the drawer header and
     * sent as app_version.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and resets the copy to defaults, such as a font scale
        // of 1.0. Applying that as an override means the user's larger system font scale doesn't
        // reach this screen's resources.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        // Must run before anything reads resources, so it comes before super.attachBaseContext.
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Group 0 holds the items declared without a group; making it non-checkable means no
        // bottom tab is highlighted on this screen.
        bottomNavigation.getMenu().setGroupCheckable(0,false,true);
        // Each branch starts its target with overridePendingTransition(0, 0), which removes the
        // switch animation, then calls finish() so Back doesn't return here. Returning true marks
        // any item, matched or not, as handled.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_dashboard:
                        Intent dashboard_intent = new Intent(MembershipActivity.this, DashboardActivity.class);
                        startActivity(dashboard_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        Intent stats_intent = new Intent(MembershipActivity.this, BookStatsActivity.class);
                        startActivity(stats_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logs:
                        Intent logs_intent = new Intent(MembershipActivity.this, LogsActivity.class);
                        startActivity(logs_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        Intent ads_monitoring_intent = new Intent(MembershipActivity.this, AdsMonitoringActivity.class);
                        startActivity(ads_monitoring_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }

                return true;
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A null default means the key is absent; an empty stored string still counts as present.
        final String stored_username = preferences.getString("username", null);
        final String stored_password = preferences.getString("password", null);
        //Force login if username or password is missing
        if (stored_username == null || stored_password == null) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivity(login);
            // Calls finish and returns so the rest of onCreate, including the WebView post, never
            // runs without credentials.
            finish();
            return;
        }
        // Converts the current UTC offset, daylight saving included, from milliseconds to whole
        // hours by integer division, which truncates toward zero. For example, +5:30 is 19,800,000
        // ms and becomes 5, while -3:30 becomes -3.
        final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

        mDrawerLayout = findViewById(R.id.drawerLayout);
        //created object from ActionBarDrawerToggle class
        //attached to the listener so whenever I click on the hamburger icon, the drawer layout will open or close
        mToggle = new ActionBarDrawerToggle(this,mDrawerLayout, R.string.open, R.string.close);
        // Registering the toggle lets it follow drawer slides so the icon stays in step with the
        // drawer.
        mDrawerLayout.addDrawerListener(mToggle);
        //sync the toggle indicator with the drawer state
        mToggle.syncState();
        //I want to show the hamburger icon on the Action bar
        //true: show back button, false: hide back button
        //getSupportActionBar(): get the object of the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // The checkout page relies on the WebView running its scripts and using DOM storage, so
        // both are enabled before any load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        NavigationView navigationView = findViewById(R.id.side_nagivation);
        Menu menu = navigationView.getMenu();
        MenuItem membership_menu_item = menu.findItem(R.id.action_membership);
        // Highlights this screen's entry in the side drawer.
        membership_menu_item.setChecked(true);

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        // Shows the spinner from the start; onPageFinished clears it once the first post finishes
        // loading.
        pullToRefresh.setRefreshing(true);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version shown and posted comes from the installed package's versionName.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        View header_view = navigationView.getHeaderView(0);
        // Header views are looked up through the inflated header (index 0), not through the
        // activity, because they aren't in the main layout.
        View header = header_view.findViewById(R.id.header);
        TextView app_version = header.findViewById(R.id.appVersion);
        app_version.setText("Version: "+version);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, whether it came from the first post, a refresh
                // or in-page navigation, so each spinner turn ends here.
                pullToRefresh.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //Do not go outside front-end
                if (isFrontEndUrl(url)) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                } else {
                    // Other URLs go to whatever app handles ACTION_VIEW. If no app handles it, the
                    // exception is caught and the link does nothing.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returns true whether or not an app opened, so the WebView never loads an
                    // outside URL.
                    return true;
                }
            }
        });
        try {
            // Builds an application/x-www-form-urlencoded body; each value is encoded so
            // characters like '&' or '=' in a password can't split fields. For example, an offset
            // of -3 is sent as "gmt_offset_hours=-3".
            String param = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                    + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                    + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                    + "&app_version=" + URLEncoder.encode(version, "UTF-8");
            String url = "https://www.appsite.example/checkout_android/";
            // postUrl sends the body as a POST. The encoded text is all ASCII, so getBytes() gives
            // the same bytes under any common default charset.
            webView.postUrl(LOCAL ? (local_ip + "/checkout_android/") : url, param.getBytes());
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
        }

        // Repeats the first post with the same captured credentials and offset. It reads the
        // version field when the refresh happens, and onPageFinished stops the spinner afterwards.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    String param = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                            + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                            + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                            + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                    String url = "https://www.appsite.example/checkout_android/";
                    webView.postUrl(LOCAL ? (local_ip + "/checkout_android/") : url, param.getBytes());
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    Toast.makeText(MembershipActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Uses the same pattern as the bottom bar: start the target, suppress the animation,
        // finish this activity, and report every item as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_pricing:
                        Intent pricing_intent = new Intent(MembershipActivity.this, PricingActivity.class);
                        startActivity(pricing_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logs:
                        Intent logs_intent = new Intent(MembershipActivity.this, LogsActivity.class);
                        startActivity(logs_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logout:
                        Toast.makeText(MembershipActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MembershipActivity.this);
                        // commit() writes synchronously, so both keys are gone before
                        // LoginActivity starts and reads preferences. Without this, the login
                        // check here would pass again on the next visit.
                        preferences.edit().remove("username").commit();
                        preferences.edit().remove("password").commit();
                        Intent login_intent = new Intent(MembershipActivity.this, LoginActivity.class);
                        startActivity(login_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        Intent stats_intent = new Intent(MembershipActivity.this, BookStatsActivity.class);
                        startActivity(stats_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_historical_stats:
                        Intent historical_intent = new Intent(MembershipActivity.this, HistoricalStatsActivity.class);
                        startActivity(historical_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_author_stats:
                        Intent author_stats_intent = new Intent(MembershipActivity.this, AuthorStatsActivity.class);
                        startActivity(author_stats_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_dashboard:
                        Intent dashboard_intent = new Intent(MembershipActivity.this, DashboardActivity.class);
                        startActivity(dashboard_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_bookshelf:
                        Intent bookshelf_intent = new Intent(MembershipActivity.this, BookshelfActivity.class);
                        startActivity(bookshelf_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_profile:
                        Intent profile_intent = new Intent(MembershipActivity.this, ProfileActivity.class);
                        startActivity(profile_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_setup:
                        Intent setup_intent = new Intent(MembershipActivity.this, CookiesActivity.class);
                        startActivity(setup_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_widget_setup:
                        Intent widget_setup_intent = new Intent(MembershipActivity.this, WidgetSetupActivity.class);
                        startActivity(widget_setup_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_marketplace_stats:
                        Intent marketplace_stats_intent = new Intent(MembershipActivity.this, MarketplaceStatsActivity.class);
                        startActivity(marketplace_stats_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_amazon_followers:
                        Intent amazon_followers_intent = new Intent(MembershipActivity.this, AmazonFollowersActivity.class);
                        startActivity(amazon_followers_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_referral:
                        Intent referral_intent = new Intent(MembershipActivity.this, ReferralActivity.class);
                        startActivity(referral_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_track_reviews:
                        Intent track_reviews_intent = new Intent(MembershipActivity.this, ReviewsActivity.class);
                        startActivity(track_reviews_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_compare_stats:
                        Intent compare_stats_intent = new Intent(MembershipActivity.this, CompareStatsActivity.class);
                        startActivity(compare_stats_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        Intent ads_monitoring_intent = new Intent(MembershipActivity.this, AdsMonitoringActivity.class);
                        startActivity(ads_monitoring_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_custom_expenses:
                        Intent custom_expenses_intent = new Intent(MembershipActivity.this, CustomExpensesActivity.class);
                        startActivity(custom_expenses_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_membership:
                        // Picking this screen's own entry starts a fresh copy and finishes this
                        // one, which reloads the checkout page.
                        Intent membership_intent = new Intent(MembershipActivity.this, MembershipActivity.class);
                        startActivity(membership_intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
                return true;
            }
        });


    }

    /**
     * Decides whether a URL stays in the WebView by its host alone, so scheme and path don't
     * matter.
     */
    private boolean isFrontEndUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URIs with no host, such as "mailto:" or "tel:" links, return false and are handed to
        // other apps.
        if (host == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device language,
        // which matters for letters like 'I' in Turkish.
        host = host.toLowerCase(java.util.Locale.ROOT);
        // The leading dot in endsWith means only real subdomains match. "shop.appsite.example"
        // matches, but "xappsite.example" does not.
        if (host.equals("appsite.example") || host.endsWith(".appsite.example")
                || host.equals("appbackend.example") || host.endsWith(".appbackend.example")) {
            return true;
        }
        // If local_ip has no host, local.getHost() is null and equalsIgnoreCase returns false.
        Uri local = Uri.parse(local_ip);
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-icon press that opens or closes the drawer; everything else
        // falls through to the default handling.
        if(mToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads every requested URL in the same WebView and reports it handled, with no host check.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}

/*
 * Shows a widget setup web page in a WebView, but only when a username and password are saved in
 * the default shared preferences; without them it opens the login screen and closes. onCreate
 * wires a bottom bar and a side drawer whose items each start another screen and finish this one.
 * It then POSTs the stored credentials, the device's current GMT offset in whole hours and the app
 * version as a form body to the portal, or to a local address when the build flag is set.
 * Pull-to-refresh repeats the same POST. Link taps stay in the WebView only for hosts that
 * isPortalUrl accepts; any other link goes to an outside app.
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

public class WidgetSetupActivity extends AppCompatActivity {
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate only when credentials exist, and used by onOptionsItemSelected to open
     * and close the drawer from the home button.
     */
    private ActionBarDrawerToggle mToggle;
    /**
     * When true, both POSTs go to local_ip instead of the public portal.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Used as a URL prefix with "/widget_setup/" appended, and parsed by isPortalUrl for its
     * scheme, host and port, so it is expected to hold a scheme and host with no trailing slash.
     */
    String local_ip = BuildConfig.LOCAL_IP;


    /**
     * Fallback shown in the drawer header and sent as app_version if the package lookup below
     * fails.
     */
    String version="0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and resets every field of the copy to defaults, such
        // as font scale, so this activity's resources ignore those user settings.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        // The override must be applied before any resources are created; ContextThemeWrapper
        // throws IllegalStateException if it is applied later.
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_setup);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Makes menu group 0 non-checkable, so no bottom item looks selected while this screen is
        // shown.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
        // Each handled item starts its screen with no transition animation and finishes this one
        // so the back stack does not grow; an unlisted ID does nothing, yet true is still
        // returned.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_dashboard:
                        Intent intent_dashboard = new Intent(WidgetSetupActivity.this, DashboardActivity.class);
                        startActivity(intent_dashboard);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logs:
                        Intent intent_logs = new Intent(WidgetSetupActivity.this, LogsActivity.class);
                        startActivity(intent_logs);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        Intent intent_ads_monitoring = new Intent(WidgetSetupActivity.this, AdsMonitoringActivity.class);
                        startActivity(intent_ads_monitoring);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        Intent intent_book_stats = new Intent(WidgetSetupActivity.this, BookStatsActivity.class);
                        startActivity(intent_book_stats);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
                return true;
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);
        // Both keys must be present; a saved username with a missing password also sends the user
        // to login.
        if(stored_username != null && stored_password != null) {
            // getOffset at the current instant includes daylight saving, and TimeUnit.convert
            // truncates toward zero, so +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes -3.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));
            //menu navigation pane
            mDrawerLayout = findViewById(R.id.drawerLayout);
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            // syncState draws the drawer icon to match the drawer's current open or closed state.
            mToggle.syncState();
            // Shows the home button on the action bar so its taps reach onOptionsItemSelected and
            // then the toggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //webview
            final WebView webView = findViewById(R.id.webview);
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDomStorageEnabled(true);

            NavigationView nvDrawer = findViewById(R.id.side_nagivation);
            // Marks this screen's own drawer entry as the current one.
            nvDrawer.getMenu().findItem(R.id.action_widget_setup).setChecked(true);


            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner shows from the first load until onPageFinished clears it.
            pullToRefresh.setRefreshing(true);

            try {
                // versionName comes from the installed package; if the lookup fails, version keeps
                // "0.0.0".
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            View headerView = nvDrawer.getHeaderView(0);
            View llHeader = headerView.findViewById(R.id.header);
            TextView tvVersion = llHeader.findViewById(R.id.appVersion);
            tvVersion.setText("Version: "+version);
            // Clears the refresh spinner on every finished page, and decides which link taps stay
            // inside the WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url){
                    pullToRefresh.setRefreshing(false);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load portal pages itself; any other URL
                    // goes to an ACTION_VIEW intent.
                    if (isPortalUrl(url)) {
                        return false;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }});
            try {
                // Each value is URL-encoded as UTF-8 so a character such as "&" in a password
                // becomes "%26" and cannot split the form into extra fields.
                String params = "username="+ URLEncoder.encode(stored_username, "UTF-8")+"&password="+ URLEncoder.encode(stored_password, "UTF-8")+
                        "&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")+"&app_version="+URLEncoder.encode(version, "UTF-8");
                // Default target; LOCAL replaces it with local_ip plus the same path.
                String target_url = "https://www.stats-portal.example/widget_setup/";
                if(LOCAL){
                    target_url = local_ip+"/widget_setup/";
                }
                // postUrl sends params as an application/x-www-form-urlencoded body; after
                // encoding the string is pure ASCII, so getBytes yields the same bytes under any
                // default charset.
                webView.postUrl(target_url, params.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Shown only if building the body fails; in that case the spinner set above is
                // never cleared by onPageFinished.
                Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
            }
            //Pull to load
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        String params = "username="+URLEncoder.encode(stored_username, "UTF-8")+"&password="+ URLEncoder.encode(stored_password, "UTF-8")+
                                "&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")+"&app_version="+URLEncoder.encode(version, "UTF-8");
                        String target_url = "https://www.stats-portal.example/widget_setup/";
                        if(LOCAL){
                            target_url = local_ip+"/widget_setup/";
                        }
                        webView.postUrl(target_url, params.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(WidgetSetupActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Drawer items follow the same start-and-finish pattern as the bottom bar, with a
            // wider set of destinations.
            nvDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_dashboard:
                            Intent intent_dashboard = new Intent(WidgetSetupActivity.this, DashboardActivity.class);
                            startActivity(intent_dashboard);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_bookshelf:
                            Intent intent_bookshelf = new Intent(WidgetSetupActivity.this, BookshelfActivity.class);
                            startActivity(intent_bookshelf);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_book_stats:
                            Intent intent_book_stats = new Intent(WidgetSetupActivity.this, BookStatsActivity.class);
                            startActivity(intent_book_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_marketplace_stats:
                            Intent intent_marketplace_stats = new Intent(WidgetSetupActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent_marketplace_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_author_stats:
                            Intent intent_author_stats = new Intent(WidgetSetupActivity.this, AuthorStatsActivity.class);
                            startActivity(intent_author_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_compare_stats:
                            Intent intent_compare_stats = new Intent(WidgetSetupActivity.this, CompareStatsActivity.class);
                            startActivity(intent_compare_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_historical_stats:
                            Intent intent_historical_stats = new Intent(WidgetSetupActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent_historical_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_ads_monitoring:
                            Intent intent_ads_monitoring = new Intent(WidgetSetupActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent_ads_monitoring);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_track_reviews:
                            Intent intent_track_reviews = new Intent(WidgetSetupActivity.this, ReviewsActivity.class);
                            startActivity(intent_track_reviews);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_amazon_followers:
                            Intent intent_amazon_followers = new Intent(WidgetSetupActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent_amazon_followers);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logs:
                            Intent intent_logs = new Intent(WidgetSetupActivity.this, LogsActivity.class);
                            startActivity(intent_logs);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_pricing:
                            Intent intent_pricing = new Intent(WidgetSetupActivity.this, PricingActivity.class);
                            startActivity(intent_pricing);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_setup:
                            Intent intent_setup = new Intent(WidgetSetupActivity.this, CookiesActivity.class);
                            startActivity(intent_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_membership:
                            Intent intent_membership = new Intent(WidgetSetupActivity.this, MembershipActivity.class);
                            startActivity(intent_membership);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_referral:
                            Intent intent_referral = new Intent(WidgetSetupActivity.this, ReferralActivity.class);
                            startActivity(intent_referral);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_custom_expenses:
                            Intent intent_custom_expenses = new Intent(WidgetSetupActivity.this, CustomExpensesActivity.class);
                            startActivity(intent_custom_expenses);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        // Choosing this screen's own entry starts a fresh copy, which reruns
                        // onCreate and posts the form again.
                        case R.id.action_widget_setup:
                            Intent intent_widget_setup = new Intent(WidgetSetupActivity.this, WidgetSetupActivity.class);
                            startActivity(intent_widget_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_profile:
                            Intent intent_profile = new Intent(WidgetSetupActivity.this, ProfileActivity.class);
                            startActivity(intent_profile);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logout:
                            // Logging out removes both saved keys before opening the login screen,
                            // so a later launch of this activity finds no credentials and goes
                            // straight to login.
                            Toast.makeText(WidgetSetupActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetSetupActivity.this);
                            // commit writes synchronously, so both keys are gone from storage
                            // before LoginActivity starts.
                            prefs.edit().remove("username").commit();
                            prefs.edit().remove("password").commit();
                            Intent intent_logout = new Intent(WidgetSetupActivity.this, LoginActivity.class);
                            startActivity(intent_logout);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    return true;
                }
            });}else {
            // Without saved credentials the activity finishes right away, so back does not return
            // to an empty page; mToggle is left unset in this branch.
            Intent intent = new Intent(WidgetSetupActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap to open or close the drawer; any other item
        // falls through to the default handling.
        if (mToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Accepts a URL whose lowercased host is either listed domain or a subdomain of one, or whose
     * host, port and scheme all match local_ip; any other URL is rejected.
     */
    private boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URLs with no host, such as mailto: links, are rejected and so are handed to an outside
        // app.
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix check means a host that only ends with the same letters,
        // with extra characters glued before the domain name, is not accepted.
        if (host.equals("stats-portal.example") || host.endsWith(".stats-portal.example")
                || host.equals("backup-portal.example") || host.endsWith(".backup-portal.example")) {
            return true;
        }
        // getPort returns -1 when a URL names no port, so a link without a port does not match a
        // local_ip that spells out port 80, since -1 is not 80.
        Uri local = Uri.parse(local_ip);
        // The scheme must also match, so the same local host reached over a different scheme is
        // treated as outside and opened in another app.
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort()
                && local.getScheme() != null && local.getScheme().equalsIgnoreCase(uri.getScheme());
    }
    /**
     * Applies the same rule as the inline client above, but it does not catch
     * ActivityNotFoundException and does not clear the refresh spinner.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isPortalUrl(url)) {
                return false;
            }
            // A link that no installed app can open makes startActivity throw here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }}
}

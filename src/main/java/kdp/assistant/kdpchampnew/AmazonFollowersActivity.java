/*
 * Shows the followers page for the signed-in user inside a WebView and lets the user move to the
 * app's other screens. onCreate first sends the user to LoginActivity if no username or password
 * is stored. Otherwise it sets up the drawer and bottom navigation and posts the stored
 * credentials, UTC offset and app version as a form to the followers endpoint. The pull-to-refresh
 * control shows a spinner until the WebViewClient reports the page finished, and a pull sends the
 * same POST again. Links to the app's own hosts stay in the WebView, while other links open in an
 * external app.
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

public class AmazonFollowersActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Kept as "0.0.0" when the package lookup in onCreate fails, and sent to the server as
     * app_version.
     */
    String version = "0.0.0";
    /**
     * When true, requests go to local_ip instead of the public stats host, and local_ip also
     * counts as an in-app host for link handling.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The override is built from a copy of the incoming configuration and reset to defaults.
        // It must be applied before the base context is attached and resources are read, because
        // the framework rejects an override once resources exist.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amazon_followers);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Makes group 0 non-checkable, so no bottom item appears selected; this screen is not one
        // of the bottom destinations.
        bottomNavigation.getMenu().setGroupCheckable(0, false, true);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.action_dashboard:
                                Intent intent = new Intent(AmazonFollowersActivity.this, DashboardActivity.class);
                                AmazonFollowersActivity.this.startActivity(intent);
                                // Passing 0, 0 turns off the switch animation, and finish()
                                // removes this screen from the back stack, so Back does not return
                                // here. Every navigation case below uses the same pattern.
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_logs:
                                intent = new Intent(AmazonFollowersActivity.this, LogsActivity.class);
                                AmazonFollowersActivity.this.startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_ads_monitoring:
                                intent = new Intent(AmazonFollowersActivity.this, AdsMonitoringActivity.class);
                                AmazonFollowersActivity.this.startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                intent = new Intent(AmazonFollowersActivity.this, BookStatsActivity.class);
                                AmazonFollowersActivity.this.startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                        }
                        return true;
                    }
                });

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String stored_username = sharedPreferences.getString("username", null);
        String stored_password = sharedPreferences.getString("password", null);

        // Either credential missing sends the user to login. The return is required: the code
        // below URL-encodes both values, and URLEncoder.encode throws on null.
        if (stored_username == null || stored_password == null) {
            Intent intent  = new Intent(AmazonFollowersActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;

        }
        // Converting from milliseconds to hours truncates, so a zone at +5:30 (19,800,000 ms)
        // gives 5 and one at -3:30 gives -3. The offset includes daylight saving time in effect
        // now.
        Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

        mDrawerLayout = findViewById(R.id.drawerLayout);
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        mDrawerLayout.addDrawerListener(mToggle);
        // syncState sets the hamburger icon to match the drawer's current open or closed state.
        mToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // The loaded page needs JavaScript and DOM storage. Without them, scripts and localStorage
        // in the page would not run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        NavigationView navigationView = findViewById(R.id.side_nagivation);
        // Marks this screen's entry in the side drawer as the current one.
        navigationView.getMenu().findItem(R.id.action_amazon_followers).setChecked(true);

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        // The spinner starts on before the first POST and is cleared only by onPageFinished.
        pullToRefresh.setRefreshing(true);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        View headerView = navigationView.getHeaderView(0);
        TextView appVersion = headerView.findViewById(R.id.header).findViewById(R.id.appVersion);
        appVersion.setText("Version: " + version);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                // This also runs after a pull-to-refresh reload, so it ends both the first spinner
                // and later ones.
                pullToRefresh.setRefreshing(false);
            }

            // Links outside the app's own hosts open in an external app
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Uses a substring match anywhere in the URL, so any URL containing one of these
                // hosts or the local_ip text counts as in-app. Returning false lets the WebView
                // load the URL in place.
                if ((url.indexOf("stats-service.example") > -1) || (url.indexOf("legacy-backend.example") > -1) || (url.indexOf(local_ip) > -1)){
                    return false;
                }
                else{
                    // An external URL is handed to whatever app handles ACTION_VIEW. If no app can
                    // handle it, the exception is only logged. True is returned in both cases, so
                    // the WebView never loads the link itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        AmazonFollowersActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });

        try {
            String data;
            // Builds an application/x-www-form-urlencoded body. Each value is encoded separately
            // so a password such as "a b&c" becomes "a+b%26c" and cannot split the fields.
            data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                    + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                    + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                    + "&app_version=" + URLEncoder.encode(version, "UTF-8");
            String url = "https://www.stats-service.example/amazon_followers_android/";
            // In a LOCAL build the path is added to local_ip, so local_ip must hold the scheme and
            // host with no trailing slash.
            url = (LOCAL) ? local_ip + "/amazon_followers_android/" : url;
            // The body is already percent-encoded, so it is plain ASCII and the default charset of
            // getBytes does not change it.
            webView.postUrl(url, data.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Only an encoding failure reaches this branch. Network errors are not caught here and
            // appear inside the WebView.
            Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
        }

        // A refresh reposts the credentials, offset and version captured in onCreate. Credentials
        // changed in preferences after this point are not picked up until the activity is created
        // again.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    String data;
                    data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                            + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                            + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                            + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                    String url = "https://www.stats-service.example/amazon_followers_android/";
                    url = (LOCAL) ? local_ip + "/amazon_followers_android/" : url;
                    // POSTing again reloads the page, which triggers onPageFinished and clears the
                    // spinner that the swipe turned on.
                    webView.postUrl(url, data.getBytes());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(AmazonFollowersActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Side drawer navigation. Like the bottom bar, each entry starts its screen without
        // animation and finishes this one.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();

                switch(id){
                    case R.id.action_dashboard:
                        Intent intent = new Intent(AmazonFollowersActivity.this, DashboardActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_amazon_followers:
                        // Choosing the current screen starts a fresh copy of it, which repeats the
                        // login check and the POST.
                        intent = new Intent(AmazonFollowersActivity.this, AmazonFollowersActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logout:
                        Toast.makeText(AmazonFollowersActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AmazonFollowersActivity.this);
                        // commit() writes synchronously, so both keys are gone before
                        // LoginActivity starts. The null check in any later onCreate then sends
                        // the user to login.
                        sharedPreferences.edit().remove("username").commit();
                        sharedPreferences.edit().remove("password").commit();

                        intent = new Intent(AmazonFollowersActivity.this, LoginActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_ads_monitoring:
                        intent = new Intent(AmazonFollowersActivity.this, AdsMonitoringActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_bookshelf:
                        intent = new Intent(AmazonFollowersActivity.this, BookshelfActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_setup:
                        intent = new Intent(AmazonFollowersActivity.this, CookiesActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_membership:
                        intent = new Intent(AmazonFollowersActivity.this, MembershipActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_widget_setup:
                        intent = new Intent(AmazonFollowersActivity.this, WidgetSetupActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_historical_stats:
                        intent = new Intent(AmazonFollowersActivity.this, HistoricalStatsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_custom_expenses:
                        intent = new Intent(AmazonFollowersActivity.this, CustomExpensesActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_track_reviews:
                        intent = new Intent(AmazonFollowersActivity.this, ReviewsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_referral:
                        intent = new Intent(AmazonFollowersActivity.this, ReferralActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_logs:
                        intent = new Intent(AmazonFollowersActivity.this, LogsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_compare_stats:
                        intent = new Intent(AmazonFollowersActivity.this, CompareStatsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_book_stats:
                        intent = new Intent(AmazonFollowersActivity.this, BookStatsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_author_stats:
                        intent = new Intent(AmazonFollowersActivity.this, AuthorStatsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_marketplace_stats:
                        intent = new Intent(AmazonFollowersActivity.this, MarketplaceStatsActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_pricing:
                        intent = new Intent(AmazonFollowersActivity.this, PricingActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.action_profile:
                        intent = new Intent(AmazonFollowersActivity.this, ProfileActivity.class);
                        AmazonFollowersActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
                // Returning true for every item, including ids not handled above, marks the
                // selection as consumed.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the action bar home icon and opens or closes the drawer.
        // Other items fall through to the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same host rule as the inline client in onCreate, but startActivity is not
     * wrapped here. A link that no installed app can open throws ActivityNotFoundException.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if ((url.indexOf("stats-service.example") > -1) || (url.indexOf("legacy-backend.example") > -1) || (url.indexOf(local_ip) > -1)){
                return false;
            }
            else{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AmazonFollowersActivity.this.startActivity(intent);
                return true;
            }
        }
    }
}

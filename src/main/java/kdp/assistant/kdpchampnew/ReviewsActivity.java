/*
 * Shows a web page of review data in a WebView for a user whose username and password are saved in
 * default shared preferences, and routes the bottom bar and side drawer to other screens. onCreate
 * reads the saved credentials; if either is missing it opens the login screen and finishes.
 * Otherwise it wires the drawer toggle, WebView and pull-to-refresh, then waits for the Firebase
 * instance ID task before posting credentials, the local GMT offset, the token and the app version
 * to the reviews endpoint. Later pull-to-refresh posts reuse the same fields, and each navigation
 * choice starts its target screen and finishes this one.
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ReviewsActivity extends AppCompatActivity {
    /**
     * Set only in the branch where saved credentials exist; onOptionsItemSelected forwards taps to
     * mToggle.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Stays empty unless the instance ID task succeeds, in which case the posted body carries an
     * empty fcm_token value.
     */
    String FCM_token = "";
    /**
     * Build flag that picks between the local server prefix and the public URL for every post in
     * this class.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    /**
     * Used both as the URL prefix in local mode and as a substring that marks a URL as allowed to
     * load inside the WebView.
     */
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Shown in the drawer header and sent as app_version; keeps this default if the package lookup
     * fails.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the device configuration and resets every field to defaults, so resources for
        // this activity resolve against a default configuration rather than the device's values
        // such as font scale; the override has to be applied before the resources are first used.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);


        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        Menu menu = bottomNavigationView.getMenu();

        // Group 0 is made non-checkable so no bottom item is shown as selected while this screen
        // is open.
        menu.setGroupCheckable(0,  false, true);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {


                        // Each handled item opens its screen with no transition animation and
                        // finishes this activity so screens do not pile up on the back stack;
                        // unlisted ids do nothing but still return true.
                        switch (item.getItemId()){
                            case R.id.action_dashboard:
                                Intent intent_dashboard = new Intent(ReviewsActivity.this, DashboardActivity.class);
                                startActivity(intent_dashboard);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_logs:
                                Intent intent_logs = new Intent(ReviewsActivity.this, LogsActivity.class);
                                startActivity(intent_logs);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_ads_monitoring:
                                Intent intent_ads_monitoring = new Intent(ReviewsActivity.this, AdsMonitoringActivity.class);
                                startActivity(intent_ads_monitoring);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_book_stats:
                                Intent intent_book_stats = new Intent(ReviewsActivity.this, BookStatsActivity.class);
                                startActivity(intent_book_stats);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                        }




                        return true;
                    }
                }
        );

        // Read once here and captured as finals by the first-load and refresh callbacks below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReviewsActivity.this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        // Both keys must be present; an empty stored string still passes this check.
        if (stored_username != null && stored_password != null){

            // The current offset from UTC in milliseconds is truncated to whole hours toward zero,
            // e.g. +5:30 is 19,800,000 ms and gives 5, while -3:30 gives -3.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle ties the action bar home button to the drawer; syncState draws the
            // indicator for the drawer's current open or closed state.
            mToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.string.open,R.string.close );
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView = findViewById(R.id.webview);

            WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are both off by default in a WebView, so they are
            // switched on for the loaded page.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);


            final NavigationView navigationView = findViewById(R.id.side_nagivation);
            Menu drawerMenu = navigationView.getMenu();
            // Marks the reviews entry as checked so the drawer shows it as the current screen.
            MenuItem current_item = drawerMenu.findItem(R.id.action_track_reviews);
            current_item.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);

            // The spinner is shown before any request and is cleared only in onPageFinished, so it
            // stays visible until the first post has loaded.
            pullToRefresh.setRefreshing(true);

            // On lookup failure the stack trace is printed and version keeps its default.
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The version label lives inside the drawer's first header view.
            final TextView tv = navigationView.getHeaderView(0).findViewById(R.id.header).findViewById(R.id.appVersion);
            tv.setText("Version: " + version);


            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clears the spinner after any page load, whether it came from the first post,
                    // a refresh or a link inside the page.
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {


                    // A plain substring match anywhere in the URL: URLs containing either portal
                    // host name or the local server address return false and load inside the
                    // WebView.
                    if (url.indexOf("statsportal.example") > -1 || url.indexOf("statsbackend.example") > -1 || url.indexOf(local_ip) > -1 ) {
                        return false;
                    }
                    // otherwise allow the OS to handle it
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Any other URL is handed to an external app; if none can open it the error is
                    // only logged, and returning true still keeps the WebView from loading it.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                }

            });

            // The first load waits until the instance ID task completes, successful or not, so the
            // token is included whenever it can be obtained.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // getResult is read only after success; on failure FCM_token keeps its
                            // previous value.
                            if (task.isSuccessful()) {
                                // Get new Instance ID token
                                FCM_token = task.getResult().getToken();
                            }


                            try {

                                // Every value is URL-encoded as UTF-8 and joined into a form body,
                                // e.g.
                                // username=a%40b.com&password=...&gmt_offset_hours=-3&fcm_token=&app_version=...
                                // when no token was obtained.
                                String urlParameters = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" +URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&fcm_token=" + URLEncoder.encode(FCM_token, "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");


                                String remoteURL = "https://www.statsportal.example/reviews_android/";

                                String localURL = local_ip + "/reviews_android/";


                                // In local mode the path is appended to local_ip instead of the
                                // public HTTPS URL.
                                String url = (LOCAL) ? localURL : remoteURL;

                                // postUrl loads the server's response to this POST into the
                                // WebView; after URL encoding the body is plain ASCII, so the
                                // default charset used by getBytes does not change it.
                                webView.postUrl(url, urlParameters.getBytes());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(ReviewsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });






            // A pull re-posts the same form; FCM_token is read at pull time, so a refresh before
            // the instance ID callback has run sends it empty.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {




                    try {

                        String urlParameters = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" +URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&fcm_token=" + URLEncoder.encode(FCM_token, "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");


                        String remoteURL = "https://www.statsportal.example/reviews_android/";

                        String localURL = local_ip + "/reviews_android/";


                        String url = (LOCAL) ? localURL : remoteURL;

                        webView.postUrl(url, urlParameters.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(ReviewsActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Every drawer choice starts a new activity and finishes this one, including the
            // reviews entry, which therefore recreates this screen and posts the form again.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    switch (item.getItemId()){

                        case R.id.action_dashboard:
                            Intent intent_dashboard = new Intent(ReviewsActivity.this, DashboardActivity.class);
                            startActivity(intent_dashboard);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_setup:
                            Intent intent_setup = new Intent(ReviewsActivity.this, CookiesActivity.class);
                            startActivity(intent_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_book_stats:
                            Intent intent_book_stats = new Intent(ReviewsActivity.this, BookStatsActivity.class);
                            startActivity(intent_book_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_bookshelf:
                            Intent intent_bookshelf = new Intent(ReviewsActivity.this, BookshelfActivity.class);
                            startActivity(intent_bookshelf);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_author_stats:
                            Intent intent_author_stats = new Intent(ReviewsActivity.this, AuthorStatsActivity.class);
                            startActivity(intent_author_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_amazon_followers:
                            Intent intent_amazon_followers = new Intent(ReviewsActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent_amazon_followers);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_marketplace_stats:
                            Intent intent_marketplace_stats = new Intent(ReviewsActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent_marketplace_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_historical_stats:
                            Intent intent_historical_stats = new Intent(ReviewsActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent_historical_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_compare_stats:
                            Intent intent_compare_stats = new Intent(ReviewsActivity.this, CompareStatsActivity.class);
                            startActivity(intent_compare_stats);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_custom_expenses:
                            Intent intent_custom_expenses = new Intent(ReviewsActivity.this, CustomExpensesActivity.class);
                            startActivity(intent_custom_expenses);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_ads_monitoring:
                            Intent intent_ads_monitoring = new Intent(ReviewsActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent_ads_monitoring);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_widget_setup:
                            Intent intent_widget_setup = new Intent(ReviewsActivity.this, WidgetSetupActivity.class);
                            startActivity(intent_widget_setup);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_pricing:
                            Intent intent_pricing = new Intent(ReviewsActivity.this, PricingActivity.class);
                            startActivity(intent_pricing);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_referral:
                            Intent intent_referral = new Intent(ReviewsActivity.this, ReferralActivity.class);
                            startActivity(intent_referral);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_membership:
                            Intent intent_membership = new Intent(ReviewsActivity.this, MembershipActivity.class);
                            startActivity(intent_membership);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_profile:
                            Intent intent_profile = new Intent(ReviewsActivity.this, ProfileActivity.class);
                            startActivity(intent_profile);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_track_reviews:
                            Intent intent_track_reviews = new Intent(ReviewsActivity.this, ReviewsActivity.class);
                            startActivity(intent_track_reviews);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logs:
                            Intent intent_logs = new Intent(ReviewsActivity.this, LogsActivity.class);
                            startActivity(intent_logs);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        // Logout removes both saved credentials with synchronous commits before
                        // opening the login screen, so the credential check here and on the splash
                        // screen sends later launches to login.
                        case R.id.action_logout:
                            Toast.makeText(ReviewsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ReviewsActivity.this);
                            sharedPreferences.edit().remove("username").commit();
                            sharedPreferences.edit().remove("password").commit();
                            Intent intent_logout = new Intent(ReviewsActivity.this, LoginActivity.class);
                            startActivity(intent_logout);
                            overridePendingTransition(0, 0);
                            finish();
                            break;


                    }
                    // Returning true marks the selection as handled, including ids not listed
                    // above.
                    return true;
                }
            });


        }else{

            // Without both credentials none of the views, listeners or mToggle are set up; the
            // activity finishes right after starting the login screen.
            startActivity(new Intent(ReviewsActivity.this, LoginActivity.class));
            finish();

        }




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home-button taps are consumed by the toggle to open or close the drawer; any other item
        // falls through to the default handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same in-app host rule as the anonymous client in onCreate, but calls
     * startActivity without catching a missing handler and logs a debug line first.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.indexOf("statsportal.example") > -1 || url.indexOf("statsbackend.example") > -1 || url.indexOf(local_ip) > -1) {
                return false;
            }
            Log.d("here", "hereeee");
            // otherwise allow the OS to handle it
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;

        }
    }
}

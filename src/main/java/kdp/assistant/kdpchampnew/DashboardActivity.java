/*
 * Runs the main dashboard screen. Each start bumps a saved launch counter and sends users with no
 * stored credentials to the login screen. Otherwise it loads the web dashboard into a WebView by
 * POSTing the stored credentials, time-zone offset, push token and app version as a form body.
 * That POST waits for an asynchronous Firebase token lookup, and pull-to-refresh sends the same
 * POST again. The bottom bar and side drawer replace this activity with the chosen screen, and
 * every 40th start asks the Play review API for an in-app review.
 */
package kdp.assistant.kdpchampnew;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DashboardActivity extends AppCompatActivity {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    /**
     * Starts empty and is only filled when the Firebase lookup succeeds, so a failed lookup posts
     * an empty fcm_token value.
     */
    String FCM_token = "";
    private SharedPreferences.Editor editor;
    /**
     * Persisted launch count, read from the "counter" preference and incremented before use, so
     * the very first start yields 1, not 0.
     */
    private int totalCount;
    /**
     * Build-time switch: when true, the dashboard is loaded from local_ip instead of the public
     * host, and reviews go through the testing review manager.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    String version = "0.0.0";

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.equals("app-portal.example") || host.endsWith(".app-portal.example")
                || host.equals("app-legacy.example") || host.endsWith(".app-legacy.example")) {
            return true;
        }
        // Fallback for local builds: host, port and scheme must all equal those of local_ip.
        // Uri.getPort() gives -1 when no port is written, so both URLs must either omit the port
        // or name the same one. A null scheme in local_ip rejects everything.
        Uri local = Uri.parse(local_ip);
        return host.equalsIgnoreCase(local.getHost()) && uri.getPort() == local.getPort()
                && local.getScheme() != null && local.getScheme().equalsIgnoreCase(uri.getScheme());
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("herrreer", url);
            if (isAppUrl(url)) {
                return false;
            }else{
                Log.d("here", "hereeee");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }

    /**
     * Copies the incoming configuration and resets it to defaults before installing it as an
     * override. User-level settings such as font scale then do not reach this activity's
     * resources. The override has to be applied before the base context is attached and its
     * resources are first used.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Notification permission only exists as a runtime permission from Android 13 on, so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String stored_username = sharedPref.getString("username", null);
        String stored_password = sharedPref.getString("password", null);
        editor = sharedPref.edit();
        // The counter defaults to 0 when absent. commit() writes synchronously, so the new value
        // is saved before the review check below reads totalCount.
        totalCount = sharedPref.getInt("counter", 0);
        totalCount++;
        editor.putInt("counter", totalCount);
        editor.commit();
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // The item is selected before the listener is attached, so this call does not fire the
        // listener. Otherwise the dashboard case would relaunch this activity on every create.
        bottomNav.setSelectedItemId(R.id.action_dashboard);
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Each case starts the target screen, turns off the transition animation
                        // and finishes this one, so screens replace each other rather than
                        // stacking. The dashboard case recreates this activity, which runs
                        // onCreate again and bumps the counter.
                        switch (item.getItemId()) {
                            case R.id.action_ads_monitoring:
                                Intent ads_monitoring_intent = new Intent(DashboardActivity.this, AdsMonitoringActivity.class);
                                startActivity(ads_monitoring_intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_dashboard:
                                Intent dashboard_intent = new Intent(DashboardActivity.this, DashboardActivity.class);
                                startActivity(dashboard_intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                Intent book_stats_intent = new Intent(DashboardActivity.this, BookStatsActivity.class);
                                startActivity(book_stats_intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_logs:
                                Intent logs_intent = new Intent(DashboardActivity.this, LogsActivity.class);
                                startActivity(logs_intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                        }
                        return true;
                    }
                });

        // Defaults to true, so the welcome dialog appears until showStartDialog stores false.
        Boolean first_start = sharedPref.getBoolean("first_start", true);

        // Ask for a review on every 40th start
        if(this.totalCount % 40 == 0){
            // The check runs before the credential check, so starts that redirect to login also
            // count toward the 40. Exceptions thrown while building the review manager or request
            // are logged and swallowed. Failures of the asynchronous request itself are only seen
            // by its listener.
            try{
                activateReviewInfo();
            }catch(Exception e){
                Log.d("Error", "Could not initiate activateReviewInfo");
            }

        }
        // Missing either value counts as logged out. finish() removes this screen so back does not
        // return to an empty dashboard.
        if (stored_username == null || stored_password == null) {
            Intent login_intent = new Intent(this, LoginActivity.class);
            startActivity(login_intent);
            finish();
        } else{
            if (first_start) {
                showStartDialog();
            }
            // Converts the current zone offset in milliseconds to whole hours, truncating toward
            // zero. For example, +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3, so half-hour
            // zones lose their fraction.
            Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle listens to drawer open and close events. syncState sets its icon to match
            // the drawer's current state.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            // Shows the home button, whose presses reach onOptionsItemSelected and are handed to
            // the drawer toggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            WebView webview = findViewById(R.id.webview);
            WebSettings webSettings = webview.getSettings();
            // The dashboard page needs JavaScript and DOM storage. Without them, scripts and web
            // storage are not available to the page.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);



            NavigationView navView = findViewById(R.id.side_nagivation);
            navView.getMenu().findItem(R.id.action_dashboard).setChecked(true);

            // If the package lookup fails, version keeps its "0.0.0" default, and that value is
            // both shown and posted.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The version label lives in the drawer's first header view, not in the activity
            // layout.
            View headerView = navView.getHeaderView(0);
            View header = headerView.findViewById(R.id.header);
            TextView version_holder = header.findViewById(R.id.appVersion);
            version_holder.setText("Version: "+version);
            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // Shows the refresh spinner from the start. onPageFinished below clears it once the
            // first dashboard POST has loaded.
            pullToRefresh.setRefreshing(true);

            // Replaces any default client. Pages inside the app's hosts load in the WebView, while
            // all other links are handed to an outside app.
            webview.setWebViewClient(new WebViewClient() {

                @Override

                public void onPageFinished(WebView view, String url) {

                    // Also fires after each pull-to-refresh load, which is what stops the spinner
                    // started by the swipe.
                    pullToRefresh.setRefreshing(false);

                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself.
                    if (isAppUrl(url)) {
                        return false;
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no installed app can open the URL, the exception is printed and the
                        // page stays where it was. Returning true still tells the WebView not to
                        // load it.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });

            // The token lookup is asynchronous, and the dashboard is only loaded from its
            // completion callback. Both the success and the failure path post the page, so a
            // failed lookup still shows the dashboard.
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            try {
                                // Each value is URL-encoded, so a username such as "a b&c" becomes
                                // "a+b%26c" and cannot break the form fields. gmt_offset_hours is
                                // sent as a signed whole number such as "-3".
                                String queryString = "username=" + URLEncoder.encode(stored_username, "UTF-8") +"&password="+URLEncoder.encode(stored_password, "UTF-8") +"&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&fcm_token="+URLEncoder.encode(FCM_token, "UTF-8")+"&app_version="+ URLEncoder.encode(version, "UTF-8");
                                String iframeUrl = "https://www.app-portal.example/dashboard_android/";
                                if(LOCAL){
                                    iframeUrl = local_ip + "/dashboard_android/";
                                }
                                // postUrl sends the bytes as a POST form body. After URL-encoding
                                // the string is plain ASCII, so the default charset used by
                                // getBytes does not change it.
                                webview.postUrl(iframeUrl, queryString.getBytes());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(DashboardActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                            }
                            return;
                        }

                        // Get new Instance ID token
                        FCM_token = task.getResult().getToken();
                        Log.d("FCM TOKEN", FCM_token);
                        try {

                            // Same body as the failure branch, but it carries the fetched token.
                            // The three copies of this query in onCreate must be changed together,
                            // or a refresh will post different fields from the first load.
                            String queryString = "username=" + URLEncoder.encode(stored_username, "UTF-8") +"&password="+URLEncoder.encode(stored_password, "UTF-8") +"&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&fcm_token="+URLEncoder.encode(FCM_token, "UTF-8")+"&app_version="+ URLEncoder.encode(version, "UTF-8");
                            String iframeUrl = "https://www.app-portal.example/dashboard_android/";
                            if(LOCAL){
                                iframeUrl = local_ip + "/dashboard_android/";
                            }
                            webview.postUrl(iframeUrl, queryString.getBytes());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Toast.makeText(DashboardActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                        }

                    }
                });

            // A swipe re-posts the same form to the same URL. It uses the token held in FCM_token
            // at that moment, which stays empty if the swipe comes before the Firebase callback.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    try {
                        String queryString = "username=" + URLEncoder.encode(stored_username, "UTF-8") +"&password="+URLEncoder.encode(stored_password, "UTF-8") +"&gmt_offset_hours="+URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&fcm_token="+URLEncoder.encode(FCM_token, "UTF-8")+"&app_version="+ URLEncoder.encode(version, "UTF-8");
                        String iframeUrl = "https://www.app-portal.example/dashboard_android/";
                        if(LOCAL){
                            iframeUrl = local_ip + "/dashboard_android/";
                        }
                        webview.postUrl(iframeUrl, queryString.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(DashboardActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Every drawer item except logout opens its screen the same way the bottom bar does:
            // start the screen, no animation, finish this one. Items with no matching case do
            // nothing but are still reported as handled.
            navView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Intent intent;
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                intent = new Intent(DashboardActivity.this, DashboardActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_book_stats:
                                intent = new Intent(DashboardActivity.this, BookStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_ads_monitoring:
                                intent = new Intent(DashboardActivity.this, AdsMonitoringActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_logs:
                                intent = new Intent(DashboardActivity.this, LogsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_author_stats:
                                intent = new Intent(DashboardActivity.this, AuthorStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_historical_stats:
                                intent = new Intent(DashboardActivity.this, HistoricalStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_compare_stats:
                                intent = new Intent(DashboardActivity.this, CompareStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_widget_setup:
                                intent = new Intent(DashboardActivity.this, WidgetSetupActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_profile:
                                intent = new Intent(DashboardActivity.this, ProfileActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_bookshelf:
                                intent = new Intent(DashboardActivity.this, BookshelfActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_referral:
                                intent = new Intent(DashboardActivity.this, ReferralActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_track_reviews:
                                intent = new Intent(DashboardActivity.this, ReviewsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_setup:
                                intent = new Intent(DashboardActivity.this, CookiesActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_pricing:
                                intent = new Intent(DashboardActivity.this, PricingActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_amazon_followers:
                                intent = new Intent(DashboardActivity.this, AmazonFollowersActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_marketplace_stats:
                                intent = new Intent(DashboardActivity.this, MarketplaceStatsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_custom_expenses:
                                intent = new Intent(DashboardActivity.this, CustomExpensesActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.action_membership:
                                intent = new Intent(DashboardActivity.this, MembershipActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                            // Clears the stored credentials and goes to login. Any later
                            // DashboardActivity start then also redirects to login via the null
                            // check in onCreate.
                            case R.id.action_logout:
                                Toast.makeText(DashboardActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
                                // Removing either key would be enough to trigger the login
                                // redirect. Each remove is committed synchronously before the
                                // login screen starts.
                                sharedPref.edit().remove("username").commit();
                                sharedPref.edit().remove("password").commit();
                                intent = new Intent(DashboardActivity.this, LoginActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                                finish();
                                break;
                        }
                        return true;
                    }
                });
        }
    }

    /**
     * Requests ReviewInfo asynchronously and, only if the request succeeds, launches the review
     * flow from its callback. A failed request ends silently, and reviewInfo keeps its earlier
     * value.
     */
    void activateReviewInfo() {
        if(LOCAL){
            // The testing manager from the Play review library answers without contacting the
            // store, so local builds can run the whole path without a real review dialog.
            reviewManager = new FakeReviewManager(getApplicationContext());
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                 // We can get the ReviewInfo object
                    reviewInfo = task.getResult();
                    startReviewFlow();
                }
            });

        }else{
            // The real manager decides on its own whether a dialog is actually shown, so a
            // successful flow does not mean the user saw a prompt.
            reviewManager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                 // We can get the ReviewInfo object
                    reviewInfo = task.getResult();
                    startReviewFlow();
                }
            });
        }
    }

    /**
     * Called only from the request callback once reviewInfo is set. The null check also guards
     * direct calls made before any request has succeeded.
     */
    void startReviewFlow() {
        if(reviewInfo != null){
            // Completion is only logged. The Task reports that the flow ended, not whether a
            // review was written.
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> {
                // The flow has finished.
                Log.d("review", "review done!");
            });
        }

    }

    /**
     * Shows the one-time welcome dialog. It also stores first_start=false, so onCreate does not
     * show it again.
     */
    private void showStartDialog() {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(Html.fromHtml("<span style=\"color: #454bac;\">Welcome Author!</span>"))
            .setMessage(Html.fromHtml("We are really glad to have you on-board!<br>In order for KDP Champ to synchronize with your Amazon KDP account, you will need to submit your KDP cookies in the `Submit your cookies` tab.<br><b>Tutorial can be found <a href=\"https://www.app-portal.example/android_tutorial/\">here</a></b><br><span style=\"color: red;\">*</span> Please note that your cookies are <b>NOT</b> shared with anyone and they are only used to display the stats to you.")).setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create();
            // The dialog's message view and buttons only exist once it is shown. That is why the
            // link handling and button colour are applied after show(), not on the builder.
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message))
            .setMovementMethod(LinkMovementMethod.getInstance());

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#454bac"));
            editor = sharedPref.edit();
            // The flag is cleared as soon as the dialog appears, not when "Got it!" is pressed.
            // Dismissing it with back or a rotation still counts as seen.
            editor.putBoolean("first_start", false);
            editor.commit();
    }
    /**
     * Lets the drawer toggle handle the home button first. Returning true stops any other handling
     * of that press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

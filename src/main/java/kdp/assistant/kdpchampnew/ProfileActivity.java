/*
 * Shows the signed-in user's profile page from the server inside a WebView, framed by bottom
 * navigation, a side drawer and pull-to-refresh. onCreate reads the stored username and password
 * from the default SharedPreferences. If either is missing, it sends the user to LoginActivity.
 * Otherwise it wires up the navigation views, then POSTs the credentials, the device's GMT offset
 * in hours and the app version as a form body to the profile endpoint, and pulling down repeats
 * the same POST. Every navigation choice starts another activity and finishes this one; logout
 * first deletes both stored credentials.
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

public class ProfileActivity extends AppCompatActivity {
    /**
     * When true, the request goes to local_ip plus "/profile_android/" instead of the remote
     * profile URL, for both the first load and every refresh.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Used as the base URL when LOCAL is set, and also as one of the substrings that keep a link
     * inside the WebView.
     */
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Stays "0.0.0" if the package lookup below fails; whatever value it holds is shown in the
     * drawer header and sent as app_version.
     */
    String version = "0.0.0";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The device configuration is copied and then reset to defaults, so the activity's
        // resources use the default configuration (for example a font scale of 1) rather than the
        // user's settings.
        Configuration originalConfiguration = newBase.getResources().getConfiguration();
        Configuration overrideConfiguration = new Configuration(originalConfiguration);
        overrideConfiguration.setToDefaults();
        // Must happen before the activity's resources are first created, which is why it runs in
        // attachBaseContext before the superclass call.
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Setup bottom navigation
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // No bottom item is shown as checked on this page
        Menu menu = bottomNavigationView.getMenu();
        // Group 0 is made non-checkable (the third argument keeps it exclusive), so no bottom tab
        // is highlighted while the profile page is open.
        menu.setGroupCheckable(0, false, true);
        bottomNavigationView.
                setOnNavigationItemSelectedListener
                        (new BottomNavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(MenuItem item) {
                                // Each known item starts its activity with no transition animation
                                // and finishes this one, so Back does not return here; an unknown
                                // id does nothing but is still reported as handled.
                                switch (item.getItemId()) {
                                    case R.id.action_dashboard:
                                        Intent intentDashboardActivity = new Intent(ProfileActivity.this, DashboardActivity.class );
                                        startActivity(intentDashboardActivity);
                                        overridePendingTransition(0, 0);
                                        finish();
                                        break;
                                    case R.id.action_book_stats:
                                        Intent intentBookStatsActivity = new Intent(ProfileActivity.this, BookStatsActivity.class );
                                        startActivity(intentBookStatsActivity);
                                        overridePendingTransition(0, 0);
                                        finish();
                                        break;
                                    case R.id.action_ads_monitoring:
                                        Intent intentAdsMonitoringActivity = new Intent(ProfileActivity.this, AdsMonitoringActivity.class );
                                        startActivity(intentAdsMonitoringActivity);
                                        overridePendingTransition(0, 0);
                                        finish();
                                        break;
                                    case R.id.action_logs:
                                        Intent intentLogsActivity = new Intent(ProfileActivity.this, LogsActivity.class );
                                        startActivity(intentLogsActivity);
                                        overridePendingTransition(0, 0);
                                        finish();
                                        break;
                                }
                                return true;
                            }
                        });

        // Get username and password from shared preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A null default means a missing key fails the check below and leads to the login screen.
        final String stored_username = sharedPrefs.getString("username", null);
        final String stored_password = sharedPrefs.getString("password", null);

        if (stored_username != null && stored_password != null) {
            // get GMT offset in hours
            TimeZone tz = TimeZone.getDefault();
            // getOffset includes daylight saving at the current instant, and the conversion
            // truncates toward zero: +5:30 is 19,800,000 ms, which becomes 5, and -3:30 becomes
            // -3.
            final Long gmt_offset_hours = TimeUnit.HOURS.convert(tz.getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            // Navigation drawer
            mDrawerLayout = findViewById(R.id.drawerLayout);
            // The toggle listens to the drawer so its icon tracks the open state; syncState sets
            // the icon to match the drawer's current state.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            // Shows the action bar's home button; its taps reach onOptionsItemSelected, where the
            // toggle opens or closes the drawer.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // WebView for this page
            final WebView webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            // The profile page needs JavaScript and DOM storage, which are off by default in a
            // WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Side navigation
            final NavigationView side_nagivation = findViewById(R.id.side_nagivation);
            Menu side_menu = side_nagivation.getMenu();
            MenuItem nav_item = side_menu.findItem(R.id.action_profile);
            // Marks Profile as the current entry in the side menu.
            nav_item.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
            // The spinner shows from the start and is cleared only by onPageFinished in the client
            // below.
            pullToRefresh.setRefreshing(true);

            // Get app version to show in the navigation header
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            View headerview = side_nagivation.getHeaderView(0);
            View header = headerview.findViewById(R.id.header);
            TextView appVersion = header.findViewById(R.id.appVersion);
            // The header is at index 0 of the NavigationView's header views.
            appVersion.setText("Version: " + version);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs for the first load, for each refresh and for any in-WebView navigation,
                    // so every finished page clears the spinner.
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    // if the host is not one of our local hosts, assume external url, open in browser and don't open in webview
                    if (url.indexOf("webportal.example") > -1 || url.indexOf("legacyportal.example") > -1 || url.indexOf(local_ip) > -1) {
                        // Returning false lets the WebView load the URL itself.
                        return false;
                    } else {
                        // Any other URL goes to whichever app handles ACTION_VIEW, usually the
                        // browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        // True is returned even when no app was found, so the WebView never loads
                        // these URLs.
                        return true;
                    }
                }

            });

            // If username and password in shared preferences, load the page
            try {
                // URLEncoder produces a form-urlencoded body: spaces become '+', and an offset of
                // -3 becomes "-3". After encoding, every character is ASCII, so getBytes gives the
                // same bytes whatever the default charset is.
                String params = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                String url = "https://www.webportal.example/profile_android/";
                // When LOCAL is set, the remote address is dropped and local_ip supplies the base.
                url = LOCAL ? local_ip +  "/profile_android/" : url;
                // postUrl sends the body as a POST and replaces the current page with the
                // response.
                webView.postUrl(url, params.getBytes());
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch exists to satisfy the
                // checked exception; it still shows a toast.
                e.printStackTrace();
                Toast toast = Toast.makeText(this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG);
                toast.show();
            }

            // If pulled, update content
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // Rebuilds the same body from the values captured in onCreate: the
                        // credentials and offset are fixed when the page opens, while version is
                        // read from the field at refresh time.
                        String params = "username=" + URLEncoder.encode(stored_username, "UTF-8") + "&password=" + URLEncoder.encode(stored_password, "UTF-8") + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8") + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                        String url = "https://www.webportal.example/profile_android/";
                        url = LOCAL ? local_ip + "/profile_android/" : url;
                        // The reload eventually triggers onPageFinished, which ends the refresh
                        // spinner started by the pull gesture.
                        webView.postUrl(url, params.getBytes());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(ProfileActivity.this, "Something went wrong. Try again and check your internet connection!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });

            // Side navigation drawer Click Event handler
            side_nagivation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // As with the bottom bar, each entry starts its activity without animation and
                    // finishes this one; unmatched ids are ignored but still return true.
                    int id = item.getItemId();
                    switch (id) {
                        case R.id.action_amazon_followers:
                            Intent intentAmazonFollowersActivity = new Intent(ProfileActivity.this, AmazonFollowersActivity.class );
                            startActivity(intentAmazonFollowersActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_widget_setup:
                            Intent intentWidgetSetupActivity = new Intent(ProfileActivity.this, WidgetSetupActivity.class );
                            startActivity(intentWidgetSetupActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_dashboard:
                            Intent intentDashboardActivity = new Intent(ProfileActivity.this, DashboardActivity.class );
                            startActivity(intentDashboardActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_book_stats:
                            Intent intentBookStatsActivity = new Intent(ProfileActivity.this, BookStatsActivity.class );
                            startActivity(intentBookStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_author_stats:
                            Intent intentAuthorStatsActivity = new Intent(ProfileActivity.this, AuthorStatsActivity.class );
                            startActivity(intentAuthorStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_historical_stats:
                            Intent intentHistoricalStatsActivity = new Intent(ProfileActivity.this, HistoricalStatsActivity.class );
                            startActivity(intentHistoricalStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_compare_stats:
                            Intent intentCompareStatsActivity = new Intent(ProfileActivity.this, CompareStatsActivity.class );
                            startActivity(intentCompareStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_marketplace_stats:
                            Intent intentMarketplaceStatsActivity = new Intent(ProfileActivity.this, MarketplaceStatsActivity.class );
                            startActivity(intentMarketplaceStatsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_ads_monitoring:
                            Intent intentAdsMonitoringActivity = new Intent(ProfileActivity.this, AdsMonitoringActivity.class );
                            startActivity(intentAdsMonitoringActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_pricing:
                            Intent intentPricingActivity = new Intent(ProfileActivity.this, PricingActivity.class );
                            startActivity(intentPricingActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_membership:
                            Intent intentMembershipActivity = new Intent(ProfileActivity.this, MembershipActivity.class );
                            startActivity(intentMembershipActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_setup:
                            // The setup entry opens CookiesActivity.
                            Intent intentCookiesActivity = new Intent(ProfileActivity.this, CookiesActivity.class );
                            startActivity(intentCookiesActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_bookshelf:
                            Intent intentBookshelfActivity = new Intent(ProfileActivity.this, BookshelfActivity.class );
                            startActivity(intentBookshelfActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_custom_expenses:
                            Intent intentCustomExpensesActivity = new Intent(ProfileActivity.this, CustomExpensesActivity.class );
                            startActivity(intentCustomExpensesActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_track_reviews:
                            Intent intentReviewsActivity = new Intent(ProfileActivity.this, ReviewsActivity.class );
                            startActivity(intentReviewsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_profile:
                            // Choosing Profile again relaunches this activity, which reruns
                            // onCreate and reloads the page with a fresh POST.
                            Intent intentProfileActivity = new Intent(ProfileActivity.this, ProfileActivity.class );
                            startActivity(intentProfileActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_referral:
                            Intent intentReferralActivity = new Intent(ProfileActivity.this, ReferralActivity.class );
                            startActivity(intentReferralActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logout:
                            // The two keys are removed and committed synchronously before
                            // LoginActivity starts, so any screen that reads them afterwards finds
                            // null and goes back to login.
                            Toast toast = Toast.makeText(ProfileActivity.this, "Logging out", Toast.LENGTH_SHORT);
                            toast.show();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                            sharedPreferences.edit().remove("username").commit();
                            sharedPreferences.edit().remove("password").commit();
                            Intent intentLoginActivity = new Intent(ProfileActivity.this, LoginActivity.class );
                            startActivity(intentLoginActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                        case R.id.action_logs:
                            Intent intentLogsActivity = new Intent(ProfileActivity.this, LogsActivity.class );
                            startActivity(intentLogsActivity);
                            overridePendingTransition(0, 0);
                            finish();
                            break;
                    }
                    return true;
                }
            });
        } else {
            // Without stored credentials, none of the views above are wired up; the user goes
            // straight to login and this activity finishes, using the default transition.
            Intent intentLoginActivity = new Intent(this, LoginActivity.class );
            startActivity(intentLoginActivity);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button tap to open or close the drawer; any other
        // item goes to the default handling.
        if(mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same host rule as the client installed in onCreate: URLs containing either
     * portal host or local_ip load in the WebView, and any other URL is sent to another app via
     * ACTION_VIEW.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // if the host is not one of our local hosts, assume external url, open in browser and don't open in webview
            if (url.indexOf("webportal.example") > -1 || url.indexOf("legacyportal.example") > -1 || url.indexOf(local_ip) > -1) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true stops the WebView from loading the external URL itself.
                return true;
            }
        }
    }

}

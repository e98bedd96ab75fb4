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
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    String FCM_token = "";
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    String version = "0.0.0";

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
        setContentView(R.layout.activity_reviews);


        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        Menu menu = bottomNavigationView.getMenu();

        menu.setGroupCheckable(0,  false, true);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {


                        switch (item.getItemId()){
                            case R.id.action_dashboard:
                                Intent intent = new Intent(ReviewsActivity.this, DashboardActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_logs:
                                Intent intent2 = new Intent(ReviewsActivity.this, LogsActivity.class);
                                startActivity(intent2);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_ads_monitoring:
                                Intent intent3 = new Intent(ReviewsActivity.this, AdsMonitoringActivity.class);
                                startActivity(intent3);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                            case R.id.action_book_stats:
                                Intent intent4 = new Intent(ReviewsActivity.this, BookStatsActivity.class);
                                startActivity(intent4);
                                overridePendingTransition(0, 0);
                                finish();
                                break;

                        }




                        return true;
                    }
                }
        );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReviewsActivity.this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        if (stored_username != null && stored_password != null){

            final Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            Log.d("gmt_offset_hours", Long.toString(gmt_offset_hours));

            mDrawerLayout = findViewById(R.id.drawerLayout);
            mToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.string.open,R.string.close );
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final WebView webView = findViewById(R.id.webview);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);


            final NavigationView navigationView = findViewById(R.id.side_nagivation);
            Menu drawerMenu = navigationView.getMenu();
            MenuItem current_item = drawerMenu.findItem(R.id.action_track_reviews);
            current_item.setChecked(true);

            final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);

            pullToRefresh.setRefreshing(true);

            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            final TextView tv = navigationView.getHeaderView(0).findViewById(R.id.header).findViewById(R.id.appVersion);
            tv.setText("Version: " + version);


            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    pullToRefresh.setRefreshing(false);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {


                    if (url.indexOf("statsportal.example") > -1 || url.indexOf("statsbackend.example") > -1 || url.indexOf(local_ip) > -1 ) {
                        return false;
                    }
                    // otherwise allow the OS to handle it
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                }

            });

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (task.isSuccessful()) {
                                // Get new Instance ID token
                                FCM_token = task.getResult().getToken();
                            }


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

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    switch (item.getItemId()){

                        case R.id.action_dashboard:
                            Intent intent = new Intent(ReviewsActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_setup:
                            Intent intent2 = new Intent(ReviewsActivity.this, CookiesActivity.class);
                            startActivity(intent2);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_book_stats:
                            Intent intent3 = new Intent(ReviewsActivity.this, BookStatsActivity.class);
                            startActivity(intent3);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_bookshelf:
                            Intent intent4 = new Intent(ReviewsActivity.this, BookshelfActivity.class);
                            startActivity(intent4);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_author_stats:
                            Intent intent5 = new Intent(ReviewsActivity.this, AuthorStatsActivity.class);
                            startActivity(intent5);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_amazon_followers:
                            Intent intent6 = new Intent(ReviewsActivity.this, AmazonFollowersActivity.class);
                            startActivity(intent6);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_marketplace_stats:
                            Intent intent7 = new Intent(ReviewsActivity.this, MarketplaceStatsActivity.class);
                            startActivity(intent7);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_historical_stats:
                            Intent intent8 = new Intent(ReviewsActivity.this, HistoricalStatsActivity.class);
                            startActivity(intent8);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_compare_stats:
                            Intent intent9 = new Intent(ReviewsActivity.this, CompareStatsActivity.class);
                            startActivity(intent9);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_custom_expenses:
                            Intent intent10 = new Intent(ReviewsActivity.this, CustomExpensesActivity.class);
                            startActivity(intent10);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_ads_monitoring:
                            Intent intent11 = new Intent(ReviewsActivity.this, AdsMonitoringActivity.class);
                            startActivity(intent11);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_widget_setup:
                            Intent intent12 = new Intent(ReviewsActivity.this, WidgetSetupActivity.class);
                            startActivity(intent12);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_pricing:
                            Intent intent13 = new Intent(ReviewsActivity.this, PricingActivity.class);
                            startActivity(intent13);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_referral:
                            Intent intent14 = new Intent(ReviewsActivity.this, ReferralActivity.class);
                            startActivity(intent14);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_membership:
                            Intent intent15 = new Intent(ReviewsActivity.this, MembershipActivity.class);
                            startActivity(intent15);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_profile:
                            Intent intent16 = new Intent(ReviewsActivity.this, ProfileActivity.class);
                            startActivity(intent16);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_track_reviews:
                            Intent intent17 = new Intent(ReviewsActivity.this, ReviewsActivity.class);
                            startActivity(intent17);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logs:
                            Intent intent18 = new Intent(ReviewsActivity.this, LogsActivity.class);
                            startActivity(intent18);
                            overridePendingTransition(0, 0);
                            finish();
                            break;

                        case R.id.action_logout:
                            Toast.makeText(ReviewsActivity.this, "Logging out", Toast.LENGTH_SHORT).show();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ReviewsActivity.this);
                            sharedPreferences.edit().remove("username").commit();
                            sharedPreferences.edit().remove("password").commit();
                            Intent intent19 = new Intent(ReviewsActivity.this, LoginActivity.class);
                            startActivity(intent19);
                            overridePendingTransition(0, 0);
                            finish();
                            break;


                    }
                    return true;
                }
            });


        }else{

            startActivity(new Intent(ReviewsActivity.this, LoginActivity.class));
            finish();

        }




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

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

/*
 * Fetches custom stats for the home-screen widget and draws them into its RemoteViews.
 * getCustomStats reads the stored credentials and builds the same form body the activities post:
 * username, password, UTC offset in whole hours and app version. It then sends the body with a
 * Volley POST to the custom_stats_widget endpoint. When the response arrives, the "data" object
 * either fills the title, gross, ad spend and net fields or hides them and shows a premium-only
 * warning. The result is then pushed to the given widget id through AppWidgetManager. All work
 * goes through the Context passed in, not through this class's own activity context.
 */
package kdp.assistant.kdpchampnew;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCalls extends AppCompatActivity {

    /**
     * Overwritten with the package versionName on each call. If the lookup fails, it keeps its
     * last value.
     */
    String version = "0.0.0";
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    private SharedPreferences.Editor editor;

    /**
     * Returns right away with the JSONObject held in json_data[0] at that moment. The request
     * finishes later on Volley's callback. At that point the listener replaces the array slot and
     * updates the widget, but that later object does not reach the caller.
     */
    public JSONObject getCustomStats(final Context context, final AppWidgetManager appWidgetManager,final int appWidgetId) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();

        String stored_username = sharedPreferences.getString("username", null);
        String stored_password = sharedPreferences.getString("password", null);

        // The offset is truncated to whole hours. For example, +5:45 becomes 5.
        Long gmt_offset_hours = TimeUnit.HOURS.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A one-element array lets the anonymous listener replace the object; a captured local
        // variable must be effectively final.
        final JSONObject[] json_data = {new JSONObject()};
        // No network call is made without both credentials, and the widget is left as it is.
        if (stored_username == null || stored_password == null) {
            return json_data[0];
        }
        else{
            String url;
            final String data;
            try {
                data = "username=" + URLEncoder.encode(stored_username, "UTF-8")
                                    + "&password=" + URLEncoder.encode(stored_password, "UTF-8")
                                    + "&gmt_offset_hours=" + URLEncoder.encode(Long.toString(gmt_offset_hours), "UTF-8")
                                    + "&app_version=" + URLEncoder.encode(version, "UTF-8");
                url = "https://www.stats-service.example/custom_stats_widget/";
                // In LOCAL builds local_ip supplies the scheme and host, so it must not end with a
                // slash.
                url = (LOCAL) ? local_ip + "/custom_stats_widget/" : url;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return json_data[0];
            }

            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_widget);

            // A new queue is created on each call. Both listeners stop it after the single
            // request, which ends its worker threads.
            RequestQueue MyRequestQueue = Volley.newRequestQueue(context);
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    MyRequestQueue.stop();
                    try {
                        // A missing "data" key or any of the fields read below throws
                        // JSONException. That skips updateAppWidget, so the widget keeps its
                        // previous content.
                        JSONObject responseObject = new JSONObject(response);
                        json_data[0] = responseObject.getJSONObject("data");
                        // An empty data object skips both branches, but updateAppWidget still
                        // runs. The widget then gets the freshly inflated layout with its default
                        // visibility.
                        if(!responseObject.getJSONObject("data").toString().equals("{}")){
                            // show_content true fills the three values as the server's strings,
                            // with no local formatting. False hides every stat field and the
                            // divider and shows only the premium warning.
                            if (json_data[0].getBoolean("show_content")){
                                views.setViewVisibility(R.id.widget_custom_title, View.VISIBLE);
                                views.setTextViewText(R.id.widget_custom_title, json_data[0].getString("widget_title"));
                                views.setViewVisibility(R.id.widget_custom_gross_label, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_custom_gross_value, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_custom_net_royalties_label, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_custom_net_royalties_value, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_custom_ad_spend_label, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_custom_ad_spend_value, View.VISIBLE);
                                views.setViewVisibility(R.id.line, View.VISIBLE);
                                views.setViewVisibility(R.id.warning, View.INVISIBLE);
                                views.setTextViewText(R.id.widget_custom_gross_value, json_data[0].getString("gross_royalties"));
                                views.setTextViewText(R.id.widget_custom_ad_spend_value, json_data[0].getString("ad_spend"));
                                views.setTextViewText(R.id.widget_custom_net_royalties_value, json_data[0].getString("net_royalties"));
                            } else{
                                views.setViewVisibility(R.id.widget_custom_title, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_gross_label, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_gross_value, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_net_royalties_label, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_net_royalties_value, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_ad_spend_label, View.INVISIBLE);
                                views.setViewVisibility(R.id.widget_custom_ad_spend_value, View.INVISIBLE);
                                views.setViewVisibility(R.id.warning, View.VISIBLE);
                                views.setTextViewText(R.id.warning, "Widget available only for Premium users");
                                views.setViewVisibility(R.id.line, View.INVISIBLE);
                            }
                        }
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            new JSONObject(sharedPreferences.getString("widget_custom_data", "{}"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a timeout or HTTP error the queue is stopped and the widget is not
                    // updated.
                    MyRequestQueue.stop();
                }
            }) {
                @Override
                public byte[] getBody() {
                    return data.getBytes();
                }
            };
            // Each attempt waits up to 25,000 ms, then Volley's default retry count and backoff
            // multiplier apply.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyRequestQueue.add(MyStringRequest);
            return json_data[0];
        }
    }

}

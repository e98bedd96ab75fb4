/*
 * Shows a splash layout and, on each start, decides where to go next. With a saved username and
 * password and a connected network it posts them to a login-check endpoint through Volley, opening
 * the dashboard only when the body equals the exact success text and the login screen otherwise.
 * Without credentials or without a network it waits 1.5 seconds on a Handler and then opens the
 * login screen. onStop removes the pending Handler callback, so a splash stopped before the delay
 * ends does not launch the login screen later.
 */
package kdp.assistant.kdpchampnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class Splash extends Activity
{
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;
    /**
     * Owns the delayed login launch so onStop can cancel it.
     */
    private final Handler handler = new Handler();
    @Override
    protected void attachBaseContext(Context newBase) {
        // Same default-configuration override as the other activities, applied before the base
        // context is attached.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);


    }

    // Checks for an active network connection and warns the user if there is none
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, or one that is not both connected and available, shows a toast as
        // a side effect and returns false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        } else {
            Toast.makeText(getApplicationContext(), "Internet not available, Cross check your internet connectivity and try again", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    protected void onStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String stored_username = prefs.getString("username", null);
        final String stored_password = prefs.getString("password", null);

        // isOnline is evaluated last, so the offline toast only appears when both credentials are
        // saved.
        if(stored_username != null && stored_password != null && isOnline())
        {
            // A new queue is created on every start; each response listener stops it once an
            // answer arrives.
            final RequestQueue queue = Volley.newRequestQueue(Splash.this);

            String remoteURL = "https://www.statsportal.example/verify_login/";
            String localURL = this.local_ip + "/verify_login/";

            // Local mode appends the path to the build's local address instead of the public HTTPS
            // URL.
            String url = (LOCAL) ? localURL : remoteURL;

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            queue.stop();
                            // Only an exact, case-sensitive match of the response body opens the
                            // dashboard; any other text is shown as a toast and leads to the login
                            // screen.
                            if(response.equals("Login successful!"))
                            {
                                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                                startActivity(new Intent(Splash.this, DashboardActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            }else{

                                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                                startActivity(new Intent(Splash.this, LoginActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    String errorMsg = error.getMessage();

                    // Volley errors such as timeouts can carry no message, so a toast is shown
                    // only for a non-empty one; the login screen opens either way.
                    if(errorMsg != null && !errorMsg.isEmpty() )
                    {
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                    startActivity(new Intent(Splash.this, LoginActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();





                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these pairs as a form-encoded POST body.
                    Map<String, String>  params = new HashMap<>();
                    params.put("username", stored_username);
                    params.put("password", stored_password);

                    return params;
                }

            };

            // Each attempt may take up to 25 seconds, with Volley's default retry count and
            // backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    25000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            queue.add(stringRequest);


        }else{

            // This method will be executed once the timer is over
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    // Go to the login screen
                    Intent i = new Intent(Splash.this, LoginActivity.class);
                    // Runs 1500 ms after onStart unless onStop has removed it first.
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, 1500);
        }

        // Activity requires super.onStart to be called before this method returns; here it runs
        // after the branch has queued its work.
        super.onStart();


    }

    @Override
    protected void onStop() {
        // Passing null removes every pending callback and message on this handler, cancelling the
        // delayed login launch.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

}

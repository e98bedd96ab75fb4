/*
 * Logs the user in by POSTing the username and password from the form to a verify_login endpoint
 * with Volley, after first checking that a network is connected. Only the exact reply "Login
 * successful!" counts as success: both values are then saved in the default shared preferences,
 * which other screens read to decide whether a login exists, and the dashboard opens in place of
 * this screen. Any other reply or error is shown as a toast. While a request is pending, the
 * button is hidden behind a spinner. The public View-taking methods are click handlers with the
 * signature layout onClick attributes need.
 */
package kdp.assistant.kdpchampnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    /**
     * When LOCAL is true, login requests go to local_ip instead of the public endpoint.
     */
    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resets the configuration to defaults before the base context is attached, the same way
        // the stats screen does.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        TextView t = findViewById(R.id.tcs);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms text is HTML from a string resource; LinkMovementMethod makes its links
        // respond to taps.
        t.setText(Html.fromHtml(getResources().getString(R.string.login_terms_and_conditions)));

    }

    /**
     * Returns true only when an active network exists and is both connected and available;
     * otherwise it shows a toast as a side effect and returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        Toast.makeText(getApplicationContext(), "Internet not available, Cross check your internet connectivity and try again", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Opens the password reset page in whatever app handles ACTION_VIEW for web links.
     */
    public void forgot_password(View v){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.statsportal.example/forgot_password/"));
        startActivity(i);
    }

    public void go_to_pricing(View v){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.statsportal.example/pricing/"));
        startActivity(i);
    }

    public void sendMessage(View v) {
        // The offline check shows its own toast, so nothing else is needed here before returning.
        if(!isOnline()){
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A new queue is made on every tap and stopped in whichever callback runs.
        final RequestQueue queue = Volley.newRequestQueue(this);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        final Button login_button = findViewById(R.id.button_send);
        final ProgressBar spinner = findViewById(R.id.spinner);

        // Hiding the button while the request is pending stops a second tap from sending another
        // login.
        spinner.setVisibility(View.VISIBLE);
        login_button.setVisibility(View.GONE);

        final SharedPreferences.Editor edit = prefs.edit();

        String url = LOCAL ? local_ip + "/verify_login/" : "https://www.statsportal.example/verify_login/";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // Success depends on an exact string match, so any other body, including
                        // an error text from the server, is shown to the user as it arrives.
                        if(response.equals("Login successful!")){
                            // Saves what is in the fields when the reply arrives. The synchronous
                            // commit finishes before DashboardActivity starts, so that screen
                            // finds the stored login.
                            edit.putString("username",username.getText().toString());
                            edit.putString("password",password.getText().toString());
                            edit.commit();

                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                            startActivity(intent);

                            spinner.setVisibility(View.GONE);
                            login_button.setVisibility(View.VISIBLE);
                            LoginActivity.this.finish();
                        }
                        else{
                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                            spinner.setVisibility(View.GONE);
                            login_button.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // Volley errors such as timeouts can carry no message, so a toast appears
                        // only when there is text; the button comes back either way.
                        String errorMsg= error.getMessage();
                        if (errorMsg != null && !errorMsg.isEmpty()) {
                            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        spinner.setVisibility(View.GONE);
                        login_button.setVisibility(View.VISIBLE);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams(){
                // Volley calls this when building the POST body and form-encodes these pairs.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username.getText().toString());
                params.put("password", password.getText().toString());

                return params;
            }
        };

        // The first attempt waits 25,000 ms; with Volley's default of one retry and a backoff
        // multiplier of 1, the retry waits 25,000 + 25,000 × 1 = 50,000 ms, so a failure can take
        // about 75 seconds to show.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(postRequest);
    }

    /**
     * Registration opens on top without finishing this screen, so Back returns to the login form.
     */
    public void clicked_to_register(View view) {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition( 0, 0);
    }
}

/*
 * Registration screen: register checks connectivity, hides the send button behind a spinner and
 * posts the username and password as a form with Volley. Success is recognised only by one exact
 * reply text, after which the login is stored in the default shared preferences and the dashboard
 * opens; any other reply or a failure brings the button back. Each call builds its own request
 * queue, which both callbacks stop.
 */
package kdp.assistant.kdpchampnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class RegisterActivity extends AppCompatActivity {

    Boolean LOCAL = BuildConfig.LOCAL;
    String local_ip = BuildConfig.LOCAL_IP;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The same configuration reset as in CookiesActivity: resources use default settings
        // instead of the device's.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setToDefaults();
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
    }

    /**
     * Reads the active network's NetworkInfo; no active network, or one that is not connected or
     * not available, shows a toast and returns false.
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

    public void register(View v) {
        if(!isOnline()){
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One queue per call; stopping it in either callback leaves it idle once its single
        // request is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        final Button register_button = findViewById(R.id.button_send);
        final ProgressBar spinner = findViewById(R.id.spinner);

        // Hiding the button while the request runs keeps a second tap from sending another
        // registration; both callbacks show it again.
        spinner.setVisibility(View.VISIBLE);
        register_button.setVisibility(View.GONE);

        String url = LOCAL ? local_ip + "/register/" : "https://www.statsportal.example/register/";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        // Only this exact text counts as success; any other reply is just shown in
                        // the toast above and the form stays on screen.
                        if(response.equals("Registration successful!")){
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("username", username.getText().toString());
                            edit.putString("password", password.getText().toString());
                            // commit writes before the dashboard starts, so that screen finds the
                            // saved login; the fields are read again here, so they hold whatever
                            // the form shows when the reply arrives.
                            edit.commit();

                            startActivity(new Intent(RegisterActivity.this, DashboardActivity.class));
                            RegisterActivity.this.finish();
                        }
                        spinner.setVisibility(View.GONE);
                        register_button.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        String eri = error.getMessage();
                        // Volley errors such as timeouts may carry no message; then only the
                        // spinner and button are reset, with no toast.
                        if (eri != null && !eri.isEmpty()) {
                            Toast.makeText(getApplicationContext(), eri, Toast.LENGTH_LONG).show();
                        }
                        spinner.setVisibility(View.GONE);
                        register_button.setVisibility(View.VISIBLE);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username.getText().toString());
                params.put("password", password.getText().toString());

                return params;
            }
        };

        // A 25,000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(postRequest);
    }
}

/*
 * Lets the user log in to or out of a cloud account and shows which state the app is in.
 * onCreateView fills the fields from the credentials stored in the application object and shows
 * the logged-in layout when that object holds a non-empty token. login() reads the message view's
 * visibility to pick a branch. With the message hidden it checks the fields, shows a progress
 * dialog and starts ConnectToCloud. Otherwise it clears the stored credentials, the device counts
 * and the token. ConnectToCloud posts the credentials, stores the returned token and counts in the
 * same application object, and switches the layout on the UI thread.
 */
package talnerex.cbw.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.R;

public class CBWCloudSetupFragment extends Fragment
{
    /**
     * Application-wide state shared with other screens: stored credentials, session token, device
     * counts and tutorial progress.
     */
    AppDelegate delegate;
    /**
     * Created in login() and dismissed by ConnectToCloud after a success, an IOException or a
     * JSONException.
     */
    ProgressDialog progress;
    EditText username;
    EditText password;
    LinearLayout account_info;
    /**
     * Its visibility also serves as the login state that login() tests.
     */
    TextView message;
    Button login, signup;
    ControlByWebActivity activity;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a ControlByWebActivity; any other host throws
        // ClassCastException here.
        activity = (ControlByWebActivity)getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity.updateTitle("RelayHub.Online", false);
        delegate = (AppDelegate)activity.getApplicationContext();
        // Without this the fragment would not receive the home item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.cbw_cloud_setup_fragment, container, false);
        username = (EditText)v.findViewById(R.id.cbw_cloud_email);
        password = (EditText)v.findViewById(R.id.cbw_cloud_password);
        login = (Button)v.findViewById(R.id.cbw_cloud_login);
        signup = (Button)v.findViewById(R.id.signup);
        account_info = (LinearLayout)v.findViewById(R.id.cbw_account_info);
        message = (TextView)v.findViewById(R.id.message);
        // Prefilled from the stored values, which are empty strings after a logout.
        username.setText(delegate.getCBWCloudUsername());
        password.setText(delegate.getCBWCloudPassword());
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });
        signup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri = Uri.parse("https://api.relayhub.example");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        //If already logged on, disable logging in again.
        if(delegate.token != null && !delegate.token.equals(""))
        {
            // A token that is neither null nor "" counts as logged in; showing the message makes
            // the button take login()'s logout branch.
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            message.setText(String.format("Logged in as %s.  Your devices will now be automatically synced between your RelayHub.Online account and this app.", delegate.getCBWCloudUsername()));
            login.setText(R.string.logout);
        }
        
        // Opening this view while the tutorial is at step 2 moves it to step 3, once per view
        // creation.
        if(delegate.tutorial == true && delegate.currentStep == 2)
        {
            delegate.currentStep++;
        }
        return v;
    }

    private void login()
    {
        // The message visibility is the login state. GONE means logged out, so the button submits
        // credentials. Any other visibility takes the logout branch.
        if(message.getVisibility() == View.GONE)
        {
            // Only fully empty fields are rejected; a field holding just spaces passes.
            if(username.getText().toString().equals("") || password.getText().toString().equals(""))
            {
                Toast.makeText(delegate, "Missing Information", Toast.LENGTH_SHORT).show();
                return;
            }
            progress = new ProgressDialog(activity);
            progress.setTitle("Connecting");
            progress.setMessage("Wait while connecting...");
            progress.show();
            // execute() returns at once, so the next two lines store the credentials before the
            // server answers, whatever the outcome; the success text later reads the username back
            // from the delegate.
            new ConnectToCloud().execute(username.getText().toString(), password.getText().toString());
            delegate.setCBWCloudUsername(username.getText().toString());
            delegate.setCBWCloudPassword(password.getText().toString());
        }
        else
        {
            // Logout restores the entry fields and sets the token to "", which onCreateView also
            // treats as logged out.
            username.setVisibility(View.VISIBLE);
            password.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            delegate.setCBWCloudUsername("");
            delegate.setCBWCloudPassword("");
            delegate.cbwMaxDevices = 0;
            delegate.cbwDevicesCount = 0;
            delegate.token = "";
            login.setText(R.string.login);
        }
    }

        /**
         * Takes the username as params[0] and the password as params[1], and returns "0" on
         * success or "1" after an IOException or a JSONException.
         */
        private class ConnectToCloud extends AsyncTask<String, String, String>
        {
            @Override
            protected String doInBackground(String... params)
            {
                int err = 0;
                HttpsURLConnection conn = null;
                try
                {
                    URL url = new URL(getString(R.string.cloud_address) + "/app/login");
                    conn = (HttpsURLConnection) url.openConnection();
                    // The connect wait is bounded to 5 s and the wait for the response to 15 s.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    // Form-encoded body; for example the username "a b" and the password "x&y" are
                    // sent as "username=a+b&password=x%26y".
                    writer.write("username=" + URLEncoder.encode(params[0], "UTF-8") + "&password=" + URLEncoder.encode(params[1], "UTF-8"));
                    // Flushing before the streams close pushes the buffered text to the
                    // connection.
                    writer.flush();
                    writer.close();
                    out.close();
                    // getOutputStream already opened the connection, so this call has no further
                    // effect.
                    conn.connect();
                    // For an HTTP error status getInputStream throws an IOException, so a rejected
                    // request ends in the IOException branch.
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // Only the first line is read, so the whole JSON reply must be on one line.
                    String str = r.readLine();
                    r.close();
                    // Text that is not JSON, or a missing key below, throws JSONException and
                    // shows the incorrect-credentials toast.
                    JSONObject obj = new JSONObject(str);
                    delegate.token = obj.getString("token");
                    delegate.cbwDevicesCount = obj.getInt("devices_count");
                    delegate.cbwMaxDevices = obj.getInt("max_devices");
                    progress.dismiss();
                    // View changes are posted to the UI thread because doInBackground runs off it.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Produces the same logged-in layout as onCreateView, so the button
                            // now takes the logout branch.
                            username.setVisibility(View.GONE);
                            password.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                            login.setText(R.string.logout);
                            message.setText(String.format("Logged in as %s.  Your devices will now be automatically synced between your RelayHub.Online account and this app.", delegate.getCBWCloudUsername()));
                            Toast.makeText(activity, "Successfully connected to your account.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                catch(IOException e)
                {
                    // Covers a connection failure, a timeout or an error status.
                    progress.dismiss();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Keeping the message hidden leaves login() in its login branch for
                            // the next attempt.
                            message.setVisibility(View.GONE);
                            Toast.makeText(activity, "Error connecting to RelayHub.Online Or Incorrect Username or password.", Toast.LENGTH_LONG).show();
                        }
                    });
                    err = 1;
                }
                catch(JSONException e)
                {
                    progress.dismiss();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            message.setVisibility(View.GONE);
                            Toast.makeText(activity, "Incorrect Username or Password.", Toast.LENGTH_LONG).show();
                        }
                    });
                    err = 1;
                }
                finally
                {
                    // conn is still null when the URL or the connection could not be created.
                    if(conn != null)
                    {
                        conn.disconnect();
                    }
                }

                // Formats err as "0" or "1".
                return String.format(Locale.getDefault(), "%d", err);
            }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the host activity with a slide-right transition.
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Shows the devices registered to the user's cloud account that are not yet saved locally, and
 * lets the user pick some to add. onCreateView starts the ConnectToCloud task, which runs in the
 * background. That task logs in with the delegate's cloud credentials, fetches and AES-decrypts
 * the device list, and collects unsaved devices as Unit objects. onPostExecute then hands those
 * Units to CloudDeviceAdapter. Tapping a row toggles it in the shared selected list, which the
 * adapter reads to show check marks. The Add menu item turns each selected Unit into a Device and
 * stores it through the delegate's device data controller.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.FindCloudDevicesActivity;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

public class FindCloudDevicesFragment extends Fragment {

    FindCloudDevicesActivity activity;

    CloudDeviceAdapter adapter;
    AppDelegate delegate;
    ProgressDialog progress;

    ArrayList<Unit> selected;
    Unit last;

    ListView listView;

    private DeviceDataController deviceDataController;
    private ArrayList<ComponentDataController> compDataControllers;

    private Context context;

    private Integer UDP_PORT = 65431;

    public String HEADER = "ControlByWeb";

    Runnable runnable;
    Handler helloHandler;

    /**
     * Maps the numeric model code reported by the cloud to a display name by array position. Blank
     * entries are positions with no name. A reported code must lie within the array's length, or
     * the lookups here, in getView and in the add loop throw.
     */
    private String[] MODELS = new String[] {"", "WebRelay", "WebRelay Dual X-301", "WebRelay Quad",
            "X-310", "WebRelay 10", "WebRelay 10 Plus", "Five-Input Module", "Temperature Module", "X-300 (Temperature Monitor)",
            "Analog Module", "X-320 Web-Enabled Instrumentation", "X-320M Meteorological Station Controller", "WebSwitch",
            "WebSwitch Plus", "X-332", "X-11s", "X-12s", "X-13s-K", "X-13s-J", "X-14s",
            "X-15s", "X-16s", "X-17s", "X-WR-2R1-2I", "X-315", "X-600M", "X-300 (Thermostat)", "WebRelay Quad", "", "", "", "", "",
            "X-317 Analog Output Module", "SP-FTD1", "XW-110B", "XW-111B", "SmartStorm Irrigation Controller", "X-18s", "X-19s", "X-20s",
            "XW-210I", "XW-110P-B", "XW-111P-B", "XW-112", "X-410", "LC-420MD1", "X-400", "X-420", "X-418", "X-405", "X-430", "X-406",
            "X-408", "X-404", "X-407"};

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Created in onCreate rather than onCreateView, so selections survive recreation of the
        // view while the fragment lives.
        selected = new ArrayList<Unit>();
    }

    /**
     * Number of new devices found by the last ConnectToCloud run. It is reset when doInBackground
     * starts and checked in onPostExecute to choose the "no devices" message.
     */
    int count = 0;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.find_cloud_devices_fragment, container, false);
        activity = (FindCloudDevicesActivity) getActivity();
        delegate = (AppDelegate) activity.getApplicationContext();
        deviceDataController = delegate.getDeviceDataController();
        listView = (ListView) rootView.findViewById(R.id.cloud_device_list);
        // The adapter starts empty and gets its rows only when ConnectToCloud finishes.
        adapter = new CloudDeviceAdapter(activity, new ArrayList<Unit>());

        new ConnectToCloud().execute("Test");

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Unit unit = adapter.units.get(i);
                // contains and remove use Unit.equals, so selection is keyed on the serial number
                // (mac) rather than on object identity.
                if(selected.contains(unit)){
                    selected.remove(unit);
                    adapter.notifyDataSetChanged();
                } else {
                    selected.add(unit);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setDivider(getResources().getDrawable(R.drawable.device_divider_two));
        listView.setDividerHeight(1);

        if(delegate.tutorial){
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float width = metrics.widthPixels;
            float height = metrics.heightPixels;

            int x = (int) width/2;
            // A zero-height target at the horizontal centre of the screen's top edge, used only to
            // anchor the tutorial text.
            Rect bounds = new Rect(x,0, x+5, 0);
            TapTargetView.showFor(activity, TapTarget.forBounds(bounds,
                    "Select a device by clicking on it.\n\nDevices with a check mark next to them will be added to your device list when you click 'Add'.").dimColor(R.color.black).tintTarget(false).transparentTarget(true), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    // Clicking the tutorial target clears the current device and opens
                    // AddComponentsActivity, instead of selecting a row.
                    delegate.setCurrentDevice(null);

                    Intent addIntent = new Intent(activity, AddComponentsActivity.class);
                    addIntent.putExtra("title", R.string.add_device_title);

                    startActivity(addIntent);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                    view.dismiss(true);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.find_cloud_devices_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        delegate = (AppDelegate) activity.getApplicationContext();

        switch (item.getItemId()){
            case android.R.id.home:

                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                break;
            case R.id.menu_add:
                // Each selected Unit becomes a saved Device with connection type 1, the cloud
                // unique id and the serial as its mac. setAddress is called before the device is
                // stored.
                for(Unit device : selected){
                    String mac = device.mac;

                    String name = MODELS[device.model];

                    if(name.length() > 7){
                        // Model names longer than 7 characters are cut to their first 6. For
                        // example, "WebRelay Quad" becomes "WebRel", while "X-600M" (6 characters)
                        // is kept whole.
                        name = name.substring(0,6);
                    }

                    // Takes the last 8 characters of the serial, so the serial must be at least 8
                    // long.
                    String last6 = mac.substring(mac.length() - 8, mac.length());

                    // A cloud name of 4 or more characters is kept. Shorter names are replaced by
                    // the short model name, a comma and the serial tail. For example, serial
                    // "00AABBCCDDEE" on a WebRelay gives "WebRel,BBCCDDEE".
                    device.name = device.name.length() > 3 ? device.name : name + "," + last6;

                    Device newDevice = new Device(device.name, MODELS[device.model], "","", device.password, device.cpassword, "");
                    newDevice.connType = 1;
                    newDevice.uniqueid = device.uniqueID;

                    newDevice.mac = device.mac;

                    newDevice.setAddress(delegate);

                    delegate.getDeviceDataController().addDevice(newDevice);
                }

                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                // Set after finish so the screen returning to the foreground can tell that devices
                // were added.
                delegate.addedDevice = true;

                break;
            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(resultCode){
            case Activity.RESULT_OK:
                // On success the unit held in last is marked selected and flagged as having had
                // setup sent. Cancellation changes nothing.
                selected.add(last);
                last.setupSent = true;
                adapter.notifyDataSetChanged();
                break;
            case Activity.RESULT_CANCELED:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class CloudDeviceAdapter extends BaseAdapter{
        Unit unitAtIndex;
        LayoutInflater vi;
        private ArrayList<Unit> units;

        private CloudDeviceAdapter(FindCloudDevicesActivity activity, ArrayList<Unit> units){
            vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.units = units;
        }

        @Override
        public int getCount(){
            return units.size();
        }

        @Override
        public Object getItem(int i){
            return units.get(i);
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup parent){
            // Rows are bound fresh on every call. Views are recycled through the ViewHolder stored
            // in the tag, so each field must be set on every pass to overwrite the previous row's
            // values.
            unitAtIndex = units.get(i);
            ViewHolder viewHolder = new ViewHolder();
            if(v == null){
                v = vi.inflate(R.layout.network_device_list_item, parent, false); //list item is inflated here
                viewHolder.modelText = (TextView) v.findViewById(R.id.model_text);
                viewHolder.macText = (TextView) v.findViewById(R.id.mac_text);
                viewHolder.ipText = (TextView) v.findViewById(R.id.ip_text);
                viewHolder.check = (ImageView) v.findViewById(R.id.checkmark);
                viewHolder.waiting = (ProgressBar) v.findViewById(R.id.waiting);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            // The progress spinner is hidden in both branches. Only the check mark's visibility
            // follows selection.
            if(selected.contains(unitAtIndex)) {
                viewHolder.check.setVisibility(View.VISIBLE);
                viewHolder.waiting.setVisibility(View.GONE);
            } else {
                viewHolder.check.setVisibility(View.INVISIBLE);
                viewHolder.waiting.setVisibility(View.GONE);
            }

            if(viewHolder.modelText != null){
                viewHolder.modelText.setText(MODELS[unitAtIndex.model]);
            }

            if(viewHolder.macText != null){
                viewHolder.macText.setText(unitAtIndex.mac);
            }

            if(viewHolder.ipText != null){
                viewHolder.ipText.setText(unitAtIndex.ip);
            }

            return v;

        }

        private class ViewHolder{
            TextView modelText;
            TextView ipText;
            TextView macText;

            ImageView check;
            ProgressBar waiting;
        }
    }

    /**
     * One cloud device offered for adding. Only name, model, mac, uniqueID, the two passwords and
     * the cloud flags are filled by ConnectToCloud.
     */
    private class Unit{
        Boolean DHCP;
        Boolean DHCPConn;
        String name;
        int model;
        String mac;
        int portS;
        Boolean portSet;
        Boolean IPV4;
        String ip;
        int port;
        Boolean wifiAPMode;
        String uniqueID;
        String password;
        String cpassword;
        Boolean CBWCloud;
        Boolean CBWCloudConn;
        Boolean defaults;
        Boolean httpsSet;
        byte[] macBytes;
        Boolean setupSent = false;

        /**
         * Equality by serial number lets list lookups match a unit even when it is a different
         * object with the same mac. A Unit whose mac is null throws here.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Unit && mac.equals(((Unit)o).mac);
        }
    }

    private class ConnectToCloud extends AsyncTask<String, Integer, String> {
        // Filled off the UI thread and handed to the adapter in onPostExecute
        ArrayList<Unit> units = new ArrayList<Unit>();

        public ConnectToCloud(){
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... voids) {
            // Log in to the cloud, then fetch and decrypt the account's device list
            count = 0;
            try {
                // Step one posts form-encoded credentials to the login endpoint. The single-line
                // JSON reply supplies the session token used by the device request.
                URL url = new URL(getString(R.string.cloud_address) + "/app/login");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // String.valueOf turns a missing username or password into the text "null" rather
                // than failing.
                writer.write("username=" + URLEncoder.encode(String.valueOf(delegate.getCBWCloudUsername()), "UTF-8")
                        + "&password=" + URLEncoder.encode(String.valueOf(delegate.getCBWCloudPassword()), "UTF-8"));
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                BufferedReader in=new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream(), "UTF-8"));
                String result = in.readLine();
                in.close();
                JSONObject resultJson = new JSONObject(result);
                String token = resultJson.getString("token");
                int max_devices = resultJson.getInt("max_devices");
                int num_devices = resultJson.getInt("devices_count");

                // Step two gets the device list, passing the token as a query parameter.
                URL urlDevices = new URL(getString(R.string.cloud_address) + "/app/devices?token=" + token);
                HttpsURLConnection urlConnection1 = (HttpsURLConnection) urlDevices.openConnection();
                urlConnection1.setConnectTimeout(5000);
                urlConnection1.setReadTimeout(15000);
                BufferedReader in1=new BufferedReader(
                        new InputStreamReader(
                                urlConnection1.getInputStream(), "UTF-8"));

                result = in1.readLine();
                in1.close();
                // Response is "<base64 iv>:<base64 ciphertext>"
                String[] split = result.split(":");
                byte[] data = Base64.decode(split[1], Base64.DEFAULT);
                byte[] iv = Base64.decode(split[0], Base64.DEFAULT);

                byte[] encoded = Base64.decode(delegate.getString(R.string.cloud_aes_key), Base64.DEFAULT);
                SecretKeySpec keySpec = new SecretKeySpec(encoded, "AES");

                // NoPadding means the ciphertext length must be a multiple of 16 bytes, otherwise
                // doFinal throws and the task reports failure. The key is read from resources and
                // Base64-decoded.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                byte [] plain = cipher.doFinal(data);

                String plainStr = new String(plain, "UTF-8");
                JSONArray jsonArray = new JSONArray(plainStr);

                for(int j = 0; j < jsonArray.length(); j++) {
                    JSONObject dev = jsonArray.getJSONObject(j);

                    String name = dev.getString("name");
                    int model = dev.getInt("model");
                    String password = dev.getString("setup_password");
                    String controlPassword = dev.getString("control_password");

                    Device newDevice = new Device(name, MODELS[model], "","", password, controlPassword, "");
                    // Left-pads the device id with zeros to 10 characters. For example, "1234"
                    // becomes "0000001234". An id longer than 10 characters throws.
                    newDevice.uniqueid = "0000000000".substring(dev.getString("device_id").length()) + dev.getString("device_id");
                    newDevice.mac = dev.getString("serial_number");
                    newDevice.connType = 1;

                    Boolean contains = false;
                    // A local device with the same serial marks this one as already saved and
                    // refreshes that saved device's address, so it is not offered again.
                    for(int i =0; i < deviceDataController.countOfList(); i++){
                        Device device1 = deviceDataController.getList().get(i);
                        if(device1.mac != null && device1.mac.equals(newDevice.mac)){
                            contains = true;
                            if(delegate != null)
                                device1.setAddress(delegate);
                            break;
                        }
                    }

                    // Only devices not already saved locally are offered
                    if(!contains) {
                        Unit unit = new Unit();

                        unit.name = dev.getString("name");
                        unit.uniqueID = "0000000000".substring(dev.getString("device_id").length()) + dev.getString("device_id");
                        unit.model = dev.getInt("model");
                        unit.mac = dev.getString("serial_number");
                        unit.password = dev.getString("setup_password");
                        unit.cpassword = dev.getString("control_password");
                        unit.CBWCloud = true;
                        unit.CBWCloudConn = true;

                        units.add(unit);
                        count++;
                    }

                }

            } catch(Exception e){
                return null;
            }

            adapter.getCount();
            // The count is returned as a string, so null is kept free to mean failure.
            return String.format(Locale.getDefault(), "%d", count);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String code) {
            super.onPostExecute(code);

            // This runs on the UI thread, so the adapter's list is only changed here and not from
            // doInBackground.
            adapter.units.addAll(units);
            adapter.notifyDataSetChanged();

            // Null means the cloud request failed. A count of zero means it succeeded but every
            // cloud device is already saved or the account has none.
            if(code == null){
                Toast.makeText(activity, "We were unable to retrieve your devices from the cloud.  Please make sure all your credentials are correct and that you are properly connected to the internet.", Toast.LENGTH_LONG).show();
            } else if(count == 0){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No CloudByWeb.Cloud Devices detected!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}

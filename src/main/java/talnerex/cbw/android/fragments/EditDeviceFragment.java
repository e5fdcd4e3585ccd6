/*
 * Edits one device record held by the application delegate, or creates a blank one and adds it to
 * the device list right away. onCreateView binds the form, fills it from the device, and wires
 * listeners that switch the visible sections by device type and by direct or cloud connection. The
 * save menu item validates the form, may show warnings that call the save again once acknowledged,
 * and copies the fields back into the same device object. Cloud saves finish in background tasks
 * (changeToCloud, UpdateDeviceFromCloud), and changeToCloud embeds delegate.device_token, which
 * GetDeviceToken fetches when a cloud-capable type is selected. The fields device,
 * currentConnType, alertViewed, progress and the refresh handler are shared by the UI callbacks
 * and these tasks.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

/**
 * Needs an activity whose application object is an AppDelegate, because onCreateView casts
 * getApplicationContext() to that class before anything else runs.
 */
public class EditDeviceFragment extends Fragment {

    public static final String FRAGMENT_TAG = "EditDeviceFragment";

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply carries a "WANAddress" extra
     * that is copied into the remote address field.
     */
    public static final int LOOKUP_ADDRESS = 1;
    /**
     * Refresh interval used to seed a new device, as the first text of the refresh field, and as
     * the fallback whenever that field cannot be parsed; stored values are clamped to the range 1
     * to 60.
     */
    public static final int DEFAULT_REFRESH_TIME = 3;

    /**
     * Polling task built by setAsX320; it reposts itself every 5000 ms and is removed when another
     * type is selected or in onDestroy.
     */
    Runnable refresh;
    /**
     * Handler that owns the refresh polling; it stays null until setAsX320 runs, which is why both
     * removal sites check it for null first.
     */
    Handler refreshHandler;

    /**
     * Options panel made visible by setAsX320 and hidden for every other type.
     */
    LinearLayout x320;
    /**
     * Holds "SSID - BSSID" text; the add-router button splits this same text on " - " to build the
     * router pair, so the two code paths must keep that separator.
     */
    TextView currentNetwork;
    EditText deviceName,uniqueID,
            deviceMac,
            LANdeviceAddress,
            LANdevicePort,
            deviceAddress,
            devicePort,
            devicePassword,
            deviceCpPassword,
            deviceNotes,
            refreshTime;
    TextView passwordLabel,cpPasswordLabel;
    ImageButton addressBook;
    Button addRouter;
    /**
     * The record being edited; it is never null after onCreateView, because a new device is
     * created and listed there when the delegate has no current one.
     */
    Device device;
    Activity activity;
    AppDelegate delegate;
    Context context;
    Spinner deviceType;
    ProgressDialog progress;
    private String currentAddress;
    /**
     * Connection type the device had when the screen opened (0 direct, 1 cloud, as the save code
     * assigns); it stays 0 for a new device, so cloud logic can tell a switch to the cloud from a
     * device already on it.
     */
    int currentConnType;
    RadioGroup groupDirectCloud;
    RadioButton cbwCloud,directConnect;
    LinearLayout LANLayout,WANLayout, LANPortLayout, WANPortLayout, IDLayout, routerLayout;
    RadioButton digital1i,digital1o,digital2i,digital2o,
            analog1a,analog1d,analog2a,analog2d,analog3a,analog3d,analog4a,analog4d;
    /**
     * Set true when the user presses Okay on several different alerts; once true, the two save
     * warnings in onOptionsItemSelected are skipped for the rest of this fragment's life.
     */
    Boolean alertViewed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.edit_device_fragment, container, false);
        // context and activity are the same object; both are kept because dialogs and services are
        // built from either one in the code below.
        context = getActivity();
        activity = getActivity();
        delegate = (AppDelegate) context.getApplicationContext();
        // Keeps the soft keyboard closed when the form opens, even though focus is requested on
        // the name field later.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A null current device means "add": a blank device is made and added to the controller at
        // once, so every later edit mutates the object already in the list, and the home button
        // must remove it again if the user backs out.
        device = delegate.getCurrentDevice();
        if (device != null) {
            activity.setTitle("Edit " + device.name);
            currentConnType = device.connType;
            currentAddress = device.address;
        } else {
            activity.setTitle(R.string.add_device_title);
            DeviceDataController deviceDataController = delegate.getDeviceDataController();
            device = new Device("","","","","","","");
            // The seven-string constructor leaves refreshTime unset here, so the default is
            // applied explicitly before the device is listed.
            device.refreshTime = DEFAULT_REFRESH_TIME;
            deviceDataController.addDevice(device);
            // The controller is written back to the delegate after the add so the delegate holds
            // the list that now contains the new device.
            delegate.setDeviceDataController(deviceDataController);
        }

        deviceName = (EditText)myFragmentView.findViewById(R.id.device_name_hint);
        deviceMac = (EditText)myFragmentView.findViewById(R.id.device_mac_hint);

        groupDirectCloud = (RadioGroup)myFragmentView.findViewById(R.id.group_direct_cloud);
        directConnect = (RadioButton)myFragmentView.findViewById(R.id.is_direct_connect);
        cbwCloud = (RadioButton)myFragmentView.findViewById(R.id.is_cbw_cloud);
        uniqueID = (EditText)myFragmentView.findViewById(R.id.unique_id);

        LANdeviceAddress = (EditText)myFragmentView.findViewById(R.id.lan_device_address_hint);
        LANdevicePort = (EditText)myFragmentView.findViewById(R.id.lan_device_port_hint);
        currentNetwork = (TextView)myFragmentView.findViewById(R.id.current_network);
        deviceAddress = (EditText)myFragmentView.findViewById(R.id.device_address_hint);
        devicePort = (EditText)myFragmentView.findViewById(R.id.device_port_hint);
        devicePassword = (EditText)myFragmentView.findViewById(R.id.device_password_hint);
        deviceCpPassword = (EditText)myFragmentView.findViewById(R.id.device_cp_password_hint);
        passwordLabel = (TextView)myFragmentView.findViewById(R.id.device_password);
        cpPasswordLabel = (TextView)myFragmentView.findViewById(R.id.device_cp_password);
        deviceNotes = (EditText)myFragmentView.findViewById(R.id.device_notes_hint);
        refreshTime = (EditText)myFragmentView.findViewById(R.id.device_refresh_speed_text);
        LANLayout = (LinearLayout)myFragmentView.findViewById(R.id.lan_layout);
        LANPortLayout = (LinearLayout)myFragmentView.findViewById(R.id.lan_port_layout);
        routerLayout = (LinearLayout)myFragmentView.findViewById(R.id.router_layout);
        WANLayout = (LinearLayout)myFragmentView.findViewById(R.id.wan_layout);
        WANPortLayout = (LinearLayout)myFragmentView.findViewById(R.id.wan_port_layout);
        IDLayout = (LinearLayout)myFragmentView.findViewById(R.id.unique_id_layout);

        digital1i = (RadioButton)myFragmentView.findViewById(R.id.digital_io_input1);
        digital1o = (RadioButton)myFragmentView.findViewById(R.id.digital_io_output1);
        digital2i = (RadioButton)myFragmentView.findViewById(R.id.digital_io_input2);
        digital2o = (RadioButton)myFragmentView.findViewById(R.id.digital_io_output2);

        analog1a = (RadioButton)myFragmentView.findViewById(R.id.analog1);
        analog1d = (RadioButton)myFragmentView.findViewById(R.id.digital1);

        analog2a = (RadioButton)myFragmentView.findViewById(R.id.analog2);
        analog2d = (RadioButton)myFragmentView.findViewById(R.id.digital2);

        analog3a = (RadioButton)myFragmentView.findViewById(R.id.analog3);
        analog3d = (RadioButton)myFragmentView.findViewById(R.id.digital3);

        analog4a = (RadioButton)myFragmentView.findViewById(R.id.analog4);
        analog4d = (RadioButton)myFragmentView.findViewById(R.id.digital4);

        // Layout branches follow the stored type before the spinner selection is restored; the
        // spinner listener later repeats the same choice.
        deviceName.requestFocus();
        x320 = (LinearLayout)myFragmentView.findViewById(R.id.x_320_options);
        if (device.isType("X-320 Web-Enabled Instrumentation")){
            setAsX320();
        }
        if (device.isType("X-600M") || device.isType("Axis Camera")){
            setAsX600();
        }

        //lists the remote addresses of all saved devices to pick from.
        addressBook = (ImageButton)myFragmentView.findViewById(R.id.address_book_button);
        // Offers a picker of remote addresses already used by saved devices; choosing one fills
        // the remote address field and closes the picker.
        addressBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
                builder.setTitle("Address Book");
                ListView modeList = new ListView(context);
                DeviceDataController deviceDataController = delegate.getDeviceDataController();
                //remove any duplicate address books entries here.
                ArrayList addressItems = new ArrayList();
                // Keeps the first occurrence of each non-empty WANAddress in list order; for
                // example devices with "a", "", "a", "b" give the entries ["a", "b"].
                for (int i = 0; i < deviceDataController.countOfList(); i++) {
                    if (!addressItems.contains(deviceDataController.objectInListAtIndex(i).WANAddress)
                            && !deviceDataController.objectInListAtIndex(i).WANAddress.equals("")) {
                        addressItems.add(deviceDataController.objectInListAtIndex(i).WANAddress);
                    }

                }
                ArrayAdapter modeAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, addressItems);
                modeList.setAdapter(modeAdapter);
                builder.setView(modeList);
                builder.setNegativeButton("Cancel", null);
                // The dialog is created before the item listener is attached so the listener can
                // capture it as a final local and dismiss it after a pick.
                final Dialog dialog = builder.create();

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        //select the item.
                        deviceAddress.setText(adapterView.getItemAtPosition(i).toString());
                        dialog.dismiss(); //end the interactive option.
                    }
                });
                modeList.setBackgroundColor(Color.WHITE);
                // The window exists once create() has returned, so the animation style is set on
                // it before show().
                dialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogAnimation;
                dialog.show();
            }
        });

        //shows the wifi network the phone is on.
        WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connection info read here feeds both the network label and the Android 8.1+
        // permission check below.
        WifiInfo info = manager.getConnectionInfo();

        currentNetwork.setText(info.getSSID() + " - " + info.getBSSID());
        addRouter = (Button)myFragmentView.findViewById(R.id.add_router);
        addRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //add it to it
                String[] networks = currentNetwork.getText().toString().split(" - ");
                // Pair compares both parts with equals, so the same SSID and BSSID added twice is
                // stored only once; the list is then redrawn.
                Pair<String, String> router = new Pair<String, String>(networks[0], networks[1]);
                if (!device.associatedRouters.contains(router)) {
                    device.associatedRouters.add(router);
                }
                updateRouters();
            }
        });

        // On SDK 27 and later the alert asks for location permission in two cases: the BSSID
        // equals the fixed value tested below, or reading it throws (for example a null BSSID
        // makes equals throw); both cases show the same dialog.
        int sdkVersion = Build.VERSION.SDK_INT;
        // The check runs only when the delegate reports a Wi-Fi connection; on other networks no
        // alert is shown.
        if (delegate.isWiFiConn){
            try {
                //fails if phone is off (Or app)
                if (info.getBSSID().equals("02:00:00:00:00:00") && sdkVersion >= 27) {
                    //Show alert for android 8.1+ and permissions.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Wifi Detect on 8.1 or later");
                    builder.setMessage("Please change permissions under the app to allow GPS location.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Acknowledging this permission alert also sets alertViewed, which
                            // suppresses the later save-time warnings.
                            alertViewed = true;
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception error){
                // Same dialog as the try branch, reached when reading the BSSID failed rather than
                // matched.
                if (sdkVersion >= 27){
                    //Show alert for android 8.1+ and permissions.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Wifi Detect on 8.1 or later");
                    builder.setMessage("Please change permissions under the app to allow GPS location.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        // Draws the routers already stored on the device before the user edits anything.
        updateRouters();

        //sets up dropdown menu
        deviceType = (Spinner)myFragmentView.findViewById(R.id.device_type_spinner);
        // Type names come from the device_type_array resource; cloud_devices lists which of those
        // names may use the cloud option.
        ArrayAdapter<CharSequence> deviceTypes = ArrayAdapter.createFromResource(activity, R.array.device_type_array, R.layout.edit_spinner);

        final List cloudDevices = Arrays.asList(getResources().getStringArray(R.array.cloud_devices));
        deviceTypes.setDropDownViewResource(R.layout.edit_spinner);

        deviceType.setAdapter(deviceTypes);
        deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Three cases: the setAsX320 type starts polling; any type other than the two
                // setAsX600 types stops polling, hides the options panel and restores the password
                // labels and masking; the remaining two types call setAsX600.
                String currentType = (String) adapterView.getItemAtPosition(i);
                if (currentType.equals("X-320 Web-Enabled Instrumentation")) {
                   setAsX320();
                } else if (!adapterView.getItemAtPosition(i).equals("X-600M") && !adapterView.getItemAtPosition(i).equals("Axis Camera")){
                    if (refreshHandler != null) {
                        refreshHandler.removeCallbacks(refresh);
                    }
                    x320.setVisibility(View.GONE);

                    passwordLabel.setText(R.string.device_password);
                    cpPasswordLabel.setText(R.string.device_cp_password);
                    devicePassword.setHint("Optional");
                    deviceCpPassword.setHint("Optional");
                    devicePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    setAsX600();
                }

                // Cloud is offered only when the type is in the cloud list and a cloud password is
                // stored; in that case a token request starts in the background, whose result
                // changeToCloud later puts into the device's settings.
                if (cloudDevices.contains(currentType) && delegate.getCBWCloudPassword().length() > 0) {
                    cbwCloud.setEnabled(true);
                    new GetDeviceToken().execute();
                } else {
                    cbwCloud.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Placeholder value; the default-values block below always overwrites it with
        // device.refreshTime, since device is non-null there.
        refreshTime.setText(String.format(Locale.getDefault(),"%d",DEFAULT_REFRESH_TIME));
        refreshTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs on every focus change, in or out, and clamps the text: "75" becomes "60",
                // "0" becomes "1", and "abc" or "" falls back to "3".
                try {
                    int number = Integer.parseInt(refreshTime.getText().toString());
                    if (number > 60) {
                        refreshTime.setText(String.format(Locale.getDefault(), "%d", 60));
                    } else if (number < 1) {
                        refreshTime.setText(String.format(Locale.getDefault(), "%d", 1));
                    }
                } catch (Exception e) {
                    refreshTime.setText(String.format(Locale.getDefault(),"%d",DEFAULT_REFRESH_TIME));
                }
            }
        });
        // Direct connect shows the remote address and port rows and hides the unique ID row;
        // unchecking does nothing here because the cloud button's listener handles that side.
        directConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    WANLayout.setVisibility(View.VISIBLE);
                    WANPortLayout.setVisibility(View.VISIBLE);
                    IDLayout.setVisibility(View.GONE);
                }
            }
        });
        cbwCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Requirements apply only when the device is moving from direct to cloud: with an
                // empty password or a serial shorter than 16 characters, an already-cloud device
                // still just switches layout, while a direct device gets the required-field alert.
                if (devicePassword.getText().length() == 0 || deviceMac.getText().length() < 16){
                    if (currentConnType != 0) {
                        if (b) {
                            WANLayout.setVisibility(View.GONE);
                            WANPortLayout.setVisibility(View.GONE);
                            IDLayout.setVisibility(View.VISIBLE);
                        } //else by default its direct connect
                        return;
                    }
                    // Marks the password and serial hints red so the user can see which fields
                    // block the cloud switch.
                    devicePassword.setHintTextColor(Color.parseColor("#ff0000"));
                    devicePassword.setHint("Required");
                    deviceMac.setHintTextColor(Color.parseColor("#ff0000"));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Password and SN(mac) Required!");
                    builder.setMessage("The admin password and the mac address needs to be set to add device to the cloud.\n " +
                            "The mac address is the serial number of the unit. " +
                            "The mac address field is automatically filled in when a controlbyweb device is added, " +
                            "or a manual device control panel is read in the values from the state.xml file.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                            // Clearing the group before checking direct connect makes the group
                            // fire a fresh change, so the direct-connect layout is applied.
                            groupDirectCloud.clearCheck();
                            groupDirectCloud.check(R.id.is_direct_connect);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The cloud button is unchecked right away, before the user answers the alert.
                    cbwCloud.setChecked(false);

                } else {
                    // Both requirements met: switch the form to the cloud layout, showing the
                    // unique ID and hiding the remote address and port rows.
                    if (b) {
                        WANLayout.setVisibility(View.GONE);
                        WANPortLayout.setVisibility(View.GONE);
                        IDLayout.setVisibility(View.VISIBLE);
                    } //else by default its direct connect
                }


            }
        });

        // TextWatcher for the device password field.
        devicePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Watches the admin password field: a fixed keyword unlocks the serial field, and any
            // text containing a character from the rejected set is cleared after an alert.
            @Override
            public void afterTextChanged(Editable editable) {
                // When the text is "CBWsetMAC" the mac address field opens up to edit.
                if (devicePassword.getText().toString().equals("CBWsetMAC")) {
                    // The keyword makes the serial field editable again, undoing the lock applied
                    // to serials longer than 10 characters, and then the typed keyword is replaced
                    // with the stored value.
                    deviceMac.setFocusable(true);
                    // setText re-enters this watcher with the restored text, so the stored
                    // password is also run through the character check below.
                    devicePassword.setText(device.password);
                    // For the setAsX600 types this field holds the username, so that replaces the
                    // password written just before.
                    if (device.isType("X-600M") || device.isType("Axis Camera")) {
                        devicePassword.setText(device.username);
                    }
                }

                // Any single character from the class is enough to reject the whole entry.
                Pattern ps = Pattern.compile("[!~`@#%^&*-+();:={}\\[\\],.<>?\\/\"$\\']");
                Matcher ms = ps.matcher(editable.toString());
                boolean bs = ms.find();

                if(bs == true){
                    if (editable.equals("")) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Special Characters");
                    builder.setMessage("Can't have special characters in the text.\n !~`@#%^&*-+();:={}[],.<>?\\/\"$'");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Clearing the field re-enters this watcher with empty text, which matches
                    // nothing, so the alert does not repeat.
                    devicePassword.setText("");
                }
            }
        });

        // TextWatcher for the control panel password field.
        deviceCpPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same character rule as the admin password field, applied to the control panel
                // password.
                Pattern ps = Pattern.compile("[!~`@#%^&*-+();:={}\\[\\],.<>?\\/\"$\\']");
                Matcher ms = ps.matcher(editable.toString());
                boolean bs = ms.find();

                if(bs == true){
                    if (editable.equals("")) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Special Characters");
                    builder.setMessage("Can't have special characters in the text.\n  !~`@#%^&*-+();:={}[],.<>?\\/\"$'");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The empty text set here re-triggers the watcher without matching, so there
                    // is no loop.
                    deviceCpPassword.setText("");
                }
            }
        });

        //Setup default values
        if (device != null) {
            // device is always non-null at this point, so this block always fills the form from
            // the loaded or newly created record.
            deviceName.setText(device.name);
            deviceMac.setText(device.mac);

            // These setChecked calls fire the radio listeners above, so the visible rows follow
            // the stored connection type; a stored cloud device passes the cloud check because
            // currentConnType is not 0.
            directConnect.setChecked(device.connType == 0);
            cbwCloud.setChecked(device.connType == 1);

            uniqueID.setText(device.uniqueid);

            LANdeviceAddress.setText(device.LANAddress);
            LANdevicePort.setText(device.LANPort);

            deviceAddress.setText(device.WANAddress);
            devicePort.setText(device.WANPort);
            devicePassword.setText(device.password);
            deviceCpPassword.setText(device.cpPassword);
            // For this type the two password fields hold username and password, the same mapping
            // the save code writes back.
            if (device.type.equals("X-600M")) {
                devicePassword.setText(device.username);
                deviceCpPassword.setText(device.password);
            }

            // A serial longer than 10 characters is locked against editing; only the password
            // keyword unlocks it again.
            if (deviceMac.getText().length() > 10){
                deviceMac.setFocusable(false); //doesn't change
            }

            deviceNotes.setText(device.notes);
            //set the selected type of device.
            String[] deviceTypesList = context.getResources().getStringArray(R.array.device_type_array);
            // Selects the spinner item whose text equals the stored type; the loop bound is the
            // resource array length, which is also the adapter's item count.
            for (int i = 0; i < deviceTypesList.length;i++) {
                if (deviceType.getItemAtPosition(i).equals(device.type)) {
                    deviceType.setSelection(i);
                }
            }

            // Shows the stored refresh interval, replacing the default text set earlier.
            refreshTime.setText(String.format(Locale.getDefault(),"%d",device.refreshTime));
        }
        // At tutorial step 5 a four-target walkthrough of the LAN, router, WAN and connection-mode
        // areas starts, and the step moves to 6 at once, so it runs only one time.
        if (delegate.tutorial && delegate.currentStep == 5) {
            TapTargetSequence targetSequence = new TapTargetSequence(activity)
                    .targets(TapTarget.forView(myFragmentView.findViewById(R.id.lan_info), "Connection information when you are on the same local network (LAN) as the device.\n\n")
                                    .dimColor(R.color.black).tintTarget(false).transparentTarget(true),
                            TapTarget.forView(myFragmentView.findViewById(R.id.add_router), "Add this network if it is the same network the device is connected to.")
                                    .dimColor(R.color.black),
                            TapTarget.forView(myFragmentView.findViewById(R.id.wan_info), "Connection information when you are connecting to the device from a different network (WAN).\n(This uses port forwarding, see router manual).\n\n")
                                    .dimColor(R.color.black).tintTarget(false).transparentTarget(true),
                            TapTarget.forView(myFragmentView.findViewById(R.id.group_direct_cloud), "Direct Connect communicates to the device directly using LAN and WAN IP Addresses.\n\nControlByWeb.Cloud communicates through controlbyweb.cloud to the device with a unique id. \n(only cloud devices can connect to CBW)")
                                    .dimColor(R.color.black).tintTarget(false).transparentTarget(true)
                    )
                    .considerOuterCircleCanceled(true)
                    .continueOnCancel(true);
            targetSequence.start();
            delegate.currentStep = 6;
        }
        return myFragmentView;
    }

    /**
     * Shows the options panel, sets each radio pair from the device flags with one button always
     * the inverse of its partner, and starts polling the device.
     */
    private void setAsX320 () {
        x320.setVisibility(View.VISIBLE);
        digital1i.setChecked(device.digitalio1i);
        digital1o.setChecked(!device.digitalio1i);

        digital2i.setChecked(device.digitalio2i);
        digital2o.setChecked(!device.digitalio2i);

        analog1a.setChecked(!device.analog1d);
        analog1d.setChecked(device.analog1d);
        analog2a.setChecked(!device.analog2d);
        analog2d.setChecked(device.analog2d);
        analog3a.setChecked(!device.analog3d);
        analog3d.setChecked(device.analog3d);
        analog4a.setChecked(!device.analog4d);
        analog4d.setChecked(device.analog4d);

        // Addresses on screen are copied into the device before polling starts, so the first poll
        // uses them; a port is copied only when its address is non-empty.
        if (!deviceAddress.getText().toString().equals("")) {
            device.WANAddress = deviceAddress.getText().toString();
            if (!devicePort.getText().toString().equals("")) {
                device.WANPort = devicePort.getText().toString();
            }
        }
        if (!LANdeviceAddress.getText().toString().equals("")){
            device.LANAddress = LANdeviceAddress.getText().toString();
            if (!LANdevicePort.getText().toString().equals("")) {
                device.LANPort = LANdevicePort.getText().toString();
            }
        }

        //refresh and update every 5 seconds.
        refreshHandler = new Handler();
        // The task polls the device, copies the results to the radios through update(), then
        // schedules itself again 5000 ms later.
        refresh = new Runnable() {
            @Override
            public void run() {
                device.updateX320();
                update();
                refreshHandler.postDelayed(refresh, 5000);
            }
        };
        // The first poll runs as soon as the looper handles the post, not after a delay.
        refreshHandler.post(refresh);
    }

    private void setAsX600() {
        //the password fields are used for the username and the password.
        passwordLabel.setText(R.string.username);
        // The two password fields are reused as username and password; the username field switches
        // to plain text input so it is visible while typed.
        cpPasswordLabel.setText(R.string.password);
        devicePassword.setInputType(InputType.TYPE_CLASS_TEXT);
        devicePassword.setText(device.username);
        devicePassword.setHint("Required");
        deviceCpPassword.setHint("Required");
        // Hides the options panel but does not stop polling; the spinner listener does not stop it
        // on this path either.
        x320.setVisibility(View.GONE);
    }

    /**
     * Copies values read from the device into the radio pairs and disables them, so readings from
     * the device cannot be changed by hand; each group is touched only when its couldUpdate flag
     * is set.
     */
    public void update() {
        if (device.couldUpdateIO) {
            digital1i.setChecked(device.digitalio1i);
            digital1o.setChecked(!device.digitalio1i);

            digital2i.setChecked(device.digitalio2i);
            digital2o.setChecked(!device.digitalio2i);
            digital1i.setEnabled(false);
            digital1o.setEnabled(false);
            digital2i.setEnabled(false);
            digital2o.setEnabled(false);
        }
        if (device.couldUpdateAnalog) {
            analog1a.setChecked(!device.analog1d);
            analog1d.setChecked(device.analog1d);
            analog2a.setChecked(!device.analog2d);
            analog2d.setChecked(device.analog2d);
            analog3a.setChecked(!device.analog3d);
            analog3d.setChecked(device.analog3d);
            analog4a.setChecked(!device.analog4d);
            analog4d.setChecked(device.analog4d);
            analog1a.setEnabled(false);
            analog1d.setEnabled(false);
            analog2a.setEnabled(false);
            analog2d.setEnabled(false);
            analog3a.setEnabled(false);
            analog3d.setEnabled(false);
            analog4a.setEnabled(false);
            analog4d.setEnabled(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the system calls onCreateOptionsMenu and routes the save and home items to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_device_menu, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (LOOKUP_ADDRESS):
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK reply is expected to carry extras; only the "WANAddress" string
                    // is read from them.
                    Bundle bundle = data.getExtras();
                    deviceAddress.setText(bundle.getString("WANAddress"));
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // save (get name,address and type of device)
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Save flow: warnings, port cleanup, type check, required-field check, then either cloud
        // work in the background or copying the form into the device, followed by saving and
        // closing.
        switch (item.getItemId()) {
            case R.id.menu_save:
                // First warning: a direct device with both local and remote addresses but no
                // stored router. Okay sets alertViewed and calls this method again with the same
                // item, so the second pass skips both warnings; the first pass returns false.
                if (device.associatedRouters.size() == 0
                        && !alertViewed
                        && !LANdeviceAddress.getText().toString().equals("")
                        && !deviceAddress.getText().toString().equals("")
                        && !cbwCloud.isChecked()) {
                    builder.setCancelable(false);
                    builder.setTitle("No associated wifi networks routers!");
                    builder.setMessage("If the Local IP address and the Remote IP address are both set, please add a network router.\n" +
                            "This will make the app know when the phone/pad and the device are on the same network.\n" +
                            "To add a network router , press the + on the Networks line while both device and phone/pad are on the same wifi router.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                            onOptionsItemSelected(item);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return false;
                } else if (!alertViewed
                        && !LANdeviceAddress.getText().toString().equals("")
                        && deviceAddress.getText().toString().equals("")
                        && !cbwCloud.isChecked()) {

                    // Second warning: a direct device with a local address but no remote one; it
                    // follows the same acknowledge-and-resave pattern.
                    builder.setCancelable(false);
                    builder.setTitle("Local IP Warning!");
                    builder.setMessage("If the Local IP address is set and the Remote IP address is not set.\n" +
                            "The device will only connect when the app and the device are both on the same network.\n\n" +
                            "If the device needs to be accessed when the app and device are on different networks or internet, " +
                            "the remote IP address and port needs to be set.\n" +
                            "To do this setup your router for port forwarding. (See router manual)\n \n" +
                            "Remote IP address is the IP of router on the internet.\n" +
                            "Remote port is the port assigned to the device in port forwarding.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            alertViewed = true;
                            onOptionsItemSelected(item);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return false;
                }

                try {
                    // Ports are normalized through parseInt: "080" becomes "80"; empty or
                    // non-numeric text becomes "".
                    devicePort.setText(String.format(Locale.getDefault(),"%d",Integer.parseInt(devicePort.getText().toString())));
                } catch (NumberFormatException error){
                    devicePort.setText("");
                }

                try {
                    LANdevicePort.setText(String.format(Locale.getDefault(), "%d", Integer.parseInt(LANdevicePort.getText().toString())));
                } catch (NumberFormatException error){
                    LANdevicePort.setText("");
                }


                // The username/password type needs both fields filled before anything else is
                // checked; the Axis type is not tested here.
                String selectedType = deviceType.getSelectedItem().toString();
                if (selectedType.equals("X-600M") && (devicePassword.getText().toString().equals("") || deviceCpPassword.getText().toString().equals(""))) {
                    //Alert -> Incomplete fields
                    if (devicePassword.getText().toString().equals("")) {
                        devicePassword.setHintTextColor(Color.parseColor("#ff0000"));
                    }
                    if (deviceCpPassword.getText().toString().equals("")) {
                        deviceCpPassword.setHintTextColor(Color.parseColor("#ff0000"));
                    }
                    builder.setCancelable(false);
                    builder.setTitle("Incomplete Information");
                    builder.setMessage("Some fields were left blank,\n   Username or password\nplease fill all required fields.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    return false;
                }

                LANdeviceAddress.getText().toString();
                deviceAddress.getText().toString();
                String incompleteInfo = "";
                boolean error = false;

                // Each failed rule appends a line to incompleteInfo and turns the field's hint
                // red; all failures are collected and shown together in a single alert.
                if (deviceName.getText().toString().equals("")) {
                    incompleteInfo += "   No Name entered.\n";
                    deviceName.setHintTextColor(Color.parseColor("#ff0000"));
                    error = true;
                }
                // Direct connect needs at least one of the local or remote addresses.
                if (directConnect.isChecked() && LANdeviceAddress.getText().toString().equals("") && deviceAddress.getText().toString().equals("")) {
                    incompleteInfo += "   No IP Address.\n";
                    LANdeviceAddress.setHintTextColor(Color.parseColor("#ff0000"));
                    error = true;
                }
                // The serial is required only when a direct device is switching to the cloud,
                // because that path configures the device itself.
                if (cbwCloud.isChecked() && deviceMac.getText().toString().equals("") && currentConnType == 0) {
                    incompleteInfo += "   No SN:(mac) to link device to cloud.\n";
                    deviceMac.setHintTextColor(Color.parseColor("#ff0000"));
                    error = true;
                }

                /*
                 * Show alert if there is incomplete information.
                 */
                if (!error) {
                    if (cbwCloud.isChecked()) {
                        // Direct to cloud: the progress dialog stays up until changeToCloud
                        // dismisses it on failure or closes the activity on success.
                        if (currentConnType == 0) { // it was direct connect and is changing to the cloud.
                            progress = new ProgressDialog(activity);
                            progress.setTitle(null);
                            progress.setMessage("Saving Device...");
                            progress.show();

                            // The typed name is placed in nameTemp before the task starts.
                            device.nameTemp = deviceName.getText().toString();
                            new changeToCloud().execute();
                        } else { // it was already on the cloud and is staying on it.
                            progress = new ProgressDialog(activity);
                            progress.setTitle(null);
                            progress.setMessage("Saving Device...");
                            progress.show();

                            // Already on the cloud: the unique ID, name and both passwords go to
                            // UpdateDeviceFromCloud as one JSON string, which the task encrypts
                            // before sending.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", uniqueID.getText().toString());
                                jsonObject.put("name", deviceName.getText().toString());
                                jsonObject.put("setupPassword", devicePassword.getText().toString());
                                jsonObject.put("controlPassword", deviceCpPassword.getText().toString());

                                new UpdateDeviceFromCloud().execute(jsonObject.toString());
                            } catch (Exception e1) {
                                // JSONObject.put throws a checked exception; if that happens the
                                // update is not sent and a failure alert is shown.
                                builder.setCancelable(false);
                                builder.setTitle("Update Failed!");
                                builder.setMessage("Unable to update device on ControlByWeb.Cloud. Please try again.");
                                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }

                    // The cloud tasks run in the background while this block copies the form into
                    // the device on the main thread, so the local record is updated whether or not
                    // the cloud call later succeeds.
                    if (device != null) {
                        device.name = deviceName.getText().toString();
                        device.uniqueid = uniqueID.getText().toString();

                        // Direct connect clears the unique ID, so a device moved back from the
                        // cloud keeps no cloud identity.
                        if (directConnect.isChecked()) {
                            device.connType = 0;
                            device.uniqueid = "";
                        } else {
                            device.connType = 1;
                        }

                        try {
                            // The serial is written only once, while the device has none and the
                            // typed text is longer than 10 characters; separators are normalized,
                            // for example "00:0C:C8:01:02:03" becomes "00-0C-C8-01-02-03".
                            if (deviceMac.getText() != null && deviceMac.getText().length() > 10 && device.mac.length() == 0) {
                                if (deviceMac.getText().length() > 10) {
                                    device.mac = deviceMac.getText().toString();
                                    device.mac = device.mac.replace(":", "-");
                                    device.mac = device.mac.replace(".", "-");
                                }
                            }
                        } catch (Exception e) {
                            // A failure here is only printed; the remaining fields are still
                            // saved.
                            System.out.println("error: " + e.toString());
                        }

                        device.WANAddress = deviceAddress.getText().toString();
                        device.LANAddress = LANdeviceAddress.getText().toString();
                        device.WANPort = devicePort.getText().toString();
                        device.LANPort = LANdevicePort.getText().toString();
                        device.password = devicePassword.getText().toString();
                        device.cpPassword = deviceCpPassword.getText().toString();
                        // For the setAsX600 types the first field is the username and the second
                        // is the password, which replaces the values assigned just above.
                        if (selectedType.equals("X-600M") || selectedType.equals("Axis Camera")) {
                            device.username = devicePassword.getText().toString();
                            device.password = deviceCpPassword.getText().toString();
                        }
                        device.notes = deviceNotes.getText().toString();
                        // The options-panel radios are saved only for the setAsX320 type; for
                        // other types the flags are left unchanged.
                        if (device.isType("X-320 Web-Enabled Instrumentation")) {
                            device.analog1d = analog1d.isChecked();
                            device.analog2d = analog2d.isChecked();
                            device.analog3d = analog3d.isChecked();
                            device.analog4d = analog4d.isChecked();

                            device.digitalio1i = digital1i.isChecked();
                            device.digitalio2i = digital2i.isChecked();
                        }

                        // Same clamping as the focus listener: "90" is stored as 60, "0" as 1, and
                        // unparsable text keeps the default 3.
                        int refresh = DEFAULT_REFRESH_TIME;
                        try {
                            refresh = Integer.parseInt(refreshTime.getText().toString());
                            if (refresh > 60) {
                                refresh = 60;
                            } else if (refresh < 1) {
                                refresh = 1;
                            }
                        } catch (Exception e) {

                        }

                        device.refreshTime = refresh;
                        // The type is read from the spinner again, so the stored type is exactly
                        // the selected item text.
                        device.type = deviceType.getSelectedItem().toString();
                    }

                    //Changed from direct connect to the cloud, so connect to ControlByWeb.Cloud.
                    if (currentConnType == 0 && device.connType == 1) {
                        // A device that moved from direct to cloud during this save makes the
                        // delegate connect to the cloud service.
                        delegate.ConnectToCBWCloud(null, delegate);
                    }
                    if (device.connType == 0) {
                        //close fragment.
                        activity.finish();
                        // Only direct-connect saves close the screen here; cloud saves close from
                        // their background task once the request succeeds.
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    }

                    // Saves the delegate's data after the changes above; at tutorial step 5 the
                    // step moves on to 6.
                    delegate.save();
                    if (delegate.tutorial) {
                        if (delegate.currentStep == 5) {
                            delegate.currentStep += 1;
                        }
                    }
                } else {
                    //what went wrong, name,type.address (Missing)
                    builder.setCancelable(false);
                    // Lists every missing field collected above in one alert; the device object is
                    // left untouched.
                    builder.setTitle("Incomplete Information");
                    builder.setMessage("Some fields were left blank.\n" + incompleteInfo + "Please fill all required fields.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Runs whether or not validation passed, recomputing the device's address from the
                // current context.
                device.setAddress(activity.getApplicationContext());
                return true;

            case android.R.id.home:
                // No current device means this is a new, unsaved record that was already added to
                // the list, so backing out removes it before closing.
                if (delegate.getCurrentDevice() == null) {
                    delegate.getDeviceDataController().getList().remove(device);
                }
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refresh);
        }
    }

    private void updateRouters() {
        // Rebuilds the router rows from scratch; each remove button captures its index, and
        // removing one redraws the list so the indexes match again. For example, removing index 1
        // from [A, B, C] leaves [A, C], redrawn as indexes 0 and 1.
        routerLayout.removeAllViews();
        for (int i = 0; i < device.associatedRouters.size(); i++ ) {
            LinearLayout routerItem = (LinearLayout) View.inflate(activity, R.layout.router_list_item, null);
            TextView currentRouter = (TextView)routerItem.findViewById(R.id.router_info);
            Button removeRouter = (Button) routerItem.findViewById(R.id.remove_router);
            currentRouter.setText(device.associatedRouters.get(i).first + " - " + device.associatedRouters.get(i).second);
            final int pos = i;
            removeRouter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //remove the router and update display.
                    device.associatedRouters.remove(pos);
                    updateRouters();
                }
            });
            routerLayout.addView(routerItem);
        }
    }


    //Get device token from Cloud.
    private class GetDeviceToken extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the device token and the device count and limit from the cloud service, then
         * reports the result in a toast.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //Get Device Token
            if (delegate.device_token.equals("maxdevices")) {
                // "maxdevices" is the token the server returns when the account is full; it is
                // cleared so the fetch below runs again.
                delegate.device_token = "";
            }
            // The request is made only with a stored cloud username and no cached device token, so
            // a token already in hand is reused.
            if (delegate.getCBWCloudUsername() != null && !delegate.getCBWCloudUsername().equals("") && delegate.device_token.equals("")) {
                try {
                    // The session token is refreshed first; the POST sends it in the query string,
                    // and the response's Authorization header, without its "Bearer " prefix,
                    // becomes the next session token.
                    delegate.getNewToken();

                    URL url = new URL(getString(R.string.cloud_address) + "/app/token?token=" + delegate.token);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.connect();

                    delegate.token = urlConnection.getHeaderField("Authorization");
                    if (delegate.token != null) {
                        delegate.token = delegate.token.replace("Bearer ", "");
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    // Only the first line of the body is parsed as JSON; device_token,
                    // devices_count and max_devices must all be present or the catch below runs.
                    JSONObject jsonData = new JSONObject(reader.readLine());
                    delegate.device_token = jsonData.getString("device_token");
                    delegate.cbwDevicesCount = jsonData.getInt("devices_count");
                    delegate.cbwMaxDevices = jsonData.getInt("max_devices");

                    // If there are too many devices, give a warning.
                    if (jsonData.getString("device_token").equals("maxdevices")) {
                        // Toasts must be shown on the UI thread, because doInBackground runs on a
                        // worker thread.
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            Toast.makeText(activity, "WARNING: Maximum devices of (" + delegate.cbwMaxDevices + ") on ControlByWeb.Cloud, Contact support!", Toast.LENGTH_LONG).show();
                        }});
                    } else {
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            Toast.makeText(activity, "Successfully retrieved ControlByWeb.Cloud Token, you have (" + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices + ") devices.", Toast.LENGTH_LONG).show();
                        }});
                    }
                } catch (Exception e) {
                    //could not get the token from the cloud.
                    activity.runOnUiThread(new Runnable() { @Override public void run() {
                        // Any failure (network, missing header, JSON) ends in this one error
                        // toast, and the device token stays as it was.
                        Toast.makeText(activity, "Error retrieving ControlByWeb.Cloud Token", Toast.LENGTH_LONG).show();
                    }});
                }
            }
            return null;
        }
    }

    //Update device on CBWCloud.
    private class UpdateDeviceFromCloud extends AsyncTask<String, Void, Void> {
        /**
         * Encrypts the JSON from onOptionsItemSelected with AES-CBC and posts it to the cloud edit
         * endpoint; success or a server error closes the screen, while a connection failure leaves
         * it open for another try.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                // The key comes from a Base64 string resource; initializing with a SecureRandom
                // lets the cipher pick a fresh random IV for each call.
                byte[] encodedKey = Base64.decode(delegate.getString(R.string.cloud_aes_key), Base64.DEFAULT);
                SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());

                byte[] deviceData = cipher.doFinal(urls[0].getBytes());

                // The IV and ciphertext are Base64-encoded without line breaks and '+' is escaped
                // as %2B, so the query string does not turn them into spaces; the server receives
                // them as "iv:data".
                String iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT).replace("\n", "").replace("+", "%2B");
                String deviceDataString = Base64.encodeToString(deviceData, Base64.DEFAULT).replace("\n", "").replace("+", "%2B");

                delegate.getNewToken();

                URL url = new URL(getString(R.string.cloud_address) + "/app/edit?token=" + delegate.token + "&data=" + iv + ":" + deviceDataString);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();

                // As in GetDeviceToken, the Authorization header of the response replaces the
                // session token.
                delegate.token = urlConnection.getHeaderField("Authorization");
                if (delegate.token != null) {
                    delegate.token = delegate.token.replace("Bearer ", "");
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String cbwCloudUpdate = reader.readLine();

                // Only a first line equal to "SUCCESS" counts as success; an empty body makes
                // readLine return null, and the equals call then throws into the catch below.
                if (cbwCloudUpdate.equals("SUCCESS")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            // We don't need to create the device object here as it has already been created when a new
                            // device is created above

                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a server-side failure an error alert is shown and the activity is
                            // still closed.
                            progress.dismiss();
                            AlertDialog.Builder failedBuilder = new AlertDialog.Builder(activity);
                            failedBuilder.setTitle("Error!");
                            failedBuilder.setMessage("There was an error updating the device from ControlByWeb.Cloud. Please try again.");
                            failedBuilder.setNeutralButton("OK", null);
                            AlertDialog alert = failedBuilder.create();
                            alert.show();

                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        }
                    });
                }
            } catch (Exception e) {
                //could not connect to cloud.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a connection failure only the alert is shown and the screen stays
                        // open, so the user can save again.
                        progress.dismiss();
                        AlertDialog.Builder failedBuilder = new AlertDialog.Builder(activity);
                        failedBuilder.setTitle("Error!");
                        failedBuilder.setMessage("There was an error trying to connect to ControlByWeb.Cloud. Please try again.");
                        failedBuilder.setNeutralButton("OK", null);
                        AlertDialog alert = failedBuilder.create();
                        alert.show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Configures the device itself to connect to the cloud service by calling one of its settings
     * endpoints with admin Basic auth; on success it closes the activity, and on any IOException
     * it shows an error and leaves the screen open.
     */
    private class changeToCloud extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            // Raises this worker thread's priority for the duration of the device request.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String params = "";
            String reboot = "";
            boolean failed = false;

            //build connection parameter string
            if (device.type.startsWith("X-4")) {
                // GEN 5 devices get a settings page plus a form body; the device token from
                // GetDeviceToken is inserted into the settings.
                reboot = "/adv-network.srv";
                params = "gen1_remoteServicesEnabled=1&gen1_rmtSrvVersion=2&gen1_rmtSrvCertReqMethod=1&gen1_certReqToken=" + delegate.device_token + "&gen1_rmtSrvHostName=devices.controlbyweb.cloud&gen1_rmtSrvPort=8000&gen1_rmtSrvConnString=&gen1_rmtSrvInterval=1&gen1_certSrvPort=443";
            } else if (device.type.startsWith("XW-2")) {
                // The XW branches put every setting in the query string of the page address, so no
                // request body is sent.
                reboot = "/wifi_networks.srv?RmtSvcEnbled=1&rmtSvcVer=1&rsUseUNPW=0&crtRqstTkn="+delegate.device_token+"&crtRqstUsr=&crtRqstPsw=&rmtSvcHost=devices.controlbyweb.cloud&rmtSvcPrt=8000&rmtSvcInt=1&rmtSvcSSL=1&crtRqstPrt=443";
            } else if ((device.type.startsWith("XW-110") && !device.type.startsWith("XW-110P")) || device.type.startsWith("XW-112")) {
                // Branch order matters: this branch explicitly excludes the longer prefix that the
                // next branch handles, because that type name also starts with this shorter
                // prefix.
                reboot = "/wifi_networks.srv?rmtSvcEn=1&rsUseUNPW=0&rmtSvcHost=devices.controlbyweb.cloud&rmtSvcPrt=8000&rmtSvcInt=1&rmtSvcVer=1&rmtSvcSSL=1&crtRqstTkn="+delegate.device_token+"&crtRqstPrt=443";
            } else if (device.type.startsWith("XW-110P") || device.type.startsWith("XW-111")) {
                reboot = "/wifi_networks.srv?mbEnable=0&rmtSvcEn=1&rsUseUNPW=0&rmtSvcHost=devices.controlbyweb.cloud&rmtSvcPrt=8000&rmtSvcInt=1&rmtSvcVer=1&rmtSvcSSL=1&crtRqstTkn="+delegate.device_token+"&crtRqstPrt=443";
            } else {
                // Any type matching no prefix gets the same page and body text as the GEN 5
                // branch.
                reboot = "/adv-network.srv";
                params = "gen1_remoteServicesEnabled=1&gen1_rmtSrvVersion=2&gen1_rmtSrvCertReqMethod=1&gen1_certReqToken=" + delegate.device_token + "&gen1_rmtSrvHostName=devices.controlbyweb.cloud&gen1_rmtSrvPort=8000&gen1_rmtSrvConnString=&gen1_rmtSrvInterval=1&gen1_certSrvPort=443";
            }

            // The session token is refreshed before the device request.
            delegate.getNewToken();
            if (device.type.startsWith("X-4")) { //GEN 5
                try {
                    // The device is reached through device.addressCtoC, which the code expects to
                    // be a full URL base; the settings page is appended to it.
                    URL connectionAddress = new URL(device.addressCtoC+reboot);

                    HttpURLConnection urlConnection = (HttpURLConnection) connectionAddress.openConnection();
                    // The admin password is read from the form field rather than from the stored
                    // device.
                    String username = "admin";
                    String password = devicePassword.getText().toString();
                    String authentication = username + ":" + password;
                    String encoded = new String(Base64.encode(authentication.getBytes(), Base64.NO_WRAP));
                    urlConnection.setRequestProperty("Authorization", "Basic " + encoded);

                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("POST");
                    // setDoOutput is needed so getOutputStream can send the form body with the
                    // POST.
                    urlConnection.setDoOutput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.flush();

                    // Reading the response is what sends the request and waits for it; each line
                    // is printed, and connect() afterwards does nothing more on a connection that
                    // is already open.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String read = null;
                    while((read = reader.readLine()) != null){
                        System.out.println(read);
                    }
                    writer.close();
                    os.close();
                    reader.close();
                    urlConnection.connect();
                } catch (IOException ie) {
                    System.out.println("error: "+ie.toString());
                    failed = true;
                }
            } else { //GEN 1-4

                try {
                    InputStream output;

                    // GEN 1-4 path: a GET with admin Basic auth, so the settings in the page's
                    // query string are applied when the request is made.
                    String username = "admin";
                    String password = devicePassword.getText().toString();
                    String authentication = username + ":" + password;
                    String encoded = new String(Base64.encode(authentication.getBytes(), Base64.NO_WRAP));
                    String tempEncStr = "Basic " + encoded;
                    URL connectionAddress = new URL(device.addressCtoC+reboot);
                    HttpURLConnection urlConnection = (HttpURLConnection) connectionAddress.openConnection();

                    if (!tempEncStr.equals("")) {
                        urlConnection.setRequestProperty("Authorization", tempEncStr);
                    }
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.connect();

                    // Opening the input stream sends the request and throws for an error status,
                    // which marks the attempt as failed; the body itself is never read.
                    output = urlConnection.getInputStream();
                    new BufferedReader(new InputStreamReader(output));
                    output.close();
                    urlConnection.disconnect();
                } catch (IOException e1){
                    System.out.println("error: "+e1.toString());
                    failed = true;
                }
            }
            // The progress dialog and error alert are handled on the UI thread; the screen stays
            // open so the user can retry.
            if (failed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        AlertDialog.Builder failedBuilder = new AlertDialog.Builder(activity);
                        failedBuilder.setTitle("Error!");
                        failedBuilder.setMessage("There was an error trying to connect to the device. Please try again.");
                        failedBuilder.setNeutralButton("OK", null);
                        failedBuilder.create().show();
                    }
                });
                return null;
            }
            // Success closes the activity directly from the worker thread, after
            // onOptionsItemSelected has already saved the device as cloud.
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return null;
        }
    }
}

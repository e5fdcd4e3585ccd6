/*
 * Collects network, cloud and Wi-Fi settings for a device and, on save, validates them and packs
 * them into one byte message stored on the application delegate. onCreateView binds the widgets
 * and prefills the address fields from the phone's own Wi-Fi address. It also starts a Wi-Fi scan
 * whose results fill the SSID spinner, and sets the cloud and DHCP state from the delegate's
 * counters and login. onOptionsItemSelected checks the inputs, writes the message fields in a
 * fixed order, sets RESULT_OK and finishes the activity. onDestroy unregisters the scan receiver
 * that onCreateView registered.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.R;

public class InitializeDeviceFragment extends Fragment {

    /**
     * The bytes of HEADER open every saved message, ahead of the control byte.
     */
    String HEADER = "ControlByWeb";
    Switch dhcp;
    EditText etTest, ip_address, subnet, gateway, dns1, dns2, password;
    Spinner ssid;
    RadioButton open, wep, wpa;
    Activity activity;
    AppDelegate delegate;
    TextView error,dhcperror;
    Switch cbw_cloud;
    LinearLayout network_settings,wifi_settings;
    /**
     * Kept as a field so onDestroy can unregister the same receiver instance that onCreateView
     * registered.
     */
    BroadcastReceiver wifiScanReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        // The application context is cast to AppDelegate, which holds the device counters, login,
        // token, MAC and output message read and written below.
        delegate = (AppDelegate) activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.initialize_device_fragment, container, false);

        ip_address = view.findViewById(R.id.ip_address);
        subnet = view.findViewById(R.id.subnet_mask);
        gateway = view.findViewById(R.id.gateway);
        dns1 = view.findViewById(R.id.primary_dns);
        dns2 = view.findViewById(R.id.alternate_dns);



        // Register Broadcast Receiver
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered without a handler, this receiver gets its broadcasts on the main thread, so
        // onReceive runs only after onCreateView has returned and assigned ssid below.
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                    List<ScanResult> results = wifiManager.getScanResults();
                    List<String> list = new ArrayList<String>();

                    for (ScanResult result : results){
                        // Each scan result adds its SSID as it stands, so duplicate or empty names
                        // show up as separate rows.
                        list.add(result.SSID);
                    }
                    // Each scan broadcast builds a new adapter that replaces the previous list,
                    // which resets the spinner selection.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, list);
                    ssid.setAdapter(spinnerArrayAdapter);
                }
            }
        };
        activity.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        // Get from WiFi
        WifiManager mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        // getIpAddress packs the first octet into the lowest byte, so writing the int
        // little-endian puts the octets in order at indices 0 to 3.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(mWifiInfo.getIpAddress());
        try {
            InetAddress.getByAddress(null, b.array());
            String ip_add = String.format("%s.%d.%d.#", (b.get(0) & 0xFF),(b.get(1) & 0xFF), (b.get(2) & 0xFF));
            ip_address.setText(ip_add);
            subnet.setText("255.255.255.0");
            // Gateway and both DNS fields start with the same prefix text as the IP field.
            gateway.setText(ip_add);
            dns1.setText(ip_add);
            dns2.setText(ip_add);
        } catch (UnknownHostException e) {
        }

        ssid = view.findViewById(R.id.ssid);
        password = view.findViewById(R.id.password);
        open = view.findViewById(R.id.open);
        wep = view.findViewById(R.id.wep);
        wpa = view.findViewById(R.id.wpa);

        dhcp = view.findViewById(R.id.dhcp);
        cbw_cloud = view.findViewById(R.id.cbw_cloud);
        error = view.findViewById(R.id.error);
        dhcperror = view.findViewById(R.id.dhcperror);
        network_settings = view.findViewById(R.id.network_settings);

        // A positive cbwMaxDevices shows the device-count line. At or above the limit the cloud
        // switch is turned off and locked, e.g. 5 of 5 shows the red message while 3 of 5 shows
        // the plain count.
        if( delegate.cbwMaxDevices > 0 ){
            error.setVisibility(View.VISIBLE);
            if( delegate.cbwDevicesCount >= delegate.cbwMaxDevices ){
                cbw_cloud.setChecked(false);
                cbw_cloud.setEnabled(false);
                error.setText("Max Devices for cloud has been reached.\r\n( " + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices + " ). Contact support!");
                error.setTextColor(0xffff0000);
            }else{
                error.setText("ControlByWeb Devices ( " + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices + " ).");
            }
        }

        // With no cloud username or an empty device token, cloud use is locked off and DHCP is
        // forced off, with the manual address fields shown. Otherwise DHCP keeps its layout
        // default and the manual fields start hidden.
        if( delegate.getCBWCloudUsername() == null || delegate.getCBWCloudUsername().equals("") || delegate.device_token.equals("") ){
            cbw_cloud.setChecked(false);
            cbw_cloud.setEnabled(false);
            error.setVisibility(View.VISIBLE);
            dhcperror.setVisibility(View.VISIBLE);
            // This runs before the DHCP listener is attached, so the listener does not fire here
            // and network_settings must be shown explicitly on the next lines.
            dhcp.setChecked(false);
            network_settings.setVisibility(View.VISIBLE);
        }else{
            dhcperror.setVisibility(View.GONE);
            network_settings.setVisibility(View.GONE);
        }

        wifi_settings = view.findViewById(R.id.wifi_settings);

        // Wi-Fi fields appear only for a Wi-Fi device, matching the save path, which writes
        // security, SSID and password only when isWIFIDevice is set.
        if( delegate.isWIFIDevice ){
            wifi_settings.setVisibility(View.VISIBLE);
        }else{
            wifi_settings.setVisibility(View.GONE);
        }

        // Unchecking DHCP shows the manual address fields, and the label reminds the user to
        // replace the "#" prefilled above.
        dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    network_settings.setVisibility(View.GONE);
                    dhcp.setText("DHCP");
                }else{
                    network_settings.setVisibility(View.VISIBLE);
                    dhcp.setText("DHCP  (Change # to number.");
                }
            }
        });

        // WPA starts selected, so the security byte is 0x02 when the user changes nothing.
        wpa.setChecked(true);

        // Counts this device toward the cloud total only while under a positive limit, so the
        // count never passes cbwMaxDevices here.
        if( delegate.cbwMaxDevices > 0 && delegate.cbwDevicesCount < delegate.cbwMaxDevices)
            delegate.cbwDevicesCount ++;

        // In tutorial mode a tap target explains DHCP and cloud use. Tapping it clears the current
        // device, opens AddComponentsActivity with the add-device title and dismisses the target.
        if( delegate.tutorial ) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            int center = width / 2;
            // A five-pixel-wide, zero-height rectangle at the top center of the screen anchors the
            // target.
            Rect rect = new Rect( center,0, center+5 ,0);// Rect(left, top, right, bottom)
            TapTargetView.showFor( activity, TapTarget.forBounds(rect, "DHCP ON will have the router assign the network setting for the device.\n" +
                            "DHCP OFF allows the network settings for the device to be setup manually.\n\n" +
                            " The ControlByWeb.Cloud ON makes the device comunicates to CBW website, if OFF then it will communicate directly to the device usings the network settings.")
                            .dimColor(R.color.black)
                            .tintTarget(false).transparentTarget(true),
                    new TapTargetView.Listener(){          // The listener can listen for regular clicks, long clicks or cancels
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            delegate.setCurrentDevice(null);
                            Intent intent = new Intent(activity, AddComponentsActivity.class);
                            intent.putExtra("title", R.string.add_device_title);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            view.dismiss(true);
                        }
                    });
        }

        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This menu supplies menu_save, which onOptionsItemSelected handles.
		inflater.inflate(R.menu.edit_component_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_save:

                AlertDialog.Builder builder = new AlertDialog.Builder( activity);
                // The blank-field check applies only with DHCP off. Any empty address field shows
                // one dialog and returns false, so the activity stays open and no message is
                // stored.
                if( !dhcp.isChecked() && (ip_address.getText().toString().equals("") || subnet.getText().toString().equals("") || gateway.getText().toString().equals("") || dns1.getText().toString().equals("") || dns2.getText().toString().equals(""))){
                    builder.setCancelable( false );
                    builder.setTitle("Incomplete Information");
                    builder.setMessage("Some fields were left blank, please fill all required fields.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                // Each address must contain no "#" and must split on dots into exactly four parts,
                // e.g. "10.0.5.#" fails the "#" test and "10.0.5" gives three parts. The text
                // itself is parsed later by getByName, and its exceptions land in the catch
                // dialog.
                String[] ip_add = ip_address.getText().toString().split("\\.");
                if( (ip_address.getText().toString().contains("#") || ip_add.length != 4) && !dhcp.isChecked() ) {
                    builder.setCancelable( false );
                    builder.setTitle("Invalid IP Address");
                    builder.setMessage("IP Address is in an invalid format.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                String[] gtName = gateway.getText().toString().split("\\.");
                if( (gateway.getText().toString().contains("#") || gtName.length != 4) && !dhcp.isChecked() ){
                    builder.setCancelable( false );
                    builder.setTitle("Invalid Gateway Address");
                    builder.setMessage("Gateway is in an invalid format.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                String[] dns1Name = dns1.getText().toString().split("\\.");
                if( (dns1.getText().toString().contains("#") || dns1Name.length != 4) && !dhcp.isChecked() ) {
                    builder.setCancelable( false );
                    builder.setTitle("Invalid Primary DNS");
                    builder.setMessage("Primary DNS is in an invalid format.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                String[] dns2Name = dns2.getText().toString().split("\\.");
                if( (dns2.getText().toString().contains("#") || dns2Name.length != 4) && !dhcp.isChecked() ) {
                    builder.setCancelable( false );
                    builder.setTitle("Invalid Alternate DNS");
                    builder.setMessage("Alternate DNS is in an invalid format.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }

                // Open networks need no password; WEP or WPA on a Wi-Fi device must have one.
                if( delegate.isWIFIDevice && !open.isChecked() ){
                    if( password.getText().toString().equals("") ){
                        builder.setCancelable( false );
                        builder.setTitle("Incomplete Information");
                        builder.setMessage("Some fields were left blank, please fill all required fields.");
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return false;
                    }
                }

                // Builds the message in a fixed order: header, control byte, MAC, DHCP flag, token
                // flag, token, then five 4-byte addresses (IP, subnet, gateway, DNS1, DNS2). Eight
                // fixed bytes, a host name and two zero bytes follow; Wi-Fi devices then add the
                // security byte and the zero-terminated SSID and password. Any exception while
                // building goes to the catch dialog and stores nothing.
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                try {
                    // getBytes uses the platform default charset, here and for each later string.
                    bs.write(HEADER.getBytes());
                    if( !delegate.isWIFIDevice ){
                        // Add Device Control
                        bs.write(0x03);
                    }else{
                        // Connect Device Control
                        bs.write(0x06);
                    }
                    // unit_mac is written as it stands, so its length comes from the delegate.
                    bs.write(delegate.unit_mac); // mac Address
                    if( dhcp.isChecked() ){
                        bs.write(0x01); // dhcp flag 1 or 0
                    }else{
                        bs.write(0x00); // dhcp flag 1 or 0
                    }
                    // CBW_TOKEN_FLAG
                    if( cbw_cloud.isChecked() ) {
                        if (delegate.device_token.equals("maxdevices")) {
                            bs.write(0x00);
                        } else {
                            bs.write(0x01);
                        }
                    }else{
                        bs.write(0x00);
                    }
                    // CBW_DEV_TOKEN
                    if( delegate.device_token.equals("") || delegate.device_token.equals("maxdevices")  ) {
                        byte[] token = new byte[32];
                        bs.write(token);
                    }else{
                        bs.write(delegate.device_token.getBytes());
                    }
                    byte[] add;
                    // With DHCP on, or empty text, four fixed bytes fill the address slot.
                    // Otherwise getByName turns the dotted text into its address bytes.
                    if( dhcp.isChecked() || ip_address.getText().toString().equals("") ){
                        bs.write(0xC0);
                        bs.write(0xA8);
                        bs.write(0x01);
                        bs.write(0x03);
                    }else{
                        // add is reused for each address field below, and each write appends
                        // exactly the bytes getByName returned.
                        add = InetAddress.getByName(ip_address.getText().toString()).getAddress();
                        for (byte b : add)  System.out.println(b & 255);
                        bs.write(add);
                    }
                    if( dhcp.isChecked() || subnet.getText().toString().equals("") ){
                        bs.write(0xFF);
                        bs.write(0xFF);
                        bs.write(0xFF);
                        bs.write(0x00);
                    }else {
                        add = InetAddress.getByName(subnet.getText().toString()).getAddress();
                        for (byte b : add)  System.out.println(b & 255);
                        bs.write(add);
                    }
                    if( dhcp.isChecked() || gateway.getText().toString().equals("") ){
                        bs.write(0xC0);
                        bs.write(0xA8);
                        bs.write(0x01);
                        bs.write(0x01);
                    }else {
                        add = InetAddress.getByName(gateway.getText().toString()).getAddress();
                        for (byte b : add)  System.out.println(b & 255);
                        bs.write(add);
                    }
                    if( dhcp.isChecked() || dns1.getText().toString().equals("") ){
                        bs.write(0xC0);
                        bs.write(0xA8);
                        bs.write(0x01);
                        bs.write(0x01);
                    }else {
                        add = InetAddress.getByName(dns1.getText().toString()).getAddress();
                        for (byte b : add)  System.out.println(b & 255);
                        bs.write(add);
                    }
                    if( dhcp.isChecked() || dns2.getText().toString().equals("") ){
                        bs.write(0xC0);
                        bs.write(0xA8);
                        bs.write(0x01);
                        bs.write(0x01);
                    }else {
                        add = InetAddress.getByName(dns2.getText().toString()).getAddress();
                        for (byte b : add) System.out.println(b & 255);
                        bs.write(add);
                    }
                    // Eight fixed bytes and the host name string follow the addresses unchanged on
                    // every save.
                    byte[] defs = {0x02,0x1F,0x40, 0x00,0x01,0x01, 0x01,(byte)0xBB};
                    bs.write( defs );
                    bs.write( "relay.vendor.example".getBytes() );
                    bs.write(new byte[]{0x00,0x00});

                    // The security byte is 0x00 for open, 0x01 for WEP and 0x02 for WPA; if none
                    // is checked, no byte is written.
                    if( delegate.isWIFIDevice ){
                        if( open.isChecked() ){
                            bs.write(0x00);
                        }else if( wep.isChecked() ){
                            bs.write(0x01);
                        }else if( wpa.isChecked() ) {
                            bs.write(0x02);
                        }

                        // WEP keys must be 5 or 13 characters, or 10 or 26 hex digits. A failure
                        // returns false before delegate.message is set, so the partly built stream
                        // is dropped.
                        if( wep.isChecked() ){
                            // Check password length to match HEX/ASCII Format
                            int pswdLength = password.getText().toString().length();
                            if( pswdLength != 5 && pswdLength != 10 && pswdLength != 13 && pswdLength != 26) {
                                builder.setCancelable( false );
                                builder.setTitle("Incorrectly Formatted Password");
                                builder.setMessage("Be sure that your password is correct.");
                                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                                return false;
                            }

                            // check password to be HEX format
                            if( pswdLength == 10 || pswdLength == 26) {
                                try {
                                    new BigInteger(password.getText().toString(), 16);
                                } catch (Exception e) {
                                    builder.setCancelable( false );
                                    builder.setTitle("Incorrectly Formatted Password");
                                    builder.setMessage("Be sure that your password is correct.");
                                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    return false;
                                }
                            }
                        }

                        // The list is empty until a scan has found networks.
                        if( ssid.getSelectedItem() == null ){
                            builder.setCancelable( false );
                            builder.setTitle("No Network Selected");
                            builder.setMessage("Select the Wi-Fi network for the device.");
                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return false;
                        }
                        // SSID and password vary in length, so a zero byte after each marks where
                        // it ends.
                        bs.write(ssid.getSelectedItem().toString().getBytes());
                        bs.write(0x00); // Terminates string

                        bs.write(password.getText().toString().getBytes());
                        bs.write(0x00); // Terminates string

                    }

                    // Reached only when every write succeeded; the finished bytes go to
                    // delegate.message, and RESULT_OK tells the caller a message is ready.
                    delegate.message = bs.toByteArray();
                    activity.setResult(Activity.RESULT_OK);
                } catch (Exception e) {
                    builder.setCancelable( false );
                    builder.setTitle("Incorrectly Formatted Address");
                    builder.setMessage("Be sure that all addresses are input correctly.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }

                // Only a successful save reaches this point, after the result has been set.
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;

			// Home finishes without setResult, so delegate.message is left unchanged and no OK
			// result is reported.
			case android.R.id.home:
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;


		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so this stays the only unregister call.
        activity.unregisterReceiver(wifiScanReceiver);
        super.onDestroy();
    }
}

/*
 * Discovers devices on the local network by broadcasting UDP hello packets and listening for
 * discovery replies, then lets the user pick devices to add to the app's device store. A
 * background receiver thread queues each datagram and posts a parser to the UI thread, which
 * decodes the packet into a Unit, adds or refreshes it in the list adapter, and broadcasts an
 * acknowledgement with the device MAC. A handler repeats the hello every ten seconds until the
 * fragment is destroyed. Units still on default settings are sent through an initialization screen
 * first, and a background task fetches a cloud device token that decides how added devices
 * connect.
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
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.FindNetworkDevicesActivity;
import talnerex.cbw.android.InitializeDeviceActivity;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

public class FindNetworkDevicesFragment extends Fragment {
    /**
     * The same port is used both for the listening socket and as the destination of every
     * broadcast, so replies and hellos share one port.
     */
    private Integer UDP_PORT = 65431;
    /**
     * Prefix that every accepted packet must start with and every sent packet begins with; its
     * length also sets the offset of each field in a received packet.
     */
    public String HEADER = "ControlByWeb";
    AppDelegate delegate;
    ProgressDialog progress;
    FindNetworkDevicesActivity activity;
    NetworkDeviceAdapter adapter;
    ListView listView;
    /**
     * Units the user has ticked for adding; membership is tested through Unit.equals, so two
     * entries with the same MAC count as one.
     */
    ArrayList<Unit> selected;
    /**
     * Unit whose initialization screen is open, kept so onActivityResult knows which unit to mark
     * once the screen returns.
     */
    Unit last;
    UDPReceiver receiver;
    UDPSender sender;
    Runnable runnable;
    Handler helloHandler;
    /**
     * Model names looked up by the 16-bit model number from a discovery packet; the parser drops
     * any number outside this array, so a lookup from a stored Unit stays in range.
     */
    private String[] MODEL = {"", "WebRelay", "WebRelay Dual X-301", "WebRelay Quad", "X-310", "WebRelay 10",
            "WebRelay 10 Plus",
            "Five-Input Module", "Temperature Module", "X-300 (Temperature Monitor)",
            "Analog Module", "X-320 Web-Enabled Instrumentation", "X-320M Meteorological Station Controller",
            "WebSwitch", "WebSwitch Plus", "X-332", "X-11s", "X-12s", "X-13s-K", "X-13s-J", "X-14s",
            "X-15s", "X-16s", "X-17s", "X-WR-2R1-2I", "X-315", "X-600M", "X-300 (Thermostat)", "WebRelay Quad",
            "", "", "", "", "", "X-317 Analog Output Module", "SP-FTD1", "XW-110B", "XW-111B",
            "SmartStorm Irrigation Controller", "X-18s", "X-19s", "X-20s", "XW-210I", "XW-110P-B", "XW-111P-B", "XW-112", "X-410", "LC-420MD1", "X-400", "X-420", "X-418",
            "X-405", "X-430", "X-406", "X-408", "X-404", "X-407",};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onCreateOptionsMenu run so the home and add items show.
        setHasOptionsMenu(true);
        selected = new ArrayList<Unit>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.find_network_devices_fragment, container, false);
        activity = (FindNetworkDevicesActivity) getActivity();
        delegate = (AppDelegate) activity.getApplicationContext();


        // Get device_token from the cloud service
        GetDeviceToken gdt = new GetDeviceToken();
        // Runs off the UI thread; the device_token it stores is read later by the add action to
        // choose the connection type.
        gdt.execute();

        listView = (ListView) view.findViewById(R.id.network_device_list);
        // The adapter starts empty and its list grows only inside getMessages.
        adapter = new NetworkDeviceAdapter(activity, new ArrayList<Unit>());
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The adapter list only grows and is never reordered, so the clicked position maps
                // straight to the unit shown in that row.
                Unit u = adapter.units.get(i);


                // A unit still on defaults must be set up before it can be selected; once
                // setupSent is set, later clicks only toggle selection.
                if (u.defaults && !u.setupSent) {
                    last = u;

                    delegate.unit_mac = adapter.units.get(i).macBytes;
                    delegate.isWIFIDevice = adapter.units.get(i).wifiAPMode;

                    final Intent intent = new Intent(activity, InitializeDeviceActivity.class);
                    // Request code 0 is the only one used, so onActivityResult does not check it.
                    startActivityForResult(intent, 0);

                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else {
                    // Clicking again deselects; notifyDataSetChanged redraws the check mark.
                    if (selected.contains(u)) {
                        selected.remove(u);
                        adapter.notifyDataSetChanged();
                    } else {
                        selected.add(u);
                        adapter.notifyDataSetChanged();
                    }
                }


            }

        });


        // The receiver must be listening before the first hello goes out, or early replies would
        // be lost.
        startReceiver();

        helloHandler = new Handler();

        // The runnable posts itself again after each run, giving a hello every 10000 ms until
        // onDestroy removes it.
        runnable = new Runnable() {
            public void run() {
                sendHello();
                helloHandler.postDelayed(this, 10000);
            }
        };
        helloHandler.postDelayed(runnable, 10000);
        // Sends the first hello at once instead of waiting for the first ten-second tick.
        sendHello();

        progress = new ProgressDialog(activity);
        progress.setTitle("Searching Network for Devices.");
        progress.setMessage("Connect to devices now.");
        // Stays up until the first discovery packet is parsed, whose UI-thread step dismisses it.
        progress.show();


        listView.setDivider(getResources().getDrawable(R.drawable.device_divider));
        listView.setDividerHeight(1);

        // In tutorial mode a one-time pointer explains the list; tapping it leaves this screen for
        // the add-components screen.
        if (delegate.tutorial) {

            // get size of device
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            int centerX = (int) screenWidth / 2;

            // A five-pixel-wide, zero-height rectangle centred horizontally at the top of the
            // screen serves as the target the overlay points at.
            Rect bounds = new Rect(centerX, 0, centerX + 5, 0);
            TapTargetView.showFor(activity, TapTarget.forBounds(bounds, "This list shows devices that are connected to your network.\n\nA device with the default IP address of 192.168.1.2 will also appear in the list. The device network settings can be configured from the app when you click on the device. Once you click 'Save', the settings will automatically change in the device.\n\nDevices with a check mark next to them will be added to your device list when you click 'Add'.").dimColor(R.color.black).tintTarget(false).transparentTarget(true), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    // jump to add components
                    delegate.setCurrentDevice(null);
                    // The current device is cleared just above so the next screen starts without
                    // one.
                    final Intent intent = new Intent(activity, AddComponentsActivity.class);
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
        inflater.inflate(R.menu.find_network_devices_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refetches the application delegate in case this runs before onCreateView has set it.
        delegate = (AppDelegate) activity.getApplicationContext();

        switch (item.getItemId()) {
            case android.R.id.home:
                // The receiver is stopped before finishing so its socket is closed and no further
                // parser runs are posted to a finishing activity.
                killReceiver();
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
            case R.id.menu_add:
                // Each ticked unit becomes one stored Device; a unit whose MAC was already known
                // never reaches this list, because getMessages drops it.
                for (Unit d : selected) {
                    String mac = d.mac;
                    String n = MODEL[d.model];
                    // Names longer than seven characters are cut to their first six, so a
                    // 10-character model name keeps 6 characters while a 7-character name stays
                    // whole.
                    if (n.length() > 7) {
                        n = n.substring(0, 6);
                    }
                    // Example: a 10-character model name and MAC AA-BB-CC-DD-EE-FF give the first
                    // six characters, a comma, then DD-EE-FF; non-printable characters are then
                    // removed.
                    d.name = (n + "," + mac.substring(mac.length() - 8, mac.length())).replaceAll("[^\\p{Print}]", "");
                    Device device = new Device(d.name, MODEL[d.model], "", "", "", "", "");

                    // Connection type 1 is chosen only when the device reports cloud support, a
                    // cloud username is stored and the token is not the maxdevices marker; every
                    // other path keeps the LAN address only.
                    if (d.CBWCloud && !delegate.getCBWCloudUsername().equals("") && !delegate.device_token.equals("maxdevices")) {
                        device.connType = 1;
                        device.LANAddress = d.ip;
                    } else if (!d.DHCP) {

                        device.LANAddress = d.ip;

                    } else if (d.DHCP && !d.CBWCloud) {

                        device.LANAddress = d.ip;

                    } else if (delegate.device_token.equals("maxdevices")) {
                        device.LANAddress = d.ip;
                        if (d.CBWCloud.equals("NO")) {


                        }

                        if (d.DHCP.equals("YES")) {


                        }

                    }

                    // With a second port, the packet's second port value becomes the device port
                    // and its first becomes the LAN port.
                    if (d.portSet) {
                        device.port = String.valueOf(d.portS);
                        device.LANPort = String.valueOf(d.port);
                        device.LANAddress = d.ip;
                    }

                    device.mac = d.mac;

                    // The address is set from the delegate before the device is handed to the data
                    // controller.
                    device.setAddress(delegate);
                    delegate.getDeviceDataController().addDevice(device);


                }

                // Runs after the loop so every selected unit is stored before the screen closes;
                // addedDevice then signals the caller that something was added.
                killReceiver();
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                delegate.addedDevice = true;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success the delegate holds the setup message built by the initialization screen,
        // which is broadcast as is.
        if (resultCode == Activity.RESULT_OK) {
            sender = new UDPSender();
            sender.execute(delegate.message);
            // The unit is selected and marked setupSent, so its row shows the waiting spinner and
            // later clicks toggle selection instead of reopening setup.
            selected.add(last);
            last.setupSent = true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted once per received datagram, this runs on the UI thread and handles exactly one queued
     * packet per run.
     */
    private Runnable getMessages = new Runnable() {
        @Override
        public void run() {
            if (receiver == null) return;
            // Takes the oldest queued copy rather than the receiver's live buffer, which the next
            // receive overwrites.
            byte[] msg = receiver.getLastMessage();
            // header check
            if (!(new String(msg).substring(0, HEADER.length())).equals(HEADER)) {
                return;
            }


            // Builds the acknowledgement sent back to the device once the packet is parsed.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();

            delegate = (AppDelegate) activity.getApplicationContext();



            // is discovery packet
            if (msg[HEADER.length()] == 0x01) {

                // packet layout after the header
                // 0 - Packet Type
                // 1 - 6 ( 6 bytes ) - mac
                // 7 ( 1 byte ) - flags1
                // 8 ( 1 byte ) - flags2
                // 9 - 10 ( 2 bytes ) - model
                // 11 - 14 ( 4 bytes ) - ip

                byte[] mac = Arrays.copyOfRange(msg,
                        HEADER.length() + 1,
                        HEADER.length() + 7);

                // The model is big-endian: bytes 0x00 and 0x05 give (0 << 8) + 5 = 5; masking with
                // 0xFF keeps bytes above 0x7F from turning negative.
                int model = (((msg[HEADER.length() + 9] & 0xFF) << 8) + (msg[(HEADER.length() + 10)] & 0xFF));
                if (model < 0 || model >= MODEL.length) {
                    return;
                }

                String ip = ((int) msg[HEADER.length() + 11] & 0xFF) + "."
                        + ((int) msg[HEADER.length() + 12] & 0xFF) + "."
                        + ((int) msg[HEADER.length() + 13] & 0xFF) + "."
                        + ((int) msg[HEADER.length() + 14] & 0xFF);

                // flags[0] carries the second-port bit; flags[1] carries the state bits decoded
                // below.
                byte flags[] = new byte[2];
                flags[0] = msg[HEADER.length() + 7];
                flags[1] = msg[HEADER.length() + 8];

                Unit u = new Unit();

                // byteArrayToHex joins with colons, which are then swapped for dashes, for example
                // 00:1A:... becomes 00-1A-....
                u.mac = byteArrayToHex(mac);
                u.mac = u.mac.replace(":", "-");

                // Devices whose MAC is already in the stored device list are ignored, so they
                // never appear here.
                if (delegate.getDeviceDataController().findMac(u.mac) == 1) {
                    return;
                }

                // A repeat reply from a listed MAC updates the existing entry, keeping its
                // selection and setupSent state, instead of adding a second row.
                if (!adapter.units.contains(u)) {
                    adapter.units.add(u);
                } else {
                    int i = adapter.units.indexOf(u);
                    u = adapter.units.get(i);
                }

                //secondPort set
                u.portSet = ((flags[0] & 0x01) == 1);


                // set name

                u.name = "";
                // When the second-port bit is set, the two ports and a name are read from fixed
                // positions, and zero bytes in the name field are skipped.
                if (u.portSet) {
                    u.port = ((msg[27] & 0xFF) << 8) + (msg[28] & 0xFF);
                    u.portS = ((msg[29] & 0xFF) << 8) + (msg[30] & 0xFF);
                    String text = "";
                    if (msg.length > 33) {
                        for (int i = 31; i <= 61; i++) {
                            if (msg[i] != 0x00) {
                                text += Character.toString((char) msg[i]);
                            }
                        }
                    }

                    u.name = text;
                }

                // Each reply overwrites these fields, so the row always reflects the latest
                // packet; flags[1] = 0x05, for example, sets defaults and CBWCloud and clears the
                // rest.
                u.ip = ip;
                u.model = model;
                u.macBytes = mac;
                //defaults
                u.defaults = ((flags[1] & 0x01) == 1);
                //DHCP
                u.DHCP = ((flags[1] & 0x02) == 2);
                //CBWCloud
                u.CBWCloud = ((flags[1] & 0x04) == 4);
                //DHCPConn
                u.DHCPConn = ((flags[1] & 0x08) == 8);
                //CBWCloudConn
                u.CBWCloudConn = ((flags[1] & 0x10) == 16);
                //IPV4
                u.IPV4 = ((flags[1] & 0x20) == 32);
                //WIFI AP
                u.wifiAPMode = ((flags[1] & 0x40) == 64);


                // The acknowledgement is the header, a type byte of 0x02 and the six MAC bytes.
                try {
                    os.write(HEADER.getBytes());
                    os.write(new byte[] {0x02});
                    os.write(mac);
                } catch (Exception e) {
                }



                // The send is started from the UI thread; notifyDataSetChanged shows any new or
                // changed row, and the first parsed packet closes the progress dialog.
                activity.runOnUiThread(new Runnable() {

                    @Override

                    public void run() {
                        sender = new UDPSender();
                        sender.execute(os.toByteArray());
                        adapter.notifyDataSetChanged();
                        listView.invalidate();
                        progress.dismiss();
                    }

                });
            }
        }
    };

    /**
     * A new thread is made on each call, since a finished Thread cannot be started again.
     */
    protected void startReceiver() {
        receiver = new UDPReceiver();
        receiver.start();
    }

    /**
     * Expects startReceiver to have run first, because the receiver field is only set there.
     */
    protected void killReceiver() {
        receiver.kill();
    }

    /**
     * A hello is the header followed by one 0x00 byte, broadcast three times in a row as three
     * separate tasks; an exception while building it just skips the send.
     */
    private void sendHello() {

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(HEADER.getBytes());
            os.write(new byte[]{(byte) 0x00});
            sender = new UDPSender();
            sender.execute(os.toByteArray());
            new UDPSender().execute(os.toByteArray());
            new UDPSender().execute(os.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Example: bytes 0x0A and 0xFF give "0a:ff:", then the trailing colon is cut and the text
     * upper-cased to "0A:FF".
     */
    private String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x:", b & 0xff));
        return sb.toString().substring(0, sb.toString().length() - 1).toUpperCase();
    }

    /**
     * Stops the listener and the repeating hello so neither keeps running after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        killReceiver();
        helloHandler.removeCallbacks(runnable);
        super.onDestroy();

    }

    /**
     * Blocks on a socket bound to UDP_PORT and hands each datagram to the UI thread through a
     * thread-safe queue.
     */
    private class UDPReceiver extends Thread {
        private boolean keepRunning = true;
        private byte[] lastMessage = new byte[1024];
        private java.util.concurrent.ConcurrentLinkedQueue<byte[]> messages = new java.util.concurrent.ConcurrentLinkedQueue<byte[]>();
        DatagramSocket socket;


        @Override
        public void run() {
            // One packet object and buffer are reused for every receive, so each datagram's bytes
            // are copied before the next receive.
            DatagramPacket p = new DatagramPacket(lastMessage, lastMessage.length);
            socket = null;
            try {
                // Binding happens before the hello so replies to it can be caught; a bind failure
                // falls into the catch and ends the thread.
                socket = new DatagramSocket(UDP_PORT);
                sendHello();
                while (keepRunning) {
                    socket.receive(p);
                    // The whole 1024-byte buffer is cloned, so queued arrays keep a fixed length
                    // whatever the datagram size.
                    messages.add(lastMessage.clone());
                    activity.runOnUiThread(getMessages);
                }
            } catch (Throwable e) {
            }

            if (socket != null) {
                socket.close();
            }
        }


        /**
         * Closing the socket unblocks the pending receive with an exception, which ends the loop
         * even though the flag is only checked between receives.
         */
        private void kill() {
            keepRunning = false;
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Returns null when the queue is empty.
         */
        private byte[] getLastMessage() {
            return messages.poll();
        }

    }


    /**
     * Sends one datagram per execution on a fresh socket with broadcast enabled, closing it
     * afterwards; failures are swallowed and the result is always true.
     */
    private class UDPSender extends AsyncTask<byte[], Void, Boolean> {

        @Override
        protected Boolean doInBackground(byte[]... params) {
            byte[] message = params[0];

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();

                // The destination is the udp.broadcast system property when set, otherwise the
                // limited broadcast address, on the same port the receiver listens on.
                DatagramPacket outPack = new DatagramPacket(message, message.length, InetAddress.getByName(System.getProperty("udp.broadcast", "255.255.255.255")), UDP_PORT);
                socket.setBroadcast(true);
                socket.send(outPack);

            } catch (Exception e) {
            }

            if (socket != null) socket.close();
            return true;
        }
    }

    /**
     * Shows discovered units, reading the fragment's selected list to decide each row's check mark
     * and spinner.
     */
    private class NetworkDeviceAdapter extends BaseAdapter {
        private ArrayList<Unit> units;
        LayoutInflater vi;
        Unit unitAtIndex;

        private class ViewHolder {
            TextView modelText;
            TextView macText;
            TextView ipText;
            ImageView check;
            ProgressBar waiting;
        }

        private NetworkDeviceAdapter(FindNetworkDevicesActivity activity, ArrayList<Unit> u) {
            // assign the activity's LayoutInflater to vi:
            vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            units = u;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View row, ViewGroup parent) {

            // Kept in a field, so it holds the unit of the row drawn last.
            unitAtIndex = units.get(i);
            View v;
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so lookups by id run only when a row
            // is first inflated.
            if (row == null) {
                holder = new ViewHolder();
                // null then get a new inflater
                v = vi.inflate(R.layout.network_device_list_item, parent, false);
                holder.modelText = (TextView) v.findViewById(R.id.model_text);
                holder.macText = (TextView) v.findViewById(R.id.mac_text);
                holder.ipText = (TextView) v.findViewById(R.id.ip_text);
                holder.check = (ImageView) v.findViewById(R.id.checkmark);
                holder.waiting = (ProgressBar) v.findViewById(R.id.waiting);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
                v = row;
            }

            // A default unit whose setup was sent shows a spinner; otherwise the check mark
            // follows membership in selected.
            if (unitAtIndex.defaults && unitAtIndex.setupSent) {
                holder.waiting.setVisibility(View.VISIBLE);
            } else {
                if (selected.contains(unitAtIndex)) {
                    holder.check.setVisibility(View.VISIBLE);
                    holder.waiting.setVisibility(View.GONE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                    holder.waiting.setVisibility(View.GONE);
                }
            }

            if (holder.modelText != null) holder.modelText.setText(MODEL[unitAtIndex.model]);
            if (holder.macText != null) holder.macText.setText(unitAtIndex.mac);
            if (holder.ipText != null) {
                // Default units show no IP in their row.
                if (!unitAtIndex.defaults) holder.ipText.setText(unitAtIndex.ip);
                else holder.ipText.setText("");
            }



            return v;
        }
    }

    /**
     * One discovered device, identified by its MAC; flag fields stay null until a discovery packet
     * has been parsed into it.
     */
    private class Unit {
        String ip;
        String mac;
        int model;
        byte[] macBytes;
        String password;
        Boolean defaults;
        Boolean DHCP;
        Boolean CBWCloud;
        Boolean DHCPConn;
        Boolean CBWCloudConn;
        Boolean IPV4;
        Boolean wifiAPMode;
        String uniqueID;
        Boolean setupSent = false;
        Boolean portSet;
        Boolean httpsSet;
        String cpassword;
        public int port;
        public int portS;
        public String name;

        /**
         * Equality by MAC alone is what lets contains, indexOf and remove on the unit lists match
         * a fresh Unit against an existing entry.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Unit && this.mac.equals(((Unit) obj).mac);

        }
    }

    /**
     * Fetches the cloud device token and device counts into the delegate and reports the outcome
     * with a toast on the UI thread.
     */
    private class GetDeviceToken extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {


            // Clearing the maxdevices marker lets the request below run again on each visit
            // instead of keeping the earlier limit.
            if (delegate.device_token.equals("maxdevices")) {
                delegate.device_token = "";
            }

            // The request runs only with a non-empty cloud username and no token yet; otherwise
            // the stored token is kept.
            if (delegate.getCBWCloudUsername() != null && !delegate.getCBWCloudUsername().equals("") && delegate.device_token.equals("")) {
                try {
                    delegate.getNewToken();

                    // A fresh session token is obtained first and sent as a query parameter in a
                    // POST to the token endpoint.
                    URL url = new URL(getString(R.string.cloud_address) + "/app/token?token=" + delegate.token);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.connect();


                    // Read Server Response
                    delegate.token = conn.getHeaderField("Authorization");
                    // The header may be absent, so the Bearer prefix is stripped only when a value
                    // came back.
                    if (delegate.token != null) {
                        delegate.token = delegate.token.replace("Bearer ", "");
                    }

                    // Only the first line of the body is read and parsed as one JSON object
                    // holding device_token, devices_count and max_devices.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String response = br.readLine();
                    br.close();

                    JSONObject reader = new JSONObject(response);
                    delegate.device_token = reader.getString("device_token");
                    delegate.cbwDevicesCount = reader.getInt("devices_count");
                    delegate.cbwMaxDevices = reader.getInt("max_devices");

                    // The maxdevices value marks an account at its device limit; the add action
                    // then skips the cloud connection type.
                    if (reader.getString("device_token").equals("maxdevices")) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "WARNING: Maximum devices of (" + delegate.cbwMaxDevices +") on ControlByWeb.Cloud, Contact support!", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Successfully retrieved ControlByWeb.Cloud Token, you have (" + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices +") devices.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } catch (Exception ex){

                    // Any failure above, including a missing JSON key or a timeout, ends here and
                    // leaves the token fields as they were at that point.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "We were unable to retrieve the token from ControlByWeb.Cloud.  You will be unable to add devices to your account.  Please make sure all your credentials are correct and that you are properly connected to the internet." , Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }

            return null;
        }
    }

}

/*
 * Holds one networked device's connection settings and polls the device for its XML state. A
 * device is built from user input or from saved JSON, and save writes the same keys back out.
 * setAddress must run before any polling: it picks the LAN, WAN or cloud URL, builds
 * credential-bearing URLs, and records an alternate address. startRefreshTimer then posts a
 * repeating Runnable that starts UpdateTask; the task calls getData, which takes one of three
 * fetch paths, parses the XML and passes each tag and text pair to the linked components.
 * errorCount and error are shared by every fetch path and across calls, and they drive retries and
 * the swap to the alternate address.
 */
package talnerex.cbw.android.Objects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.Utilities.FileUtils;

public class Device {
    public String name;
    public String nameTemp;
    public String type;
    /**
     * Full URL of the current primary address, rebuilt by setAddress; it may carry user:password
     * before the host and is swapped with addressTwo after repeated failures.
     */
    public String address;
    /**
     * Primary host as typed, without scheme or appended port; getDataOLD opens its socket to this
     * host.
     */
    public String addressOld;
    /**
     * Bare host of the alternate address; when it is longer than 2 characters, every fetch path
     * raises its retry limit from 3 to 6.
     */
    public String addressOldTwo;
    /**
     * URL carrying the setup password when one is set, or the control password otherwise;
     * loadCamValues queries this URL.
     */
    public String adminAddress;
    /**
     * Set only on the cloud path (connType 1), and never carries credentials.
     */
    public String urlAddress;
    public String WANAddress;
    public String LANAddress;
    /**
     * Alternate URL, set only when both LAN and WAN addresses exist and no routers are associated;
     * otherwise it is left as "".
     */
    public String addressTwo;
    public String addressCtoC;
    public String addressTwoName;
    /**
     * A value of 1 selects the cloud URLs in setAddress; any other value selects LAN or WAN.
     */
    public int connType;
    /**
     * Port of the current primary; it changes only when setAddress appends a port, and it is
     * swapped together with portTwo.
     */
    public String port;
    public String LANPort;
    public String WANPort;
    public String portTwo;
    public String username;
    public String password;
    public String cpPassword;
    public String notes;
    public String uniqueid;
    public String addressName;
    /**
     * Cookie jar for the login-based fetch path; while it is empty, updateX600 logs in again
     * before reading state.
     */
    public CookieStore store;
    /**
     * Raw header value sent back verbatim as the Cookie request header by getState.
     */
    public String x6mCookie;
    /**
     * Poll interval in seconds; the refresh Runnable multiplies it by 1000 for postDelayed.
     */
    public int refreshTime;
    public int deviceID;
    /**
     * Failure counter shared by all fetch paths and kept across calls; UpdateTask resets it to 0
     * on the first parsed text event.
     */
    public int errorCount;
    /**
     * Set once errorCount reaches the retry limit, and cleared when parsed data arrives or when
     * the refresh timer starts.
     */
    public Boolean error;
    public String mac;
    public Runnable refresh;
    /**
     * Set true only when the first analog or I/O direction tag appears in the parsed state, and
     * set false when that parse throws.
     */
    public Boolean couldUpdateIO;
    public Boolean couldUpdateAnalog;
    public Boolean analog1d;
    public Boolean analog2d;
    public Boolean analog3d;
    public Boolean analog4d;
    public Boolean digitalio1i;
    public Boolean digitalio2i;
    /**
     * Pairs of (SSID, BSSID); only the BSSID (second) is compared with the current Wi-Fi
     * connection.
     */
    public ArrayList<Pair<String, String>> associatedRouters;

    /**
     * Components that receive the parsed values; the JSON constructor leaves this unset, so
     * startRefreshTimer supplies it.
     */
    private ArrayList<Component> linkedComponents;
    private Boolean showLog;
    private Boolean showSetupPage;
    private Boolean showControlPage;
    private Boolean showSystemLog;
    /**
     * Non-null while the refresh loop is scheduled; startRefreshTimer checks it so that only one
     * loop runs.
     */
    private Handler refreshHandler;
    /**
     * Last task started by the timer, kept so that a new one starts only after it has finished.
     */
    private UpdateTask updateTask;
    /**
     * Set by setAddress; it supplies the cloud token and receives the Wi-Fi state.
     */
    private AppDelegate delegate;

    public Device(String devName, String devType, String address, String lan, String passwd, String cpPasswd, String Notes) {
        couldUpdateIO = false;
        couldUpdateAnalog = false;
        name = devName;
        type = devType;
        WANAddress = address.trim();
        LANAddress = lan.trim();
        password = passwd;
        cpPassword = cpPasswd;
        notes = Notes;
        username = "";
        uniqueid = "";
        mac = "";
        connType = 0;
        associatedRouters = new ArrayList<>();

        CookieManager cookieManager = new CookieManager();
        store = cookieManager.getCookieStore();
        showLog = true;
        showSetupPage = true;
        showControlPage = true;
        showSystemLog = true;
        analog1d = false;
        analog2d = false;
        analog3d = false;
        analog4d = false;
        digitalio1i = false;
        digitalio2i = false;
        port = "";
        LANPort = "";
        WANPort = "";
        errorCount = 0;
        error = false;
        linkedComponents = new ArrayList<>();
        refreshTime = 3;

        Random rand = new Random();
        // nextInt(899999999) yields 0 to 899999998, so IDs range from 10000000 to 909999998 and
        // are not checked for uniqueness.
        deviceID = rand.nextInt(899999999) + 10000000;

        if (WANAddress.startsWith("http://")) {
            WANAddress = WANAddress.substring(7);
        }
        if (LANAddress.startsWith("http://")) {
            LANAddress = LANAddress.substring(7);
        }
        if (WANAddress.startsWith("https://")) {
            WANAddress = WANAddress.substring(8);
        }
        if (LANAddress.startsWith("https://")) {
            LANAddress = LANAddress.substring(8);
        }
    }

    /**
     * Restores a device written by save; missing optional keys fall back to their defaults, and
     * getInt and getString throw on missing keys.
     */
    public Device(JSONObject device) {
        couldUpdateIO = false;
        couldUpdateAnalog = false;
        nameTemp = "";
        type = "";
        WANAddress = "";
        LANAddress = "";
        LANPort = "";
        WANPort = "";
        username = "";
        password = "";
        cpPassword = "";
        uniqueid = "";
        connType = 0;
        associatedRouters = new ArrayList<>();

        CookieManager cookieManager = new CookieManager();
        store = cookieManager.getCookieStore();
        analog1d = false;
        analog2d = false;
        analog3d = false;
        analog4d = false;
        digitalio1i = false;
        digitalio2i = false;
        x6mCookie = "";

        try {
            name = device.optString("name");
            type = device.optString("type");
            WANAddress = device.optString("address");
            WANPort = device.optString("port");
            password = device.optString("password");
            cpPassword = device.optString("cpPassword");
            notes = device.optString("notes");
            showControlPage = device.optBoolean("showControlPage", true);
            showSetupPage = device.optBoolean("showSetupPage", true);
            showLog = device.optBoolean("showLog", true);
            showSystemLog = device.optBoolean("showSystemLog", true);
            refreshTime = device.optInt("refreshTime", 3);
            analog1d = device.optBoolean("analog1d");
            analog2d = device.optBoolean("analog2d");
            analog3d = device.optBoolean("analog3d");
            analog4d = device.optBoolean("analog4d");
            digitalio1i = device.optBoolean("digitalio1i");
            digitalio2i = device.optBoolean("digitalio2i");
            // getInt throws when "deviceID" is absent, which skips the rest of the block, so
            // username, LAN settings, routers, uniqueid, connType and the type mapping keep their
            // earlier values.
            deviceID = device.getInt("deviceID");
            username = device.optString("username");
            LANAddress = device.optString("LANAddress");
            LANPort = device.optString("LANPort");
            // Routers are stored flat: a count of 2 reads ssid0, bssid0, ssid1 and bssid1, and any
            // missing key throws and ends loading.
            int numRouters = device.optInt("numRouters");
            for (int i = 0; i < numRouters; i++) {
                String ssid = device.getString("ssid" + i);
                String bssid = device.getString("bssid" + i);
                associatedRouters.add(new Pair<String, String>(ssid, bssid));
            }
            uniqueid = device.optString("uniqueid");
            connType = device.optInt("connType");
            mac = device.optString("mac");

            // Indexed in parallel with longTypes below, so a stored long name maps to the short
            // name at the same index.
            String[] oldTypes = new String[]{"","WebRelay","WebRelay Dual X-301","WebRelay Quad","X-310","WebRelay 10","WebRelay 10 Plus","Five-Input Module","Temperature Module","X-300 (Temperature Monitor)",
                    "Analog Module","X-320 Web-Enabled Instrumentation","X-320M Meteorological Station Controller","WebSwitch","WebSwitch Plus","X-332","X-11s","X-12s","X-13s-K","X-13s-J","X-14s",
                    "X-15s","X-16s","X-17s","X-WR-2R1-2I","X-315","X-600M","X-300 (Thermostat)","WebRelay Quad","","","","","","X-317 Analog Output Module","SP-FTD1","XW-110B",
                    "XW-111B","SmartStorm Irrigation Controller","X-18s","X-19s","X-20s","XW-210I","XW-110P-B","XW-111P-B","XW-112","X-410","LC-420MD1","X-400","X-420","X-418","X-405",
                    "X-430","X-406","X-408","X-404","X-407"};

            String[] longTypes = {"","WebRelay","WebRelay Dual X-301","WebRelay Quad","X-310 Web-Enabled Programmable Controller","WebRelay 10","WebRelay 10 Plus","Five-Input Module","Temperature Module",
                    "X-300 (Temperature Monitor)","Analog Module","X-320 Web-Enabled Instrumentation","X-320M Meteorological Station Controller","WebSwitch","WebSwitch Plus","X-332","X-11s","X-12s","X-13s-K",
                    "X-13s-J","X-14s","X-15s","X-16s","X-17s","X-WR-2R1-2I","X-315","X-600M","X-300 (Thermostat)","WebRelay Quad","","","","","","X-317 Analog Output Module","SP-FTD1","XW-110B",
                    "XW-111B","SmartStorm Irrigation Controller","X-18s","X-19s","X-20s","XW-210I","XW-110P-B","XW-111P-B","XW-112","X-410","LC-420MD1","X-400","X-420","X-418","X-405",
                    "X-430","X-406","X-408","X-404","X-407"};

            // The last matching index wins and index 0 is ignored; for example, the long name at
            // index 4 becomes the short name at index 4, while an unknown type gives 0 and stays
            // unchanged.
            int matchNum = 0;
            int i = 0;
            for (String x : longTypes) {
                if (type.equals(x)) {
                    matchNum = i;
                }
                i++;
            }

            if (matchNum > 0) {
                type = oldTypes[matchNum];
            }

        } catch (JSONException e) {
            System.out.println("JSONException on load in Device: " + name);
        }
        errorCount = 0;
        error = false;

        // Starts a background fetch that reads whatever address setAddress has set by the time it
        // runs; any exception there clears both could-update flags.
        if (isType("X-320 Web-Enabled Instrumentation")) {
            updateX320();
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, with WAN settings under "address" and
     * "port", and type already in its short form; put failures are ignored.
     */
    public JSONObject save(JSONObject deviceJSON) {
        try {
            deviceJSON.put("name", name);
            deviceJSON.put("type", type);
            deviceJSON.put("address", WANAddress);
            deviceJSON.put("port", WANPort);
            deviceJSON.put("password", password);
            deviceJSON.put("cpPassword", cpPassword);
            deviceJSON.put("notes", notes);
            deviceJSON.put("showControlPage", showControlPage);
            deviceJSON.put("showSetupPage", showSetupPage);
            deviceJSON.put("showLog", showLog);
            deviceJSON.put("showSystemLog", showSystemLog);
            deviceJSON.put("refreshTime", refreshTime);
            deviceJSON.put("analog1d", analog1d);
            deviceJSON.put("analog2d", analog2d);
            deviceJSON.put("analog3d", analog3d);
            deviceJSON.put("analog4d", analog4d);
            deviceJSON.put("digitalio1i", digitalio1i);
            deviceJSON.put("digitalio2i", digitalio2i);
            deviceJSON.put("deviceID", deviceID);
            deviceJSON.put("username", username);
            deviceJSON.put("LANAddress", LANAddress);
            deviceJSON.put("LANPort", LANPort);
            // Routers are flattened as numRouters plus indexed ssidN and bssidN keys, which
            // mirrors the loading loop.
            int numRouters = associatedRouters.size();
            deviceJSON.put("numRouters", numRouters);
            for (int i = 0; i < associatedRouters.size(); i++) {
                deviceJSON.put("ssid" + i, associatedRouters.get(i).first);
                deviceJSON.put("bssid" + i, associatedRouters.get(i).second);
            }
            deviceJSON.put("uniqueid", uniqueid);
            deviceJSON.put("connType", connType);
            deviceJSON.put("mac", mac);
        } catch (JSONException e) {
        }

        return deviceJSON;
    }

    /**
     * Chooses the address to use from connType, the current Wi-Fi network and the stored
     * addresses, then builds address, adminAddress and the alternate addressTwo with embedded
     * credentials.
     */
    public void setAddress(Context context) {
        try {
            // A context that is not the app delegate throws here, and the exception is ignored, so
            // delegate keeps its previous value.
            delegate = (AppDelegate) context;
        } catch (Exception e) {
        }
        // Cloud path: the URL is built from uniqueid, the control user is "user" for types
        // starting with X-4 and "admin" otherwise, and the admin URL always uses admin with
        // password.
        if (connType == 1) {
            addressTwo = "";
            address = "https://api.devicecloud.example/app/devices/" + uniqueid;
            urlAddress = "https://api.devicecloud.example/devices/" + uniqueid;
            if (cpPassword.length() > 0 && !type.equals("X-600M") && !type.equals("Axis Camera")) {
                if (type.startsWith("X-4")) {
                    address = "https://user:" + cpPassword + "@api.devicecloud.example/app/devices/" + uniqueid;
                } else {
                    address = "https://admin:" + cpPassword + "@api.devicecloud.example/app/devices/" + uniqueid;
                }
            }
            adminAddress = address;
            if (!type.equals("X-600M") && !type.equals("Axis Camera")) {
                adminAddress = "https://admin:" + password + "@api.devicecloud.example/app/devices/" + uniqueid;
            }
            return;
        }

        boolean isWifiConn = false;
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connec.getActiveNetworkInfo();
        // A null active network counts as not on Wi-Fi.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifiConn = true;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        Boolean isOnKnownRouter = false;

        delegate.isWiFiConn = isWifiConn;
        if (isWifiConn) {
            // The device counts as on a known router when any stored BSSID equals the current one.
            for (int f = 0; f < associatedRouters.size(); f++) {
                if (associatedRouters.get(f).second.equals(wInfo.getBSSID())) {
                    isOnKnownRouter = true;
                }
            }
            // With no associated routers, any Wi-Fi network counts as known, so LAN is chosen
            // whenever Wi-Fi is up.
            if (associatedRouters.size() == 0) {
                isOnKnownRouter = true;
            }
        }

        // Cleared on each call so an alternate address from an earlier call is not kept.
        addressTwo = "";
        addressTwoName = "";
        portTwo = "";

        // If on wifi, choose LAN, else WAN (if present)
        int useAddr = 0;
        // useAddr records which side was chosen (1 for LAN, 2 for WAN) so the alternate can be the
        // other side.
        if (isWifiConn && LANAddress.length() != 0 && isOnKnownRouter) {
            useAddr = 1;
            if (LANPort.length() > 0 && !LANAddress.contains(":")) {
                address = LANAddress + ":" + LANPort;
                addressOld = LANAddress;
                port = LANPort;
                addressName = address;
            } else {
                address = LANAddress;
                addressOld = address;
                addressName = address;
            }
        } else if (WANAddress.length() != 0) {
            useAddr = 2;
            if (WANPort.length() > 0 && !WANAddress.contains(":")) {
                address = WANAddress + ":" + WANPort;
                addressOld = WANAddress;
                port = WANPort;
                // Remote addresses are labelled "Remote" instead of showing the host.
                addressName = "Remote";
            } else {
                address = WANAddress;
                addressOld = address;
                addressName = "Remote";
            }
        } else if (LANPort.length() > 0 && !LANAddress.contains(":")) {
            address = LANAddress + ":" + LANPort;
            addressOld = LANAddress;
            port = LANPort;
            addressName = address;
        } else {
            address = LANAddress;
            addressOld = address;
            addressName = address;
        }

        // useAddr is non-zero whenever a WAN address exists, so an alternate is built only when
        // both addresses exist and no routers are stored.
        if (useAddr > 0 && LANAddress.length() != 0 && WANAddress.length() != 0 && associatedRouters.size() == 0) {
            if (useAddr == 1) {
                if (WANPort.length() > 0 && !WANAddress.contains(":")) {
                    addressTwo = WANAddress + ":" + WANPort;
                } else {
                    addressTwo = WANAddress;
                }
                addressTwoName = "Remote";
                addressOldTwo = WANAddress;
                portTwo = WANPort;
            } else {
                if (LANPort.length() > 0 && !LANAddress.contains(":")) {
                    addressTwo = LANAddress + ":" + LANPort;
                } else {
                    addressTwo = LANAddress;
                }
                addressTwoName = addressTwo;
                addressOldTwo = LANAddress;
                portTwo = LANPort;
            }
        }

        // plainAddress keeps host:port without a scheme so every credential form below can be
        // rebuilt from it.
        String plainAddress = address;
        address = "http://" + plainAddress;
        addressCtoC = address;

        // Embed the control password, except for X-600M and Axis Camera devices
        if (cpPassword.length() > 0 && !type.equals("X-600M") && !type.equals("Axis Camera")) {
            // Types starting with X-4 authenticate as "user"; all others use "admin".
            if (type.startsWith("X-4")) {
                address = "http://user:" + cpPassword + "@" + plainAddress;
            } else {
                address = "http://admin:" + cpPassword + "@" + plainAddress;
            }
        } else if (type.equals("Axis Camera")) {
            // The camera type embeds its own username and password instead of a control password.
            address = "http://" + username + ":" + password + "@" + plainAddress;
        }
        adminAddress = address;

        // Admin access uses the setup password, falling back to the control password
        if (!type.equals("X-600M") && !type.equals("Axis Camera")) {
            // With password "p" and cpPassword "c", adminAddress uses admin:p; with an empty
            // password it falls back to the control user and "c"; with both empty it stays equal
            // to address.
            if (password.length() != 0) {
                adminAddress = "http://admin:" + password + "@" + plainAddress;
            } else if (cpPassword.length() != 0) {
                if (type.startsWith("X-4")) {
                    adminAddress = "http://user:" + cpPassword + "@" + plainAddress;
                } else {
                    adminAddress = "http://admin:" + cpPassword + "@" + plainAddress;
                }
            }
        }

        // The X-600M logs in separately, so its address carries no credentials
        if (type.equals("X-600M")) {
            address = "http://" + plainAddress;
        }

        if (addressTwo.length() > 2) {
            addressTwo = "http://" + addressTwo;
            if (cpPassword.length() > 0 && !type.equals("X-600M") && !type.equals("Axis Camera")) {
                if (type.startsWith("X-4")) {
                    addressTwo = "http://user:" + cpPassword + "@" + addressTwo.substring(7);
                } else {
                    addressTwo = "http://admin:" + cpPassword + "@" + addressTwo.substring(7);
                }
            } else if (type.equals("Axis Camera")) {
                addressTwo = "http://" + username + ":" + password + "@" + addressTwo.substring(7);
            }
            if (type.equals("X-600M")) {
                addressTwo = "http://" + addressTwo.substring(7);
            }
        }

    }

    /**
     * Simpler selection that sets only address and port, with no scheme, credentials or alternate.
     */
    public void setAddressOLD(Context context) {
        boolean isWifiConn = false;
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connec.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifiConn = true;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        Boolean isOnKnownRouter = false;

        if (isWifiConn) {
            for (int f = 0; f < associatedRouters.size(); f++) {
                if (associatedRouters.get(f).second.equals(wInfo.getBSSID())) {
                    isOnKnownRouter = true;
                }
            }
            if (associatedRouters.size() == 0) {
                isOnKnownRouter = true;
            }
        }

        // If on wifi, choose LAN, else WAN
        if (isWifiConn && LANAddress.length() != 0 && isOnKnownRouter) {
            address = LANAddress;
            port = LANPort;
        } else {
            address = WANAddress;
            port = WANPort;
        }

        // An empty WAN address forces LAN, even when the branch above chose WAN.
        if (WANAddress.length() == 0) {
            address = LANAddress;
            port = LANPort;
        }
    }

    /**
     * Runs x320Update on a background thread; it fills the analog and digital direction flags.
     */
    public void updateX320() {
        new x320Update().execute();
    }

    /**
     * Fetches state through getData and scans the tag and text pairs only for the analog and I/O
     * direction tags.
     */
    private class x320Update extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                String xml = getData();
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                String currentTag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        // currentTag pairs each text event with the element that holds it.
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;
                        case XmlPullParser.TEXT:
                            String text = xpp.getText();
                            checkAnalog(currentTag, text);
                            checkDigital(currentTag, text);
                            break;
                        case XmlPullParser.END_TAG:
                            // Cleared on end tags, so whitespace between elements falls to the
                            // default case of both checkers.
                            currentTag = "";
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch (Exception e) {
                couldUpdateAnalog = false;
                couldUpdateIO = false;
            }

            return null;
        }
    }

    /**
     * A channel is marked true when its state text is "0" or "1"; only the first channel's tag
     * sets couldUpdateAnalog.
     */
    void checkAnalog(String currentTag, String text) {
        switch (currentTag) {
            case "an1state":
                couldUpdateAnalog = true;
                analog1d = (text.equals("0") || text.equals("1"));
                break;
            case "an2state":
                analog2d = (text.equals("0") || text.equals("1"));
                break;
            case "an3state":
                analog3d = (text.equals("0") || text.equals("1"));
                break;
            case "an4state":
                analog4d = (text.equals("0") || text.equals("1"));
                break;
            default:
                break;
        }
    }

    /**
     * An io direction of "0" marks that channel true; only io1dir sets couldUpdateIO.
     */
    void checkDigital(String currentTag, String text) {
        if (currentTag.equals("io1dir")) {
            couldUpdateIO = true;
            digitalio1i = text.equals("0");
        } else if (currentTag.equals("io2dir")) {
            digitalio2i = text.equals("0");
        }
    }

    /**
     * Fetch path for the login-based type: it logs in by form POST when the cookie store is empty,
     * then reads state.xml using the saved cookie header.
     */
    public String updateX600() {
        int retries = 3;
        if (addressOldTwo != null && addressOldTwo.length() > 2) {
            retries = 6;
        }
        String baseurl = this.address;

        String xml = "";
        // An empty store means no session yet, so the login runs and then state is read in the
        // same call.
        if (store.getCookies().size() < 1) {
            try {
                URL url = new URL(baseurl + "/login.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded, and each value is URL-encoded as UTF-8.
                writer.write("username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8"));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie parsed from each Set-Cookie header is stored.
                        HttpCookie cook = HttpCookie.parse(cookie).get(0);
                        store.add(null, cook);
                        System.out.println("updateX600: received cookie " + cook.getName());
                    }
                }

                String scr = conn.getHeaderField(0);
                String loginCook = "";

                // Keep the header that carries the login session id
                for (int i = 1; (scr = conn.getHeaderField(i)) != null; i++) {
                    // The index starts at 1 because header field 0 is the status line; the match
                    // is case-insensitive, and the last header containing "loginid" wins.
                    if (conn.getHeaderField(i).toLowerCase().indexOf("LOGINID".toLowerCase()) != -1)
                        loginCook = conn.getHeaderField(i);
                    String value = conn.getHeaderFieldKey(i);
                }

                x6mCookie = loginCook;
                xml = getState(baseurl, store);
            } catch (Exception e) {
                System.out.println("updateX600: " + e.toString());
                // With 3 retries, a third failure sets error and pins errorCount at 2, so later
                // calls fail at once after one more try.
                errorCount++;
                if (errorCount > retries - 1) {
                    error = true;
                    errorCount = retries - 1;
                }
                // When 6 retries are allowed, the second failure swaps primary and alternate
                // address, name and port, but this path keeps using the baseurl it has already
                // read.
                if (retries == 6 && errorCount == 2) {
                    String tempAddress = address;
                    address = addressTwo;
                    addressTwo = tempAddress;
                    String tempAddressName = addressName;
                    addressName = addressTwoName;
                    addressTwoName = tempAddressName;
                    String tempPort = port;
                    port = portTwo;
                    portTwo = tempPort;
                }
            }
        } else {
            // With a session present, state is read only while errorCount is below 4; stopTimer's
            // value of 10 stops it.
            if (errorCount < 4) {
                xml = getState(baseurl, store);
            }
        }

        return xml;
    }

    /**
     * Reads only the first line of the response; any failure increments errorCount and returns "".
     */
    private String getState(String baseurl, CookieStore store) {
        String xml = "";
        try {
            URL url = new URL(baseurl + "/state.xml");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Cookie", x6mCookie);
            conn.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            xml = in.readLine();
            in.close();
        } catch (Exception e) {
            System.out.println("getState: " + e.toString());
            errorCount++;
        }
        return xml;
    }

    /**
     * Returns the device's XML state, with anything before "<?xml" removed, or "" on failure. The
     * login-based type and the six older types listed use their own paths; all other types use
     * HTTP with retries.
     */
    public String getData() {
        if (type.equals("X-600M")) {
            return updateX600();
        } else if (isType("WebRelay") || isType("WebRelay Quad") || isType("Temperature Module") || isType("WebRelay 10") || isType("Five-Input Module") || isType("Analog Module")) {
            return getDataOLD();
        }

        // The retry budget is shared with earlier calls through errorCount; for example, with
        // errorCount already 2 and retries 3, this call tries once.
        int retries = 3;
        if (addressOldTwo != null && addressOldTwo.length() > 2) {
            retries = 6;
        }
        String xml = "";
        URL url;
        while (errorCount < retries) {
            try {
                String address = this.address;
                String basicAuth = "";
                // Move credentials from the URL into a Basic auth header
                if (address.contains("@")) {
                    // The header always uses the control password, whatever credentials the URL
                    // carries.
                    String userpass = (type.startsWith("X-4") ? "user:" : "admin:") + cpPassword;
                    basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                    Boolean useHttp = false;
                    if (address.contains("http://")) {
                        useHttp = true;
                    }
                    String passRemoved = address.substring(address.indexOf("@") + 1);
                    if (useHttp) {
                        passRemoved = "http://" + passRemoved;
                    } else {
                        passRemoved = "https://" + passRemoved;
                    }
                    address = passRemoved;
                }

                String addy = address + "/state.xml";
                if (isType("WebRelay") || isType("WebRelay Quad") || isType("Temperature Module") || isType("WebRelay 10") || isType("Five-Input Module") || isType("Analog Module")) {
                    addy = address + "/stateFull.xml"; // Get A LOT MORE data if it's one of these...
                }
                // Types starting with X-4 or XW-210 ask for units to be included.
                if (type.startsWith("X-4") || type.startsWith("XW-210")) {
                    addy = address + "/state.xml?showUnits=1";
                }
                // Cloud URLs contain "devices" and need a token; a new token is fetched when none
                // exists, or after a failure while the device is not yet in error.
                if (address.contains("devices")) {
                    String token = delegate.token;
                    if (token == null || delegate.token.equals("")) {
                        delegate.getNewToken();
                    } else if (errorCount > 0 && !error) {
                        delegate.getNewToken();
                    }
                    if (type.startsWith("X-4") || type.startsWith("XW-210")) {
                        addy = address + "/state.xml?showUnits=1&token=" + delegate.token;
                    } else {
                        addy += "?token=" + delegate.token;
                    }
                }

                url = new URL(addy);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);
                if (!basicAuth.equals("")) {
                    connection.setRequestProperty("Authorization", basicAuth);
                }
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                // These two types get a single read of up to 4096 chars instead of line reads.
                if (type.equals("XW-110B") || type.equals("XW-111B")) {
                    char[] bytes = new char[4096];
                    int x = br.read(bytes, 0, bytes.length);
                    xml = String.valueOf(bytes, 0, x);
                } else {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined with no separators, so the XML arrives as one line.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    xml = sb.toString();
                }
                if (xml.length() == 0) {
                    return "";
                }
                // Removes any bytes before the XML declaration.
                xml = xml.substring(xml.indexOf("<?xml"));

                // Success leaves the loop with errorCount unchanged; UpdateTask resets it once
                // parsing yields text.
                break;
            } catch (IOException e) {
                System.out.println("getData: " + e.toString());
                errorCount++;
            }

            // After the second failure of six, later attempts use the swapped alternate address.
            if (retries == 6 && errorCount == 2) {
                String tempAddress = address;
                address = addressTwo;
                addressTwo = tempAddress;
                String tempAddressName = addressName;
                addressName = addressTwoName;
                addressTwoName = tempAddressName;
                String tempPort = port;
                port = portTwo;
                portTwo = tempPort;
            }
        }
        // For example, with retries 6, errorCount leaves the loop at 6, then error is set and the
        // count is pinned at 5.
        if (errorCount > retries - 1) {
            error = true;
            errorCount = retries - 1;
        }

        return xml;
    }

    /**
     * Sends a hand-written HTTP request over a raw socket to addressOld and port, then returns the
     * body from "<?xml" onward, or "" once retries run out.
     */
    public String getDataOLD() {
        // "Connection: close" makes the device end the stream, which ends the readLine loop below.
        String xml = "GET /state.xml HTTP/1.1\r\nConnection: close\r\n";

        if (cpPassword != null && !cpPassword.equals("")) {
            String userpass = "admin:" + cpPassword;
            xml += "Authorization: Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP)) + "\r\n";
        }

        xml += "\r\n";
        // An empty or non-numeric port leaves 80.
        int portNum = 80;
        if (port != null && !port.equals("")) {
            try {
                portNum = Integer.parseInt(port);
            } catch (Exception e) {
            }
        }
        Socket socket = null;

        int retries = 3;
        if (addressOldTwo != null && addressOldTwo.length() > 2) {
            retries = 6;
        }
        while (errorCount < retries) {
            try {
                socket = new Socket();
                // addressOld is the bare host, because InetSocketAddress takes a host and not a
                // URL.
                socket.connect(new InetSocketAddress(addressOld, portNum), 5000);
                socket.setSoTimeout(5000); //milisecond
                DataOutputStream wr = new DataOutputStream(socket.getOutputStream());
                BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                wr.write(xml.getBytes());
                wr.flush();

                if (type.equals("XW-110B") || type.equals("XW-111B")) {
                    char[] bytes = new char[4096];
                    int x = rd.read(bytes, 0, bytes.length);
                    xml = String.valueOf(bytes, 0, x);
                } else {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    xml = sb.toString();
                }
                if (xml.length() == 0) {
                    return "";
                }
                // The response includes the HTTP status and headers; cutting at "<?xml" leaves
                // only the body.
                return xml.substring(xml.indexOf("<?xml"));
            } catch (ConnectException e) {
                errorCount++;
            } catch (IOException e) {
                errorCount++;
            } finally {
                try {
                    socket.close();
                } catch (Throwable t) {
                }
            }

            // Unlike getData, this swap also exchanges addressOld, because this path connects by
            // the bare host.
            if (retries == 6 && errorCount == 2) {
                String tempAddressOld = addressOld;
                addressOld = addressOldTwo;
                addressOldTwo = tempAddressOld;
                String tempAddress = address;
                address = addressTwo;
                addressTwo = tempAddress;
                String tempAddressName = addressName;
                addressName = addressTwoName;
                addressTwoName = tempAddressName;
                String tempPort = port;
                port = portTwo;
                portTwo = tempPort;
            }
        }
        if (errorCount > retries - 1) {
            error = true;
            errorCount = retries - 1;
        }

        return "";
    }

    /**
     * One polling pass: it fetches and parses state and passes every text event to each linked
     * component along with that component's index.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
            int index = 0;
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // The camera type skips XML and reads its PTZ position instead.
            if (isType("Axis Camera")) {
                loadCamValues();
            } else {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    String xml = getData();

                    // "" marks a failed or empty fetch, and the parser is skipped.
                    if (!xml.equals("")) {
                        xpp.setInput(new StringReader(xml));
                        int eventType = xpp.getEventType();

                        String currentTag = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    currentTag = xpp.getName();
                                    break;
                                case XmlPullParser.TEXT:
                                    String text = xpp.getText();
                                    // Any parsed text counts as a successful poll and resets the
                                    // shared error state.
                                    error = false;
                                    errorCount = 0;
                                    for (index = 0; index < linkedComponents.size(); index++) {
                                        linkedComponents.get(index).update(currentTag, text, index);
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    currentTag = "";
                                    break;
                                default:
                                    break;
                            }
                            eventType = xpp.next();
                        }
                    }

                } catch (Exception e) {
                    errorCount++;
                }
            }
            return null;
        }
    }

    /**
     * Queries the camera's focus and zoom and copies positive values to every unlocked component;
     * a 401 response leaves the values unchanged.
     */
    private void loadCamValues() {
        try {
            URL url = new URL(adminAddress + "/axis-cgi/com/ptz.cgi?query=position");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                urlConnection.disconnect();
            } else {
                String xml = FileUtils.readFromInputStream(urlConnection.getInputStream());
                // Each line is expected to hold one name=value pair.
                String[] lines = xml.split("\r\n");

                for (String line : lines) {
                    for (int i = 0; i < linkedComponents.size(); i++) {
                        if (!linkedComponents.get(i).locked) {
                            // A value that is not an integer throws, which ends the scan of all
                            // later lines.
                            int newVal = Integer.parseInt(readValue(line, "focus"));
                            if (newVal > 0) {
                                linkedComponents.get(i).focus = newVal;
                            }
                            newVal = Integer.parseInt(readValue(line, "zoom"));
                            if (newVal > 0) {
                                linkedComponents.get(i).zoom = newVal;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Exception while trying to get values: " + e.toString());
        }
    }

    /**
     * Returns the text after name and one separator character, or "0"; for example,
     * readValue("zoom=250", "zoom") gives "250", and readValue("zoom=250", "focus") gives "0".
     */
    private String readValue(String s, String n) {
        int i = s.indexOf(n);
        // A line containing "autofocus" also contains "focus", so it returns "0" to keep its value
        // from being parsed as a focus number.
        if (s.contains("autofocus")) {
            return "0";
        }
        if (i != -1) {
            return s.substring(i + n.length() + 1);
        } else {
            return "0";
        }
    }

    /**
     * Links the components and starts polling; repeat calls replace the component list and reset
     * errors but keep the existing loop.
     */
    public void startRefreshTimer(ArrayList<Component> list) {
        errorCount = 0;
        error = false;
        linkedComponents = list;

        if (refreshHandler != null) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        refreshHandler = new Handler();
        refresh = new Runnable() {
            @Override
            public void run() {
                // A new task starts only when the previous one has finished, so slow fetches are
                // not stacked.
                if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
                    updateTask = new UpdateTask();
                    updateTask.execute();
                }

                // For example, refreshTime 3 reposts after 3000 ms; the next run starts a new pass
                // only if the previous task is done.
                refreshHandler.postDelayed(refresh, (refreshTime * 1000));
            }
        };
        refreshHandler.post(refresh);
    }

    /**
     * Sets errorCount to 10, which exceeds both retry limits (3 and 6) and the cookie-path gate of
     * 4, so fetches already running stop retrying.
     */
    public void stopTimer() {
        errorCount = 10; // Keeps a running update from retrying further
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refresh);
        }
        // Clearing the handler lets a later startRefreshTimer build a new loop.
        refreshHandler = null;
    }

    /**
     * Runs a single pass outside the timer, so it can overlap with a timer pass.
     */
    public void update() {
        new UpdateTask().execute();
    }

    /**
     * True for an exact match, or when both strings share the X-320M prefix or both start with
     * X-4; for example, type "X-410" passes isType("X-400").
     */
    public Boolean isType(String xCheck) {
        return (xCheck.equals(type) || (type.startsWith("X-320M") && xCheck.startsWith("X-320M")) || (type.startsWith("X-4") && xCheck.startsWith("X-4")));
    }

    /**
     * Returns the 16 characters starting where n first occurs, and "" when n sits at index 0.
     */
    private String readHomeValue(String s, String n) {
        int i = s.indexOf(n);
        if (i != 0) {
            return s.substring(i, i + 16);
        } else {
            return "";
        }
    }
}

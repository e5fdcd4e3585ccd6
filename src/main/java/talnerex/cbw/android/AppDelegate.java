/*
 * Holds the state every screen shares in one Application instance: the device list, one component
 * controller per control panel, the current selection, lock passwords, tutorial flags and cloud
 * session values. load reads one JSON string from SharedPreferences when the process starts, and
 * each persisted setter calls save, which rebuilds and writes that string whole. importSettings
 * swaps the devices and panels for those in the settings text. The cloud methods post login forms
 * to obtain a token, a session cookie and an account id. ConnectToCBWCloud then fetches the
 * account's encrypted device list and matches its entries to stored devices by MAC.
 */
package talnerex.cbw.android;

import android.app.Application;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.Objects.OnCloudConnectCompleted;
import talnerex.cbw.android.Utilities.FileUtils;

/**
 * Application state shared by every screen: devices, control panels, locks, tutorial flags and
 * the cloud session. Everything that persists is kept as one JSON string in SharedPreferences.
 */
public class AppDelegate extends Application {
    /**
     * The preferences file and the key that hold the whole settings JSON; load and save must use
     * the same pair.
     */
    private static final String PREFS_NAME = "AppSettings";
    private static final String SETTINGS_KEY = "settings";

    // Tutorial and drawer
    public boolean tutorial = false;
    /**
     * Defaults to true, and load keeps true when the saved JSON has no "advanced" key.
     */
    public boolean advanced = true;
    public int currentStep = 0;

    // Screen flow
    public boolean toBackground = true;
    public boolean isAdding = false;
    public boolean addedDevice = false;
    public boolean settingsUnlocked = false;

    // Device setup (network discovery and initialisation)
    public byte[] unit_mac;
    public boolean isWIFIDevice;
    public byte[] message;
    public boolean isWiFiConn;

    // Cloud
    public String token = "";
    /**
     * Set from the app login answer by getNewToken; loginToken, cbwAcountID and CBWCookie come
     * from accountLogin instead.
     */
    public String device_token = "";
    /**
     * Device count and limit from the last successful app login, kept only in memory.
     */
    public int cbwDevicesCount = 0;
    public int cbwMaxDevices = 0;
    public String cbwAcountID = "";
    public String loginToken = "";
    public String CBWCookie = "";

    /** The saved settings as JSON text; importSettings reads it. */
    public String settings;

    /**
     * Replaced by readDevicesAndPanels rather than cleared, so code holding an earlier reference
     * keeps seeing the old list after an import.
     */
    private DeviceDataController deviceDataController;
    /**
     * One controller per control panel, in page order; load and importSettings keep at least one,
     * so getCurrentDataController has an entry after either has run.
     */
    private ArrayList<ComponentDataController> compDataControllers;
    /**
     * Index into compDataControllers; getCurrentPage clamps it when read.
     */
    private int currentPage = 0;
    private Device currentDevice;
    private Component currentComponent;
    private String password = "";
    private String settingsPassword = "";
    private boolean unlocked = false;
    private String cbwCloudUsername = "";
    private String cbwCloudPassword = "";
    private boolean hasBeenRun = false;
    /**
     * Guards load so the settings are parsed only once per process.
     */
    private boolean loaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded here, before any activity starts, so every screen finds its devices and panels in
        // place.
        load();
    }

    //
    // Persistence
    //

    /**
     * Reads the stored settings once per process. Later calls keep the objects in memory, which
     * the screens and the running refresh timers hold on to.
     */
    public void load() {
        if (loaded) {
            return;
        }
        // Set first, so a parse failure below is not retried on a later call; the empty
        // controllers give getList a list even with nothing saved.
        loaded = true;
        deviceDataController = new DeviceDataController();
        compDataControllers = new ArrayList<ComponentDataController>();
        // Null on first run, when nothing has been saved yet; the defaults then stay.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(SETTINGS_KEY, null);
        if (settings != null) {
            try {
                JSONObject json = new JSONObject(settings);
                // Throwing here skips every field read below, so passwords, cloud account and
                // flags keep their defaults.
                readDevicesAndPanels(json);
                password = json.optString("password");
                settingsPassword = json.optString("settingsPassword");
                cbwCloudUsername = json.optString("cloudUsername");
                cbwCloudPassword = json.optString("cloudPassword");
                hasBeenRun = json.optBoolean("hasBeenRun");
                tutorial = json.optBoolean("tutorial");
                advanced = json.optBoolean("advanced", true);
            } catch (JSONException e) {
                System.out.println("JSONException on load in AppDelegate " + e);
            }
        }
        // Guarantees a first panel even when the saved JSON listed none or could not be read.
        if (compDataControllers.size() == 0) {
            compDataControllers.add(new ComponentDataController(this));
        }
    }

    /**
     * Rebuilds the whole settings JSON from memory; each persisted setter calls it, so one change
     * rewrites everything.
     */
    public void save() {
        JSONObject json = new JSONObject();
        try {
            JSONArray devices = new JSONArray();
            for (Device device : deviceDataController.getList()) {
                devices.put(device.save(new JSONObject()));
            }
            JSONArray panels = new JSONArray();
            for (ComponentDataController controller : compDataControllers) {
                panels.put(controller.save(new JSONObject()));
            }
            json.put("devices", devices);
            json.put("controlPanels", panels);
            json.put("password", password);
            json.put("settingsPassword", settingsPassword);
            json.put("cloudUsername", cbwCloudUsername);
            json.put("cloudPassword", cbwCloudPassword);
            json.put("hasBeenRun", hasBeenRun);
            json.put("tutorial", tutorial);
            json.put("advanced", advanced);
        } catch (JSONException e) {
            System.out.println("JSONException on save in AppDelegate " + e);
        }
        // Updated synchronously, while apply writes to disk in the background, so readers of
        // settings see the new text at once.
        settings = json.toString();
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(SETTINGS_KEY, settings).apply();
    }

    /**
     * Replaces the devices and control panels with those in settings. Text that is not settings
     * JSON throws and leaves the current ones in place.
     */
    public void importSettings() throws JSONException {
        // Parsed before anything is touched, so text that is not a JSON object throws with the
        // timers still running.
        JSONObject json = new JSONObject(settings);
        for (ComponentDataController controller : compDataControllers) {
            // The old panels' refresh timers are stopped before those panels are dropped,
            // otherwise they would keep running.
            controller.stopTimers();
        }
        readDevicesAndPanels(json);
        if (compDataControllers.size() == 0) {
            compDataControllers.add(new ComponentDataController(this));
        }
        // The old selection points at objects that are no longer in the lists, so page and
        // selection are reset.
        currentPage = 0;
        currentDevice = null;
        currentComponent = null;
    }

    /**
     * Devices are read first: each component finds its device through deviceForComponent while
     * its panel is built.
     */
    private void readDevicesAndPanels(JSONObject json) throws JSONException {
        // getJSONArray throws when either key is missing, before anything has been replaced.
        JSONArray devices = json.getJSONArray("devices");
        JSONArray panels = json.getJSONArray("controlPanels");
        DeviceDataController newDevices = new DeviceDataController();
        for (int i = 0; i < devices.length(); i++) {
            Device device = new Device(devices.getJSONObject(i));
            // Addressed before the panels are built: a camera component asks its camera for its
            // limits and presets as soon as it is built.
            device.setAddress(this);
            newDevices.addDevice(device);
        }
        // Assigned before any panel is built, because building a panel looks up devices through
        // deviceForComponent, which reads this field.
        deviceDataController = newDevices;
        ArrayList<ComponentDataController> newPanels = new ArrayList<ComponentDataController>();
        for (int i = 0; i < panels.length(); i++) {
            newPanels.add(new ComponentDataController(panels.getJSONObject(i), this));
        }
        // The panel list is swapped only after every panel has been built.
        compDataControllers = newPanels;
    }

    //
    // Devices and control panels
    //

    public DeviceDataController getDeviceDataController() {
        return deviceDataController;
    }

    public void setDeviceDataController(DeviceDataController deviceDataController) {
        this.deviceDataController = deviceDataController;
    }

    public ArrayList<ComponentDataController> getCompDataControllers() {
        return compDataControllers;
    }

    /**
     * A page index past the end (after a panel was deleted) falls back to the last panel.
     */
    public int getCurrentPage() {
        // With 3 panels and currentPage 3, the page becomes 2, the last panel; the clamped value
        // is also stored.
        if (currentPage >= compDataControllers.size()) {
            currentPage = compDataControllers.size() - 1;
        }
        return currentPage;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public ComponentDataController getCurrentDataController() {
        // Goes through getCurrentPage so a stale index is clamped before the list lookup.
        return compDataControllers.get(getCurrentPage());
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(Device device) {
        currentDevice = device;
    }

    public Component getCurrentComponent() {
        return currentComponent;
    }

    public void setCurrentComponent(Component component) {
        currentComponent = component;
    }

    /**
     * Returns null when no device has the component's linkedDeviceID.
     */
    public Device deviceForComponent(Component component) {
        for (Device device : deviceDataController.getList()) {
            if (device.deviceID == component.linkedDeviceID) {
                return device;
            }
        }
        return null;
    }

    /**
     * The panel whose controllerID is the component's linkedControllerID, or the current panel
     * when there is none.
     */
    public ComponentDataController getControllerForComp(Component component) {
        for (ComponentDataController controller : compDataControllers) {
            if (controller.controllerID == component.linkedControllerID) {
                return controller;
            }
        }
        // Falls back to the current panel, so the result is never null while a panel exists.
        return getCurrentDataController();
    }

    public void removeCompsForDevice(Device device) {
        for (ComponentDataController controller : compDataControllers) {
            // Removes through the iterator, since calling remove on the list while looping over it
            // would throw ConcurrentModificationException.
            Iterator<Component> it = controller.getList().iterator();
            while (it.hasNext()) {
                // Removes the device's components from every panel but does not save; the caller
                // decides when to persist.
                if (it.next().linkedDeviceID == device.deviceID) {
                    it.remove();
                }
            }
        }
    }

    //
    // Locks, first run, screen
    //

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Persisted setters save at once, so each change reaches SharedPreferences even if the
        // process is killed.
        this.password = password;
        save();
    }

    public String getSettingsPassword() {
        return settingsPassword;
    }

    public void setSettingsPassword(String settingsPassword) {
        this.settingsPassword = settingsPassword;
        save();
    }

    public void setUnlocked(boolean unlocked) {
        // Kept only in memory, so the lock state is not saved and resets with the process.
        this.unlocked = unlocked;
    }

    public void setSettingsUnlocked(boolean settingsUnlocked) {
        this.settingsUnlocked = settingsUnlocked;
    }

    public boolean hasBeenRun() {
        return hasBeenRun;
    }

    public void setHasBeenRun(boolean hasBeenRun) {
        this.hasBeenRun = hasBeenRun;
        save();
    }

    public boolean isTablet() {
        // Masks out the size bits; large and xlarge layouts count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //
    // Cloud
    //

    public String getCBWCloudUsername() {
        return cbwCloudUsername;
    }

    public void setCBWCloudUsername(String username) {
        cbwCloudUsername = username;
        save();
    }

    public String getCBWCloudPassword() {
        return cbwCloudPassword;
    }

    public void setCBWCloudPassword(String password) {
        cbwCloudPassword = password;
        save();
    }

    public String getToken() {
        // Never returns null, so callers can compare with "" directly.
        return token == null ? "" : token;
    }

    /**
     * Logs in to the cloud app API with the stored account and takes the token and device counts
     * from the answer. Blocks; callers run it off the UI thread. Nothing changes when no account
     * is stored or the login fails.
     */
    public void getNewToken() {
        // Without a stored account nothing is sent and the previous token is kept.
        if (cbwCloudUsername.equals("")) {
            return;
        }
        try {
            // Both values are URL-encoded so that an & or = inside them cannot split the form into
            // extra fields.
            HttpURLConnection conn = postForm(getString(R.string.cloud_address) + "/app/login",
                    "username=" + URLEncoder.encode(cbwCloudUsername, "UTF-8")
                            + "&password=" + URLEncoder.encode(cbwCloudPassword, "UTF-8"));
            // Any failure, whether network, HTTP error or missing field, is caught; a missing
            // count after "token" leaves the new token with the old counts.
            JSONObject obj = new JSONObject(FileUtils.readFromInputStream(conn.getInputStream()));
            token = obj.getString("token");
            cbwDevicesCount = obj.getInt("devices_count");
            cbwMaxDevices = obj.getInt("max_devices");
        } catch (Exception e) {
            System.out.println("getNewToken: " + e);
        }
    }

    /**
     * In the background: logs in (token and device counts), reads the account's device list and
     * gives each cloud device of the app with the same MAC its cloud unique id and address. The
     * listener, if any, is called on the UI thread when done.
     */
    public void ConnectToCBWCloud(final OnCloudConnectCompleted listener, final AppDelegate delegate) {
        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so the device
        // list is only changed on the UI thread.
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                if (cbwCloudUsername.equals("")) {
                    return null;
                }
                getNewToken();
                // An empty token means no login has ever succeeded; a token from an earlier login
                // is still used if this one failed.
                if (getToken().equals("")) {
                    return null;
                }
                try {
                    URL url = new URL(getString(R.string.cloud_address) + "/app/devices?token=" + token);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Waits up to 5 seconds to connect and 15 seconds for each read.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    String result = FileUtils.readFromInputStream(conn.getInputStream()).trim();
                    // "<base64 iv>:<base64 ciphertext>", decrypted as FindCloudDevicesFragment does
                    String[] split = result.split(":");
                    byte[] iv = Base64.decode(split[0], Base64.DEFAULT);
                    byte[] data = Base64.decode(split[1], Base64.DEFAULT);
                    SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(getString(R.string.cloud_aes_key), Base64.DEFAULT), "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                    // The decrypted bytes are read as UTF-8 JSON text for an array of devices.
                    return new JSONArray(new String(cipher.doFinal(data), "UTF-8"));
                } catch (Exception e) {
                    // Any failure yields null, which onPostExecute treats as nothing found; the
                    // listener is still called.
                    System.out.println("ConnectToCBWCloud: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray cloudDevices) {
                if (cloudDevices != null) {
                    boolean changed = false;
                    for (int j = 0; j < cloudDevices.length(); j++) {
                        JSONObject dev = cloudDevices.optJSONObject(j);
                        if (dev == null) {
                            continue;
                        }
                        // serial_number is compared with each stored MAC, ignoring case.
                        String mac = dev.optString("serial_number");
                        String id = dev.optString("device_id");
                        // Left-pads the id with zeros to 10 characters, for example "12345"
                        // becomes "00000" + "12345" = "0000012345"; ids of 10 or more characters
                        // stay as they are.
                        if (id.length() < 10) {
                            id = "0000000000".substring(id.length()) + id;
                        }
                        for (Device device : deviceDataController.getList()) {
                            // Only devices with connType 1 and a non-empty MAC are matched; one
                            // cloud entry can update several stored devices with the same MAC.
                            if (device.connType == 1 && device.mac != null && device.mac.length() > 0
                                    && device.mac.equalsIgnoreCase(mac)) {
                                device.uniqueid = id;
                                // Called after uniqueid is set, so the address is rebuilt with the
                                // new id.
                                device.setAddress(delegate);
                                changed = true;
                            }
                        }
                    }
                    // Saves only when at least one device was updated.
                    if (changed) {
                        save();
                    }
                }
                // Called whether the connection succeeded, failed or found nothing.
                if (listener != null) {
                    listener.onCloudConnectCompleted();
                }
            }
        }.execute();
    }

    /**
     * Logs in to the cloud account API when no login token or account id is held.
     */
    public void ensureLogin() {
        // A null or empty login token or account id is enough to trigger a new login.
        if (loginToken == null || loginToken.equals("") || cbwAcountID == null || cbwAcountID.equals("")) {
            accountLogin();
        }
    }

    /**
     * Logs in to the cloud account API for a fresh session cookie (CBWCookie), login token and
     * account id.
     */
    public void getCookie() {
        // Logs in every time, unlike ensureLogin.
        accountLogin();
    }

    private void accountLogin() {
        try {
            HttpURLConnection conn = postForm(getString(R.string.cloud_address) + "/api/v1/login",
                    "username=" + URLEncoder.encode(cbwCloudUsername, "UTF-8")
                            + "&password=" + URLEncoder.encode(cbwCloudPassword, "UTF-8"));
            // The Set-Cookie headers are read before the body, so the cookie is taken even if the
            // body turns out to be invalid.
            List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (HttpCookie cookie : HttpCookie.parse(header)) {
                        // Only the remote_services_session cookie is kept; when it appears more
                        // than once, the last one wins.
                        if (cookie.getName().equals("remote_services_session")) {
                            CBWCookie = cookie.getValue();
                        }
                    }
                }
            }
            // getInputStream throws on an HTTP error status; the catch then leaves the old token
            // and account id in place.
            JSONObject obj = new JSONObject(FileUtils.readFromInputStream(conn.getInputStream()));
            loginToken = obj.getString("token");
            cbwAcountID = obj.getString("account_id");
        } catch (Exception e) {
            System.out.println("accountLogin: " + e);
        }
    }

    /**
     * Writes the form as the POST body and returns the connection unread; the caller's
     * getInputStream or getHeaderFields gets the response.
     */
    private HttpURLConnection postForm(String address, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        // Needed before getOutputStream, which otherwise refuses to give a stream for the request
        // body.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(form);
        writer.flush();
        writer.close();
        out.close();
        return conn;
    }
}

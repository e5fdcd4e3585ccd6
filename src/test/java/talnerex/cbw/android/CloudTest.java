package talnerex.cbw.android;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talnerex.cbw.android.Screens.waitFor;

/** The cloud account, cloud devices, and devices reached through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudTest {
    static DeviceStandIn units;
    static CloudStandIn cloud;
    /**
     * Robolectric gives each test a fresh application, while units and cloud persist across tests.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();

    /**
     * Builds one unit's section of the DeviceStandIn config. Every unit is given type X-410 here,
     * even Barn, which the cloud lists with model 50.
     */
    static String unit(String name, String mac, String setup, String control) {
        return "[" + name + "]\ntype = X-410\nport = 0\nsetupPassword = " + setup + "\ncontrolPassword = " + control + "\nmac = " + mac + "\n";
    }

    /**
     * Builds one cloud device's section. serial repeats the MAC, and forward points at the local
     * port of the named unit, so the units must already be running when this is called.
     */
    static String cloudDevice(String name, int model, String mac, String setup, String control, int id, String unit) {
        return "[device]\nname = " + name + "\nmodel = " + model + "\nmac = " + mac + "\nserial = " + mac + "\nsetup_password = " + setup
                + "\ncontrol_password = " + control + "\nid = " + id + "\nforward = 127.0.0.1:" + units.device(unit).port() + "\n";
    }

    /** The app's URLs have no port, so the cloud listens on 443 (runs are root). */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // Units start first because cloudDevice reads their ports. Cellar forwards to the Garage
        // unit, so two cloud devices answer from the same unit.
        units = DeviceStandIn.start("bind = 127.0.0.1\n" + unit("Garage", "00:0C:C8:04:10:01", "setup410", "ctrl410")
                + unit("Barn", "00:0C:C8:04:18:01", "setup418", "ctrl418") + unit("Shed", "00:0C:C8:04:10:03", "shed", "shedc"));
        cloud = CloudStandIn.start("user = owner@devicecloud.example\npassword = cloudpass\nmax_devices = 5\naccount_id = 1001\n"
                + cloudDevice("Garage X-410", 46, "00-0C-C8-04-10-01", "setup410", "ctrl410", 1201, "Garage")
                + cloudDevice("Barn X-418", 50, "00-0C-C8-04-18-01", "setup418", "ctrl418", 1202, "Barn")
                + cloudDevice("Cellar X-410", 46, "00-0C-C8-04-10-02", "setup410", "ctrl410", 1203, "Garage"), 443);
    }

    @AfterClass
    public static void stopStandIns() {
        cloud.stop();
        units.stop();
    }

    void account() {
        // Sets the account directly, skipping the Cloud screen's login.
        app.setCBWCloudUsername(cloud.user);
        app.setCBWCloudPassword(cloud.password);
    }

    /** A device as FindCloudDevicesFragment adds it. */
    Device cloudDevice(String id) {
        CloudStandIn.CloudDevice c = cloud.device(id);
        // Model 50 becomes an X-418 and any other model an X-410. uniqueid is the id with six
        // zeros in front, so 1201 gives "0000001201". connType 1 marks a cloud device. Both are
        // set before setAddress, and the address later ends in /app/devices/ followed by that id.
        Device d = new Device(c.name, c.model == 50 ? "X-418" : "X-410", "", "", c.setupPassword, c.controlPassword, "");
        d.connType = 1;
        d.uniqueid = "000000" + id;
        d.mac = c.serial;
        d.setAddress(app);
        app.getDeviceDataController().addDevice(d);
        return d;
    }

    ControlByWebActivity mainScreen() {
        app.setHasBeenRun(true);
        return Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
    }

    void drawer(ControlByWebActivity main, int item) {
        // Runs the item's action without opening the drawer. The main looper is then idled so the
        // fragment it shows is in place before views are looked up.
        main.menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInShowsTokenAndCountsThenLogOut() throws Exception {
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_cloud);
        ((EditText) main.findViewById(R.id.cbw_cloud_email)).setText(cloud.user);
        ((EditText) main.findViewById(R.id.cbw_cloud_password)).setText(cloud.password);
        final Button login = (Button) main.findViewById(R.id.cbw_cloud_login);
        final TextView message = (TextView) main.findViewById(R.id.message);
        login.performClick();
        // The login ends off the main thread, and the account message becoming visible marks its
        // end.
        waitFor("login", 10000, () -> message.getVisibility() == View.VISIBLE);
        assertEquals("Log Out", login.getText().toString());
        // A logged-in account has a 32-character token and the device limit the cloud was given,
        // 5.
        assertEquals(32, app.getToken().length());
        assertEquals(5, app.cbwMaxDevices);
        // Counted from the cloud rather than fixed at three, because other tests delete or
        // register devices on the shared cloud.
        int count = cloud.devices().size();
        assertEquals(count, app.cbwDevicesCount);

        drawer(main, R.id.menu_devices);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Dialog add = ShadowDialog.getLatestDialog();
        // The add-device dialog reports the same counts, e.g. "Cloud devices 3 of 5." while the
        // cloud holds three devices.
        assertEquals("Cloud devices " + count + " of 5.", ((TextView) add.findViewById(R.id.txt_message2)).getText().toString());
        add.findViewById(R.id.btn_cancel).performClick();

        drawer(main, R.id.menu_cloud);
        assertTrue(((TextView) main.findViewById(R.id.message)).getText().toString().contains(cloud.user));
        // On a logged-in account the same button logs out. It clears the token, the username and
        // the limit, and shows the login fields again.
        main.findViewById(R.id.cbw_cloud_login).performClick();
        assertEquals("", app.getToken());
        assertEquals("", app.getCBWCloudUsername());
        assertEquals(0, app.cbwMaxDevices);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cbw_cloud_email).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheNextLoginTapLogsIn() throws Exception {
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_cloud);
        EditText password = (EditText) main.findViewById(R.id.cbw_cloud_password);
        ((EditText) main.findViewById(R.id.cbw_cloud_email)).setText(cloud.user);
        password.setText("wrong");
        Button login = (Button) main.findViewById(R.id.cbw_cloud_login);
        login.performClick();
        // A refused login shows this toast, keeps no token and leaves the button ready to log in.
        waitFor("refusal", 10000, () -> "Incorrect Username or Password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", app.getToken());
        assertEquals("Log In", login.getText().toString());

        // The next tap with the right password logs in and stores that password.
        password.setText(cloud.password);
        login.performClick();
        waitFor("login", 10000, () -> app.getToken().length() > 0);
        assertEquals(cloud.password, app.getCBWCloudPassword());
    }

    @Test
    public void loginToACloudThatDoesNotAnswerEndsInAnError() throws Exception {
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_cloud);
        ((EditText) main.findViewById(R.id.cbw_cloud_email)).setText(cloud.user);
        ((EditText) main.findViewById(R.id.cbw_cloud_password)).setText(cloud.password);
        // The 40 s delay is longer than the 25 s waited below, so a toast within that wait must
        // come from the app giving up, not from an answer.
        cloud.delay = 40000;
        try {
            main.findViewById(R.id.cbw_cloud_login).performClick();
            waitFor("the error", 25000, () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Reset in finally because the cloud is shared with the tests that follow.
            cloud.delay = 0;
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error connecting"));
        assertTrue(Screens.loaded());
    }

    @Test
    public void addsTheAccountsMissingDevicesAndOperatesOneThroughTheCloud() throws Exception {
        account();
        // Barn is already in the app, so only the other cloud devices should be offered.
        Device barn = cloudDevice("1202");
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_devices);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cloud).performClick();
        FindCloudDevicesActivity find = Screens.setupBeforeFetch(Robolectric.buildActivity(FindCloudDevicesActivity.class,
                shadowOf(main).getNextStartedActivity())).get();
        final ListView list = (ListView) find.findViewById(R.id.cloud_device_list);
        // the fetch done, its devices are not yet in the drawn list's adapter: they are handed over on the UI thread
        FutureTask<Void> fetched = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task completes only
        // after the fetch queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched);
        fetched.get(10, TimeUnit.SECONDS);
        assertEquals(0, list.getAdapter().getCount());
        List<String> missing = new ArrayList<>();
        // Every cloud device whose serial differs from Barn's, read at runtime because the shared
        // cloud may have lost or gained devices.
        for (CloudStandIn.CloudDevice c : cloud.devices())
            if (!c.serial.equals(barn.mac)) missing.add(c.serial);
        // the ListView's own count changes only when the fetch has ended and told it
        waitFor("cloud devices", 10000, () -> list.getCount() == missing.size());
        int garage = -1;
        // Each row's MAC must be one of the missing devices. The index of the Garage row is kept
        // for the tap.
        for (int i = 0; i < missing.size(); i++) {
            String mac = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mac_text)).getText().toString();
            assertTrue(mac, missing.contains(mac));
            if (mac.equals("00-0C-C8-04-10-01")) garage = i;
        }
        // Selects Garage and adds it. It joins Barn as the second device, set up as a cloud device
        // with its padded id.
        shadowOf(list).performItemClick(garage);
        shadowOf(find).clickMenuItem(R.id.menu_add);
        assertEquals(2, app.getDeviceDataController().countOfList());
        Device added = app.getDeviceDataController().objectInListAtIndex(1);
        assertEquals("Garage X-410", added.name);
        assertEquals(1, added.connType);
        assertEquals("0000001201", added.uniqueid);

        // a control panel through https://.../app/devices/0000001201
        units.device("Garage").set("relay1", "1");
        ComponentDataController panel = app.getCurrentDataController();
        // Relay 1 on the Garage unit was set to 1, so polling through the cloud must report the
        // relay as on.
        panel.addComponent("Relay 1", added, "Relay", 1);
        final Component relay = panel.objectInListAtIndex(0);
        panel.stopTimers(); // the main screen's pager had started them while the panel was empty
        panel.runTimers();
        waitFor("relay polled on", 15000, () -> relay.relayState);
        panel.stopTimers();
        // Switching the first component off must reach the unit through the cloud and set relay1
        // to "0".
        panel.switchRelay(0, false);
        waitFor("relay switched off", 15000, () -> "0".equals(units.device("Garage").get("relay1")));
    }

    @Test
    public void cloudDeviceListReportsAFailedLoginAsSuch() throws Exception {
        // A wrong cloud password makes the device fetch fail. The toast must say the devices could
        // not be retrieved.
        app.setCBWCloudUsername(cloud.user);
        app.setCBWCloudPassword("wrong");
        Robolectric.buildActivity(FindCloudDevicesActivity.class).setup();
        waitFor("the fetch", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unable to retrieve your devices"));
    }

    @Test
    public void cloudDeviceEditIsSentToTheCloud() throws Exception {
        account();
        Device barn = cloudDevice("1202");
        app.setCurrentDevice(barn);
        // Saving edits on a cloud device must send the new name and both passwords to the cloud,
        // and keep the new name on the app's device.
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.device_name_hint)).setText("Barn North");
        ((EditText) edit.findViewById(R.id.device_password_hint)).setText("newsetup");
        ((EditText) edit.findViewById(R.id.device_cp_password_hint)).setText("newctrl");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        CloudStandIn.CloudDevice c = cloud.device("1202");
        waitFor("edit on the cloud", 10000, () -> edit.isFinishing());
        assertEquals("Barn North", c.name);
        assertEquals("newsetup", c.setupPassword);
        assertEquals("newctrl", c.controlPassword);
        assertEquals("Barn North", barn.name);
    }

    @Test
    public void directDeviceSwitchedToTheCloudJoinsOnRefresh() throws Exception {
        account();
        DeviceStandIn.Dev shed = units.device("Shed");
        Device device = new Device("Shed", "X-410", "", "127.0.0.1", "shed", "shedc", "");
        // A direct device on the Shed unit's local port, with no cloud id yet.
        device.LANPort = String.valueOf(shed.port());
        device.mac = "00-0C-C8-04-10-03";
        device.setAddress(app);
        app.getDeviceDataController().addDevice(device);
        app.setCurrentDevice(device);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        // Opening the edit screen fetches a 32-character device token from the account.
        waitFor("device token", 10000, () -> app.device_token.length() == 32);
        // Turns the cloud switch on with a wrong setup password. The unit refuses, an "Error!"
        // alert shows and the screen stays open.
        edit.findViewById(R.id.is_cbw_cloud).performClick();
        ((EditText) edit.findViewById(R.id.device_password_hint)).setText("wrong");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitFor("refusal by the unit", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.device_password_hint)).setText("shed");
        // With the right password the save writes the device token to the unit, enables remote
        // services there and makes the device a cloud device (connType 1).
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitFor("cloud settings on the unit", 10000, () -> app.device_token.equals(shed.get("net.gen1_certReqToken")));
        assertEquals("1", shed.get("net.gen1_remoteServicesEnabled"));
        assertEquals(1, device.connType);

        // the unit joins the account with that token (a real unit does this by itself)
        CloudStandIn.CloudDevice joined = cloud.register(app.device_token, new CloudStandIn.CloudDevice("Shed", 46,
                device.mac, device.mac, "shed", "shedc", "", "127.0.0.1:" + shed.port()));
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_devices);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh);
        // The refresh gesture cannot be swiped here, so the SwipeRefreshLayout's private listener
        // is fetched and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Pads the cloud's id to ten digits. Ten zeros are put in front, then as many characters
        // are cut from the front as the id has: an id "1204" gives "00000000001204" and then
        // "0000001204".
        String id = ("0000000000" + joined.id).substring(joined.id.length());
        waitFor("unique id from the cloud", 10000, () -> id.equals(device.uniqueid));
        // After the refresh the device is reached through the cloud at its id, and a data request
        // through that address returns the Shed unit's serial number.
        assertTrue(device.address, device.address.endsWith("/app/devices/" + id));
        assertTrue(device.getData().contains("<serialNumber>00:0C:C8:04:10:03</serialNumber>"));
    }

    @Test
    public void swipedCloudDeviceIsDeletedFromTheCloud() throws Exception {
        account();
        Device cellar = cloudDevice("1203");
        ControlByWebActivity main = mainScreen();
        drawer(main, R.id.menu_devices);
        // After the swipe, btn_cloud deletes the device on the cloud as well, and it leaves both
        // the cloud and the app's list.
        swipe(main, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cloud).performClick();
        waitFor("deleted on the cloud", 10000, () -> cloud.device("1203") == null);
        assertEquals(0, app.getDeviceDataController().countOfList());

        // deleting it again: the cloud no longer has it
        app.getDeviceDataController().addDevice(cellar);
        ((RecyclerView) main.findViewById(R.id.device_list_view)).getAdapter().notifyDataSetChanged();
        swipe(main, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cloud).performClick();
        // The error comes as an AppCompat AlertDialog whose text says the device has already been
        // deleted.
        waitFor("error dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("already been deleted"));
    }

    void swipe(ControlByWebActivity main, int position) {
        // The list is laid out at 1080x1920 so its view holders exist. Without that,
        // findViewHolderForAdapterPosition returns null.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.device_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches to the list as an item decoration, which is how it is found
        // here. Its callback is private, hence the reflection, and onSwiped is called directly as
        // a finished swipe to the END side would call it.
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.END);
    }

    @Test
    public void cloudDevicePagesOpenThroughAnAccessLink() throws Exception {
        account();
        Device garage = cloudDevice("1201");
        app.setCurrentDevice(garage);
        DevicePagesActivity pages = Robolectric.buildActivity(DevicePagesActivity.class).setup().get();
        final WebView web = (WebView) pages.findViewById(R.id.device_pages_webview);
        // The page is opened through an AccessLink URL on the cloud API, and the session cookie is
        // set for that URL.
        String prefix = "https://api.devicecloud.example/AccessLink/";
        waitFor("AccessLink", 10000, () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(prefix));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("remote_services_session="));
        // what the WebView does with it: follow the redirect and answer the device's auth
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Follows the link as the WebView would. The redirect is followed, and the request carries
        // Basic auth with user admin and Garage's control password. It ends on the unit's
        // index.html.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:ctrl410".getBytes()));
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getURL().toString().endsWith("/index.html"));
        assertTrue(new Scanner(c.getInputStream()).useDelimiter("\\A").next().contains("<title>Garage Control</title>"));
    }

    /** Setup picked when the Control page's AccessLink has come but is not shown yet: Setup opens. */
    @Test
    public void anotherTabPickedWhileAPageIsOnItsWayOpens() throws Exception {
        account();
        app.setCurrentDevice(cloudDevice("1201"));
        List<Runnable> fetch = new ArrayList<>();
        // AsyncTasks started while the activity sets up are collected instead of run, and the
        // override is removed straight after.
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        DevicePagesActivity pages = Robolectric.buildActivity(DevicePagesActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the first collected task, the Control page's fetch, to its end on its own thread.
        // Whatever it hands to the UI thread stays queued, because the main looper is not idled.
        Thread control = new Thread(fetch.get(0));
        control.start();
        control.join();
        ((TabLayout) pages.findViewById(R.id.tabs)).getTabAt(1).select();
        pages.getFragmentManager().executePendingTransactions();
        final WebView web = (WebView) pages.findViewById(R.id.device_pages_webview);
        waitFor("the Setup page", 10000, () -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header shows which page the loaded link
        // leads to. It must be setup.html rather than the Control page.
        c.setInstanceFollowRedirects(false);
        assertTrue(c.getHeaderField("Location").endsWith("/setup.html"));
    }

    /** A page that the cloud will not open (the account's password was changed) says so, not a blank page. */
    @Test
    public void cloudDevicePageThatCannotOpenSaysSo() throws Exception {
        account();
        // The app's cloud password no longer matches the account's, so the page cannot open and a
        // dialog must show instead of a blank page.
        app.setCBWCloudPassword("changed");
        app.setCurrentDevice(cloudDevice("1201"));
        Robolectric.buildActivity(DevicePagesActivity.class).setup();
        waitFor("the error", 10000, () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setupMessageCarriesTheCloudFlagAndTheDeviceToken() throws Exception {
        account();
        app.setCurrentDevice(cloudDevice("1202"));
        Robolectric.buildActivity(EditDeviceActivity.class).setup();
        // Waits for the device token the edit screen fetches, because the setup message below must
        // carry it.
        waitFor("device token", 10000, () -> app.device_token.length() == 32);
        // The unit's MAC and the wired connection are set directly before InitializeDeviceActivity
        // starts.
        app.unit_mac = new byte[]{0x00, 0x0C, (byte) 0xC8, 0x04, 0x10, 0x09};
        app.isWIFIDevice = false;
        InitializeDeviceActivity init = Robolectric.buildActivity(InitializeDeviceActivity.class).setup().get();
        CompoundButton cloudSwitch = (CompoundButton) init.findViewById(R.id.cbw_cloud);
        assertTrue(cloudSwitch.isEnabled());
        cloudSwitch.setChecked(true);
        ((CompoundButton) init.findViewById(R.id.dhcp)).setChecked(true);
        shadowOf(init).clickMenuItem(R.id.menu_save);
        // The flag byte follows the 12-character prefix, then one byte, six bytes and one more: 12
        // + 1 + 6 + 1 = 20. The 32 token bytes follow at 21 through 52.
        int at = "ControlByWeb".length() + 1 + 6 + 1;
        assertEquals(1, app.message[at]);
        assertEquals(app.device_token, new String(app.message, at + 1, 32, "US-ASCII"));
    }

    @Test
    public void staleTokenIsRenewedWhenPollingAndOperating() throws Exception {
        account();
        Device garage = cloudDevice("1201");
        // With an expired token, reading the Garage unit's data must get a new token and still
        // return relay2 as 1.
        app.token = "expired";
        units.device("Garage").set("relay2", "1");
        assertTrue(garage.getData().contains("<relay2>1</relay2>"));
        assertFalse(app.token.equals("expired"));

        // The token expires again, this time before a command. Index 0 is Relay 2 because the
        // panel starts empty in each test. Switching it must renew the token and reach the unit.
        app.token = "expired";
        ComponentDataController panel = app.getCurrentDataController();
        panel.addComponent("Relay 2", garage, "Relay", 2);
        panel.switchRelay(0, false);
        waitFor("relay switched off", 15000, () -> "0".equals(units.device("Garage").get("relay2")));
    }
}

/*
 * Robolectric tests that drive the device list, the manual device form (EditDeviceActivity) and
 * the initialise form (InitializeDeviceActivity) through their views, then check the app's shared
 * controllers and saved settings. Each test seeds devices and components through the single
 * AppDelegate's data controllers, builds the activity it needs, and uses Screens.waitFor for
 * changes that land asynchronously. Tests that need a live unit start a DeviceStandIn from an
 * ini-style text and keep it in standIn so the @After method can stop it. The static helpers keep
 * view lookups, dialog clicks and refusal checks out of the test bodies.
 */
package talnerex.cbw.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;
import talnerex.cbw.android.Objects.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list (drawer Devices) and adding or editing a device by hand. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The same application object the activities use, so devices and components added here are
     * what the screens show.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that poll a live unit; the rest leave it null.
     */
    DeviceStandIn standIn;

    @After
    public void stop() {
        // The null check lets tests without a DeviceStandIn pass through teardown.
        if (standIn != null) standIn.stop();
    }

    /** A device as EditDeviceFragment leaves it: LAN address and port typed in. */
    Device device(String name, String type, int port) {
        Device d = new Device(name, type, "", "127.0.0.1", "", "", "");
        d.LANPort = String.valueOf(port);
        app.getDeviceDataController().addDevice(d);
        return d;
    }

    ControlByWebActivity devicesScreen() throws Exception {
        // setup() runs the activity up to resumed, so the drawer exists before its Devices entry
        // is fired.
        ControlByWebActivity main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_devices, 0);
        // The device list is shown after the menu action rather than during it, so the test polls
        // for the view.
        Screens.waitFor("the device list", 5000, () -> main.findViewById(R.id.device_list_view) != null);
        return main;
    }

    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_text)).getText());
        }
        return out;
    }

    /**
     * Returns the dialog so the caller can check that the click closed it.
     */
    static Dialog clickInLatestDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        return d;
    }

    @Test
    public void deviceListEditsReordersDeletesAndAdds() throws Exception {
        // Three devices in list order Door, Pump, Gate on ports 8001 to 8003; only Pump and Door
        // get a component, so deleting Pump can be told apart from Door.
        Device door = device("Door", "X-410", 8001), pump = device("Pump", "WebRelay", 8002), gate = device("Gate", "X-310", 8003);
        app.getCurrentDataController().addComponent("Relay 1", pump, "Relay", 1);
        app.getCurrentDataController().addComponent("Relay 1", door, "Relay", 1);
        ControlByWebActivity main = devicesScreen();
        RecyclerView list = main.findViewById(R.id.device_list_view);
        Screens.waitFor("rows", 5000, () -> list.getChildCount() == 3);
        assertEquals("[Door 127.0.0.1:8001, Pump 127.0.0.1:8002, Gate 127.0.0.1:8003]", rows(list).toString());

        // Row 1 is Pump; tapping it makes Pump the current device and starts EditDeviceActivity.
        list.getChildAt(1).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertSame(pump, app.getCurrentDevice());

        // edit mode: handles shown, a drag moves Gate above Pump
        main.bottomLeft.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // Row 0's handle is the signal that the list has redrawn in edit mode.
        Screens.waitFor("handles", 5000, () -> list.getChildAt(0).findViewById(R.id.rearrange_handle).getVisibility() == View.VISIBLE);
        // ItemTouchHelper keeps its callback in the field mCallback, read here by reflection so
        // onMove and onSwiped can be called directly instead of faking touch events.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(touchHelper(list), "mCallback");
        assertTrue(touch.isLongPressDragEnabled());
        // Gate at position 2 is moved onto Pump's position 1, giving Door, Gate, Pump.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(2);
        touch.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        Screens.waitFor("moved", 5000, () -> rows(list).get(1).startsWith("Gate"));
        assertSame(gate, app.getDeviceDataController().objectInListAtIndex(1));
        assertEquals(1, dragged.getAdapterPosition());   // the dragged row moved with it, so the drag goes on

        // swipe Pump, then App: the device and its component go, Door's stays
        touch.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        // After the move Pump sits at position 2; swiping it opens a dialog, and its App button
        // deletes the device from the app.
        clickInLatestDialog(R.id.btn_app);
        Screens.waitFor("row removed", 5000, () -> list.getChildCount() == 2);
        assertEquals("[Door 127.0.0.1:8001, Gate 127.0.0.1:8003]", rows(list).toString());
        // Pump's component goes with it, so only Door's remains.
        assertEquals(1, app.getCurrentDataController().countOfList());
        assertSame(door, app.getCurrentDataController().objectInListAtIndex(0).device);

        // the Add dialog's three buttons
        int[] buttons = {R.id.btn_manual, R.id.btn_network, R.id.btn_cloud};
        // Parallel to buttons: the i-th button must start the i-th activity.
        Class<?>[] screens = {EditDeviceActivity.class, FindNetworkDevicesActivity.class, FindCloudDevicesActivity.class};
        for (int i = 0; i < 3; i++) {
            // Reset each round because the Manual button clears the current device.
            app.setCurrentDevice(door);
            shadowOf(main).clickMenuItem(R.id.menu_add);
            Dialog d = clickInLatestDialog(buttons[i]);
            assertFalse(d.isShowing());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            if (i == 0) assertNull(app.getCurrentDevice());   // Manual adds a new one
        }
    }

    /**
     * Sets the text directly, so no key events or focus changes are involved.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Selects each matching position in turn, so the last match wins; with no match the selection
     * is left unchanged.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
    }

    @Test
    public void deviceAddedByHandIsSavedAndThenPolled() throws Exception {
        // The config asks for port 0, so the test reads the unit's actual port back from standIn
        // instead of using the configured value.
        standIn = DeviceStandIn.start("[Shop]\ntype = X-310\nport = 0\nsetupPassword = setup310\ncontrolPassword = ctrl310\nrelay1state = 1\n");
        String port = String.valueOf(standIn.device("Shop").port());
        app.setCurrentDevice(null);   // as the Add dialog's Manual button leaves it
        // The title extra is the add-device string, as when the form is opened from the Add
        // dialog.
        EditDeviceActivity a = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent().putExtra("title", R.string.add_device_title)).setup().get();
        type(a, R.id.device_name_hint, "Shop");
        select((Spinner) a.findViewById(R.id.device_type_spinner), "X-310");
        type(a, R.id.lan_device_address_hint, "127.0.0.1");
        type(a, R.id.lan_device_port_hint, port);
        type(a, R.id.device_address_hint, "localhost");
        type(a, R.id.device_port_hint, port);
        type(a, R.id.device_password_hint, "setup310");
        type(a, R.id.device_cp_password_hint, "ctrl310");
        type(a, R.id.device_notes_hint, "by the door");
        // Seven is inside the 1 to 60 range the form keeps, so it is expected back unchanged.
        type(a, R.id.device_refresh_speed_text, "7");

        // the phone's Wi-Fi network as a router: added, removed, added again
        String network = ((TextView) a.findViewById(R.id.current_network)).getText().toString();
        LinearLayout routers = a.findViewById(R.id.router_layout);
        // Adding, removing and adding again checks that removal really empties router_layout and
        // that a second add still works.
        a.findViewById(R.id.add_router).performClick();
        assertEquals(network, ((TextView) routers.getChildAt(0).findViewById(R.id.router_info)).getText().toString());
        routers.getChildAt(0).findViewById(R.id.remove_router).performClick();
        assertEquals(0, routers.getChildCount());
        a.findViewById(R.id.add_router).performClick();

        // A complete form saves and finishes; the new device goes to the end of the list, which
        // the next line reads.
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        Device d = app.getDeviceDataController().objectInListAtIndex(app.getDeviceDataController().countOfList() - 1);
        // The router entry's first and second, joined with " - ", must equal the current_network
        // text captured earlier.
        assertEquals("Shop X-310 127.0.0.1:" + port + " localhost:" + port + " setup310 ctrl310 by the door 7 " + network,
                d.name + " " + d.type + " " + d.LANAddress + ":" + d.LANPort + " " + d.WANAddress + ":" + d.WANPort + " " + d.password
                        + " " + d.cpPassword + " " + d.notes + " " + d.refreshTime + " " + d.associatedRouters.get(0).first + " - " + d.associatedRouters.get(0).second);
        // The notes appear in app.settings as JSON, so the save has reached the stored settings as
        // well as the controller.
        assertTrue(app.settings.contains("\"notes\":\"by the door\""));

        // on a control panel the new device is polled: its relay shows the stand-in's state
        app.getCurrentDataController().addComponent("Relay 1", d, "Relay", 1);
        // Building the main activity starts polling; the relay only turns true once the reply
        // carrying relay1state = 1 has been read.
        Robolectric.buildActivity(ControlByWebActivity.class).setup();
        Screens.waitFor("the relay state from the device", 30000, () -> Boolean.TRUE.equals(app.getCurrentDataController().objectInListAtIndex(0).relayState));
    }

    @Test
    public void anOlderSaveOfALanOnlyWebRelayLoadsWithoutANetworkAndIsPolled() throws Exception {
        // A LAN-only WebRelay on port 80 with its relay on.
        standIn = DeviceStandIn.start("[Pump]\ntype = WebRelay\nport = 80\nrelaystate = 1\n");
        Device d = new Device("Pump", "WebRelay", "", "127.0.0.1", "", "", "");   // no port: the unit's 80
        app.getDeviceDataController().addDevice(d);
        app.getCurrentDataController().addComponent("Relay", d, "Relay", 1);
        // save() writes app.settings, which the next lines edit and then load back.
        app.save();
        app.settings = app.settings.replace("\"showLog\":true,", "");   // a save from before that setting
        // With no active network, importSettings and the later poll run as they would offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.importSettings();
        Device loaded = app.getDeviceDataController().objectInListAtIndex(0);
        // The loaded device keeps its address and comes back with refreshTime 3.
        assertEquals("127.0.0.1 3", loaded.LANAddress + " " + loaded.refreshTime);
        Robolectric.buildActivity(ControlByWebActivity.class).setup();
        Screens.waitFor("the relay state from the device", 30000, () -> Boolean.TRUE.equals(app.getCurrentDataController().objectInListAtIndex(0).relayState));
    }

    @Test
    public void editingAnX320ReadsItsIoOptionsFromTheDevice() throws Exception {
        // The X-320 type string must match the one the form checks for its I/O options.
        standIn = DeviceStandIn.start("[Tank]\ntype = X-320 Web-Enabled Instrumentation\nport = 0\nsetupPassword = setup320\n");
        device("Tank", "X-320 Web-Enabled Instrumentation", standIn.device("Tank").port());
        ControlByWebActivity main = devicesScreen();
        RecyclerView list = main.findViewById(R.id.device_list_view);
        Screens.waitFor("the row", 5000, () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Robolectric records the intent from the row tap but does not launch it, so the form is
        // built from that intent.
        EditDeviceActivity a = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.x_320_options).getVisibility());
        // the stand-in's X-320: I/O 1 output, I/O 2 input, analog 1 analog, analog 4 digital
        int[] checked = {R.id.digital_io_output1, R.id.digital_io_input2, R.id.analog1, R.id.digital4};
        // Each check advances the main looper by five seconds so delayed work can run; every
        // listed radio button must end up checked and disabled.
        Screens.waitFor("the I/O options read", 10000, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            for (int id : checked)
                if (!((RadioButton) a.findViewById(id)).isChecked() || a.findViewById(id).isEnabled()) return false;
            return true;
        });
    }

    /**
     * Saves, requires the form to stay open, and returns the title of the alert that explains the
     * refusal.
     */
    static String refusal(android.app.Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_save);
        assertFalse(form.isFinishing());
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void initialiseFormRefusesIncompleteSettingsAndBuildsNoMessage() throws Exception {
        // The app-level unit state, set before the form is built.
        app.unit_mac = new byte[]{0, 0x0C, (byte) 0xC8, 0, 3, 1};
        app.isWIFIDevice = true;
        InitializeDeviceActivity a = Robolectric.buildActivity(InitializeDeviceActivity.class).setup().get();
        // The form offers an address ending in ".#" for the user to complete.
        assertTrue(((EditText) a.findViewById(R.id.ip_address)).getText().toString().endsWith(".#"));
        assertEquals("Invalid IP Address", refusal(a));   // the offered x.x.x.# left as it is
        type(a, R.id.ip_address, "10.0.0.5");
        // Gateway and both DNS fields get the same address so that only the Wi-Fi settings remain
        // to be refused.
        for (int id : new int[]{R.id.gateway, R.id.primary_dns, R.id.alternate_dns}) type(a, id, "10.0.0.1");
        assertEquals("Incomplete Information", refusal(a));   // WPA without a password
        ((RadioButton) a.findViewById(R.id.wep)).setChecked(true);
        // Seven characters is not one of the accepted WEP lengths.
        type(a, R.id.password, "1234567");
        assertEquals("Incorrectly Formatted Password", refusal(a));   // WEP keys are 5, 10, 13 or 26 long
        type(a, R.id.password, "12345678zz");
        assertEquals("Incorrectly Formatted Password", refusal(a));   // 10 long but not hex
        // None of the refused saves built a message for the unit.
        assertNull(app.message);
    }

    @Test
    public void initialiseFormTakesA26DigitWepKeyOnceTheScanListsANetwork() throws Exception {
        app.unit_mac = new byte[]{0, 0x0C, (byte) 0xC8, 0, 3, 1};
        app.isWIFIDevice = true;
        InitializeDeviceActivity a = Robolectric.buildActivity(InitializeDeviceActivity.class).setup().get();
        type(a, R.id.ip_address, "10.0.0.5");
        for (int id : new int[]{R.id.gateway, R.id.primary_dns, R.id.alternate_dns}) type(a, id, "10.0.0.1");
        ((RadioButton) a.findViewById(R.id.wep)).setChecked(true);
        // Twenty-six hex characters, one of the accepted WEP key lengths.
        type(a, R.id.password, "0123456789abcdef0123456789");
        // The key is accepted, but the save is still refused until a scanned network is available.
        assertEquals("No Network Selected", refusal(a));
        ScanResult network = new ScanResult();
        network.SSID = "Barn";
        // The scan result goes into the shadow WifiManager; the broadcast tells the form, and
        // idling the main looper runs its receiver.
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(network));
        a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        // The message ends with the SSID and then the key, each followed by a NUL.
        assertTrue(new String(app.message).endsWith("Barn\0" + "0123456789abcdef0123456789\0"));
    }

    @Test
    public void deviceFormRefusesANamelessDeviceAndKeepsRefreshWithin1To60() throws Exception {
        app.setCurrentDevice(null);
        // Opened without a title extra, with no current device.
        EditDeviceActivity a = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        type(a, R.id.lan_device_address_hint, "127.0.0.1");
        type(a, R.id.device_address_hint, "localhost");
        // Addresses and a router are present, so the missing name is what makes the first save
        // fail.
        a.findViewById(R.id.add_router).performClick();
        type(a, R.id.device_refresh_speed_text, "90");
        // A refresh of 90 does not block the save on its own; it is stored as 60 once the name is
        // filled in.
        assertEquals("Incomplete Information", refusal(a));
        type(a, R.id.device_name_hint, "Pump");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        assertEquals(60, app.getDeviceDataController().objectInListAtIndex(0).refreshTime);
    }

    /**
     * ItemTouchHelper attaches itself as an item decoration, so it is found by scanning the
     * decorations; the test fails if none is attached.
     */
    static ItemTouchHelper touchHelper(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) return (ItemTouchHelper) list.getItemDecorationAt(i);
        // Reached only when no decoration is an ItemTouchHelper.
        throw new AssertionError("no ItemTouchHelper");
    }
}

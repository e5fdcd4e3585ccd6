/*
 * Configures home-screen widgets through the launcher's flow and then taps them, checking the
 * relay state that `DeviceStandIn` records. `relays` creates a widget and opens the device's relay
 * list, `editor` opens the widget editor for one relay, and `configure` runs both, saves, and
 * checks the result the configure screen returns. These helpers must run in that order and share
 * the fields `config` and `widgetId`. Each widget tap must reach the device's relay at its LAN,
 * WAN or cloud address, and a failed login or a blank field must stop configuration.
 */
package talnerex.cbw.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, configured from the launcher and tapped, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the cloud stand-in's JDK TLS cannot start under Conscrypt
public class WidgetTest {

    /**
     * Started before each test and stopped after it. `addDevice` reads each section's port from
     * it.
     */
    DeviceStandIn stand;
    AppDelegate app;
    AppWidgetManager widgets;
    ActivityController<WidgetConfigActivity> config;
    /**
     * Set by `relays` and read by `configure` and by the last assertion of the failed-login test.
     * Each call to `relays` replaces it with a new widget.
     */
    int widgetId;

    @Before
    public void start() throws Exception {
        // One section per device, each with port 0; the real port is read back through
        // `device(name).port()`. Shop and Remote share type and passwords, so either can answer
        // for the same saved device.
        stand = DeviceStandIn.start("bind = 127.0.0.1\n"
                + "[Shop]\ntype = X-310\nport = 0\nsetupPassword = s310\ncontrolPassword = c310\n"
                + "[Plant]\ntype = X-600M\nport = 0\nuser = admin\nsetupPassword = p600\n"
                + "[Remote]\ntype = X-310\nport = 0\nsetupPassword = s310\ncontrolPassword = c310\n"
                + "[Garage]\ntype = X-410\nport = 0\nsetupPassword = s410\ncontrolPassword = c410\n");
        app = (AppDelegate) RuntimeEnvironment.getApplication();
        // Its shadow creates widgets and returns their views for the taps.
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void stop() {
        // Runs after every test, so the next test starts a fresh server.
        stand.stop();
    }

    /** A device as EditDeviceFragment saves it: LAN 127.0.0.1 and the stand-in's port. */
    Device addDevice(String name, String type, String password, String cpPassword, String username) {
        Device d = new Device(name, type, "", "127.0.0.1", password, cpPassword, "");
        // The name must match a section in the config above, or there is no port to read.
        d.LANPort = String.valueOf(stand.device(name).port());
        d.username = username;
        d.setAddress(app);
        app.getDeviceDataController().addDevice(d);
        return d;
    }

    static void click(ListView list, int position) {
        // Builds the row from the adapter rather than from the laid-out children, so a row can be
        // clicked before the list has drawn it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The launcher creates a widget and opens the configure screen; a tap on a device row opens its relays. */
    Activity relays(int device) {
        // The launcher's part: register a widget and start the configure screen with its id.
        widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        config = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        // Positions follow the order in which the test added its devices; 0 is the first.
        click((ListView) config.get().findViewById(R.id.add_comp_device_list), device);
        // The configure screen is paused while the relay list covers it; `configure` resumes it to
        // read the result.
        config.pause();
        return Screens.setupBeforeFetch(Robolectric.buildActivity(AddWidgetFromDeviceActivity.class, shadowOf(config.get()).getNextStartedActivity())).get();
    }

    /** A tap on the relay's row (once the device's I/O are loaded) opens the widget editor. */
    Activity editor(Activity add, final String relay) throws Exception {
        final ListView list = (ListView) add.findViewById(R.id.add_comp_device_list);
        // The relay rows come from the device over the network, so the test waits up to 10000 for
        // loading to end and the named row to appear.
        Screens.waitFor("relay " + relay, 10000, () -> Screens.loaded() && position(list, relay) >= 0);
        // The position is looked up again; the check in the wait above only proved that the row
        // exists.
        click(list, position(list, relay));
        return Robolectric.buildActivity(EditWidgetActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
    }

    /** The whole configure run, saved, back to the launcher; returns the widget id. */
    int configure(int device, String relay, boolean pulse, String pulseTime) throws Exception {
        Activity add = relays(device);
        Activity edit = editor(add, relay);
        ((EditText) edit.findViewById(R.id.widget_name_text)).setText("Gate");
        ((EditText) edit.findViewById(R.id.widget_button_text)).setText(pulse ? "Open" : "Light");
        // Turns pulse mode on before the pulse time field is filled in.
        if (pulse) {
            edit.findViewById(R.id.widget_pulse).performClick();
            ((EditText) edit.findViewById(R.id.widget_pulse_time)).setText(pulseTime);
        }
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // A save that passes validation closes the editor.
        assertTrue(edit.isFinishing());

        add.onBackPressed();
        // Back on the configure screen, the result must be `RESULT_OK` and carry the same widget
        // id. The -1 default makes a missing extra fail.
        config.resume();
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertEquals(widgetId, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widgetId;
    }

    static int position(ListView list, String name) {
        // The adapter is checked on every pass because it may still be null while loading. Items
        // are cast to `Component`.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((Component) list.getAdapter().getItem(i)).name.equals(name)) return i;
        // -1 means no adapter yet or no row with that name, which keeps `editor`'s wait going.
        return -1;
    }

    void tap(int id) {
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_button).performClick();
    }

    @Test
    public void configuredWidgetTogglesAndPulsesItsRelay() throws Exception {
        addDevice("Shop", "X-310", "s310", "c310", "");
        addDevice("Plant", "X-600M", "p600", "", "admin");
        final DeviceStandIn.Dev shop = stand.device("Shop"), plant = stand.device("Plant");

        // `Shop` is at position 0, and its X-310 relay is named "Relay 2". The X-600M at position
        // 1 names it "Relay2".
        int light = configure(0, "Relay 2", false, null);
        View view = shadowOf(widgets).getViewFor(light);
        assertEquals("Gate", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Light", ((Button) view.findViewById(R.id.widget_button)).getText().toString());
        tap(light);
        // The first tap switches the relay on and the second switches it off, so the button
        // toggles.
        Screens.waitFor("relay 2 on", 10000, () -> "1".equals(shop.get("relay2state")));
        tap(light);
        Screens.waitFor("relay 2 off", 10000, () -> "0".equals(shop.get("relay2state")));

        // A 3-second pulse. The device log records it as "Relay2 pulse 3.0 s".
        int gate = configure(1, "Relay2", true, "3");
        tap(gate);
        Screens.waitFor("Relay2 pulse", 10000, () -> String.join("\n", plant.log()).contains("Relay2 pulse 3.0 s"));
        assertEquals("1", plant.get("Relay2"));
    }

    /** The address is chosen at each tap: the WAN address off Wi-Fi, the LAN address on Wi-Fi. */
    @Test
    public void tapUsesWanOffWifiAndLanOnWifi() throws Exception {
        Device d = addDevice("Shop", "X-310", "s310", "c310", "");
        // The WAN port points at Remote and the LAN port at Shop, so whichever server changes
        // shows which address a tap used.
        d.WANAddress = "127.0.0.1";
        d.WANPort = String.valueOf(stand.device("Remote").port());
        final DeviceStandIn.Dev lan = stand.device("Shop"), wan = stand.device("Remote");
        int id = configure(0, "Relay 1", false, null);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        tap(id);
        Screens.waitFor("WAN relay on", 10000, () -> "1".equals(wan.get("relay1state")));
        // On mobile data only the WAN server saw the tap.
        assertEquals("0", lan.get("relay1state"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        tap(id);
        Screens.waitFor("LAN relay on", 10000, () -> "1".equals(lan.get("relay1state")));
        // WAN is still 1 from the first tap, so the Wi-Fi tap went only to the LAN server.
        assertEquals("1", wan.get("relay1state"));
    }

    /** A cloud device's widget logs in to the cloud for a token and reaches the unit through it. */
    @Test
    public void cloudDeviceWidgetGoesThroughTheCloud() throws Exception {
        CloudStandIn cloud = CloudStandIn.start("user = me@devicecloud.example\npassword = pw\nmax_devices = 5\n"
                + "[device]\nname = Garage\nmodel = 46\nmac = 00-0C-C8-04-10-09\nserial = 00-0C-C8-04-10-09\nsetup_password = s410\n"
                + "control_password = c410\nid = 1209\nforward = 127.0.0.1:" + stand.device("Garage").port() + "\n", 443);
        // The `finally` block stops the cloud server even when an assertion fails.
        try {
            app.setCBWCloudUsername("me@devicecloud.example");
            app.setCBWCloudPassword("pw");
            // No LAN or WAN address is given, so the cloud is the only way to reach the device.
            Device d = new Device("Garage", "X-410", "", "", "s410", "c410", "");
            d.connType = 1;
            // Matches the cloud entry's id 1209, zero-padded to ten digits.
            d.uniqueid = "0000001209";
            d.setAddress(app);
            app.getDeviceDataController().addDevice(d);
            final DeviceStandIn.Dev garage = stand.device("Garage");

            tap(configure(0, "Relay 3", false, null));
            // This device reports its relay as "relay3", not "relay3state" as the X-310 sections
            // do.
            Screens.waitFor("relay 3 on", 10000, () -> "1".equals(garage.get("relay3")));
            // Reaching the relay required a cloud login, which leaves a token in the application.
            assertTrue(app.token.length() > 0);
        } finally {
            cloud.stop();
        }
    }

    /** A failed X-600M log-in lists no relays but an error; a blank pulse time saves no widget. */
    @Test
    public void configureStopsOnFailedLoginAndBlankFields() throws Exception {
        // The wrong password sits at position 0, so the first relay list fails to log in.
        addDevice("Plant", "X-600M", "wrong", "", "admin");
        addDevice("Shop", "X-310", "s310", "c310", "");
        final Activity add = relays(0);
        Screens.waitFor("error dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Connection Error!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // After the error the relay list is empty.
        assertEquals(0, ((ListView) add.findViewById(R.id.add_comp_device_list)).getAdapter().getCount());

        // This creates a second widget and replaces `widgetId`, so the check at the end is on this
        // new widget.
        Activity edit = editor(relays(1), "Relay 1");
        edit.findViewById(R.id.widget_pulse).performClick();
        ((EditText) edit.findViewById(R.id.widget_pulse_time)).setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals("Incomplete Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Validation shows a dialog and keeps the editor open.
        assertFalse(edit.isFinishing());
        // Nothing was saved, so the widget's title is still empty.
        assertEquals("", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_title)).getText().toString());
    }
}

/*
 * Robolectric tests that run the real control-panel screen against a DeviceStandIn started from
 * CONFIG and check both directions. Values set on the DeviceStandIn must show up in row headers,
 * and taps, seeks and spinner picks on the rows must change its stored state. startApp builds
 * three panels, saves and reloads the settings, then starts ControlByWebActivity. The helpers find
 * a page's ListView through the CPPager fragment and address rows by adapter position. Polling
 * runs in real time, so checks go through until, which retries a condition for up to 20 seconds
 * instead of asserting once.
 */
package talnerex.cbw.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.DeviceStandIn;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.MJPEGView.MjpegView;
import talnerex.cbw.android.Objects.Compass;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.fragments.CPFragment;
import talnerex.cbw.android.fragments.CPPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control panels show and follow the device stand-in's values, and their controls
 *  change its state. Panels are set up as AddComponentFromDeviceFragment fills them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2000dp")
public class PanelsTest {

    /**
     * Each bracketed section defines one unit by name, type and passwords; port 0 gets each a free
     * port, which device() reads back. Extra keys set starting values, such as an input already on
     * and the camera's presets, zoom and focus.
     */
    static final String CONFIG = "bind = 127.0.0.1\n"
            + "[Shop]\ntype = X-310\nport = 0\nsetupPassword = s310\ncontrolPassword = c310\ninput2state = 1\n"
            + "[Tank]\ntype = X-320 Web-Enabled Instrumentation\nport = 0\nsetupPassword = s320\n"
            + "[Garage]\ntype = X-410\nport = 0\nsetupPassword = s410\ncontrolPassword = c410\n"
            + "[Plant]\ntype = X-600M\nport = 0\nsetupPassword = s&600\n"
            + "[Hall]\ntype = X-300 (Thermostat)\nport = 0\nsetupPassword = thermo\ncontrolPassword = thermo\n"
            + "[Garden]\ntype = SmartStorm Irrigation Controller\nport = 0\nsetupPassword = water\n"
            + "[Weather]\ntype = X-320M Meteorological Station Controller\nport = 0\n"
            + "[Yard]\ntype = Axis Camera\nport = 0\nuser = root\nsetupPassword = campass\n"
            + "presets = Home:0:0:1,Gate:-45:-10:2500\nzoom = 2500\nfocus = 4000\n";

    // rows of page 0
    static final int DEVICE = 0, RELAY1 = 1, RELAY2 = 2, INPUT = 3, TEMP = 4, EV0 = 5, EV1 = 6, EV2 = 7, EV3 = 8,
            ANALOG = 9, COUNTER = 10, OUTPUT = 11, X600_RELAY = 12, X600_VAR = 13;

    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    DeviceStandIn standIn;
    /**
     * Kept in a field so that stop can finish it.
     */
    ControlByWebActivity main;

    @After
    public void stop() {
        if (main != null) main.finish();
        // Every controller's timers are stopped so that no poll keeps running after the test.
        for (ComponentDataController c : app.getCompDataControllers()) c.stopTimers();
        if (standIn != null) standIn.stop();
    }

    /** A device as the device form saves it: LAN and WAN 127.0.0.1 with the stand-in's port. */
    Device device(String name, String type, String setupPw, String controlPw) {
        // Both address ports get the DeviceStandIn's port, and each device gets a refresh time of
        // 1.
        String port = String.valueOf(standIn.device(name).port());
        Device d = new Device(name, type, "127.0.0.1", "127.0.0.1", setupPw, controlPw, "");
        d.WANPort = port;
        d.LANPort = port;
        d.refreshTime = 1;
        // For these two types the login goes into username and password, taken from the setup and
        // control password arguments, so callers pass the user first.
        if (type.equals("X-600M") || type.equals("Axis Camera")) {
            d.username = setupPw;
            d.password = controlPw;
        }
        app.getDeviceDataController().addDevice(d);
        return d;
    }

    /**
     * A controller is appended only when index i is past the end, so calls must come in order 0,
     * 1, 2; an existing controller is reused and renamed.
     */
    ComponentDataController panel(int i, String name) {
        if (app.getCompDataControllers().size() <= i) app.getCompDataControllers().add(new ComponentDataController(app));
        ComponentDataController c = app.getCompDataControllers().get(i);
        c.controllerName = name;
        return c;
    }

    /**
     * The last component of p, so each component can be adjusted right after it is added; p must
     * not be empty.
     */
    Component last(ComponentDataController p) {
        return p.objectInListAtIndex(p.countOfList() - 1);
    }

    /** Three panels; then the settings are saved and read back as at the next start, which is
     *  when the camera row asks the camera for its limits and presets. */
    void startApp() throws Exception {
        standIn = DeviceStandIn.start(CONFIG);
        Device shop = device("Shop", "X-310", "s310", "c310");
        Device tank = device("Tank", "X-320 Web-Enabled Instrumentation", "s320", "");
        Device garage = device("Garage", "X-410", "s410", "c410");
        Device plant = device("Plant", "X-600M", "admin", "s&600");
        ComponentDataController p = panel(0, "Shop");
        // Row 0 is a device row, marked with setIsDevice.
        p.addComponent("Shop Device Pages", shop, "Device (Ensure passwords are set!)", 0);
        p.objectInListAtIndex(0).setIsDevice(true);
        p.addComponent("Relay 1", shop, "Relay", 1);
        p.addComponent("Relay 2", shop, "Relay", 2);
        last(p).buttonCount = 1;                       // one On/Off button that toggles
        p.addComponent("Input 2", shop, "Input", 2);
        p.addComponent("Temp./Hum. Sensor 1", shop, "Temperature/Humidity Sensor", 1);
        p.addComponent("External Variable 0", shop, "External Variable", 0);
        p.addComponent("External Variable 1", shop, "External Variable", 1);
        last(p).variableType = 1;                      // up/down
        p.addComponent("External Variable 2", shop, "External Variable", 2);
        last(p).variableType = 2;                      // slider
        p.addComponent("External Variable 3", shop, "External Variable", 3);
        last(p).variableType = 4;                      // state buttons: label/value pairs
        // With min 1 the rows use two label/value pairs, Low at 10.00 and High at 90.00; row EV3
        // shows High once the value is 90.00.
        last(p).min = 1;
        last(p).station1name = "Low";
        last(p).station2name = "10.00";
        last(p).station3name = "High";
        last(p).station4name = "90.00";
        p.addComponent("Analog Input 1", tank, "Analog Input", 1);
        p.addComponent("Counter 1", garage, "Counter", 1);
        last(p).stateName = "count";
        p.addComponent("Output 1", garage, "Analog Output", 1);
        last(p).stateName = "analogOutput";
        p.addComponent("Relay1", plant, "Relay", 0);
        last(p).stateName = "Relay1";
        p.addComponent("Var1", plant, "External Variable", 0);
        last(p).stateName = "Var1";
        last(p).buttonCount = 1;                       // one On/Off button that toggles

        Device hall = device("Hall", "X-300 (Thermostat)", "thermo", "thermo");
        Device garden = device("Garden", "SmartStorm Irrigation Controller", "water", "");
        p = panel(1, "Climate");
        p.addComponent("Thermostat", hall, "Thermostat", 1);
        // All four thermostat sections are shown so that their buttons exist when the thermostat
        // test clicks them.
        last(p).showHeatModeSettings = last(p).showFanModeSettings = last(p).showHoldSettings = last(p).showFilterSettings = true;
        p.addComponent("Irrigation Controller", garden, "Irrigation Controller", 1);
        p.addComponent("Relay 1", shop, "Relay", 1);   // a row drawn after the irrigation row

        Device weather = device("Weather", "X-320M Meteorological Station Controller", "", "");
        Device yard = device("Yard", "Axis Camera", "root", "campass");
        p = panel(2, "Outdoor");
        p.addComponent("Weather Station", weather, "Weather Station", 1);
        p.addComponent("Temperature", weather, "temp", 2);
        p.addComponent("Yard Camera", yard, "Camera", 0);
        p.addComponent("Relay 1", shop, "Relay", 1);   // a row drawn after the camera row
        app.setHasBeenRun(true);
        app.save();
        // Clearing the private loaded flag makes load() read the saved settings back as a fresh
        // start would, and the activity built next sees the reloaded controllers.
        ReflectionHelpers.setField(app, "loaded", false);
        app.load();
        main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
    }

    /**
     * Every wait shares a 20-second limit; the label names what was awaited.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        Screens.waitFor(what, 20000, condition);
    }

    /** Swipes page by page, as a finger does, until the panel is shown. */
    void swipeTo(int page) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Moves one page per step and waits each time until the toolbar shows that panel's title
        // and its list has a view, so every page in between is loaded as a swipe would load it.
        while (pager.getCurrentItem() != page) {
            pager.setCurrentItem(pager.getCurrentItem() + (page > pager.getCurrentItem() ? 1 : -1));
            String title = app.getCompDataControllers().get(pager.getCurrentItem()).controllerName;
            until(title, () -> main.toolbar.getTitle().toString().equals(title) && list(pager.getCurrentItem()) != null);
        }
        // The app's current page must follow the pager.
        assertEquals(page, app.getCurrentPage());
    }

    /**
     * Searches CPPager's child fragments for the CPFragment whose pageNumber matches and whose
     * view exists; it returns null while that page has no view, which the waits rely on.
     */
    ListView list(int page) {
        CPPager pager = (CPPager) main.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (f instanceof CPFragment && ((CPFragment) f).pageNumber == page && f.getView() != null)
                return (ListView) f.getView().findViewById(R.id.cp_list_view);
        return null;
    }

    /**
     * position is an adapter position. Subtracting the first visible position turns it into a
     * child index, and a row scrolled off screen gives null.
     */
    View row(int page, int position) {
        ListView l = list(page);
        return l == null ? null : l.getChildAt(position - l.getFirstVisiblePosition());
    }

    View view(int page, int position, int id) {
        View r = row(page, position);
        return r == null ? null : r.findViewById(id);
    }

    List<String> header(int page, int position) {
        return Screens.texts(view(page, position, R.id.header));
    }

    /**
     * Passes once the header contains these texts, even with others beside them.
     */
    void waitHeader(int page, int position, String... texts) throws Exception {
        until(List.of(texts) + " on row " + position, () -> row(page, position) != null && header(page, position).containsAll(List.of(texts)));
    }

    /** Waits until the row's header reads exactly these texts: a device's poll fills its rows value by value. */
    void waitRow(int page, int position, String... texts) throws Exception {
        until("row " + position + " " + List.of(texts), () -> row(page, position) != null && header(page, position).equals(List.of(texts)));
    }

    /**
     * Only for a closed row: a header tap toggles contentsHidden, and the wait expects it to be
     * false afterwards.
     */
    void open(int page, int position) throws Exception {
        view(page, position, R.id.header).performClick();
        until("row " + position + " opened", () -> !app.getCompDataControllers().get(page).objectInListAtIndex(position).contentsHidden
                && row(page, position) != null);
    }

    /**
     * Waits until the control exists and is shown, since an opened row may still be laying out its
     * buttons.
     */
    void click(int page, int position, int id) throws Exception {
        until("control on row " + position, () -> view(page, position, id) != null && view(page, position, id).isShown());
        view(page, position, id).performClick();
    }

    void touch(View v, int action) {
        // Down and other actions land at (5, 5) in the view's own coordinates, with the same down
        // time and event time.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    /**
     * Waits until the DeviceStandIn holds exactly value for key; values are compared as strings,
     * so "1.00" does not match "1".
     */
    void standIn(String device, String key, String value) throws Exception {
        until(device + " " + key + " = " + value, () -> value.equals(standIn.device(device).get(key)));
    }

    double number(String device, String key) {
        return Double.parseDouble(standIn.device(device).get(key));
    }

    /**
     * Reads a private int field of the page's CPFragment by reflection and returns -1 when no
     * fragment for that page exists yet.
     */
    int pageState(int page, String field) {
        CPPager pager = (CPPager) main.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (f instanceof CPFragment && ((CPFragment) f).pageNumber == page) return ReflectionHelpers.getField(f, field);
        return -1;
    }

    @Test
    public void panelsShowAndFollowTheDevicesValuesPageByPage() throws Exception {
        startApp();
        assertEquals("Shop", main.toolbar.getTitle().toString());
        // The input row is awaited first: CONFIG sets input2state = 1, so ON shows that the first
        // poll has arrived.
        waitHeader(0, INPUT, "ON");
        assertEquals(List.of("Shop Device Pages"), header(0, DEVICE));
        waitRow(0, RELAY1, "Relay 1", "OFF");
        waitRow(0, TEMP, "Temp./Hum. Sensor 1", "71.6 °F");
        waitRow(0, EV0, "External Variable 0", "OFF");
        waitRow(0, ANALOG, "Analog Input 1", "2.50 V");
        waitRow(0, COUNTER, "Counter 1", "0 ");
        waitHeader(0, X600_RELAY, "OFF");

        // Values changed on the DeviceStandIn must reach the headers through later polls.
        DeviceStandIn.Dev shop = standIn.device("Shop");
        shop.set("relay1state", "1");
        shop.set("extvar1", "5.50");
        standIn.device("Garage").set("count1", "7");
        waitHeader(0, RELAY1, "ON");
        waitHeader(0, EV1, "5.50 ");
        waitHeader(0, COUNTER, "7 ");
        Screens.png(main, "panels-shop");

        swipeTo(1);
        waitHeader(1, 0, "Inside: 70.5°F", "Outside: 55.0°F");
        assertNotNull(((android.widget.ImageView) view(1, 0, R.id.comp_icon)).getDrawable());
        waitHeader(1, 1, "Off");
        standIn.device("Hall").set("indoorTemp", "66.0");
        standIn.device("Garden").set("zone4", "5");   // ignored: zone times come from commands
        waitHeader(1, 0, "Inside: 66.0°F");
        open(1, 1);
        // Opening the irrigation row lists its stations.
        until("station list", () -> Screens.texts(row(1, 1)).contains("Station 10"));
        Screens.png(main, "panels-climate");

        swipeTo(2);
        waitHeader(2, 0, "68.5°F", "45%");
        waitRow(2, 1, "Temperature", "68.5°F");
        standIn.device("Weather").set("temp", "70.1");
        waitHeader(2, 1, "70.1°F");
        open(2, 0);
        until("wind, pressure and rain", () -> Screens.texts(row(2, 0)).containsAll(List.of("5.2 mph 225°", "29.92 inHg", "12.34 in")));
        standIn.device("Weather").set("temp", "-10.0");
        until("the thermometer at -10°F: 30 of 160 degrees above -40", () -> ((ProgressBar) view(2, 0, R.id.thermometer)).getProgress() == 19);
        // The gauge layout's tag holds the compass, and the same object must be its first child
        // view.
        Compass compass = (Compass) ((RelativeLayout) view(2, 0, R.id.gauge_layout)).getTag();
        assertEquals(compass, ((RelativeLayout) view(2, 0, R.id.gauge_layout)).getChildAt(0));
        assertEquals(List.of("Yard Camera"), header(2, 2));
        Screens.png(main, "panels-outdoor");

        // Back on page 0, the relay still reads ON from the earlier change.
        swipeTo(0);
        waitHeader(0, RELAY1, "ON");
    }

    @Test
    public void relayAndVariableControlsChangeTheDevice() throws Exception {
        startApp();
        waitHeader(0, RELAY1, "OFF");
        DeviceStandIn.Dev shop = standIn.device("Shop");
        open(0, RELAY1);
        // On and off set relay1state; the pulse raises it and lowers it again when it ends, and
        // the DeviceStandIn log must record a 2.0 s pulse.
        click(0, RELAY1, R.id.button_on);
        standIn("Shop", "relay1state", "1");
        click(0, RELAY1, R.id.button_off);
        standIn("Shop", "relay1state", "0");
        click(0, RELAY1, R.id.button_pulse);
        standIn("Shop", "relay1state", "1");
        standIn("Shop", "relay1state", "0");          // the 2 s pulse ends
        assertTrue(shop.log().toString(), shop.log().toString().contains("pulse 2.0 s"));

        open(0, RELAY2);
        // Relay 2 has one toggle button. The header must read ON before the second tap, so that
        // tap works from the new state and turns it off.
        click(0, RELAY2, R.id.button_onOff);
        standIn("Shop", "relay2state", "1");
        waitHeader(0, RELAY2, "ON");
        click(0, RELAY2, R.id.button_onOff);
        standIn("Shop", "relay2state", "0");

        open(0, EV0);
        click(0, EV0, R.id.button_on);
        standIn("Shop", "extvar0", "1.00");
        open(0, EV1);
        // Up raises the variable from 0.00 by one step to 1.00.
        waitHeader(0, EV1, "0.00 ");
        click(0, EV1, R.id.button_up);
        standIn("Shop", "extvar1", "1.00");
        waitHeader(0, EV2, "0.00 ");
        open(0, EV2);
        until("slider", () -> view(0, EV2, R.id.slider) != null && view(0, EV2, R.id.slider).isShown());
        SeekBar slider = (SeekBar) view(0, EV2, R.id.slider);
        // Calls the listener directly with fromUser true, as a drag to 42 would.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 42, true);
        standIn("Shop", "extvar2", "42.00");
        open(0, EV3);
        // Button two sends the second pair's value, 90.00, and the header shows its label, High.
        click(0, EV3, R.id.button_two);
        standIn("Shop", "extvar3", "90.00");
        waitHeader(0, EV3, "High ");

        open(0, OUTPUT);
        waitHeader(0, OUTPUT, "0.00V ");
        // Up raises the analog output from 0.00 to 1.00.
        click(0, OUTPUT, R.id.button_up);
        standIn("Garage", "analogOutput1", "1.00");

        open(0, X600_RELAY);
        click(0, X600_RELAY, R.id.button_on);
        standIn("Plant", "Relay1", "1");
        open(0, X600_VAR);
        click(0, X600_VAR, R.id.button_on);          // the one toggling button
        standIn("Plant", "Var1", "1.00");
        // A second tap on the same button turns Var1 back to 0.00.
        click(0, X600_VAR, R.id.button_on);
        standIn("Plant", "Var1", "0.00");
        Screens.png(main, "operate-shop");
    }

    @Test
    public void thermostatAndIrrigationControlsChangeTheDevice() throws Exception {
        startApp();
        swipeTo(1);
        waitHeader(1, 0, "Inside: 70.5°F");
        open(1, 0);
        // Two taps in quick succession must leave the set point at 74.0 on the DeviceStandIn.
        click(1, 0, R.id.temperature_up);
        click(1, 0, R.id.temperature_up);
        standIn("Hall", "setTemp", "74.0");            // one send after the 2 s pause
        click(1, 0, R.id.heat_mode_cool);
        standIn("Hall", "heatMode", "2");
        click(1, 0, R.id.fan_mode_on);
        standIn("Hall", "fanMode", "0");
        click(1, 0, R.id.hold_button);
        standIn("Hall", "hold", "1");
        click(1, 0, R.id.reset_filter_button);
        standIn("Hall", "filtChng", "90");
        until("hold shown", () -> view(1, 0, R.id.hold_text).getVisibility() == View.VISIBLE);

        open(1, 1);
        until("programs", () -> view(1, 1, R.id.programs_spinner) != null && view(1, 1, R.id.programs_spinner).isShown());
        ((Spinner) view(1, 1, R.id.programs_spinner)).setSelection(1);   // program B
        // prgmNum counts from 1, so spinner index 1 is program 2.
        until("B picked", () -> pageState(1, "prgmNum") == 2);
        click(1, 1, R.id.program_on);
        standIn("Garden", "prgmsRunning", "2");
        until("station 5 of program B runs", () -> number("Garden", "zone5") > 590);
        click(1, 1, R.id.program_off);
        standIn("Garden", "prgmsRunning", "0");
        ((Spinner) view(1, 1, R.id.stations_spinner)).setSelection(2);   // station 3
        // stationNum counts from 1 in the same way: index 2 is station 3.
        until("3 picked", () -> pageState(1, "stationNum") == 3);
        click(1, 1, R.id.minutes_up);
        click(1, 1, R.id.minutes_up);
        click(1, 1, R.id.station_on);
        // Two minute-up taps give a 2-minute run, seen as zone3 between 110 and 120, just under
        // 120 seconds left.
        until("station 3 runs 2 min", () -> number("Garden", "zone3") > 110 && number("Garden", "zone3") <= 120);
        until("station 3 on", () -> Screens.texts(row(1, 1)).contains("Running"));
        // Tapping run mode clears the component's runMode at once, and the DeviceStandIn then
        // reports runMode 0 and station 3 stopped.
        click(1, 1, R.id.run_mode);
        assertFalse(app.getCompDataControllers().get(1).objectInListAtIndex(1).runMode);
        standIn("Garden", "runMode", "0");
        standIn("Garden", "zone3", "0");
        Screens.png(main, "operate-climate");
    }

    @Test
    public void cameraPlaysVideoAndMoves() throws Exception {
        startApp();
        swipeTo(2);
        until("camera row", () -> row(2, 2) != null);
        open(2, 2);
        click(2, 2, R.id.play);
        MjpegView player = (MjpegView) view(2, 2, R.id.player);
        // A frame counts as drawn when the pixel 30 px above the player's centre is not fully
        // transparent; a width of 0 means the player is not laid out yet.
        until("a frame drawn", () -> {
            if (player.getWidth() == 0) return false;
            Bitmap b = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
            player.draw(new Canvas(b));
            return b.getPixel(player.getWidth() / 2, player.getHeight() / 2 - 30) != 0;
        });

        View up = view(2, 2, R.id.up);
        // Holding the up arrow down must move tilt above 0.5; the finger is lifted only after that
        // check.
        touch(up, MotionEvent.ACTION_DOWN);
        until("tilting up", () -> Double.parseDouble(standIn.device("Yard").get("tilt")) > 0.5);
        touch(up, MotionEvent.ACTION_UP);
        View zoomIn = view(2, 2, R.id.zoom_in);
        touch(zoomIn, MotionEvent.ACTION_DOWN);
        // Zoom starts at 2500 from CONFIG, so a value above 2520 shows that zooming in has begun.
        until("zooming in", () -> Integer.parseInt(standIn.device("Yard").get("zoom")) > 2520);
        touch(zoomIn, MotionEvent.ACTION_UP);

        until("presets from the camera", () -> ((Spinner) view(2, 2, R.id.presets_ptz)).getAdapter().getCount() == 2);
        // The selection is repeated on each retry until the camera reaches Gate's pan and zoom.
        until("at preset Gate", () -> {
            ((Spinner) view(2, 2, R.id.presets_ptz)).setSelection(1);
            return number("Yard", "pan") == -45 && number("Yard", "zoom") == 2500;
        });
        Screens.png(main, "operate-camera");

        // a fixed camera (Camera Type in the component editor): zoom and focus sliders
        Component camera = app.getCompDataControllers().get(2).objectInListAtIndex(2);
        standIn.device("Yard").set("focus", "4000");
        camera.controlType = 1;
        until("the camera's focus on its slider", () -> camera.focus == 4000 && view(2, 2, R.id.focus).isShown()
                && ((SeekBar) view(2, 2, R.id.focus)).getProgress() == camera.focus - camera.minFocus);
        SeekBar focus = (SeekBar) view(2, 2, R.id.focus);
        assertEquals(3999, focus.getProgress());
        focus.setProgress(6999);
        // setProgress from code is not a user drag, so onStopTrackingTouch is called by hand to
        // send the value: 6999 sends 7000, and zoom 99 sends 100.
        shadowOf(focus).getOnSeekBarChangeListener().onStopTrackingTouch(focus);
        standIn("Yard", "focus", "7000");
        SeekBar zoom = (SeekBar) view(2, 2, R.id.zoom);
        zoom.setProgress(99);
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        standIn("Yard", "zoom", "100");

        view(2, 2, R.id.header).performClick();      // closing the row stops the video
        // The video counts as stopped once no thread named MjpegView remains.
        until("video stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MjpegView")));
    }

    /** The refresh that finds the network back restarts the timers: one redraw a second still, not two. */
    @Test
    public void afterTheNetworkDropsAndComesBackThePanelIsStillRedrawnOnceASecond() throws Exception {
        standIn = DeviceStandIn.start(CONFIG);
        // A single relay row, without the save and reload that startApp does.
        panel(0, "Shop").addComponent("Relay 1", device("Shop", "X-310", "s310", "c310"), "Relay", 1);
        app.setHasBeenRun(true);
        main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
        waitHeader(0, 0, "OFF");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // Two seconds without a network, then two with it back, so the refresh that finds the
        // network again has run.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(network).setActiveNetworkInfo(wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counting starts only after the network is back; each onChanged is one redraw of the
        // list.
        int[] redraws = {0};
        list(0).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds at one redraw a second gives 10; a second timer left running would double
        // it.
        assertEquals(10, redraws[0]);
    }

    @Test
    public void anX600MIsPolledOnOneLogin() throws Exception {
        standIn = DeviceStandIn.start(CONFIG);
        Device plant = device("Plant", "X-600M", "admin", "s&600");
        ComponentDataController p = panel(0, "Plant");
        p.addComponent("Relay1", plant, "Relay", 0);
        last(p).stateName = "Relay1";
        app.setHasBeenRun(true);
        plant.setAddress(app);
        main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
        waitHeader(0, 0, "OFF");
        standIn.device("Plant").set("Relay1", "1");
        waitHeader(0, 0, "ON");
        // syslog is a private field of the unit, read by reflection; exactly one line ending in
        // "login admin" means every poll shared one login.
        List<String> syslog = ReflectionHelpers.getField(standIn.device("Plant"), "syslog");
        assertEquals(1, syslog.stream().filter(line -> line.endsWith("login admin")).count());
    }

    @Test
    public void cameraPresetTenAndAnX4RegisterWithAUnitReadRight() throws Exception {
        // The regex turns each preset name into name:0:0:1, giving ten presets with Porch last;
        // register1 is given with a unit suffix.
        standIn = DeviceStandIn.start("[Yard]\ntype = Axis Camera\nport = 0\nuser = root\nsetupPassword = campass\npresets = "
                + "A,B,C,D,E,F,G,H,I,Porch".replaceAll("(\\w+)", "$1:0:0:1") + "\n[Garage]\ntype = X-410\nport = 0\nregister1 = 90.00V\n");
        ComponentDataController p = panel(0, "Outdoor");
        p.addComponent("Mode", device("Garage", "X-410", "", ""), "External Variable", 1);
        Component mode = last(p);
        // Only the second pair is set, High at 90.00, so a unit value of 90.00 with its unit V
        // must show as "High V".
        mode.variableType = 4;                         // state buttons: label/value pairs
        mode.min = 1;
        mode.station3name = "High";
        mode.station4name = "90.00";
        p.addComponent("Yard Camera", device("Yard", "Axis Camera", "root", "campass"), "Camera", 0);
        app.setHasBeenRun(true);
        app.save();
        ReflectionHelpers.setField(app, "loaded", false);
        app.load();
        main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
        waitHeader(0, 0, "High V");
        open(0, 1);
        // All ten presets must reach the spinner, the tenth being Porch.
        until("ten presets", () -> ((Spinner) view(0, 1, R.id.presets_ptz)).getAdapter().getCount() == 10);
        assertEquals("Porch", ((Spinner) view(0, 1, R.id.presets_ptz)).getAdapter().getItem(9));
    }

    @Test
    public void aDeviceAnsweringOnlyOnItsSecondAddressIsUsedThereAndAnUnreachableOneShowsTheErrorIcon() throws Exception {
        standIn = DeviceStandIn.start(CONFIG);
        int dead;
        // The socket is closed at once, leaving a port number that nothing listens on.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        Device shop = device("Shop", "X-310", "s310", "c310");
        shop.WANPort = String.valueOf(dead);          // the remote address answers nothing
        ComponentDataController p = panel(0, "Shop");
        p.addComponent("Relay 1", shop, "Relay", 1);
        p.addComponent("Temp./Hum. Sensor 1", shop, "Temperature/Humidity Sensor", 1);
        app.setHasBeenRun(true);
        shop.setAddress(app);
        // setAddress puts the remote address, here the dead port, first.
        assertTrue("off Wi-Fi the remote address comes first", shop.address.endsWith(":" + dead));
        main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();

        waitHeader(0, 1, "71.6 °F");
        // After the first poll the device's address has switched to the DeviceStandIn's port.
        assertTrue(shop.address, shop.address.endsWith(":" + standIn.device("Shop").port()));
        open(0, 0);
        click(0, 0, R.id.button_on);
        standIn("Shop", "relay1state", "1");

        // Once the DeviceStandIn stops, polls fail; the row must show the error icon and drop its
        // reading, keeping only its name.
        standIn.stop();
        until("the error icon", () -> view(0, 1, R.id.error_icon).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Temp./Hum. Sensor 1"), header(0, 1));   // no stale reading
    }
}

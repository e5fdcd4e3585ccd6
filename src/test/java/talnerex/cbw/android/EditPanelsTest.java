/*
 * Robolectric tests that drive the panel-editing screens and the component editor with real
 * clicks, drags and menu actions, then check the live AppDelegate and a copy of its settings
 * rebuilt by saved(). Each test fills the application's devices and ComponentDataController list
 * directly and opens the edit screen with openEditControlPanels. Each later screen is built from
 * the intent the previous one fired, read with shadowOf(...).getNextStartedActivity(). Every UI
 * step is followed by idle, which advances the main looper's clock so delayed callbacks and
 * animations run before assertions. Tests that need a unit to answer start a DeviceStandIn, and
 * stopStandIn stops it after each test.
 */
package talnerex.cbw.android;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import standin.DeviceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit control panels, add components, edit a component. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPanelsTest {

    /**
     * Each test changes this application object directly; AppDelegate.save writes it out, so
     * activities built later in the same test see those settings.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by millis and runs every task posted or delayed within that
     * span; drag timing, dialog dismissal and page changes all depend on it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Slow form of the drag, which passes through every quarter-row step between the two rows.
     */
    static void drag(RecyclerView list, int from, int to) {
        drag(list, from, to, false);
    }

    /** Long-presses row from of a list and drags it down or up to row to, as a finger does; a fast one skips the rows between. */
    static void drag(RecyclerView list, int from, int to, boolean fast) {
        // from is a child index of the RecyclerView, not an adapter position, so it matches the
        // row only while the list is scrolled to its top.
        View row = list.getChildAt(from);
        // The touch point is the row's centre in list coordinates; every later event keeps x and
        // changes only y.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger is held down for a second, longer than Android's default long-press timeout,
        // so a long-press drag can begin before the first move arrives.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        // step is a quarter of a row height, signed by direction: dragging row 0 to row 2 with
        // 100-pixel rows gives step = +25.
        float step = row.getHeight() / 4f * Integer.signum(to - from);
        // Moves run i = 1 to 4·|to−from|+1 and end a quarter row past the target's centre: for 0
        // to 2 that is i = 1..9, from y+25 to y+225. A fast drag sends i = 1 and then jumps
        // straight to the last i, so only two moves are sent and the rows between are crossed in
        // one event.
        for (int i = 1; i <= 4 * Math.abs(to - from) + 1; i = fast && i == 1 ? 4 * Math.abs(to - from) + 1 : i + 1) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            // The 20 ms idle between moves lets the drag handling react to each position in turn.
            idle(20);
        }
        // ACTION_UP is sent at the same offset as the last move, so the drop lands over the target
        // row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + (4 * Math.abs(to - from) + 1) * step, 0));
        // The half-second idle lets the settle animation finish before callers read the reordered
        // model.
        idle(500);
    }

    /**
     * Component names in list order, so assertions can compare order against a plain list of
     * strings.
     */
    static List<String> names(List<Component> list) {
        List<String> out = new ArrayList<>();
        for (Component c : list) out.add(c.name);
        return out;
    }

    /**
     * The flags are saved before the activity is built so that its setup sees them. The screen is
     * then opened by the same menu action a user would pick, and the 100 ms idle lets the screen
     * change settle.
     */
    ActivityController<ControlByWebActivity> openEditControlPanels() {
        app.advanced = true;
        app.setHasBeenRun(true);
        app.save();
        ActivityController<ControlByWebActivity> controller = Robolectric.buildActivity(ControlByWebActivity.class).setup();
        controller.get().menu.getMenu().performIdentifierAction(R.id.menu_edit_control_panels, 0);
        idle(100);
        return controller;
    }

    /**
     * Panel names in the controller order of the given delegate, which may be the live one or the
     * copy returned by saved.
     */
    static List<String> panelNames(AppDelegate app) {
        List<String> out = new ArrayList<>();
        for (ComponentDataController c : app.getCompDataControllers()) out.add(c.controllerName);
        return out;
    }

    /**
     * Delegates to SettingsTest.freshDelegate; the tests read panel order and component contents
     * from its result after the screens have closed.
     */
    static AppDelegate saved(AppDelegate app) {
        return SettingsTest.freshDelegate(app);
    }

    /**
     * The title check makes sure the latest dialog is the delete prompt and not an earlier one
     * before its positive button is pressed.
     */
    static void confirmDelete(ControlByWebActivity main) {
        main.bottomLeft.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete Page?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Reorder and delete components, add, rename and delete panels, reorder panels. */
    @Test
    public void editControlPanels() throws Exception {
        // The device is never contacted here; it only has to exist so that relays can be attached
        // to it.
        Device device = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getDeviceDataController().addDevice(device);
        // The current controller is the first panel, and renaming it before the activity starts is
        // what the name field must show.
        ComponentDataController garage = app.getCurrentDataController();
        garage.controllerName = "Garage";
        garage.addComponent("Relay 1", device, "Relay", 1);
        garage.addComponent("Relay 2", device, "Relay", 2);
        garage.addComponent("Relay 3", device, "Relay", 3);
        ActivityController<ControlByWebActivity> mainController = openEditControlPanels();
        ControlByWebActivity main = mainController.get();
        ViewPager pager = main.findViewById(R.id.edit_pager);
        EditText name = main.findViewById(R.id.controller_name_text);
        assertEquals("Garage", name.getText().toString());

        RecyclerView list = pager.findViewById(R.id.edit_cp_list);
        // Dragging row 0 onto row 1 swaps the first two relays: 1, 2, 3 becomes 2, 1, 3.
        drag(list, 0, 1);
        // Child 2 is now Relay 3. Its delete button removes it, and the 600 ms idle covers the
        // removal, leaving Relay 2, Relay 1.
        list.getChildAt(2).findViewById(R.id.delete_comp).performClick();
        idle(600);
        assertEquals(Arrays.asList("Relay 2", "Relay 1"), names(app.getCurrentDataController().getList()));

        // Adding a page moves the editor to it and fills the field with a default name numbered by
        // the new panel count, 2 here.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        idle(100);
        assertEquals("Control Panel 2", name.getText().toString());
        // Typing Barn renames the second page; the next add has to keep that text, which the
        // panel-name list then confirms.
        name.setText("Barn");
        shadowOf(main).clickMenuItem(R.id.menu_add);
        idle(100);
        assertEquals(Arrays.asList("Garage", "Barn", "Control Panel 3"), panelNames(app));
        // Deleting Control Panel 3, the last page, leaves the pager on index 1, now the last page,
        // with Barn in the field.
        confirmDelete(main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Barn", name.getText().toString());
        Screens.png(main, "edit-cp");

        // Rearranging runs in its own activity. Main is paused as it would be when covered, and
        // the rearrange screen is built from the intent main started.
        shadowOf(main).clickMenuItem(R.id.menu_rearrange_pages);
        mainController.pause();
        ActivityController<RearrangeControlPanelsActivity> rearrange = Robolectric.buildActivity(
                RearrangeControlPanelsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle(100);
        // Swapping the first two panels turns Garage, Barn into Barn, Garage.
        drag((RecyclerView) rearrange.get().findViewById(R.id.rearrange_control_panels), 0, 1);
        Screens.png(rearrange.get(), "rearrange-panels");
        // Home closes the rearrange screen; the explicit pause, stop and destroy and the resume of
        // main replay the lifecycle that a real return would run.
        shadowOf(rearrange.get()).clickMenuItem(android.R.id.home);
        rearrange.pause().stop().destroy();
        mainController.resume();
        idle(100);

        // In the rebuilt settings Barn comes first, and the relays that were on Garage moved with
        // it to index 1 in their edited order.
        AppDelegate saved = saved(app);
        assertEquals(Arrays.asList("Barn", "Garage"), panelNames(saved));
        assertEquals(Arrays.asList("Relay 2", "Relay 1"), names(saved.getCompDataControllers().get(1).getList()));
        // Switching to the control panels view must show two pages, with Barn first and its name
        // as the toolbar title.
        main.menu.getMenu().performIdentifierAction(R.id.menu_control_panels, 0);
        idle(100);
        ViewPager panels = main.findViewById(R.id.pager);
        assertEquals(2, panels.getAdapter().getCount());
        assertEquals("Barn", main.toolbar.getTitle().toString());
        // Page 1 is Garage, whose rows must show the relay names in their edited order.
        panels.setCurrentItem(1);
        idle(100);
        Screens.png(main, "control-panels");
        assertEquals(Arrays.asList("Relay 2", "Relay 1"), Screens.texts(panels));
    }

    /** Deleting the first panel shows the next one and leaves every other panel's name alone. */
    @Test
    public void deletingTheFirstPanelShowsTheNextOne() throws Exception {
        // Three panels, Garage, Barn and Shed; the extra controllers are added straight to the
        // app's list.
        app.getCurrentDataController().controllerName = "Garage";
        for (String n : new String[]{"Barn", "Shed"}) {
            ComponentDataController c = new ComponentDataController(app);
            c.controllerName = n;
            app.getCompDataControllers().add(c);
        }
        ControlByWebActivity main = openEditControlPanels().get();
        // After deleting index 0 the pager must stay at index 0, now Barn, and the app's current
        // data controller must follow it.
        confirmDelete(main);
        assertEquals(Arrays.asList("Barn", "Shed"), panelNames(app));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.edit_pager)).getCurrentItem());
        assertEquals("Barn", ((EditText) main.findViewById(R.id.controller_name_text)).getText().toString());
        assertEquals("Barn", app.getCurrentDataController().controllerName);
    }

    /** A page added while the first of two is shown gets its own name in the field, and leaving keeps every name. */
    @Test
    public void anAddedPageShowsItsOwnName() {
        app.getCurrentDataController().controllerName = "Garage";
        ComponentDataController barn = new ComponentDataController(app);
        barn.controllerName = "Barn";
        app.getCompDataControllers().add(barn);
        ActivityController<ControlByWebActivity> main = openEditControlPanels();
        // With Garage shown, the new page is appended as the third, so its default name counts to
        // 3.
        shadowOf(main.get()).clickMenuItem(R.id.menu_add);
        idle(100);
        assertEquals("Control Panel 3", ((EditText) main.get().findViewById(R.id.controller_name_text)).getText().toString());
        // Pausing stands for leaving the screen, and all three names must remain after it.
        main.pause();
        assertEquals(Arrays.asList("Garage", "Barn", "Control Panel 3"), panelNames(app));
    }

    /** A drag past two rows moves the held row there, and the row's press look is undone once the drag takes the touch. */
    @Test
    public void draggingPastTwoRowsMovesTheHeldRow() throws Exception {
        Device device = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getCurrentDataController().controllerName = "Panel 1";
        for (int i = 1; i <= 3; i++) app.getCurrentDataController().addComponent("Relay " + i, device, "Relay", i);
        for (String n : new String[]{"Panel 2", "Panel 3"}) {
            ComponentDataController c = new ComponentDataController(app);
            c.controllerName = n;
            app.getCompDataControllers().add(c);
        }
        ActivityController<ControlByWebActivity> main = openEditControlPanels();
        RecyclerView list = main.get().findViewById(R.id.edit_cp_list);
        // A slow drag of row 0 to row 2 turns 1, 2, 3 into 2, 3, 1.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("Relay 2", "Relay 3", "Relay 1"), names(app.getCurrentDataController().getList()));
        // A fast drag of the new row 0 (Relay 2) to row 2, sent as two move events, turns 2, 3, 1
        // into 3, 1, 2.
        drag(list, 0, 2, true);
        assertEquals(Arrays.asList("Relay 3", "Relay 1", "Relay 2"), names(app.getCurrentDataController().getList()));
        // A full alpha of 255 on every header background means no row kept the dimmed pressed look
        // once the drag had the touch.
        for (int i = 0; i < 3; i++)
            assertEquals(255, ((GradientDrawable) list.getChildAt(i).findViewById(R.id.header).getBackground()).getAlpha());

        // The panel rearrange screen is opened the same way as in editControlPanels and gets the
        // same two drags.
        shadowOf(main.get()).clickMenuItem(R.id.menu_rearrange_pages);
        main.pause();
        ActivityController<RearrangeControlPanelsActivity> rearrange = Robolectric.buildActivity(
                RearrangeControlPanelsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle(100);
        RecyclerView panels = rearrange.get().findViewById(R.id.rearrange_control_panels);
        // Panels are reordered exactly as the rows were: 1, 2, 3 becomes 2, 3, 1, then 3, 1, 2.
        drag(panels, 0, 2);
        assertEquals(Arrays.asList("Panel 2", "Panel 3", "Panel 1"), panelNames(app));
        drag(panels, 0, 2, true);
        assertEquals(Arrays.asList("Panel 3", "Panel 1", "Panel 2"), panelNames(app));
        // A row passes if its background is not a plain colour or is a colour other than gray, so
        // no row is left highlighted.
        for (int i = 0; i < 3; i++)
            assertTrue(!(panels.getChildAt(i).getBackground() instanceof ColorDrawable)
                    || ((ColorDrawable) panels.getChildAt(i).getBackground()).getColor() != android.graphics.Color.GRAY);
    }

    /**
     * Set by device(...) for the tests that load components from a unit; null in all the others,
     * hence the null check in stopStandIn.
     */
    DeviceStandIn standIn;

    /**
     * Runs after every test, including failed ones, so a started DeviceStandIn is always stopped.
     */
    @After
    public void stopStandIn() {
        if (standIn != null) standIn.stop();
    }

    /** A stand-in device added as EditDeviceFragment adds it (X-600M: user in the first password field). */
    Device device(String name, String type, String setupPw, String controlPw) throws Exception {
        standIn = DeviceStandIn.start("bind = 127.0.0.1\n[" + name + "]\ntype = " + type + "\nport = 0\nuser = admin\nsetupPassword = "
                + setupPw + "\ncontrolPassword = " + controlPw + "\n");
        // Only one of the two address arguments is filled, and only LANPort receives the port.
        Device device = new Device(name, type, "", "127.0.0.1", setupPw, controlPw, "");
        // This one type also logs in with a user name, set to the admin user the config declares,
        // together with the setup password.
        if (type.equals("X-600M")) {
            device.username = "admin";
            device.password = setupPw;
        }
        device.LANPort = String.valueOf(standIn.device(name).port());
        // setAddress runs once the port is set, so the chosen address can include it.
        device.setAddress(app);
        app.getDeviceDataController().addDevice(device);
        return device;
    }

    /** Add Component -> device list -> the device's components; returns the component screen. */
    ActivityController<AddComponentsFromDeviceActivity> openDevice(ControlByWebActivity main, int position) throws Exception {
        // The add-component button starts AddComponentsActivity, which is built from the captured
        // intent so it gets the same extras.
        main.findViewById(R.id.add_comp).performClick();
        ActivityController<AddComponentsActivity> devices = Robolectric.buildActivity(AddComponentsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle(100);
        // Clicking the unit at position starts AddComponentsFromDeviceActivity, built through
        // Screens.setupBeforeFetch; callers then wait with Screens.waitFor for its rows.
        shadowOf((ListView) devices.get().findViewById(R.id.add_comp_device_list)).performItemClick(position);
        ActivityController<AddComponentsFromDeviceActivity> comps = Screens.setupBeforeFetch(Robolectric.buildActivity(
                AddComponentsFromDeviceActivity.class, shadowOf(devices.get()).getNextStartedActivity()));
        // Pausing and resuming the unit list is where it is expected to finish itself, which the
        // isFinishing check confirms.
        devices.pause().resume();
        assertTrue(devices.get().isFinishing());
        return comps;
    }

    /** Taps a component row; it opens the editor, whose Save is pressed. */
    static void check(ActivityController<AddComponentsFromDeviceActivity> comps, int position) {
        // The component list is paused while the editor is on top and resumed after the editor
        // finishes, the same order of lifecycle calls a real visit would cause. position is an
        // adapter index, and index 0 is the unit row.
        comps.pause();
        shadowOf((ListView) comps.get().findViewById(R.id.add_comp_device_list)).performItemClick(position);
        ActivityController<EditComponentActivity> edit = Robolectric.buildActivity(EditComponentActivity.class,
                shadowOf(comps.get()).getNextStartedActivity()).setup();
        shadowOf(edit.get()).clickMenuItem(R.id.menu_save);
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        comps.resume();
    }

    /**
     * Names are read from the adapter, not from child views, so rows scrolled out of view are
     * included.
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Component) list.getAdapter().getItem(i)).name);
        return out;
    }

    static ListView componentList(ActivityController<AddComponentsFromDeviceActivity> comps) {
        return comps.get().findViewById(R.id.add_comp_device_list);
    }

    /** Components loaded from an X-4xx unit (io.json, controls.json) are checked, edited and saved into the panel. */
    @Test
    public void addComponentsFromAnX4Device() throws Exception {
        device("Garage", "X-410", "setup410", "ctrl410");
        app.getCurrentDataController().controllerName = "Garage";
        ControlByWebActivity main = openEditControlPanels().get();
        final ActivityController<AddComponentsFromDeviceActivity> comps = openDevice(main, 0);
        // Waits up to ten seconds for loading to end and for more than the unit row to appear.
        Screens.waitFor("the I/O of the X-410", 10000, () -> Screens.loaded() && componentList(comps).getAdapter().getCount() > 1);
        List<String> rows = rows(componentList(comps));
        assertEquals("Garage Device Pages", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("Relay 1", "Relay 4", "Input 2", "Temp 1", "Mode", "Setpoint", "Supply Voltage")));
        // Positions are looked up by name, so the test depends on no row order except the unit row
        // at index 0.
        check(comps, rows.indexOf("Relay 2"));
        check(comps, rows.indexOf("Setpoint"));
        Screens.png(comps.get(), "add-components");
        shadowOf(comps.get()).clickMenuItem(R.id.add_menu_save);
        assertTrue(comps.get().isFinishing());

        // The two checked components must appear in check order in the rebuilt panel, each with
        // the state name, number, function and variable type taken from the unit.
        List<Component> added = saved(app).getCurrentDataController().getList();
        assertEquals(Arrays.asList("Relay 2", "Setpoint"), names(added));
        assertEquals("relay", added.get(0).stateName);
        assertEquals(2, added.get(0).componentNumber);
        assertEquals("External Variable", added.get(1).function);
        assertEquals(1, added.get(1).variableType);
    }

    /** X-600M I/O come from io/getIOsInfoJSON.php after login.php; each row keeps its own state name and Z-Wave flag. */
    @Test
    public void x600mRowsKeepTheirOwnStateNameAndZWaveFlag() throws Exception {
        device("Plant", "X-600M", "setup&600", "");
        ControlByWebActivity main = openEditControlPanels().get();
        final ActivityController<AddComponentsFromDeviceActivity> comps = openDevice(main, 0);
        Screens.waitFor("the I/O of the X-600M", 10000, () -> Screens.loaded() && componentList(comps).getAdapter().getCount() > 1);
        List<String> rows = rows(componentList(comps));
        assertTrue(rows.containsAll(Arrays.asList("Relay1", "Input1", "Var1", "Vin", "Switch1")));
        // The loop starts at 1 to skip the unit row. Each I/O row must carry its own name as its
        // state name, and only the Switch1 row has the Z-Wave flag set.
        for (int i = 1; i < rows.size(); i++) {
            Component c = (Component) componentList(comps).getAdapter().getItem(i);
            assertEquals(c.name, c.stateName);
            assertEquals(c.name, c.name.equals("Switch1"), c.isZWave);
        }
        assertEquals("Switch", ((Component) componentList(comps).getAdapter().getItem(rows.indexOf("Switch1"))).function);
    }

    /** The gallery the icon picker asks: one image, its file path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the path the test set just
         * before registering it.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri or selection, answers one row holding path. The caller is
         * expected to ask for exactly one column, because MatrixCursor.addRow needs one value per
         * column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the colour screen that a tap on swatch started, picks a custom colour in AmbilWarnaDialog and taps its row.
     *  The component colour screen's white row has the standard rows' gradient, ending in a light gray. */
    static int pickCustomColor(Activity editor) {
        // The editor's last started activity decides which colour screen is built, and both kinds
        // are set up from that intent.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        Activity colors = intent.getComponent().getClassName().endsWith(".ChooseColorActivity")
                ? Robolectric.buildActivity(ChooseColorActivity.class, intent).setup().get()
                : Robolectric.buildActivity(ChooseTextColorActivity.class, intent).setup().get();
        // Only the component colour screen is checked for the white row's two-stop gradient.
        if (colors instanceof ChooseColorActivity)
            assertArrayEquals(new int[]{Color.WHITE, 0xFFB3B3B3}, ((GradientDrawable) colors.findViewById(R.id.white_row).getBackground()).getColors());
        colors.findViewById(R.id.custom_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The saturation/brightness square is looked up by resource name because its id belongs to
        // the dialog library's own resources.
        View square = dialog.findViewById(colors.getResources().getIdentifier("ambilwarna_viewSatBri", "id", colors.getPackageName()));
        long t = SystemClock.uptimeMillis();
        // A down and an up at half the width and a third of the height pick a point away from the
        // square's edges.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth() / 2f, square.getHeight() / 3f, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square.getWidth() / 2f, square.getHeight() / 3f, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup table = (ViewGroup) colors.findViewById(R.id.custom_row).getParent();
        // The new custom colour is expected as the second-to-last child of the table that holds
        // the custom row; tapping it chooses it and closes the screen.
        View row = table.getChildAt(table.getChildCount() - 2);
        row.performClick();
        assertTrue(colors.isFinishing());
        // Returns the chosen row's colour, read from a plain colour or from the first gradient
        // stop.
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor()
                : ((GradientDrawable) row.getBackground()).getColors()[0];
    }

    /** A relay's sections (name, page, icons with a picked image, buttons, pulse, status texts, colours) are saved. */
    @Test
    public void editARelayComponent() throws Exception {
        Device device = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getDeviceDataController().addDevice(device);
        // Relay 1 goes on panel 0, and a second panel, Barn, exists so the page spinner has
        // somewhere to move it.
        app.getCurrentDataController().addComponent("Relay 1", device, "Relay", 1);
        ComponentDataController barn = new ComponentDataController(app);
        barn.controllerName = "Barn";
        app.getCompDataControllers().add(barn);
        ActivityController<ControlByWebActivity> mainController = openEditControlPanels();
        ControlByWebActivity main = mainController.get();
        RecyclerView list = main.findViewById(R.id.edit_cp_list);
        // Tapping the row starts EditComponentActivity for it; main is paused before the editor is
        // built from that intent.
        list.getChildAt(0).performClick();
        mainController.pause();
        ActivityController<EditComponentActivity> controller = Robolectric.buildActivity(EditComponentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        EditComponentActivity edit = controller.get();
        idle(100);
        Screens.png(edit, "edit-relay");

        ((EditText) edit.findViewById(R.id.component_name_text)).setText("Door");
        ((Spinner) edit.findViewById(R.id.component_page_spinner)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.component_on_icon_spinner)).setSelection(4);
        // Spinner selection callbacks run through the looper, so each setSelection is followed by
        // an idle.
        idle(100);
        // A 7×5 PNG in the cache directory gives the picked image a size that the saved icon can
        // be checked against.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "door.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is set before the provider is registered under the media authority, so its
        // answers carry this file.
        Gallery.path = image.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        ((Spinner) edit.findViewById(R.id.component_off_icon_spinner)).setSelection(18);
        idle(100);
        // Off-icon entry 18 must start an ACTION_PICK request, and the result hands back a media
        // uri that the Gallery provider answers.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // Button count, button name, button function, pulse and status texts are each set through
        // their own controls, and the saved component is checked field by field below.
        edit.findViewById(R.id.button_count_1).performClick();
        ((EditText) edit.findViewById(R.id.on_off_button_name_text)).setText("Open");
        edit.findViewById(R.id.button_function_2).performClick();
        edit.findViewById(R.id.pulse_show).performClick();
        ((EditText) edit.findViewById(R.id.pulse_button_name_text)).setText("Kick");
        ((EditText) edit.findViewById(R.id.pulse_time_setting_text)).setText("3.5");
        edit.findViewById(R.id.status_show).performClick();
        ((EditText) edit.findViewById(R.id.status_on_text_text)).setText("Opened");
        ((EditText) edit.findViewById(R.id.status_off_text_text)).setText("Closed");
        // Each colour swatch starts a colour screen; pickCustomColor completes it and returns the
        // colour the component should now hold.
        edit.findViewById(R.id.component_color).performClick();
        int color = pickCustomColor(edit);
        edit.findViewById(R.id.on_color).performClick();
        int onColor = pickCustomColor(edit);
        Screens.png(edit, "edit-relay-2");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(edit.isFinishing());
        controller.pause().stop().destroy();
        // Main is resumed after the editor closes and paused again before the settings are
        // rebuilt.
        mainController.resume().pause();

        AppDelegate saved = saved(app);
        // Panel 0 is empty and panel 1 holds the relay, because page spinner index 1 moved it to
        // Barn.
        assertEquals(0, saved.getCompDataControllers().get(0).countOfList());
        Component door = saved.getCompDataControllers().get(1).objectInListAtIndex(0);
        assertEquals("Door", door.name);
        assertEquals(4, door.icon1);
        assertEquals(18, door.icon2);
        // An intrinsic width of 7 shows the off icon was decoded from the picked PNG.
        assertEquals(7, door.offIcon.getIntrinsicWidth());
        assertEquals(1, door.buttonCount);
        assertEquals("Open", door.onOffButtonName);
        assertEquals(2, door.buttonFunction);
        assertTrue(door.showPulse);
        assertEquals("Kick", door.pulseButtonName);
        assertEquals(3.5, door.pulseTime, 0);
        assertTrue(door.showStatus);
        assertEquals("Opened", door.ONText);
        assertEquals("Closed", door.OFFText);
        assertEquals(color, door.compColor);
        assertEquals(onColor, door.onTextColor);
    }

    /** A variable on a logging unit shows and saves its history button; in up/down mode its last icon entry opens the gallery. */
    @Test
    public void aVariableSavesItsHistoryButtonAndUsesItsModesIcons() {
        Device device = new Device("Plant", "X-410", "127.0.0.1", "", "", "", "");
        // The device is only attached to the component and is not added to the device list.
        app.getCurrentDataController().addComponent("Setpoint", device, "External Variable", 1);
        Component setpoint = app.getCurrentDataController().objectInListAtIndex(0);
        app.setCurrentComponent(setpoint);
        // Built without an intent, the editor edits the component that was made current in app.
        EditComponentActivity edit = Robolectric.buildActivity(EditComponentActivity.class).setup().get();
        idle(100);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.show_history_layout).getVisibility());
        edit.findViewById(R.id.history_button_show).performClick();
        // Switching to up/down changes the icon list, and entry 11 of that list must open the
        // gallery.
        edit.findViewById(R.id.variable_type_up_down).performClick();
        idle(100);
        ((Spinner) edit.findViewById(R.id.component_on_icon_spinner)).setSelection(11);
        idle(100);
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(setpoint.showHistoryButton());
    }

    /** Where a comma is the decimal separator, the values of a buttons-mode variable survive a save. */
    @Test
    @Config(qualifiers = "de")
    public void buttonValuesSurviveACommaDecimalSeparator() {
        Device device = new Device("Plant", "X-410", "127.0.0.1", "", "", "", "");
        app.getCurrentDataController().addComponent("Mode", device, "External Variable", 1);
        Component mode = app.getCurrentDataController().objectInListAtIndex(0);
        // variableType 4 is the label/value button mode; station2name holds the first button's
        // value in dot notation.
        mode.variableType = 4;
        mode.station1name = "Open";
        mode.station2name = "1.5";
        app.setCurrentComponent(mode);
        EditComponentActivity edit = Robolectric.buildActivity(EditComponentActivity.class).setup().get();
        // Under the de qualifier the field shows the value with two decimals and a comma, and
        // saving stores that text unchanged.
        assertEquals("1,50", ((EditText) edit.findViewById(R.id.button_one_value_text)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals("1,50", mode.station2name);
    }

    /** An empty name is refused with "Incomplete Information" and the editor stays open. */
    @Test
    public void emptyNameIsRefused() {
        Device device = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getCurrentDataController().addComponent("Relay 1", device, "Relay", 1);
        app.setCurrentComponent(app.getCurrentDataController().objectInListAtIndex(0));
        EditComponentActivity edit = Robolectric.buildActivity(EditComponentActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.component_name_text)).setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // The refusal shows its dialog and leaves the stored name as it was.
        assertEquals("Incomplete Information", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertEquals("Relay 1", app.getCurrentDataController().objectInListAtIndex(0).name);
        assertTrue(!edit.isFinishing());
    }

    /** The tutorial moves on at each add-component screen: 8 Edit Control Panels, 9 device list, 10 components, 11 editor. */
    @Test
    public void tutorialMovesOnThroughTheAddComponentScreens() throws Exception {
        Device device = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getDeviceDataController().addDevice(device);
        app.tutorial = true;
        app.setHasBeenRun(true);
        app.save();
        ControlByWebActivity main = Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
        // The step is set after setup so that starting the activity does not move it. Opening the
        // editor turns 8 into 9, going through the unit list to the component screen gives 11, and
        // saving one component gives 12.
        app.currentStep = 8;
        main.menu.getMenu().performIdentifierAction(R.id.menu_edit_control_panels, 0);
        idle(100);
        assertEquals(9, app.currentStep);
        ActivityController<AddComponentsFromDeviceActivity> comps = openDevice(main, 0);
        assertEquals(11, app.currentStep);
        check(comps, 1);
        assertEquals(12, app.currentStep);
    }
}

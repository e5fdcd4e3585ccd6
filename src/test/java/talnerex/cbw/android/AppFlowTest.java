/*
 * Drives the app through Robolectric on a 360x640dp xxhdpi screen. It covers launching through
 * LoginActivity, the app password, importing a settings file opened with the app, the navigation
 * drawer, the locks, transfer and about. The static helpers tap the way a user would: they reach
 * views by their text or content description and let the looper run and the layout settle around
 * each tap. Each test sets the shared AppDelegate up directly (passwords, has-been-run, devices)
 * before the first activity starts, because LoginActivity acts on that state when it is launched.
 */
package talnerex.cbw.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import talnerex.cbw.android.fragments.AboutFragment;
import talnerex.cbw.android.fragments.CBWCloudSetupFragment;
import talnerex.cbw.android.fragments.CPPager;
import talnerex.cbw.android.fragments.EditControlPanelFragment;
import talnerex.cbw.android.fragments.EditDeviceListFragment;
import talnerex.cbw.android.fragments.LockFragment;
import talnerex.cbw.android.fragments.TransferFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and unlock, settings import, drawer, locks, transfer and about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppFlowTest {

    /**
     * The application Robolectric built for this test. Its settings, devices and passwords are
     * changed directly to set up each case.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    /**
     * Settings with no devices and no control panels. Assigning it to app.settings and calling
     * importSettings empties the app before an import is checked.
     */
    static final String EMPTY = "{\"devices\":[],\"controlPanels\":[]}";

    // ---- helpers (also used by TutorialTest) ----

    /**
     * Runs the main looper and the clock and lays the window out; the drawer's slide goes on in
     * computeScroll, which drawing would call.
     */
    static void settle(Activity activity) {
        // Eight rounds of 100 ms give posted work and animations started by a tap 800 ms of
        // main-looper time. The window is laid out again in each round because a slide moves
        // views.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View root = activity.getWindow().getDecorView();
            // 1080x1920 pixels is the configured 360x640dp at xxhdpi (3 pixels per dp), so the
            // layout matches the screen the qualifiers describe.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // Only the main activity has the drawer; other activities are just laid out.
            if (activity instanceof ControlByWebActivity) ((ControlByWebActivity) activity).drawer.computeScroll();
        }
    }

    /**
     * Tap-target hints are added straight to the decor view, so only its direct children are
     * searched. They are returned in the order they were added.
     */
    static List<TapTargetView> hints(Activity activity) {
        List<TapTargetView> out = new ArrayList<>();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) out.add((TapTargetView) decor.getChildAt(i));
        return out;
    }

    /**
     * Where tapHint taps: on the hint's target circle, in the ring of the outer circle around the
     * target, or on the screen away from both.
     */
    static final int TARGET = 0, OUTER = 1, OUTSIDE = 2;

    /** Taps the top hint: on its target, in its outer circle, or outside both. */
    static void tapHint(Activity activity, int where) {
        settle(activity);
        List<TapTargetView> all = hints(activity);
        // The child added last is drawn on top, so it is the hint a user would be tapping.
        TapTargetView hint = all.get(all.size() - 1);
        // The geometry is computed first so the target and outer-circle fields read next match the
        // current layout; those fields are private, hence the reflection.
        ReflectionHelpers.callInstanceMethod(hint, "computeGeometry");
        float tx = ReflectionHelpers.getField(hint, "targetX"), ty = ReflectionHelpers.getField(hint, "targetY");
        float tr = ReflectionHelpers.getField(hint, "targetRadius");
        float ox = ReflectionHelpers.getField(hint, "outerX"), oy = ReflectionHelpers.getField(hint, "outerY");
        float or = ReflectionHelpers.getField(hint, "outerRadius");
        // For TARGET the search below is skipped and the tap lands on the target's centre.
        float x = tx, y = ty;
        // Scans a 20-pixel grid row by row for the first fitting point. For OUTER the point must
        // be at least 2 px inside the outer circle and more than 2 px outside the target. For
        // OUTSIDE it must be more than 2 px outside both circles. The margins keep the point clear
        // of the circle edges. If no grid point fits, the loop ends on its last point, (1060,
        // 1900).
        search:
        for (int j = 0; where != TARGET && j < 1920; j += 20)
            for (int i = 0; i < 1080; i += 20) {
                x = i;
                y = j;
                boolean inTarget = Math.hypot(x - tx, y - ty) <= tr + 2, inOuter = Math.hypot(x - ox, y - oy) <= or - 2;
                if (where == OUTER ? inOuter && !inTarget : !inTarget && Math.hypot(x - ox, y - oy) > or + 2) break search;
            }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same place and time make one tap.
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle(activity);
    }

    /** Taps the toolbar's navigation (drawer) button. */
    static void clickNav(ControlByWebActivity main) {
        settle(main);
        ArrayList<View> found = new ArrayList<>();
        // The navigation button has no id. Its content description is swapped for a known text so
        // the button can be found, then put back before the click so the toolbar is left as it
        // was.
        CharSequence old = main.toolbar.getNavigationContentDescription();
        main.toolbar.setNavigationContentDescription("nav");
        main.toolbar.findViewsWithText(found, "nav", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        main.toolbar.setNavigationContentDescription(old);
        // Throws IndexOutOfBoundsException if the toolbar shows no navigation button.
        found.get(0).performClick();
        settle(main);
    }

    /** Taps the drawer row of a menu item. */
    static void clickDrawerItem(ControlByWebActivity main, int id) {
        settle(main);
        ArrayList<View> found = new ArrayList<>();
        // Finds the views that show the item's title. The walk then goes up from the first match,
        // the match itself included, to the NavigationMenuItemView row, which is what gets
        // clicked. If there is no such ancestor, nothing is clicked.
        main.menu.findViewsWithText(found, main.menu.getMenu().findItem(id).getTitle(), View.FIND_VIEWS_WITH_TEXT);
        for (View v = found.get(0); v != null; v = (View) v.getParent())
            if (v instanceof NavigationMenuItemView) { v.performClick(); break; }
        settle(main);
    }

    /** Launches the app as Android does and follows LoginActivity to the main screen. */
    static ActivityController<ControlByWebActivity> launch() {
        // Uses a launcher intent, as the home screen sends. LoginActivity either starts the main
        // screen at once or waits for the app password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The main activity is built from the intent LoginActivity started. With an app password
        // set it starts none, so launch only suits tests without one.
        return Robolectric.buildActivity(ControlByWebActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    static Fragment content(ControlByWebActivity main) {
        // The fragment now in the main screen's content container, which a drawer item changes.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Opens LoginActivity as Android does for a file opened with the app. */
    static LoginActivity openWithApp(Uri uri) {
        // Sends ACTION_VIEW with the file's URI, as when a file is opened with the app. setup runs
        // LoginActivity's start, where the import takes place.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /** Settings JSON with one panel "Imported" that holds a relay of the device "New". */
    String otherSettings() throws Exception {
        // Built with freshDelegate rather than app. save() writes this delegate's panel and device
        // into other.settings, which is returned.
        AppDelegate other = SettingsTest.freshDelegate(app);
        other.getCurrentDataController().controllerName = "Imported";
        SettingsTest.relayDevice(other, "New", other.getCurrentDataController());
        other.save();
        return other.settings;
    }

    void assertImported() {
        // Exactly one device and one panel prove the import replaced the existing ones rather than
        // adding to them. The panel's relay must also point at the imported device.
        assertEquals(1, app.getDeviceDataController().countOfList());
        assertEquals("New", app.getDeviceDataController().objectInListAtIndex(0).name);
        assertEquals(1, app.getCompDataControllers().size());
        assertEquals("Imported", app.getCurrentDataController().controllerName);
        assertEquals("New", app.deviceForComponent(app.getCurrentDataController().objectInListAtIndex(0)).name);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // ---- tests ----

    @Test
    public void appPasswordLetsOnlyTheRightOneIn() {
        // With an app password set, LoginActivity must show its password screen and start nothing.
        app.setPassword("pw");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.enter_password_edit_text, "nope");
        login.findViewById(R.id.login_okay).performClick();
        // A wrong password shows a toast, leaves LoginActivity open and starts nothing.
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        type(login, R.id.enter_password_edit_text, "pw");
        login.findViewById(R.id.login_okay).performClick();
        // The right password starts the main screen and finishes LoginActivity.
        assertEquals(ControlByWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsFileReplacesDevicesAndPanelsInPlainAndEncryptedForm() throws Exception {
        String json = otherSettings();
        // Encrypts the same JSON with DES under the key given here and Base64-encodes it without
        // line breaks. The second text therefore imports only if the importer decrypts with that
        // same key and finds the one-line ciphertext.
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec("XyCBW!m0".getBytes(StandardCharsets.UTF_8))));
        String encrypted = Base64.encodeToString(des.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // Two file texts: plain JSON after a line of other text, and the ciphertext framed by
        // "Settings: " and " end" after another line. The importer must find the settings in both.
        for (String text : new String[]{"My settings:\n" + json, "Sent from my phone\nSettings: " + encrypted + " end\n"}) {
            // Each round first empties the app and adds a device "Old", so assertImported can tell
            // a replacement from an addition.
            app.settings = EMPTY;
            app.importSettings();
            SettingsTest.relayDevice(app, "Old", app.getCurrentDataController());
            File file = File.createTempFile("settings", ".txt");
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));

            LoginActivity login = openWithApp(Uri.fromFile(file));
            assertImported();
            // After the import LoginActivity goes on to the main screen, since no app password is
            // set.
            assertEquals(ControlByWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unreadableSettingsFileKeepsTheSettingsAndStillStarts() throws Exception {
        // The device that must survive the failed import.
        SettingsTest.relayDevice(app, "Kept", app.getCurrentDataController());
        File file = File.createTempFile("settings", ".txt");
        // Has the "Settings: ... end" frame, but the text inside is not Base64 ciphertext.
        Files.write(file.toPath(), "Settings: not a cipher text end".getBytes(StandardCharsets.UTF_8));
        LoginActivity login = openWithApp(Uri.fromFile(file));
        assertEquals("Kept", app.getDeviceDataController().objectInListAtIndex(0).name);
        // A bad file neither changes the settings nor stops the app from starting.
        assertEquals(ControlByWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndAdvancedShowsAndHidesItsItems() throws Exception {
        // Marks the app as already run before the main screen opens, as every test here that opens
        // it does.
        app.setHasBeenRun(true);
        ControlByWebActivity main = launch().get();
        // ids and screens are parallel arrays: item i must open screens[i]. The control-panels
        // item comes last, so the loop ends back on the panel pager.
        int[] ids = {R.id.menu_edit_control_panels, R.id.menu_devices, R.id.menu_cloud, R.id.menu_lock,
                R.id.menu_transfer, R.id.menu_about, R.id.menu_control_panels};
        Class<?>[] screens = {EditControlPanelFragment.class, EditDeviceListFragment.class, CBWCloudSetupFragment.class,
                LockFragment.class, TransferFragment.class, AboutFragment.class, CPPager.class};
        for (int i = 0; i < ids.length; i++) {
            clickNav(main);
            clickDrawerItem(main, ids[i]);
            assertEquals(screens[i], content(main).getClass());
            // Picking an item also closes the drawer.
            assertFalse(main.drawer.isDrawerOpen(android.view.Gravity.START));
        }

        // The drawer is opened first so its rows exist for clickDrawerItem.
        clickNav(main);
        assertTrue(main.menu.getMenu().findItem(R.id.menu_advanced).isVisible());
        // The four items the Advanced toggle hides. Cloud stays visible either way.
        int[] advanced = {R.id.menu_edit_control_panels, R.id.menu_devices, R.id.menu_lock, R.id.menu_transfer};
        // The first tap hides them and the second shows them again.
        clickDrawerItem(main, R.id.menu_advanced);
        for (int id : advanced) assertFalse(main.menu.getMenu().findItem(id).isVisible());
        assertTrue(main.menu.getMenu().findItem(R.id.menu_cloud).isVisible());
        clickDrawerItem(main, R.id.menu_advanced);
        for (int id : advanced) assertTrue(main.menu.getMenu().findItem(id).isVisible());
        // Exit calls System.exit, which would end the test JVM: only its presence is checked.
        assertTrue(main.menu.getMenu().findItem(R.id.menu_exit).isVisible());
        Screens.png(main, "flow-drawer");
    }

    @Test
    public void aRecreatedMainScreenKeepsTheScreenItShowed() {
        app.setHasBeenRun(true);
        ActivityController<ControlByWebActivity> controller = launch();
        clickNav(controller.get());
        clickDrawerItem(controller.get(), R.id.menu_about);
        // recreate() destroys the activity and builds it again, as a configuration change would.
        // The restored fragment must be About, and the new activity must not add a second fragment
        // next to it.
        ControlByWebActivity main = controller.recreate().get();
        settle(main);
        assertEquals(AboutFragment.class, content(main).getClass());
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void lockSetsAndClearsBothPasswordsAndTheSettingsPasswordGuardsSettingsScreens() throws Exception {
        app.setHasBeenRun(true);
        ControlByWebActivity main = launch().get();
        clickNav(main);
        clickDrawerItem(main, R.id.menu_lock);
        // The same password typed twice turns the app lock on.
        type(main, R.id.password_1_text, "pw");
        type(main, R.id.password_2_text, "pw");
        main.findViewById(R.id.lock_switch).performClick();
        assertEquals("Application Locked", ShadowToast.getTextOfLatestToast());
        // The settings lock works the same way, with its own pair of fields.
        type(main, R.id.s_password_1_text, "sp");
        type(main, R.id.s_password_2_text, "sp");
        main.findViewById(R.id.s_lock_switch).performClick();
        assertEquals("Settings Locked", ShadowToast.getTextOfLatestToast());
        assertEquals("pw", app.getPassword());
        assertEquals("sp", app.getSettingsPassword());
        settle(main);
        Screens.png(main, "flow-lock");

        // With a settings password set, each guarded item starts SettingsLoginActivity instead of
        // opening its screen.
        for (int id : new int[]{R.id.menu_edit_control_panels, R.id.menu_devices}) {
            clickNav(main);
            clickDrawerItem(main, id);
            assertEquals(SettingsLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // A separate SettingsLoginActivity is built rather than the one main started. After the
        // right password, main opens Edit Control Panels without asking again, so the unlock does
        // not belong to the activity instance that asked for it.
        SettingsLoginActivity settingsLogin = Robolectric.buildActivity(SettingsLoginActivity.class).setup().get();
        type(settingsLogin, R.id.enter_password_edit_text, "sp");
        settingsLogin.findViewById(R.id.login_okay).performClick();
        clickNav(main);
        clickDrawerItem(main, R.id.menu_edit_control_panels);
        assertNull(shadowOf(main).getNextStartedActivity());

        clickNav(main);
        clickDrawerItem(main, R.id.menu_lock);
        // The lock screen shows the app lock as on while a password is set.
        assertTrue(((Switch) main.findViewById(R.id.lock_switch)).isChecked());
        // Turning a lock off again takes its current password typed twice. Afterwards both
        // passwords are empty strings.
        type(main, R.id.password_1_text, "pw");
        type(main, R.id.password_2_text, "pw");
        main.findViewById(R.id.lock_switch).performClick();
        assertEquals("Application Unlocked", ShadowToast.getTextOfLatestToast());
        type(main, R.id.s_password_1_text, "sp");
        type(main, R.id.s_password_2_text, "sp");
        main.findViewById(R.id.s_lock_switch).performClick();
        assertEquals("Settings Unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getPassword());
        assertEquals("", app.getSettingsPassword());
    }

    @Test
    public void lockRefusesEmptyMismatchedAndWrongPasswords() {
        app.setHasBeenRun(true);
        // The app password is preset, so the app lock starts on and turning it off needs "pw".
        app.setPassword("pw");
        ControlByWebActivity main = launch().get();
        clickNav(main);
        clickDrawerItem(main, R.id.menu_lock);
        Switch lock = main.findViewById(R.id.lock_switch), settingsLock = main.findViewById(R.id.s_lock_switch);

        // With empty fields the settings lock refuses and stays off.
        settingsLock.performClick();
        assertEquals("Must Enter Password", ShadowToast.getTextOfLatestToast());
        assertFalse(settingsLock.isChecked());
        type(main, R.id.s_password_1_text, "a");
        type(main, R.id.s_password_2_text, "b");
        settingsLock.performClick();
        assertEquals("Passwords Don't Match", ShadowToast.getTextOfLatestToast());
        assertFalse(settingsLock.isChecked());
        assertEquals("", app.getSettingsPassword());

        // Two matching but wrong entries still fail, because turning the app lock off needs the
        // current password. The lock stays on and the password is unchanged.
        type(main, R.id.password_1_text, "guess");
        type(main, R.id.password_2_text, "guess");
        lock.performClick();
        assertEquals("Incorrect Password, Try Again", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertEquals("pw", app.getPassword());
    }

    @Test
    public void transferSendsAFileThatImportsTheSameDevicesAndPanels() throws Exception {
        app.setHasBeenRun(true);
        // The app itself holds the panel and device, so the file Transfer writes carries them.
        app.getCurrentDataController().controllerName = "Imported";
        SettingsTest.relayDevice(app, "New", app.getCurrentDataController());
        ControlByWebActivity main = launch().get();
        clickNav(main);
        clickDrawerItem(main, R.id.menu_transfer);
        main.findViewById(R.id.transfer_send).performClick();
        // The share goes through a chooser. Its EXTRA_INTENT is the ACTION_SEND that carries the
        // file's URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // Empties the app and checks it is empty, then opens the sent URI as a file opened with
        // the app. The import must bring back the same device and panel.
        app.settings = EMPTY;
        app.importSettings();
        assertEquals(0, app.getDeviceDataController().countOfList());
        openWithApp(file);
        assertImported();
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        app.setHasBeenRun(true);
        ControlByWebActivity main = launch().get();
        clickNav(main);
        clickDrawerItem(main, R.id.menu_about);
        // The first two texts in the content area are the app label and the version line, built
        // from the version name 1.0 and code 1 that the package reports.
        List<String> texts = Screens.texts(main.findViewById(R.id.content));
        assertEquals("I/O Control", texts.get(0));
        assertEquals("Version 1.0 (1)", texts.get(1));
        Screens.png(main, "flow-about");
    }
}

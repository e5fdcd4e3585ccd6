/*
 * Robolectric tests of the settings that the application object keeps: a save read back by a
 * second application object, an import of text that is not settings, and the settings login
 * screen. The two helpers build a relay device on a panel and a second application object that
 * loads through the same base context, so what one object saves the other reads back.
 */
package talnerex.cbw.android;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The settings that AppDelegate keeps: save and load, import, and the settings password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The cast throws ClassCastException unless the test application is an AppDelegate.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();

    /**
     * The device is added to the device list before its component, so the list keeps creation
     * order: in the first test "Door" is at index 0 and "Pump" at index 1.
     */
    static Device relayDevice(AppDelegate app, String name, ComponentDataController panel) {
        Device device = new Device(name, "WebRelay Quad", "127.0.0.1", "", "", "", "");
        app.getDeviceDataController().addDevice(device);
        panel.addComponent("Relay 1", device, "Relay", 1);
        return device;
    }

    static AppDelegate freshDelegate(AppDelegate app) {
        AppDelegate fresh = new AppDelegate();
        // An AppDelegate built with new has no base context, and attachBaseContext is protected,
        // so it is called by reflection. The new object gets the running application's context,
        // which lets load read what save wrote.
        ReflectionHelpers.callInstanceMethod(fresh, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        fresh.load();
        return fresh;
    }

    @Test
    public void saveThenLoadGivesBackDevicesAndPanelsLinked() {
        ComponentDataController first = app.getCurrentDataController();
        first.controllerName = "Garage";
        Device device = relayDevice(app, "Door", first);
        ComponentDataController second = new ComponentDataController(app);
        second.controllerName = "Barn";
        app.getCompDataControllers().add(second);
        relayDevice(app, "Pump", second);
        app.setPassword("pw");
        app.save();

        // Only load fills this object, so each check below reads data that went through save and
        // load.
        AppDelegate fresh = freshDelegate(app);
        assertEquals(2, fresh.getDeviceDataController().countOfList());
        assertEquals("Door", fresh.getDeviceDataController().objectInListAtIndex(0).name);
        assertEquals(device.deviceID, fresh.getDeviceDataController().objectInListAtIndex(0).deviceID);
        assertEquals(2, fresh.getCompDataControllers().size());
        assertEquals("Barn", fresh.getCompDataControllers().get(1).controllerName);
        Component pump = fresh.getCompDataControllers().get(1).objectInListAtIndex(0);
        // assertSame, not assertEquals: after load, the pump's component must point to the same
        // Device object that is in the device list, not to an equal copy.
        assertSame(fresh.getDeviceDataController().objectInListAtIndex(1), fresh.deviceForComponent(pump));
        assertSame(fresh.getDeviceDataController().objectInListAtIndex(1), pump.device);
        assertEquals("pw", fresh.getPassword());
    }

    @Test
    public void importOfTextThatIsNotSettingsKeepsTheCurrentOnes() {
        relayDevice(app, "Kept", app.getCurrentDataController());
        app.settings = "not settings";
        // The test does not care whether importSettings throws on bad text; it only needs the
        // existing device list to survive.
        try {
            app.importSettings();
        } catch (Exception expected) {
        }
        assertEquals("Kept", app.getDeviceDataController().objectInListAtIndex(0).name);
    }

    @Test
    public void settingsPasswordLetsOnlyTheRightOneThrough() {
        app.setSettingsPassword("secret");
        // setup runs create, start and resume, so the password field and button exist before they
        // are looked up.
        SettingsLoginActivity activity = Robolectric.buildActivity(SettingsLoginActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.enter_password_edit_text);
        Button okay = activity.findViewById(R.id.login_okay);

        text.setText("wrong");
        okay.performClick();
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertFalse(app.settingsUnlocked);
        // A wrong password must leave the screen open for another try; only the right one finishes
        // it.
        assertFalse(activity.isFinishing());

        text.setText("secret");
        okay.performClick();
        assertTrue(app.settingsUnlocked);
        assertTrue(activity.isFinishing());
    }
}

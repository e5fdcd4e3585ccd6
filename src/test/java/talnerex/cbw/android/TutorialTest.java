/*
 * Drives the first-run tutorial from start to finish, and checks that cancelling and then
 * restarting it works. Each test launches the main activity and opens the startup screen it
 * starts. It then taps hints or navigation and asserts on the shared application state:
 * `tutorial`, `advanced` and `currentStep`. When a step moves into another activity, the test
 * pauses the main activity, opens the next started activity through `open`, and finishes it again.
 * Resuming the main activity afterwards is what brings up the next step's hints.
 */
package talnerex.cbw.android;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.fragments.CBWCloudSetupFragment;
import talnerex.cbw.android.fragments.CPPager;
import talnerex.cbw.android.fragments.EditControlPanelFragment;
import talnerex.cbw.android.fragments.EditDeviceListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talnerex.cbw.android.AppFlowTest.OUTER;
import static talnerex.cbw.android.AppFlowTest.OUTSIDE;
import static talnerex.cbw.android.AppFlowTest.TARGET;
import static talnerex.cbw.android.AppFlowTest.clickNav;
import static talnerex.cbw.android.AppFlowTest.content;
import static talnerex.cbw.android.AppFlowTest.hints;
import static talnerex.cbw.android.AppFlowTest.settle;
import static talnerex.cbw.android.AppFlowTest.tapHint;

/** First run and the tutorial: the startup screen, then the hints step by step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TutorialTest {

    /**
     * The application object whose flags and step counter every assertion reads. The activities
     * under test change this same object.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();

    /**
     * Fails early if the started intent names a different activity class, then builds the activity
     * through create, start and resume and lets it settle.
     */
    static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    @Test
    public void firstRunStartsTheTutorialAndItsHintsLeadThroughEveryStepToTheEnd() throws Exception {
        ActivityController<ControlByWebActivity> controller = AppFlowTest.launch();
        ControlByWebActivity main = controller.get();
        StartupActivity startup = open(StartupActivity.class, shadowOf(main).getNextStartedActivity());
        Screens.png(startup, "tutorial-startup");
        startup.findViewById(R.id.start_tutorial).performClick();
        assertTrue(startup.isFinishing());
        assertTrue(app.hasBeenRun() && app.tutorial && !app.advanced);

        // `currentStep` stays one above the step number in the trailing comments: it is 1 while
        // step 0's hint shows.
        assertEquals(1, app.currentStep);                 // 0: hint on the drawer button
        Screens.png(main, "tutorial-0");
        tapHint(main, TARGET);                           // opens the drawer: 1, the tutorial switch
        assertTrue(main.drawer.isDrawerOpen(Gravity.START));
        assertEquals(2, app.currentStep);
        tapHint(main, OUTER);                            // advanced on, then the cloud hint
        assertTrue(app.advanced);
        // Exactly one hint remains, the cloud hint that follows the switch.
        assertEquals(1, hints(main).size());
        tapHint(main, TARGET);                           // 2: the cloud screen
        assertEquals(CBWCloudSetupFragment.class, content(main).getClass());
        assertEquals(3, app.currentStep);
        clickNav(main);                                  // 3: the Devices hint
        assertEquals(4, app.currentStep);
        tapHint(main, TARGET);                           // 4: the device list's Add hint
        assertEquals(EditDeviceListFragment.class, content(main).getClass());
        // The Add hint comes up after the list screen has loaded, so the test waits, with a limit
        // of 5000, for step 5 and a single hint.
        Screens.waitFor("the Add hint", 5000, () -> app.currentStep == 5 && hints(main).size() == 1);
        tapHint(main, TARGET);
        // Pausing before the form opens lets `controller.resume()` below go through the main
        // activity's resume path, which moves the step from 6 to 7.
        controller.pause();
        EditDeviceActivity editDevice = open(EditDeviceActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(6, app.currentStep);                 // 5: the hints on the device form
        assertEquals(1, hints(editDevice).size());
        Screens.png(editDevice, "tutorial-5");
        // The form is closed without saving. The device is added directly instead, so the list has
        // a row for the step-6 hints.
        editDevice.finish();
        Device door = new Device("Door", "WebRelay Quad", "127.0.0.1", "", "", "", "");
        door.setAddress(app);
        app.getDeviceDataController().addDevice(door);   // the device the form would have saved

        controller.resume();
        settle(main);
        assertEquals(7, app.currentStep);                 // 6: three hints on the list, then the drawer button
        // Each `OUTER` tap moves past one of the three list hints.
        for (int i = 0; i < 3; i++) tapHint(main, OUTER);
        tapHint(main, TARGET);                           // 7: the Edit Control Panels hint
        assertEquals(8, app.currentStep);
        tapHint(main, TARGET);                           // 8: the Add Component hint
        assertEquals(EditControlPanelFragment.class, content(main).getClass());
        assertEquals(9, app.currentStep);
        tapHint(main, TARGET);
        controller.pause();
        AddComponentsActivity addComponents = open(AddComponentsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(10, app.currentStep);                // 9: the device list hint
        tapHint(addComponents, OUTSIDE);
        ListView list = addComponents.findViewById(R.id.add_comp_device_list);
        // Clicks the first row. `Door` is the only device this test adds.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddComponentsFromDeviceActivity fromDevice = open(AddComponentsFromDeviceActivity.class,
                shadowOf(addComponents).getNextStartedActivity());
        assertEquals(11, app.currentStep);                // 10: the component list hint
        tapHint(fromDevice, OUTSIDE);
        list = fromDevice.findViewById(R.id.add_comp_device_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        EditComponentActivity editComponent = open(EditComponentActivity.class, shadowOf(fromDevice).getNextStartedActivity());
        assertEquals(12, app.currentStep);                // 11: the component editor hint
        assertEquals(1, hints(editComponent).size());
        // The three activities are finished in the reverse order they were opened, before the main
        // activity resumes.
        editComponent.finish();
        fromDevice.finish();
        addComponents.finish();

        controller.resume();
        settle(main);
        assertEquals(13, app.currentStep);                // 12: the panel editor's hints, then the drawer button
        for (int i = 0; i < 3; i++) tapHint(main, OUTER);
        tapHint(main, TARGET);                           // 13: the Control Panels hint
        assertEquals(14, app.currentStep);
        Screens.png(main, "tutorial-13");
        tapHint(main, TARGET);                           // 14: the panels again, the tutorial ends
        assertEquals(CPPager.class, content(main).getClass());
        assertTrue(main.menu.getMenu().findItem(R.id.menu_control_panels).isChecked());
        // Tapping the final hint turns the tutorial off and leaves no hint on screen.
        assertFalse(app.tutorial);
        assertTrue(hints(main).isEmpty());
    }

    @Test
    public void cancelSkipsTheTutorialAndTheDrawerSwitchRestartsIt() throws Exception {
        ActivityController<ControlByWebActivity> controller = AppFlowTest.launch();
        ControlByWebActivity main = controller.get();
        StartupActivity startup = open(StartupActivity.class, shadowOf(main).getNextStartedActivity());
        startup.findViewById(R.id.cancel_tutorial).performClick();
        assertTrue(startup.isFinishing());
        // Cancelling skips the tutorial but still switches advanced mode on.
        assertTrue(!app.tutorial && app.advanced);
        // A pause and resume make the main activity re-read the flags, so the drawer switch shows
        // the tutorial as off.
        controller.pause().resume();
        assertFalse(main.tutorialMode.isChecked());

        // The step-0 hint is already up from launch and has to be dismissed before the drawer can
        // be opened.
        tapHint(main, OUTSIDE);                          // the step-0 hint shown before the startup screen
        clickNav(main);
        main.tutorialMode.performClick();                // restarts at step 1 with the switch hint
        assertTrue(app.tutorial);
        // A restart from the switch lands on step 1, so `currentStep` is 2 and only the switch
        // hint shows.
        assertEquals(2, app.currentStep);
        assertEquals(1, hints(main).size());
        tapHint(main, TARGET);                           // tapping the switch ends it again, no cloud hint
        assertFalse(app.tutorial);
        assertFalse(main.tutorialMode.isChecked());
        assertTrue(hints(main).isEmpty());
        // Ending the tutorial from the switch hint leaves the counter where it was and shows no
        // cloud hint.
        assertEquals(2, app.currentStep);
    }
}

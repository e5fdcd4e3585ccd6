package talnerex.cbw.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.support.design.widget.TabLayout;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Looper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import standin.DeviceStandIn;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.Utilities.FileUtils;
import talnerex.cbw.android.fragments.DevicePagesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device pages, device events and the thermostat 7-day program against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesEventsTest {

    /**
     * Every test adds its device and rows to this application instance, and the screens built
     * later read them from here.
     */
    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    DeviceStandIn standIn;

    @After
    public void stop() {
        // The null check matters when a test fails before device() runs; without it, teardown
        // would throw and hide the real failure.
        if (standIn != null) standIn.stop();
    }

    /** Starts one stand-in device and adds it to the app as EditDeviceFragment and AddComponentFromDeviceFragment do. */
    Device device(String type, String setupPw, String controlPw) throws Exception {
        standIn = DeviceStandIn.start("bind = 127.0.0.1\n[Unit]\ntype = " + type + "\nport = 0\nsetupPassword = " + setupPw
                + "\ncontrolPassword = " + controlPw + "\nmac = 00:0C:C8:01:02:03\n");
        Device device = new Device("Unit", type, "", "127.0.0.1", setupPw, controlPw, "");
        device.LANPort = String.valueOf(standIn.device("Unit").port());
        device.setAddress(app);
        app.getDeviceDataController().addDevice(device);
        ComponentDataController panel = app.getCurrentDataController();
        // This becomes row 0 of the panel, and showPage always clicks child 0.
        panel.addComponent("Unit Device Pages", device, "Device (Ensure passwords are set!)", 0);
        // The device flag is what makes clicking row 0 start DevicePagesActivity, and showPage
        // asserts that it does.
        panel.objectInListAtIndex(0).setIsDevice(true);
        app.setHasBeenRun(true);
        return device;
    }

    /**
     * setup() takes the activity through create, start and resume, so the list adapter is already
     * filled from the panel when this returns.
     */
    ControlByWebActivity main() {
        return Robolectric.buildActivity(ControlByWebActivity.class).setup().get();
    }

    static ListView list(ControlByWebActivity main) {
        return (ListView) main.findViewById(R.id.cp_list_view);
    }

    /** A view in a row of the current panel's list, after the list has been laid out again. */
    static View row(ControlByWebActivity main, int position, int id) {
        // The list lays out its children in posted work. Idling the main looper first lets
        // getChildAt see the current rows, for example after a header click has expanded one.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible children, so the position matches the adapter position only
        // while the list is not scrolled. With two rows it is not.
        return list(main).getChildAt(position).findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    static View page(ViewPager pager, int tab) {
        // This only works if getItem returns the fragment already attached for that tab, because
        // an unattached fragment has no view.
        return ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** Time, cool and heat of one slot on a tab of the 7-day program. */
    static String slot(ViewPager pager, int tab, int time, int cool, int heat) {
        // Joins the three texts with spaces, for example "06:00 75 68" for the morning slot on tab
        // 0.
        View page = page(pager, tab);
        return ((TextView) page.findViewById(time)).getText() + " " + ((TextView) page.findViewById(cool)).getText() + " "
                + ((TextView) page.findViewById(heat)).getText();
    }

    /** What a WebView does with a URL: sends its user info, and on 401 asks the client for credentials. */
    static class Page {
        /**
         * Status of the last response: 401 if the client gave no credentials or the second try was
         * also refused.
         */
        int code;
        String body = "";
        /**
         * Filled only when the app's WebViewClient calls proceed. Null means it cancelled or never
         * answered.
         */
        String user, password;
    }

    static Page load(final WebView view, String url) throws Exception {
        final Page page = new Page();
        URL u = new URL(url);
        // Credentials embedded in the URL, in "user:password" form, are sent on the first try.
        String auth = u.getUserInfo();
        // There are at most two tries: the first with the URL's credentials, the second with
        // whatever the client supplied after a 401.
        for (int i = 0; i < 2; i++) {
            // The URL is rebuilt from protocol, host, port and file, which leaves the user info
            // out. The credentials go only in the header.
            HttpURLConnection c = (HttpURLConnection) new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile()).openConnection();
            if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
            page.code = c.getResponseCode();
            if (page.code != 401) {
                // Every code except 401 reaches this point. HttpURLConnection throws for other 4xx
                // and 5xx codes, so such a page fails the test instead of returning.
                try (InputStream in = c.getInputStream()) {
                    page.body = FileUtils.readFromInputStream(in);
                }
                return page;
            }
            // The 401 is handed to the app's own WebViewClient with realm "Unit". The handler only
            // records what the client chooses to send.
            shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
                @Override
                public void proceed(String user, String password) {
                    page.user = user;
                    page.password = password;
                }
            }, u.getHost(), "Unit");
            // If the client did not proceed, the page comes back with code 401 and a null user.
            if (page.user == null) return page;
            auth = page.user + ":" + page.password;
        }
        // Reached only when the retried request was refused again.
        return page;
    }

    /** Opens the device pages from the device row and shows the page of one tab. */
    static WebView showPage(ControlByWebActivity main, int tab) {
        ListView list = list(main);
        // Each call clicks the device row again, so every tab gets a fresh intent and a fresh
        // DevicePagesActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Reading the next started activity consumes the intent, so it cannot leak into a later
        // call.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DevicePagesActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from that intent, which is how it learns which device to show.
        DevicePagesActivity pages = Robolectric.buildActivity(DevicePagesActivity.class, next).setup().get();
        ((TabLayout) pages.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Selecting a tab commits a fragment transaction. Executing it now lets findFragmentByTag
        // return the new fragment.
        pages.getFragmentManager().executePendingTransactions();
        return ((DevicePagesFragment) pages.getFragmentManager().findFragmentByTag(DevicePagesFragment.FRAGMENT_TAG)).mWebView;
    }

    @Test
    public void devicePagesLoadEachPageOfTheDevice() throws Exception {
        Device device = device("X-310", "setup310", "ctrl310");
        ControlByWebActivity main = main();
        // Paths by tab index: control, setup, log and system log.
        String[] files = {"/index.html", "/setup.html", "/log.txt", "/syslog.txt"};
        // Null means the page loads without a 401. The other entries expect the app to answer the
        // challenge with user admin and the setup password, not the control password.
        String[] asked = {null, "admin:setup310", null, "admin:setup310"};
        for (int tab = 0; tab < 4; tab++) {
            WebView web = showPage(main, tab);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals(device.address + files[tab], url);
            Page page = load(web, url);
            assertEquals(url, 200, page.code);
            // The captured user and password are joined into the same "user:password" form used in
            // asked.
            assertEquals(url, asked[tab], page.user == null ? null : page.user + ":" + page.password);
            if (tab == 0) assertTrue(page.body.contains("<h2>Control</h2>"));
            if (tab == 1) assertTrue(page.body.contains("<h2>Setup</h2>"));
        }
        // turned, the screen builds its page again without being told which: the control page
        DevicePagesActivity turned = Robolectric.buildActivity(DevicePagesActivity.class).setup().recreate().get();
        // This activity was built without an intent, so it has no tab to restore.
        WebView web = ((DevicePagesFragment) turned.getFragmentManager().findFragmentByTag(DevicePagesFragment.FRAGMENT_TAG)).mWebView;
        assertEquals(device.address + files[0], shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void x600mLogIsLog1WithTheLoginCookieAndOtherHostsGetNoPassword() throws Exception {
        // The device is given the setup password for both of its passwords.
        final Device device = device("X-600M", "setup600", "setup600");
        device.username = "admin";
        // A relay row with a state name gives the main screen something to read from the device.
        // The wait below depends on the app logging in while it does that.
        app.getCurrentDataController().addComponent("Relay1", device, "Relay", 0);
        app.getCurrentDataController().objectInListAtIndex(1).stateName = "Relay1";
        ControlByWebActivity main = main();
        // Polls for up to 10 s until the app has stored a login cookie containing LOGINID on the
        // device.
        Screens.waitFor("login", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return device.x6mCookie != null && device.x6mCookie.contains("LOGINID");
            }
        });
        // For this type, tab 2 loads /log1.txt, where test one loaded /log.txt.
        WebView web = showPage(main, 2);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(device.address + "/log1.txt", url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 200 with only the cookie CookieManager holds for this URL shows the app stored its
        // login cookie where the WebView will use it.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, c.getResponseCode());

        final boolean[] cancelled = {false};
        // This challenge comes from a host other than the device. The handler fails the test if
        // credentials are sent and records a cancel.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                throw new AssertionError("credentials sent to another host");
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "example.org", "x");
        assertTrue(cancelled[0]);
    }

    @Test
    @Config(qualifiers = "de")
    public void eventsAreReadFromTheDeviceAndOneEditedEventIsSaved() throws Exception {
        Device device = device("X-310", "setup310", "ctrl310");
        // Slot 5 is seeded before the editor opens, so the values shown for it must come from the
        // device.
        standIn.device("Unit").set("event.5", "1577923200;2;1;4;1;3;5;0;Pump run;0;9;");
        final EditEventActivity edit = openEvents(device);
        final TextView description = (TextView) edit.findViewById(R.id.event_description);
        Spinner event = (Spinner) edit.findViewById(R.id.event);
        // Index 5 selects slot 5. Idling lets the selection listener fill in the fields.
        event.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pump run", description.getText().toString());
        // The assertions expect English dates and labels, even though this test runs with the "de"
        // qualifier.
        assertEquals("January 02, 2020 00:00:00", text(edit, R.id.start_date) + " " + text(edit, R.id.start_time));
        assertEquals("Pulse Relay(s)", ((Spinner) edit.findViewById(R.id.action)).getSelectedItem());
        // The seeded event must show relays 1 and 4 checked, and relays 2 and 3 unchecked.
        assertTrue(checked(edit, R.id.r1) && !checked(edit, R.id.r2) && !checked(edit, R.id.r3) && checked(edit, R.id.r4));

        event.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) edit.findViewById(R.id.event_enable)).setChecked(true);
        description.setText("Gate open & shut #2 100%");
        edit.findViewById(R.id.start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((TextView) edit.findViewById(R.id.period)).setText("1");
        ((Spinner) edit.findViewById(R.id.event_units)).setSelection(3);
        ((Spinner) edit.findViewById(R.id.action)).setSelection(1);
        // Lets the spinner selections reach their listeners before the checkboxes are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) edit.findViewById(R.id.mon)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.fri)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.r2)).setChecked(true);
        // The editor finishes after a successful save, so waiting for isFinishing is how the test
        // knows the write completed.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Screens.waitFor("save", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // The saved string must begin with the chosen moment in epoch seconds, reading the picked
        // 08:30 as UTC.
        long start = java.time.Instant.parse("2025-03-05T08:30:00Z").getEpochSecond();
        assertEquals(start + ";1;3;0;0;1;0;0;Gate open & shut #2 100%;34;2;", standIn.device("Unit").get("event.3"));
        // Only the edited slot is sent; the seeded slot keeps its exact string.
        assertEquals("1577923200;2;1;4;1;3;5;0;Pump run;0;9;", standIn.device("Unit").get("event.5"));
    }

    @Test
    public void sevenDayProgramIsReadPerTabAndAllAppliesToEveryDay() throws Exception {
        Device device = device("X-300 (Thermostat)", "thermo", "thermo");
        standIn.device("Unit").set("seven.c17", "76");
        final EditSevenActivity seven = openProgram(device);
        ViewPager pager = (ViewPager) seven.findViewById(R.id.viewpager);
        assertEquals("06:00 75 68", slot(pager, 0, R.id.mt, R.id.mc, R.id.mh));
        ((TextView) page(pager, 0).findViewById(R.id.mh)).setText("70");
        page(pager, 0).findViewById(R.id.mhb).performClick();
        ((TabLayout) seven.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 4 already shows the 70 applied from tab 0.
        assertEquals("06:00 75 70", slot(pager, 4, R.id.mt, R.id.mc, R.id.mh));
        assertEquals("18:00 76 68", slot(pager, 4, R.id.et, R.id.ec, R.id.eh));
        ((TextView) page(pager, 4).findViewById(R.id.ec)).setText("79");
        shadowOf(seven).clickMenuItem(R.id.menu_save);
        Screens.waitFor("save", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return seven.isFinishing();
            }
        });
        DeviceStandIn.Dev unit = standIn.device("Unit");
        for (int day = 0; day < 7; day++) assertEquals("70", unit.get("seven.h" + day));
        // The edit on tab 4's evening cool lands in seven.c17, while c16 keeps 75.
        assertEquals("79", unit.get("seven.c17"));
        assertEquals("75", unit.get("seven.c16"));
        assertEquals("62", unit.get("seven.h7"));
    }

    /** Opens the event editor from the Events button of the relay row and waits for the device's answer. */
    EditEventActivity openEvents(Device device) throws Exception {
        // The relay row is added only once, so a second call in the same test reuses the row at
        // index 1.
        if (app.getCurrentDataController().countOfList() < 2) {
            app.getCurrentDataController().addComponent("Relay 1", device, "Relay", 1);
            app.getCurrentDataController().objectInListAtIndex(1).showEvents = true;
        }
        ControlByWebActivity main = main();
        // A collapsed row is expanded first, so the Events button is laid out and clickable.
        if (app.getCurrentDataController().objectInListAtIndex(1).contentsHidden) row(main, 1, R.id.header).performClick();
        row(main, 1, R.id.button_events).performClick();
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Two outcomes end the wait: the loading dialog has been shown and then dismissed, or an
        // alert that is not a ProgressDialog has appeared. ProgressDialog extends AlertDialog,
        // which is why the instanceof test is needed.
        Screens.waitFor("events", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
                        || ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        return edit;
    }

    @Test
    public void anEnabledEventWithoutDateIsNotSentAndAWrongPasswordClosesTheEditor() throws Exception {
        Device device = device("X-310", "setup310", "ctrl310");
        EditEventActivity edit = openEvents(device);
        ((RadioButton) edit.findViewById(R.id.event_enable)).setChecked(true);
        ((TextView) edit.findViewById(R.id.event_description)).setText("Gate");
        ((TextView) edit.findViewById(R.id.period)).setText("1");
        // An enabled event with no start date must be refused locally with an "Incomplete
        // Information!" alert.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incomplete Information!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("0;0;0;0;0;0;0;0;;0;0;", standIn.device("Unit").get("event.0"));
        assertTrue(!edit.isFinishing());

        ShadowAlertDialog.reset();
        // The new password takes effect only after setAddress runs again.
        device.password = "wrong";
        device.setAddress(app);
        edit = openEvents(device);
        Screens.waitFor("refusal", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && "Connection Error!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the connection error must close the editor.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }

    /** Opens the 7-day program from the Program button of the thermostat row and waits for the device's answer. */
    EditSevenActivity openProgram(Device device) throws Exception {
        // The thermostat row is added at index 1 on every call, with no count check.
        app.getCurrentDataController().addComponent("Thermostat", device, "Thermostat", 1);
        app.getCurrentDataController().objectInListAtIndex(1).show7DaySettings = true;
        ControlByWebActivity main = main();
        // The header is clicked so that the Program button is shown in the row.
        row(main, 1, R.id.header).performClick();
        row(main, 1, R.id.program_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditSevenActivity.class.getName(), next.getComponent().getClassName());
        EditSevenActivity seven = Robolectric.buildActivity(EditSevenActivity.class, next).setup().get();
        // Any alert ends this wait. aProgramThatCouldNotBeReadIsNotSaved depends on that to see
        // the connection error.
        Screens.waitFor("program", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
                        || ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return seven;
    }

    @Test
    public void aDayKeepsItsEditsWhenLeftAndARefusedSaveKeepsTheProgramOpen() throws Exception {
        Device device = device("X-300 (Thermostat)", "thermo", "cool");
        final EditSevenActivity seven = openProgram(device);
        ViewPager pager = (ViewPager) seven.findViewById(R.id.viewpager);
        TabLayout tabs = (TabLayout) seven.findViewById(R.id.tabs);
        // An edit on tab 2 must survive switching to tab 3 and back.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page(pager, 2).findViewById(R.id.mh)).setText("71");
        tabs.getTabAt(3).select();
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06:00 75 71", slot(pager, 2, R.id.mt, R.id.mc, R.id.mh));

        // With both passwords wrong, the save is refused. The editor stays open and seven.h1 keeps
        // 68.
        device.cpPassword = "wrong";
        device.password = "wrong";
        device.setAddress(app);
        shadowOf(seven).clickMenuItem(R.id.menu_save);
        Screens.waitFor("refusal", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && "Connection Error!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        assertTrue(!seven.isFinishing());
        assertEquals("68", standIn.device("Unit").get("seven.h1"));

        // The error is dismissed before saving again with only the setup password corrected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.password = "thermo";                      // the setup password alone saves
        shadowOf(seven).clickMenuItem(R.id.menu_save);
        Screens.waitFor("save", 10000, () -> seven.isFinishing());
        // The tab 2 edit is stored in seven.h1.
        assertEquals("71", standIn.device("Unit").get("seven.h1"));
    }

    @Test
    public void aProgramThatCouldNotBeReadIsNotSaved() throws Exception {
        Device device = device("X-300 (Thermostat)", "thermo", "cool");
        // The first open reads the program with good passwords and is then closed. The second
        // open, with a wrong password, gets a connection error.
        openProgram(device).finish();
        device.password = "wrong";
        EditSevenActivity seven = openProgram(device);
        assertEquals("Connection Error!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Saving a program that was never read must leave the editor open.
        shadowOf(seven).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.loaded() && !seven.isFinishing());
        seven.findViewById(R.id.mt).performClick();      // a time tapped on the empty program opens its picker
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }
}

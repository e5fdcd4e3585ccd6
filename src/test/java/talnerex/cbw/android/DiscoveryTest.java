package talnerex.cbw.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import talnerex.cbw.android.Objects.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network devices over UDP: the device stand-in runs in a network namespace this class makes
 * (the app binds UDP 65431 on this machine's own stack), reached over a veth pair on 10.213.77.0/24.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    static final String NS = "cbwdiscovery", HOST = "10.213.77.1", UNIT = "10.213.77.2";
    static Process standIn;
    static final Map<String, Integer> ports = new HashMap<>();

    AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    ActivityController<FindNetworkDevicesActivity> find;

    static void ip(boolean check, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("ip");
        for (String a : args) cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 && check) throw new IllegalStateException(cmd + ": " + out);
    }

    @BeforeClass
    public static void namespace() throws Exception {
        ip(false, "netns", "del", NS);
        ip(true, "netns", "add", NS);
        ip(true, "link", "add", "cbwd0", "type", "veth", "peer", "name", "cbwd1", "netns", NS);
        ip(true, "addr", "add", HOST + "/24", "dev", "cbwd0");
        ip(true, "link", "set", "cbwd0", "up");
        ip(true, "netns", "exec", NS, "ip", "addr", "add", UNIT + "/24", "dev", "cbwd1");
        ip(true, "netns", "exec", NS, "ip", "link", "set", "cbwd1", "up");
        File config = File.createTempFile("discovery", ".conf");
        config.deleteOnExit();
        Files.write(config.toPath(), ("bind = " + UNIT + "\nudp = 0.0.0.0\n"
                + "[Known]\ntype = X-410\nport = 0\nmac = 00:0C:C8:04:10:01\n"
                + "[Shop]\ntype = X-310\nport = 0\nmac = 00:0C:C8:03:10:01\nrelay1state = 1\n"
                + "[Fresh]\ntype = WebRelay Quad\nport = 0\nsetupPassword = quad\nmac = 00:0C:C8:00:03:01\nfactoryDefault = true\n"
                + "[Air]\ntype = X-410\nport = 0\nsetupPassword = air\nmac = 00:0C:C8:04:10:02\nfactoryDefault = true\nwifi = true\n")
                .getBytes(StandardCharsets.UTF_8));
        standIn = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java",
                "-cp", new File("target/test-classes").getAbsolutePath(), "standin.DeviceStandIn", config.getPath())
                .redirectErrorStream(true).start();
        Scanner out = new Scanner(standIn.getInputStream(), "UTF-8");
        while (true) {
            String line = out.nextLine();   // device "Shop" http://10.213.77.2:40123
            if (line.startsWith("udp discovery")) break;
            if (line.startsWith("device \""))
                ports.put(line.substring(8, line.indexOf('"', 8)), Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
        }
        System.setProperty("udp.broadcast", "10.213.77.255");
    }

    @AfterClass
    public static void removeNamespace() throws Exception {
        System.clearProperty("udp.broadcast");
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
        ip(false, "netns", "del", NS);
    }

    @After
    public void closeFind() {
        if (find != null) find.pause().stop().destroy();
    }

    /** What the stand-in's setup page reports of that unit (its cfg and state), read in the namespace. */
    static String setupPage(String unit, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + UNIT + ":" + ports.get(unit) + "/setup.html").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes()));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder b = new StringBuilder();
            for (String l; (l = r.readLine()) != null; ) b.append(l).append('\n');
            return b.toString();
        }
    }

    FindNetworkDevicesActivity findScreen() {
        find = Robolectric.buildActivity(FindNetworkDevicesActivity.class, new Intent()).setup();
        return find.get();
    }

    /** Each listed unit as "model MAC ip [checked]". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.model_text)).getText() + " " + ((TextView) row.findViewById(R.id.mac_text)).getText()
                    + " " + ((TextView) row.findViewById(R.id.ip_text)).getText()
                    + (row.findViewById(R.id.checkmark).getVisibility() == View.VISIBLE ? " checked" : ""));
        }
        return out;
    }

    static int rowOf(ListView list, String mac) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rows(list).get(i).contains(mac)) return i;
        throw new AssertionError("no row " + mac);
    }

    /** The setup page's "key value" pairs of a unit. */
    static String setting(String page, String key) {
        int i = page.indexOf("<td>" + key + "</td><td>");
        return page.substring(i + key.length() + 13, page.indexOf("</td>", i + key.length() + 13));
    }

    @Test
    public void networkDevicesAreFoundListedAddedAndPolled() throws Exception {
        Device known = new Device("Known", "X-410", "", UNIT, "", "", "");
        known.mac = "00-0C-C8-04-10-01";
        app.getDeviceDataController().addDevice(known);
        FindNetworkDevicesActivity a = findScreen();
        ListView list = a.findViewById(R.id.network_device_list);
        Screens.waitFor("the replies", 10000, () -> list.getAdapter().getCount() == 3);
        // each hello goes out three times, and the app acknowledges each reply
        Screens.waitFor("three acks", 5000, () -> Integer.parseInt(setting(setupPage("Shop", ""), "acks")) >= 3);
        int shop = rowOf(list, "00-0C-C8-03-10-01");
        list.performItemClick(list.getAdapter().getView(shop, null, list), shop, shop);
        // listed with model, MAC and address; the unit the app knows is left out
        assertTrue(rows(list).contains("X-310 00-0C-C8-03-10-01 10.213.77.2 checked"));
        assertFalse(rows(list).toString().contains("00-0C-C8-04-10-01"));

        shadowOf(a).clickMenuItem(R.id.menu_add);
        assertTrue(a.isFinishing());
        assertTrue(app.addedDevice);
        assertEquals(2, app.getDeviceDataController().countOfList());
        Device d = app.getDeviceDataController().objectInListAtIndex(1);
        assertEquals("X-310,03-10-01 X-310 10.213.77.2:" + ports.get("Shop") + " 00-0C-C8-03-10-01",
                d.name + " " + d.type + " " + d.LANAddress + ":" + d.LANPort + " " + d.mac);

        app.getCurrentDataController().addComponent("Relay 1", d, "Relay", 1);
        Robolectric.buildActivity(ControlByWebActivity.class).setup();
        Screens.waitFor("the relay state from the device", 10000, () -> Boolean.TRUE.equals(app.getCurrentDataController().objectInListAtIndex(0).relayState));
    }

    /** Taps a factory-default unit, fills InitializeDeviceActivity and saves; the result goes back to the list. */
    InitializeDeviceActivity initialise(FindNetworkDevicesActivity a, ListView list, String mac, boolean dhcp, String... fields) {
        int row = rowOf(list, mac);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        InitializeDeviceActivity init = Robolectric.buildActivity(InitializeDeviceActivity.class, started.intent).setup().get();
        init.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));   // the scan the form started
        shadowOf(Looper.getMainLooper()).idle();
        if (dhcp) ((android.widget.Switch) init.findViewById(R.id.dhcp)).setChecked(true);
        int[] ids = {R.id.ip_address, R.id.subnet_mask, R.id.gateway, R.id.primary_dns, R.id.alternate_dns, R.id.password};
        for (int i = 0; i < fields.length; i++) ((android.widget.EditText) init.findViewById(ids[i])).setText(fields[i]);
        shadowOf(init).clickMenuItem(R.id.menu_save);
        assertTrue(init.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(init).getResultCode(), null);
        return init;
    }

    @Test
    public void factoryDefaultUnitsAreInitialisedAndReportTheirNewSettings() throws Exception {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        android.net.wifi.ScanResult barn = new android.net.wifi.ScanResult();
        barn.SSID = "Barn AP";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(barn));
        FindNetworkDevicesActivity a = findScreen();
        ListView list = a.findViewById(R.id.network_device_list);
        Screens.waitFor("the replies", 10000, () -> list.getAdapter().getCount() == 4);
        assertTrue(rows(list).contains("X-410 00-0C-C8-04-10-02 "));   // factory default: no address shown

        // the Wi-Fi unit: static address and the network it is to join (WPA preselected)
        InitializeDeviceActivity init = initialise(a, list, "00-0C-C8-04-10-02", false, UNIT, "255.255.255.0", HOST, HOST, HOST, "barnpass1");
        assertEquals(View.VISIBLE, init.findViewById(R.id.wifi_settings).getVisibility());
        // the wired unit: DHCP
        initialise(a, list, "00-0C-C8-00-03-01", true);
        Screens.waitFor("both applied", 10000, () -> setting(setupPage("Fresh", "quad"), "factoryDefault").equals("false")
                && setting(setupPage("Air", "air"), "factoryDefault").equals("false"));
        String air = setupPage("Air", "air"), fresh = setupPage("Fresh", "quad");
        assertEquals("10.213.77.2 255.255.255.0 10.213.77.1 0 2 Barn AP barnpass1",
                setting(air, "net.ip") + " " + setting(air, "net.subnet") + " " + setting(air, "net.gateway") + " " + setting(air, "net.dhcp")
                        + " " + setting(air, "net.wifiSecurity") + " " + setting(air, "net.ssid") + " " + setting(air, "net.wifiPassword"));
        assertEquals("1 10.213.77.2", setting(fresh, "net.dhcp") + " " + setting(fresh, "net.ip"));

        // the next hello (every 10 s): both report back as configured units, with their address
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.waitFor("the new replies", 10000, () -> rows(list).toString().contains("WebRelay Quad 00-0C-C8-00-03-01 10.213.77.2 checked")
                && rows(list).toString().contains("X-410 00-0C-C8-04-10-02 10.213.77.2 checked"));
    }
}

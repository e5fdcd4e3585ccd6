package talnerex.cbw.android;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import talnerex.cbw.android.Objects.Device;

/**
 * Home-screen widget. Its button sends "ToggleRelay" with the command and the device's addresses,
 * ports and passwords that EditWidgetFragment put on it. The command goes to the device the same
 * way ComponentDataController sends one: X-600M requests carry the login cookie, the others
 * Basic auth and, through the cloud, a token.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if ("ToggleRelay".equals(intent.getAction())) {
			final Bundle extras = intent.getExtras();
			final AppDelegate delegate = (AppDelegate) context.getApplicationContext();
			final PendingResult result = goAsync();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sendCommand(delegate, extras);
					} finally {
						result.finish();
					}
				}
			}).start();
		}
	}

	private void sendCommand(AppDelegate delegate, Bundle extras) {
		String type = extras.getString("type");
		String uniqueID = extras.getString("UniqueID");
		Device device;
		// The widget keeps the X-600M's log-in in "Username" and "Password", and any other
		// device's control password in "Password".
		if (type.equals("X-600M")) {
			device = new Device("", type, extras.getString("WANAddress"), extras.getString("LANAddress"), extras.getString("Password"), "", "");
			device.username = extras.getString("Username");
		} else {
			device = new Device("", type, extras.getString("WANAddress"), extras.getString("LANAddress"), "", extras.getString("Password"), "");
		}
		device.WANPort = extras.getString("WANPort");
		device.LANPort = extras.getString("LANPort");
		// Only a cloud device keeps its unique id.
		if (uniqueID != null && !uniqueID.equals("")) {
			device.uniqueid = uniqueID;
			device.connType = 1;
		}
		device.setAddress(delegate);

		String command = extras.getString("Command");
		if (device.isType("X-600M")) {
			// Logs in and keeps the session cookie in x6mCookie.
			device.updateX600();
			sendX600Command(command, device);
		} else {
			sendHttpCommand(command, device.address, delegate);
		}
	}

	private Boolean sendX600Command(String command, Device device) {
		for (int i = 0; i < 3; i++) {
			try {
				URL url = new URL(device.address + "/state.xml?" + command);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestProperty("Cookie", device.x6mCookie);
				connection.connect();
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				reader.readLine();
				return true;
			} catch (Exception e) {
				System.out.println(e.toString());
				i++;
			}
		}
		return false;
	}

	private Boolean sendHttpCommand(String command, String address, AppDelegate delegate) {
		String r = "";
		for (int i = 0; i < 3; i++) {
			try {
				String o = address;
				String userAndPass;
				// Credentials in the address move into a Basic auth header, without the line break
				// that Base64.DEFAULT ends with (a header value may not hold one).
				if (o.contains("@")) {
					String userpas = "admin" + ":" + o.substring(o.indexOf(":", 8) + 1, o.indexOf("@"));
					userAndPass = "Basic " + new String(Base64.encode(userpas.getBytes(), Base64.NO_WRAP));
					Boolean HTTP = false;
					if (o.contains("http://")) {
						HTTP = true;
					}
					o = o.substring(o.indexOf("@") + 1);
					if (HTTP) {
						o = "http://" + o;
					} else {
						o = "https://" + o;
					}
				} else {
					userAndPass = "";
				}
				String urlString = o + "/state.xml?" + command + "&noreply=1";
				// Cloud addresses need a token, fetched again on every retry.
				if (o.contains("devices")) {
					if (delegate.token == null || delegate.token.equals("") || i > 0) {
						delegate.getNewToken();
					}
					urlString = urlString + "&token=" + delegate.token;
				}
				URLConnection connection = new URL(urlString).openConnection();
				connection.setConnectTimeout(5000);
				if (!userAndPass.equals("")) {
					connection.setRequestProperty("Authorization", userAndPass);
				}
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				r = reader.readLine();
			} catch (IOException e) {
				i++;
			}
			if (r != null && !r.equals("")) {
				return true;
			}
		}
		return false;
	}
}

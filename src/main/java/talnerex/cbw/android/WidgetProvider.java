package talnerex.cbw.android;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Device;

/**
 * Home-screen widget. Its button sends "ToggleRelay" with the command and the device's addresses,
 * ports and passwords that EditWidgetFragment put on it. ComponentDataController sends the command
 * to the device: X-600M requests carry the login cookie, the others Basic auth and, through the
 * cloud, a token.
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

		if (device.isType("X-600M")) {
			// Logs in and keeps the session cookie in x6mCookie, which the command carries.
			device.updateX600();
		}
		new ComponentDataController(delegate).sendCommand(extras.getString("Command"), device.address, device);
	}
}

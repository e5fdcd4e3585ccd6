/*
 * Lets the user edit a device's seven-day settings across eight tabs and write them back to the
 * device over HTTP. On create, getSevenInfo downloads the device's setup page and copies every
 * input's name and value from the "sevenSetup" element into the static data map. It then hands
 * that map to the first tab. Tab switches save the tab being left into data and load the one being
 * entered, so data is the one store all tabs share. Saving flushes the visible tab, builds a query
 * string from data and sends it with sendHttpCommand, which closes the screen on a non-empty
 * reply.
 */
package talnerex.cbw.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.fragments.EditSevenFragment;

public class EditSevenActivity extends AppCompatActivity {
	ViewPagerAdapter adapter;
	private AppDelegate delegate;
	private Device device;
	AppCompatActivity activity;
	private ProgressDialog dialog;
	private ViewPager viewPager;
	/**
	 * Static so fragments and the tasks see one map. It is null until the download fills it, which
	 * is why the tab listener and the save button check it first.
	 */
	public static Map<String, String> data;
	/**
	 * Order fixes page positions: 0 is "All" and 1 to 7 are Sunday to Saturday. Each label also
	 * becomes its fragment's title.
	 */
	private String[] TABS = {"All", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_seven_activity);

		delegate = ((AppDelegate) getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		device = delegate.getCurrentDevice();
		activity = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		final TabLayout layout = (TabLayout) findViewById(R.id.tabs);
		layout.setupWithViewPager(viewPager);

		layout.setTabMode(TabLayout.MODE_SCROLLABLE);
		layout.setTabGravity(TabLayout.GRAVITY_FILL);


		layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// getItem returns the stored fragment instance, so the cast reaches the very page
				// the user now sees.
				if (data != null) {
					((EditSevenFragment) adapter.getItem(tab.getPosition())).loadData(data);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Stores the leaving tab's edits so the next tab's loadData reads current values.
				if (data != null) {
					((EditSevenFragment) adapter.getItem(tab.getPosition())).saveData(data);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Not cancelable. It stays up until loadData or an error path dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Connecting...");
		dialog.setCancelable(false);
		dialog.show();
		// Cleared on every create so a map left by an earlier visit isn't shown before the new
		// download replaces it.
		data = null;
		new getSevenInfo().execute();

	}

	private void setupViewPager(ViewPager viewPager) {
		adapter = new ViewPagerAdapter(getFragmentManager());

		for (String tab : TABS) {
			EditSevenFragment fragment = new EditSevenFragment();
			fragment.title = tab;
			adapter.addFrag(fragment, tab);
		}
		viewPager.setAdapter(adapter);
		// A limit equal to the tab count keeps all eight pages alive when scrolled away, so their
		// edits persist between switches.
		viewPager.setOffscreenPageLimit(TABS.length);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_event_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				// Nothing was downloaded, or the page had no inputs, so the click is consumed
				// without sending.
				if (data == null || data.size() == 0) {
					return true;
				}
				// Only the visible tab needs saving here, because the others were saved when they
				// were unselected.
				int pos = viewPager.getCurrentItem();
				((EditSevenFragment) adapter.getItem(pos)).saveData(data);

				if (data.size() > 0) {

					String parameters = "";
					// Builds 28 entries for each of the prefixes h, c, z and y (h0..h27 and so
					// on), each followed by "&". A missing key is concatenated as the text "null".
					// Values are appended as stored, without URL encoding.
					for (int i = 0; i < 28; i++) {
						parameters = parameters + "h" + i + "=" + data.get("h" + i) + "&";
					}
					for (int i = 0; i < 28; i++) {
						parameters = parameters + "c" + i + "=" + data.get("c" + i) + "&";
					}
					for (int i = 0; i < 28; i++) {
						parameters = parameters + "z" + i + "=" + data.get("z" + i) + "&";
					}
					for (int i = 0; i < 28; i++) {
						parameters = parameters + "y" + i + "=" + data.get("y" + i) + "&";
					}

					parameters = parameters + "sUnits=" + data.get("sUnits") + "&";
					// The last pair has no trailing "&". For example, the string ends
					// "...y27=v&sUnits=v&progEnbl=v".
					parameters = parameters + "progEnbl=" + data.get("progEnbl");

					// With a password, a fourth argument "admin:<password>" is passed, and
					// sendHttpCommand turns it into a Basic header. A null or empty port becomes
					// "80".
					if (device.password != null && !device.password.equals("")) {
						new sendHttpCommand().execute(parameters, device.address, (device.port == null || device.port.equals("") ? "80" : device.port), "admin:" + device.password);
					} else {
						new sendHttpCommand().execute(parameters, device.address, (device.port == null || device.port.equals("") ? "80" : device.port));
					}
				}

				// The task dismisses this dialog on the UI thread once it succeeds or gives up.
				dialog.setMessage("Saving...");
				dialog.show();
				return true;
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only tab 0 is filled now. The other tabs load from data when they are selected.
	 */
	void loadData() {
		((EditSevenFragment) adapter.getItem(0)).loadData(data);
		dialog.dismiss();
	}

	/**
	 * Puts the same value under each key given. Precondition: data must already be non-null, so
	 * this works only after the download.
	 */
	public void saveValue(String[] strings, String value) {
		for (String theString : strings) {
			data.put(theString, value);
		}
	}

	private class getSevenInfo extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Document doc = null;

			try {
				String fullurl = device.address + "/" + "sevenSetup.html";
				if (device.password != null && device.password.length() > 0) {

					// NO_WRAP keeps Base64 from adding a line break, which would corrupt the
					// header value.
					String encoded = Base64.encodeToString(("admin:" + device.password).getBytes(), Base64.NO_WRAP);
					doc = Jsoup.connect(fullurl).header("Authorization", "Basic " + encoded).timeout(10000).get();
				}
				else {
					doc = Jsoup.connect(fullurl).timeout(10000).get();
				}

				// Created only when absent. Each input's name overwrites any earlier value under
				// that key.
				if (data == null) {
					data = new HashMap<>();
				}
				// If the page has no "sevenSetup" element, getElementById returns null. The call
				// then throws and lands in the catch below, which shows the error dialog.
				Elements inputs = doc.getElementById("sevenSetup").getElementsByTag("input");
				for (Element element : inputs) {
					data.put(element.attr("name"),element.attr("value"));
				}

				// Dialogs and views may only be touched on the main thread, while this runs on the
				// task's worker thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A map that is still empty, such as a form with no inputs, is reported
						// like a failed connection.
						if (data.size() > 0) {

							loadData();
						}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setCancelable(false);
							builder.setTitle("Connection Error!");
							builder.setMessage("There was an error while connecting to the device.");
							builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
							dialog.dismiss();
						}
					}
				});

			}
			catch (Exception e) {

				// Reached for any failure: a network error, the 10-second timeout, a rejected
				// login or a missing element.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setCancelable(false);
						builder.setTitle("Connection Error!");
						builder.setMessage("There was an error while connecting to the device.");
						builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						dialog.dismiss();
					}
				});
			}
			return null;
		}
	}

	/**
	 * Keeps two parallel lists, so the fragment and title at the same index belong together.
	 * getItem returns stored instances rather than new ones.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragmentList = new ArrayList<>();
		private final List<String> fragmentTitleList = new ArrayList<>();

		private ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		private void addFrag(Fragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}
	}

	/**
	 * params[0] is the query string and params[1] the device address. An optional params[3] holds
	 * "user:password" credentials.
	 */
	private class sendHttpCommand extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			Boolean success = false;

			String response = "";
			// Up to three attempts. The loop breaks on the first attempt whose reply has a
			// non-empty first line.
			for (int j = 0; j < 3; j++) {
				try {
					String deviceAddress = params[1];
					String password = "";
					if (deviceAddress.contains("@")) {

						int firstIndex = deviceAddress.indexOf(":", 8) + 1;
						int secondIndex = deviceAddress.indexOf("@");
						String auth = "admin:" + deviceAddress.substring(firstIndex, secondIndex);
						password = "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
						boolean usesHttp = false;
						if (deviceAddress.contains("http://")) {
							usesHttp = true;
						}
						deviceAddress = deviceAddress.substring(deviceAddress.indexOf("@") + 1);
						if (usesHttp) {
							deviceAddress = "http://" + deviceAddress;
						}
						else {
							deviceAddress = "https://" + deviceAddress;
						}
					}
					// Credentials passed explicitly replace any taken from the address.
					if (params.length > 3) {
						password = "Basic " + new String(Base64.encode(params[3].getBytes(), Base64.NO_WRAP));
					}

					String address = deviceAddress + "/sevenSetup.srv?" + params[0] + "&noreply=1";
					// Addresses containing "devices" need a token. A new one is fetched when none
					// is held or on any retry, since a stale token may be why the last attempt
					// failed.
					if (deviceAddress.contains("devices")) {
						if (delegate.token == null || delegate.token.equals("") || j > 0) {
							delegate.getNewToken();
						}
						address = address + "&token=" + delegate.token;
					}
					URLConnection conn = new URL(address).openConnection();
					conn.setConnectTimeout(5000);
					if (!password.equals("")) {
						conn.setRequestProperty("Authorization", password);
					}

					InputStream in = conn.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(in);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

					response = bufferedReader.readLine();
					// Only a non-empty first line counts as success. The screen then closes with
					// the slide-out animation.
					if (response != null && !response.equals("")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								activity.finish();
								activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
							}
						});

						success = true;
						break;
					}

				}
				catch (IOException e) {
					// a failed connection also skips the next attempt
					j++;
				}
			}
			// Every attempt failed or returned an empty reply.
			if (!success) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setCancelable(false);
						builder.setTitle("Connection Error!");
						builder.setMessage("There was an error while trying to save the events.");
						builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						dialog.dismiss();
					}
				});
			}
			return success;
		}
	}
}

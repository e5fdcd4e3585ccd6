/*
 * Configures a home-screen widget by having the user pick a device. If the add fragment is in the
 * layout, the chosen device goes to that fragment. Otherwise the device becomes current and a
 * separate activity opens with the same extras. onResume reports RESULT_OK with the widget id
 * whenever a current device is set.
 */
package talnerex.cbw.android;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import talnerex.cbw.android.fragments.AddWidgetFromDeviceFragment;

public class WidgetConfigActivity extends AppCompatActivity {

	AppDelegate delegate;
	AddWidgetFromDeviceFragment addFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_widget_activity);


		delegate = ((AppDelegate) getApplicationContext());
		// Cleared so that onResume, which runs right after create, doesn't finish at once with an
		// earlier selection.
		delegate.setCurrentDevice(null);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		setSupportActionBar(toolbar);

	}

	public void setDevice(int position) {
		addFragment = (AddWidgetFromDeviceFragment) getFragmentManager().findFragmentById(R.id.add_comps_list_fragment);
		// The fragment is found only when this layout contains it. Otherwise the selection
		// continues in its own activity.
		if (addFragment != null) {
			addFragment.setDevice(delegate.getDeviceDataController().objectInListAtIndex(position));
		}
		else {
			delegate.setCurrentDevice(delegate.getDeviceDataController().objectInListAtIndex(position));
			Intent intent = new Intent(WidgetConfigActivity.this, AddWidgetFromDeviceActivity.class);
			// Forwards the launch extras, including the widget id, to the next activity.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		// Set after returning from the device screen, so coming back completes the configuration.
		if (delegate.getCurrentDevice() != null) {
			Intent resultValue = new Intent();
			// Echoes the widget id back. getExtras() must be non-null here, because the widget
			// host launches this screen with the id.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

}

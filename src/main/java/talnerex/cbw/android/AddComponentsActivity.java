/*
 * Lets the user pick a device whose components are to be added. onCreate clears the delegate's
 * current device. setDevice hands the chosen device to the embedded AddComponentFromDeviceFragment
 * when the layout contains one; otherwise it stores the device as the delegate's current device
 * and starts AddComponentsFromDeviceActivity with a slide animation.
 */
package talnerex.cbw.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import talnerex.cbw.android.fragments.AddComponentFromDeviceFragment;

public class AddComponentsActivity extends AppCompatActivity {

    AppDelegate delegate;
    AddComponentFromDeviceFragment addFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_components_activity);
        delegate = ((AppDelegate) getApplicationContext());
        // Cleared here so that the check in onResume does not close this screen before a device
        // has been chosen.
        delegate.setCurrentDevice(null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
    }

    public void setDevice(int position) {
        addFragment = (AddComponentFromDeviceFragment) getFragmentManager().findFragmentById(R.id.add_comps_list_fragment);
        if (addFragment != null) {
            addFragment.setDevice(delegate.getDeviceDataController().objectInListAtIndex(position));
        } else {
            delegate.setCurrentDevice(delegate.getDeviceDataController().objectInListAtIndex(position));
            Intent intent = new Intent(this, AddComponentsFromDeviceActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A device is set once setDevice has taken the launch path, so coming back from
        // AddComponentsFromDeviceActivity closes this screen as well.
        if (delegate.getCurrentDevice() != null) {
            finish();
        }
    }
}

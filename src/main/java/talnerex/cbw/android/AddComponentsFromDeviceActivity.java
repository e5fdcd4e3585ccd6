/*
 * Hosts an AddComponentFromDeviceFragment as the only content of FragmentHostActivity's toolbar
 * screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.AddComponentFromDeviceFragment;

public class AddComponentsFromDeviceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AddComponentFromDeviceFragment();
    }
}

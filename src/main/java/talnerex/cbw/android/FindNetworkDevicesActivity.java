/*
 * Hosts a FindNetworkDevicesFragment as the only content of a FragmentHostActivity toolbar screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.FindNetworkDevicesFragment;

public class FindNetworkDevicesActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FindNetworkDevicesFragment();
    }
}

/*
 * Hosts a FindCloudDevicesFragment as the only content of a FragmentHostActivity toolbar screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.FindCloudDevicesFragment;

public class FindCloudDevicesActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FindCloudDevicesFragment();
    }
}

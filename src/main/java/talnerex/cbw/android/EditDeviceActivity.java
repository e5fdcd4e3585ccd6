/*
 * Hosts an EditDeviceFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.EditDeviceFragment;

public class EditDeviceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EditDeviceFragment();
    }
}

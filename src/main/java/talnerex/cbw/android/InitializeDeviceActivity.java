/*
 * Hosts an InitializeDeviceFragment as the only content of a FragmentHostActivity toolbar screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.InitializeDeviceFragment;

public class InitializeDeviceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new InitializeDeviceFragment();
    }
}

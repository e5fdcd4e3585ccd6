/*
 * Hosts an AddWidgetFromDeviceFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.AddWidgetFromDeviceFragment;

public class AddWidgetFromDeviceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AddWidgetFromDeviceFragment();
    }
}

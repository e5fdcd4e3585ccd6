/*
 * Hosts a ChooseColorFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.ChooseColorFragment;

public class ChooseColorActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ChooseColorFragment();
    }
}

/*
 * Supplies FragmentHostActivity with a new RearrangeControlPanelsFragment each time createFragment
 * is called, and adds nothing else.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.RearrangeControlPanelsFragment;

public class RearrangeControlPanelsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new RearrangeControlPanelsFragment();
    }
}

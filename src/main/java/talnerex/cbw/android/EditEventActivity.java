/*
 * Hosts an EditEventFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.EditEventFragment;

public class EditEventActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EditEventFragment();
    }
}

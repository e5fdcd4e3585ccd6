/*
 * Hosts an EditComponentFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.EditComponentFragment;

public class EditComponentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EditComponentFragment();
    }
}

/*
 * Hosts an EditWidgetFragment as the only content of a FragmentHostActivity screen.
 */
package talnerex.cbw.android;

import android.app.Fragment;

import talnerex.cbw.android.fragments.EditWidgetFragment;

public class EditWidgetActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EditWidgetFragment();
    }
}

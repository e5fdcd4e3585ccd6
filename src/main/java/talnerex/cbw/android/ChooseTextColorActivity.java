package talnerex.cbw.android;

import android.app.Fragment;
import android.os.Bundle;

import talnerex.cbw.android.fragments.ChooseTextColorFragment;

public class ChooseTextColorActivity extends FragmentHostActivity {

    // true picks the ON text colour, false the OFF one; the fragment reads it.
    public boolean on;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        on = getIntent().getBooleanExtra("ON/OFF", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        return new ChooseTextColorFragment();
    }
}

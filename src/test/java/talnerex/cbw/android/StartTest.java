/*
 * Robolectric test of the app's start: the launcher intent opens the login activity, which
 * finishes and asks for the main screen. The test then starts that main screen itself with the
 * recorded intent and checks its toolbar title and pager fragment.
 */
package talnerex.cbw.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talnerex.cbw.android.fragments.CPPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity opens the main screen with the control panel pager. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreenWithThePanelPager() {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        // The name is set before launch so the toolbar title can be checked against it later.
        app.getCurrentDataController().controllerName = "Greenhouse";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Robolectric records a started activity's intent instead of opening the activity, so the
        // test reads that intent here and launches it itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ControlByWebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        ControlByWebActivity main = Robolectric.buildActivity(ControlByWebActivity.class, next).setup().get();
        assertEquals("Greenhouse", main.toolbar.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CPPager);
        assertNotNull((ViewPager) main.findViewById(R.id.pager));
    }
}

package talnerex.cbw.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test run): launches the app as Android would, through the launcher
 * intent of LoginActivity, follows it to the main activity, writes target/screens/start.png and
 * prints the texts on the screen. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("talnerex.cbw.android", LoginActivity.class.getName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        ControlByWebActivity main = Robolectric.buildActivity(ControlByWebActivity.class, next).setup().get();
        Screens.waitFor("the first panel", 5000, () -> main.findViewById(R.id.pager) != null);
        System.out.println("screen: " + Screens.png(main, "start").getAbsolutePath());
        System.out.println("texts: " + Screens.texts(main.getWindow().getDecorView()));
    }
}

/*
 * Protects the settings screens with a separate password. Each press of okay compares the typed
 * text with the settings password. A match marks settings unlocked and closes this screen; a
 * mismatch shows a toast. The back button is ignored.
 */
package talnerex.cbw.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SettingsLoginActivity extends Activity {

	Context context;
	AppDelegate delegate;
	EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.login_activity);
		setTitle(R.string.login_title);
		delegate = (AppDelegate) getApplicationContext();


		Button okay = (Button) findViewById(R.id.login_okay);
		text = (EditText) findViewById(R.id.enter_password_edit_text);
		
		okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read on each press, so the latest stored settings password is always the one
				// compared.
				String password = delegate.getSettingsPassword();
				if (text.getText().toString().equals(password)) {
					// Set before finish so the screen returned to already sees settings unlocked.
					delegate.setSettingsUnlocked(true);
					finish();
					overridePendingTransition(R.anim.slide_in_right , R.anim.slide_out_right);
				}
				else {
					Toast.makeText(context, "Incorrect Password", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// the screen can only be left by entering the password
	}
}

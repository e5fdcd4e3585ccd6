/*
 * Shows a tutorial prompt whose two buttons each record one choice on the shared application
 * object and close the screen.
 */
package talnerex.cbw.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class StartupActivity extends Activity{

	Button start, cancel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_activity);
		
		final AppDelegate delegate = ((AppDelegate)getApplicationContext());

		start = (Button)findViewById(R.id.start_tutorial);
		cancel = (Button)findViewById(R.id.cancel_tutorial);
		
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starting the tutorial only clears advanced, and cancelling only clears tutorial.
				// Neither button touches the other flag.
				delegate.advanced = false;
				finish();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delegate.tutorial = false;
				finish();
			}
		});
	}
}

/*
 * Lets the user set or clear two passwords kept by AppDelegate: one for the app and one for
 * settings. Each password has a switch and two text fields that must match. onCreateView checks
 * each switch when its stored password is non-empty, then attaches listeners that call switchLock
 * or switchSettingsLock on every flip. Those handlers compare the fields, update the delegate and
 * put the switch back when the request is refused. They read views found in onCreateView, so they
 * depend on it having run first.
 */
package talnerex.cbw.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.R;

public class LockFragment extends Fragment
{
	public static final String FRAGMENT_TAG = "LockFragment";

	ControlByWebActivity activity;
	AppDelegate delegate;

	Switch lockSwitch;
	Switch sLockSwitch;

	EditText password1;
	EditText password2;
	EditText sPassword1;
	EditText sPassword2;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The cast expects a ControlByWebActivity host, since updateTitle is called on it below;
		// any other host throws ClassCastException here.
		activity = (ControlByWebActivity) getActivity();
		// Keeps the soft keyboard hidden when the screen opens, even though the password fields
		// can take focus.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		activity.updateTitle("Lock",false);
		delegate = (AppDelegate)activity.getApplicationContext();
		// Without this the home press would not reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.lock_fragment, container, false);
		lockSwitch = (Switch) view.findViewById(R.id.lock_switch);
		sLockSwitch = (Switch) view.findViewById(R.id.s_lock_switch);

		if(!delegate.getPassword().equals(""))
		{
			lockSwitch.setChecked(true);
		}
		if(!delegate.getSettingsPassword().equals(""))
		{
			sLockSwitch.setChecked(true);
		}

		// Both listeners ignore isChecked; the handlers read the switch's current state
		// themselves.
		lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				switchLock();
			}
		});
		sLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				switchSettingsLock();
			}
		});

		password1 = (EditText) view.findViewById(R.id.password_1_text);
		password2 = (EditText) view.findViewById(R.id.password_2_text);
		sPassword1 = (EditText) view.findViewById(R.id.s_password_1_text);
		sPassword2 = (EditText) view.findViewById(R.id.s_password_2_text);

		return view;
	}

	public void switchLock()
	{
		// This check runs before either direction is handled. If a field is empty, the switch goes
		// back to where it was and nothing is stored.
		if(password1.getText().toString().equals("") || password2.getText().toString().equals(""))
		{
			lockSwitch.setChecked(!lockSwitch.isChecked());
			Toast.makeText(activity,"Must Enter Password", Toast.LENGTH_SHORT).show();
		}
		// Switch turned on: set the new password
		else if (lockSwitch != null && lockSwitch.isChecked())
		{
			// For example, "abc" in both fields stores "abc" and keeps the switch on, while "abc"
			// and "abd" sends it back to off.
			if(password1.getText().toString().equals(password2.getText().toString()))
			{
				delegate.setPassword(password1.getText().toString());
				Toast.makeText(activity, "Application Locked", Toast.LENGTH_SHORT).show();
			}
			else
			{
				lockSwitch.setChecked(!lockSwitch.isChecked());
				password1.setSelected(true);
				Toast.makeText(activity,"Passwords Don't Match", Toast.LENGTH_SHORT).show();
			}
		}
		// Switch turned off: the current password must be entered to unlock
		else
		{
			// Turning off needs both fields to be equal and to equal the stored password. Only
			// then is the password reset to "", which onCreateView later reads as unlocked.
			if(!password1.getText().toString().equals(password2.getText().toString()))
			{
				// Putting the switch back on keeps it in line with the password that is still
				// stored.
				lockSwitch.setChecked(true);
				Toast.makeText(activity,"Passwords Don't Match", Toast.LENGTH_SHORT).show();
			}
			else if(password1.getText().toString().equals(delegate.getPassword()))
			{
				delegate.setPassword("");
				password1.setText("");
				password2.setText("");
				password1.setSelected(true);
				Toast.makeText(activity,"Application Unlocked", Toast.LENGTH_SHORT).show();
			}
			else
			{
				lockSwitch.setChecked(true);
				Toast.makeText(activity, "Incorrect Password, Try Again", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same steps as switchLock, applied to the settings switch, the s-prefixed fields and the
	 * delegate's settings password.
	 */
	public void switchSettingsLock()
	{
		if(sPassword1.getText().toString().equals("") || sPassword2.getText().toString().equals(""))
		{
			sLockSwitch.setChecked(!sLockSwitch.isChecked());
			Toast.makeText(activity,"Must Enter Password", Toast.LENGTH_SHORT).show();
		}
		// Switch turned on: set the new password
		else if (sLockSwitch != null && sLockSwitch.isChecked())
		{
			if(sPassword1.getText().toString().equals(sPassword2.getText().toString()))
			{
				delegate.setSettingsPassword(sPassword1.getText().toString());
				Toast.makeText(activity, "Settings Locked", Toast.LENGTH_SHORT).show();
			}
			else
			{
				sLockSwitch.setChecked(!sLockSwitch.isChecked());
				sPassword1.setSelected(true);
				Toast.makeText(activity,"Passwords Don't Match", Toast.LENGTH_SHORT).show();
			}
		}
		// Switch turned off: the current password must be entered to unlock
		else
		{
			if(!sPassword1.getText().toString().equals(sPassword2.getText().toString()))
			{
				sLockSwitch.setChecked(true);
				Toast.makeText(activity,"Passwords Don't Match", Toast.LENGTH_SHORT).show();
			}
			else if(sPassword1.getText().toString().equals(delegate.getSettingsPassword()))
			{
				delegate.setSettingsPassword("");
				sPassword1.setText("");
				sPassword2.setText("");
				sPassword1.setSelected(true);
				Toast.makeText(activity,"Settings Unlocked", Toast.LENGTH_SHORT).show();
			}
			else
			{
				sLockSwitch.setChecked(true);
				Toast.makeText(activity, "Incorrect Password, Try Again", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home button closes the host activity and plays a slide-out animation in
				// place of the default transition.
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

/*
 * Shows the app's label and a version line on the about_fragment layout. onCreate keeps the host
 * ControlByWebActivity and sets its title to "About". onCreateView runs after onCreate in the
 * fragment lifecycle and uses that activity to reach the package manager, so the cast in onCreate
 * must hold.
 */
package talnerex.cbw.android.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.R;

/**
 * Shows the app's name and the version that the package manager reports for it.
 */
public class AboutFragment extends Fragment
{
	ControlByWebActivity activity;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (ControlByWebActivity) getActivity();
		activity.updateTitle("About", false);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		TextView appName = (TextView) view.findViewById(R.id.about_app_name);
		TextView version = (TextView) view.findViewById(R.id.about_version);

		PackageManager packageManager = activity.getPackageManager();
		appName.setText(packageManager.getApplicationLabel(activity.getApplicationInfo()));
		try
		{
			PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), 0);
			// For versionName "1.0" and versionCode 1 this reads "Version 1.0 (1)".
			version.setText("Version " + info.versionName + " (" + info.versionCode + ")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package manager cannot find the package, the version line is left blank and
			// the screen still shows.
			version.setText("");
		}

		return view;
	}
}

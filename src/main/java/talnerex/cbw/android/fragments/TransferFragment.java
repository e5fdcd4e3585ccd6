package talnerex.cbw.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.R;

/**
 * Sends the app's settings (devices, control panels and the rest that AppDelegate saves) out as a
 * file of plain JSON. Opening that file with the app imports it (LoginActivity).
 */
public class TransferFragment extends Fragment
{
	ControlByWebActivity activity;
	AppDelegate delegate;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (ControlByWebActivity) getActivity();
		activity.updateTitle("Transfer", false);
		delegate = (AppDelegate) activity.getApplicationContext();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.transfer_fragment, container, false);
		Button send = (Button) view.findViewById(R.id.transfer_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				sendSettings();
			}
		});
		return view;
	}

	/**
	 * save() refreshes delegate.settings, which is written to a file in the cache and handed to
	 * whichever app the user picks.
	 */
	private void sendSettings()
	{
		delegate.save();
		File dir = new File(activity.getCacheDir(), "transfer");
		File file = new File(dir, "settings.txt");
		try
		{
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(delegate.settings.getBytes("UTF-8"));
			out.close();
		}
		catch (IOException e)
		{
			Toast.makeText(activity, "Could not write the settings file", Toast.LENGTH_SHORT).show();
			return;
		}

		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Settings");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Send Settings"));
	}
}

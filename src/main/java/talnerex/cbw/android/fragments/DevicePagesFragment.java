/*
 * Shows one device web page (control, setup, log or syslog) in a WebView, either loaded straight
 * from the device address or opened through a cloud access link. setPageType must be called before
 * the view is built, because onCreateView reads the chosen page to pick the path; with no call,
 * the control page is shown. When the device's connType is 1, onCreateView sets the cloud session
 * cookie and starts GetURL, which asks the cloud for a token and loads the returned link on the UI
 * thread. DevicePagesWebViewClient keeps navigation inside the WebView and answers HTTP
 * authentication only for hosts taken from the device or cloud addresses.
 */
package talnerex.cbw.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DevicePagesActivity;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;
import talnerex.cbw.android.Utilities.CloudRequest;

public class DevicePagesFragment extends Fragment
{
	public static final String FRAGMENT_TAG = "DevicePagesFragment";
	
	DevicePagesActivity activity;
	AppDelegate delegate;
	Device device;
	/**
	 * Page name set by setPageType; null means the control page.
	 */
	String currentlyViewing;
	/**
	 * Device address with the page path appended; it is loaded only when the cloud path is not
	 * used.
	 */
	String address;
	public WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{		
		System.out.println("here editing a page");
		View rootView = inflater.inflate(R.layout.device_pages_fragment,container,false);
		activity = (DevicePagesActivity)getActivity();
		delegate = (AppDelegate)activity.getApplicationContext();
		device = delegate.getCurrentDevice();
		CookieManager cookieMan=CookieManager. getInstance();
		// Cookies are set before the first load so that the WebView sends them with it.
		if (device.connType == 1)
		{
			delegate.getCookie();
			cookieMan.setCookie(getString(R.string.cloud_address), "remote_services_session=" + delegate.CBWCookie);
		}
		if (device.type.startsWith("X-600M"))
			cookieMan.setCookie(device.adminAddress, device.x6mCookie);
		
		mWebView = (WebView)rootView.findViewById(R.id.device_pages_webview);
		mWebView.setWebViewClient(new DevicePagesWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		address = device.address;
		if(device.type.startsWith("X-600M"))
		{
		}
		// A null page defaults to Control. An empty one becomes a single space, which matches no
		// case below, so file stays /index.html and address gets no path.
		if(currentlyViewing == null)
			currentlyViewing = "Control";
		if(currentlyViewing.isEmpty())
			currentlyViewing = " ";
		// file is the path sent to the cloud, and address is the full URL for a direct load; each
		// case sets both to the same path.
		String file = "/index.html";
		switch(currentlyViewing)
		{
			case "Control":
			{
				file = "/index.html";
				address += "/index.html";
				break;
			}
			case "Setup":
			{
				file = "/setup.html";
				address += "/setup.html";
				break;
			}
			case "Log":
			{
				if(device.type.startsWith("X-600M"))
				{
					file = "/log1.txt";
					address += "/log1.txt";
				}
				else
				{
					file = "/log.txt";
					address += "/log.txt";
				}
				break;
			}
			case "Syslog":
			{
				file = "/syslog.txt";
				address += "/syslog.txt";
				break;
			}
		}

		// For connType 1 the link is fetched off the UI thread by GetURL, and the page is not
		// loaded until that task finishes.
		if(device.connType == 1)
		{		
			delegate.getNewToken();
			new GetURL().execute(file);
		}
		else
		{
			mWebView.loadUrl(address);
		}
		
		mWebView.getSettings().setBuiltInZoomControls(true);
		// The wide viewport is turned on only for the listed device types; the others lay out at
		// the screen width.
		if(device.type.startsWith("X-320M") || device.type.contains("Thermostat") || device.type.equals("X-310 Web-Enabled Programmable Controller") ||
			device.type.equals("X-332") || device.type.equals("X-315"))
			mWebView.getSettings().setUseWideViewPort(true);
		else
			mWebView.getSettings().setUseWideViewPort(false);
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		switch(item.getItemId())
		{
			case android.R.id.home:
				// Saves app data before leaving. Other menu items are not handled here and return
				// false.
				delegate.save();
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				return true;
		}
		return false;
	}
	
	/**
	 * Returns this so the call can be chained on construction. The value is read only in
	 * onCreateView, so a later call does not change the page until the view is rebuilt.
	 */
	public DevicePagesFragment setPageType(String type)
	{
		currentlyViewing = type;
		return this;
	}
	
	private class GetURL extends AsyncTask<String,String,Boolean>
	{
		@SuppressWarnings("synthetic-access")
		@Override
		protected Boolean doInBackground(String... params)
		{
			// Any exception ends the task with false, and onPostExecute tells the user that the page
			// could not be opened.
			try
			{
				delegate.ensureLogin();
				// params[0] is the page path, so for example /setup.html gives
				// url=accounts/<account>/devs/<uniqueid>/setup.html.
				String data = "url=accounts/"+delegate.cbwAcountID+"/devs/"+device.uniqueid+params[0];
				CloudRequest request = new CloudRequest(getString(R.string.cloud_address)+"/api/v1/accounts/"+delegate.cbwAcountID+"/devices/AccessLink",delegate.loginToken);
				String results = request.MakePostRequest(data);
				JSONObject json = new JSONObject(results);
				// The response must be JSON with a token field; a missing field throws, and the
				// task returns false.
				final String location = getString(R.string.cloud_address)+"/AccessLink/"+json.getString("token");
				// WebView calls must run on the UI thread, so the load is posted there from the
				// background task.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWebView.loadUrl(location);
					}
				});
			} catch (Exception e){return false;}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// A fragment that has left its screen has no one to tell.
			if(!result && isAdded())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(true);
				builder.setTitle("Connection Error!");
				builder.setMessage("The page could not be opened through the cloud. Check the cloud login and try again.");
				builder.setPositiveButton("Okay",null);
				builder.create().show();
			}
		}
	}
	
	private class DevicePagesWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			// Returning false lets the WebView itself load every link, so navigation stays inside
			// this screen.
			return false;
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler,String host,String realm)
		{
			// Credentials go only to hosts taken from the device or cloud addresses; a request
			// from any other host is cancelled.
			if(!isDeviceHost(host))
			{
				handler.cancel();
				return;
			}
			boolean b = false;
			// Control and Log use cpPassword, while Setup, Syslog and any other page use password;
			// the user name is admin in both cases.
			if(currentlyViewing.equals("Control"))
				b = true;
			else if(currentlyViewing.equals("Log"))
				b = true;
			
			if(b == true)
				handler.proceed("admin",device.cpPassword);
			else
				// Proceed with username and password
				handler.proceed("admin",device.password);
		}
		
		private boolean isDeviceHost(String host)
		{
			if(host == null)
				return false;
			String[] bases = {device.address,device.adminAddress,getString(R.string.cloud_address)};
			for(String base : bases)
			{
				if(base == null)
					continue;
				String h = Uri.parse(base.contains("://") ? base : "http://" + base).getHost();
				if(h != null && h.equalsIgnoreCase(host))
					return true;
			}
			return false;
		}
		
		@Override
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
		{
			// Only a missing page shows a dialog; other load errors are not handled here.
			if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(true);
				builder.setIcon(R.drawable.help_icon);
				builder.setTitle("Page Not Found");
				builder.setPositiveButton("Okay",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}
}

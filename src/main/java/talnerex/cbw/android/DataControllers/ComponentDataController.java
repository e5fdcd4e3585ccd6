/*
 * Keeps a named, numbered list of components that it loads from and saves to JSON, and turns user
 * actions on those components into HTTP commands for the devices they belong to. Most action
 * methods look up a component by list index, update its cached state on the spot, build a query
 * string that depends on the device type, and pass it to sendCommand. sendCommand picks one of
 * three AsyncTask senders, which make the request off the UI thread and retry on failure.
 * runTimers groups components by linked device and starts one refresh timer per group; stopTimers
 * stops those same groups. setTemp and its Runnable share three fields so that only the last
 * setpoint entered within two seconds is sent.
 */
package talnerex.cbw.android.DataControllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;

public class ComponentDataController implements Serializable {
	public ArrayList<Component> componentList;
	public String controllerName;
	public int controllerID;
	private AppDelegate delegate;
	/**
	 * Guards runTimers against starting the timers twice; only stopTimers clears it.
	 */
	private Boolean timersRunning = false;
	/**
	 * Built by runTimers and read by stopTimers; each inner list holds components sharing one
	 * linkedDeviceID, and its first element supplies the device whose timer is used.
	 */
	private ArrayList<ArrayList<Component>> sortedComponentLists;
	/**
	 * These three fields are written by setTemp and read later by sendTempRunnable, so a later
	 * setTemp call replaces what a pending run will send.
	 */
	private Component tempCompToSwitch;
	private String sendTempString;
	private Handler sendTempHandler;
	static final long serialVersionUID = 1L;
	/**
	 * Reads the count, name and ID, then the components stored under the keys "Component #0" up to
	 * "Component #(count-1)". A JSONException stops loading at that point. Components already
	 * added stay in the list, and fields not yet read keep their defaults: the name "Control
	 * Panel" and ID 0.
	 */
	public ComponentDataController(JSONObject json, AppDelegate appD){
		// Load from file
		this.delegate = appD;
		this.controllerName = "Control Panel";
		this.componentList = new ArrayList<Component>();
		JSONObject jobjComponentList;
		try {
			int z = json.getInt("NumberOfCompsInList");
			this.controllerName = json.getString("ControllerName");
			this.controllerID = json.getInt("controllerID");
			jobjComponentList = json.getJSONObject("CompsInList");
			for(int x = 0; x<z; x++){
				Component component = new Component(jobjComponentList.getJSONObject("Component #" + x), this.delegate);
				this.componentList.add(component);
			}
			// Drops components whose device is null. After each removal, x is moved back and z
			// reduced so the element that shifted into slot x is checked next. For example, with
			// z=3 and a null device at index 1, index 1 is removed, x returns to 1 to check the
			// old third entry, and z becomes 2.
			for(int x = 0; x<z; x++){
				if(componentList.get(x).device == null){
					this.componentList.remove(x);
					x--;
					z--;
				}
			}
		} catch (JSONException e) {
			System.out.println("JSONException on load in Comp Data Controller " + this.controllerName + e);
		}
	}

	public ComponentDataController(AppDelegate appD){
		// New
		this.delegate = appD;
		this.controllerName = "Control Panel";
		Random r = new Random();
		// nextInt(899999999) yields 0 to 899999998, so the ID falls between 10000000 and
		// 909999998.
		this.controllerID = r.nextInt(899999999) + 10000000;
		this.componentList = new ArrayList<Component>();
	}

	/**
	 * Writes the same keys the JSON constructor reads, so a saved controller reloads with the same
	 * name, ID and component order. A JSONException is swallowed, and the same object passed in is
	 * returned, possibly only partly filled.
	 */
	public  JSONObject save(JSONObject json){
		try {
			JSONObject jobjComponentList = new JSONObject();
			for(int i = 0; i<componentList.size(); i++){
				JSONObject jobjComponent = new JSONObject();
				jobjComponent = componentList.get(i).save(jobjComponent);
				jobjComponentList.put("Component #" + i, jobjComponent);
			}
			json.put("ControllerName", controllerName);
			json.put("NumberOfCompsInList", componentList.size());
			json.put("controllerID", controllerID);
			json.put("CompsInList", jobjComponentList);
		} catch (JSONException e) {
			//Nothing
		}
		return json;
	}
	
	/**
	 * Follows ArrayList rules: the later components shift down one index, and an index out of
	 * range throws.
	 */
	public void remove(int i){
		componentList.remove(i);
	}
	
	public int countOfList(){
		return componentList.size();
	}
	
	public Component objectInListAtIndex(int i){
		Component object = componentList.get(i);
		return object;
	}
	
	/**
	 * Returns the field itself, so changes made through the returned list change this controller.
	 */
	public ArrayList<Component> getList(){
		return componentList;
	}
	
	/**
	 * Builds the component and gives it an opaque ARGB colour by type. Relay and input types get
	 * red (0xFFFF0000), measurement and variable types get green, the "device" type gets light
	 * grey, and all other types get blue.
	 */
	public void addComponent(String compStateName, Device linkDevice, String compName, int compNumber){
		Component comp = new Component(compStateName, linkDevice, compName, compNumber);
		if (comp.isType("Relay") || comp.isType("Input") || comp.isType("Digital I/O")){
			comp.compColor = 0xFFFF0000;
		} else if(comp.isType("Analog Input") || comp.isType("Frequency Input") || comp.isType("Counter") || comp.isType("Supply Voltage") || comp.isType("External Variable") || comp.isType("Thermocouple") || comp.isType("Input High Time") || comp.isType("Input On Time") || comp.isType("Register")){
			comp.compColor = 0xFF00FF00;
		} else if(comp.isType("device")){
			comp.compColor = 0xFFD3D3D3;
		} else {
			comp.compColor = 0xFF0000FF;
		}
		componentList.add(comp);
	}
	
	/**
	 * Returns 0 without doing anything if the timers are already running; otherwise it returns 60
	 * after starting them. Components that are devices themselves are skipped. The rest are
	 * grouped by comparing each linkedDeviceID with the first member of each existing group. For
	 * example, A(device 5), B(device 7) and C(device 5) give the groups [A, C] and [B].
	 */
	public int runTimers(){
		// Returns a delay to schedule the next run
		if(timersRunning){
			return 0;
		} else {
			timersRunning = true;
		}
		sortedComponentLists = new ArrayList<ArrayList<Component>>();
		for (int x = 0; x< countOfList(); x++){
			if(!objectInListAtIndex(x).isDevice()){
				Boolean foundList = false;
				for(int y = 0; y < sortedComponentLists.size(); y++){
					if(objectInListAtIndex(x).linkedDeviceID == sortedComponentLists.get(y).get(0).linkedDeviceID) {
						foundList = true;
						sortedComponentLists.get(y).add(objectInListAtIndex(x));
					}
				}
				if(!foundList){
					Component comp = objectInListAtIndex(x);
					ArrayList<Component> componentsByDevice = new ArrayList<Component>();
					componentsByDevice.add(comp);
					sortedComponentLists.add(componentsByDevice);
				}
			}
		}
		// One refresh timer per device, started on the first component's device and given the
		// whole group.
		for(int i = 0; i<sortedComponentLists.size(); i++){
			sortedComponentLists.get(i).get(0).device.startRefreshTimer(sortedComponentLists.get(i));
		}
		
		return 60;
	}
	
	
	/**
	 * Does nothing unless runTimers started the timers. It stops the timer of each group built by
	 * the last runTimers call.
	 */
	public void stopTimers(){
		if(timersRunning){
			timersRunning = false;
			if(sortedComponentLists != null){
				for(int i = 0; i<sortedComponentLists.size(); i++){
					sortedComponentLists.get(i).get(0).device.stopTimer();
				}
			}
		}
	}
	
	
	/**
	 * A device counts as online only when its errorCount is zero or below. The thermostat,
	 * irrigation and program methods check this before sending anything.
	 */
	private boolean deviceIsOnline(Device d){
		if(d.errorCount > 0){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * s[0] is a path appended directly to the address in s[1]. The request carries HTTP Basic auth
	 * built from the device's username and password.
	 */
	private class sendCameraCommand extends AsyncTask<String, Void, Boolean> {
		Device device;
		sendCameraCommand(Device device){
			this.device = device;
		}
		

	    @Override
	    protected Boolean doInBackground(String... s) {
	    	// Raises the priority of the worker thread so the command goes out quickly.
	    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    	Boolean successful = true;
	        int i = 0;
            String address = s[1];
            // Tries up to three times, with a 5000 ms connect timeout each. Reading the first
            // response line counts as success and returns true. After three failures the method
            // returns null.
            while (i<3){
	            try {
	            	String message = s[0];
	            	URL url = new URL(address + message);
	            	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            	connection.setConnectTimeout(5000);
	            	String userpass = device.username + ":" + device.password;
	            	String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
	            	connection.setRequestProperty ("Authorization", basicAuth);
	            	connection.connect();
	            	InputStream is = connection.getInputStream();
	            	 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            	 reader.readLine();
	            	 return successful;
	 	        } catch (Exception e) {
	 	        	System.out.println(e.toString());
	 	        	i++;
	 	        	if("" != null && !"".equals("")){
	 	        		return successful;
	 	        	}
	 	        }
            }
            return null;
	    }
	  }
  
	/**
	 * Sends s[0] as the query string of "/state.xml" at the address in s[1]. The device's stored
	 * cookie goes with the request instead of Basic auth.
	 */
	private class sendX600Command extends AsyncTask<String, Void, Boolean> {
		Device device;
		sendX600Command(Device device){
			this.device = device;
		}
		

	    @Override
	    protected Boolean doInBackground(String... s) {
	    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    	Boolean successful = true;
	        int i = 0;
            String address = s[1];
            // Each failure increments i twice (in the catch and again below), so at most two
            // attempts are made: i goes from 0 to 2, then to 4. The method returns false if both
            // fail.
            while (i<3){
	            try {
	            	URL url = new URL(address + "/state.xml?" + s[0]);
	            	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            	connection.setConnectTimeout(5000);
	            	connection.setRequestProperty ("Cookie",device.x6mCookie);
	            	connection.connect();
	            	InputStream is = connection.getInputStream();
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            	reader.readLine();
	            	return successful;
	 	        } catch (Exception e) {
	 	        	System.out.println(e.toString());
	 	        	i++;
	 	        	if("" != null && !"".equals("")){
	 	        		return successful;
	 	        	}
	 	        	i++;
	 	        }
            }
            return false;
	 }
  }
	
	/**
	 * Used for every device that is neither an X-600M nor a camera, and whenever sendCommand gets
	 * a null device. It returns true once the first response line is non-empty.
	 */
	private class sendHttpCommand extends AsyncTask<String, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(String... s) {
	    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    	Boolean successful = false;
            String r ="";
            // An IOException adds an extra increment on top of the loop's own. A run of
            // IOExceptions therefore gets two attempts, while replies with an empty first line get
            // three. r keeps its value between attempts.
            for (int i = 0; i<3; i++){
	            try {
	            	String address = s[1];
	            	String userAndPass;
	            	if (address.contains("@")){
	            		String userpas = address.substring(address.indexOf("//")+2, address.indexOf("@"));
	            		userAndPass = "Basic " + new String(Base64.encode(userpas.getBytes(), Base64.NO_WRAP));
	            		Boolean HTTP = false;
	            		if (address.contains("http://")){
	            			HTTP = true;
	            		}
	            		address = address.substring(address.indexOf("@")+1);
	            		if (HTTP){
	            			address = "http://" + address;
	            		} else {
	            			address = "https://" + address;
	            		}
	            	} else {
	            		userAndPass = "";
	            	}
	            	// noreply=1 is appended to every command this sender builds.
	            	String urlString = address + "/state.xml?" + s[0] + "&noreply=1";
	            	// Addresses containing "devices" need a token. A new one is requested when
	            	// none is stored or on any attempt after the first, so a retry does not reuse
	            	// a token that may have been rejected.
	            	if (address.contains("devices")){
	            		if(delegate.token == null || delegate.token.equals("") || i > 0){
	            			delegate.getNewToken();
	            		}
	            		urlString = urlString + "&token=" + delegate.token;
	            	}
	            	URLConnection connection = new URL(urlString).openConnection();
	            	connection.setConnectTimeout(5000);
	            	if(!userAndPass.equals("")){
	            		connection.setRequestProperty ("Authorization", userAndPass);
	            	}
	            	InputStream is = connection.getInputStream();
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            	r = reader.readLine();
	 	        } catch (IOException e) {
				i++;
	 	        }
	            if(r != null && !r.equals("")){
	            	return true;
	            }
            }
            return successful;
	    }
	  }
	
	/**
	 * Builds an on/off command in the format of the component's device type. For component number
	 * 2, state true gives "relay2=1" on X-4 types and "relay2State=1" in the default branch.
	 * relayState is set before the request completes, and the method returns true whatever the
	 * outcome, because sending is asynchronous.
	 */
	public Boolean switchRelay(int compNum, Boolean state)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		if (comp.device.isType("WebRelay")){
			if (state){
				h = "relayState=1";
			} else {
				h = "relayState=0";
			}
		} else if (comp.device.isType("X-600M")){
			if (state){
				h= comp.stateName + "State=1";
			} else {
				h = comp.stateName + "State=0";
			}
		} else if (comp.device.type.startsWith("X-4")){
			if (comp.stateName.equals("digitalIO")){
				if(state){
					h = comp.stateName + comp.componentNumber + "=1";
				} else {
					h = comp.stateName + comp.componentNumber + "=0";
				}
			} else {
				if(state){
					h = "relay" + comp.componentNumber + "=1";
				} else {
					h = "relay" + comp.componentNumber + "=0";
				}
			}
		} else {
			if(state){
			h = "relay" + comp.componentNumber + "State=1";
			} else {
				h = "relay" + comp.componentNumber + "State=0";
			}
		}
		comp.relayState = state;
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Sends the opposite of the cached relayState, then flips the cache. For example, a cached
	 * true with component number 3 in the default branch sends "relay3State=0" and leaves
	 * relayState false.
	 */
	public Boolean switchRelay(int compNum)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		Boolean state = comp.relayState;
		if (comp.device.isType("WebRelay")){
			if (state){
				h = "relayState=0";
			} else {
				h = "relayState=1";
			}
		} else if (comp.device.isType("X-600M")){
			if (state){
				h= comp.stateName + "State=0";
			} else {
				h = comp.stateName + "State=1";
			}
		} else if (comp.device.type.startsWith("X-4")){
			if (comp.stateName.equals("digitalIO")){
				if(state){
					h = comp.stateName + comp.componentNumber + "=0";
				} else {
					h = comp.stateName + comp.componentNumber + "=1";
				}
			} else {
				if(state){
					h = "relay" + comp.componentNumber + "=0";
				} else {
					h = "relay" + comp.componentNumber + "=1";
				}
			}
		} else {
			if(state){
			h = "relay" + comp.componentNumber + "State=0";
			} else {
				h = "relay" + comp.componentNumber + "State=1";
			}
		}
		comp.relayState = !comp.relayState;
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * The command is a path rather than a query. It reaches the address as written only when the
	 * device is a camera type, which sendCommand routes to sendCameraCommand.
	 */
	public Boolean panTiltCamera(Component comp, int panS, int tiltS){
		comp.hold(4);

		sendCommand("/axis-cgi/com/ptz.cgi?continuouspantiltmove="+ panS + "," + tiltS, comp.device.address, comp.device);
		return true;
	}
	
	public Boolean zoomCamSpeed(Component comp, int speed){
		comp.hold(4);
		sendCommand("/axis-cgi/com/ptz.cgi?continuouszoommove=" + speed, comp.device.address, comp.device);
		return true;
	}
	public Boolean zoomCamera(Component comp, int z){
		comp.hold(4);
		sendCommand("/axis-cgi/com/ptz.cgi?zoom="+ z, comp.device.address, comp.device);
		comp.zoom = z;
		return true;
	}
	
	public Boolean focusCamera(Component comp, int f){
		comp.hold(4);
		sendCommand("/axis-cgi/com/ptz.cgi?focus="+ f, comp.device.address, comp.device);
		comp.focus = f;
		return true;
	}
	
	public Boolean goToPreset(Component comp, String presetName){
		comp.hold(4);
		// Only spaces are encoded, as %20; every other character in the preset name is sent
		// unchanged.
		sendCommand("/axis-cgi/com/ptz.cgi?gotoserverpresetname=" + presetName.replace(" ", "%20"), comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Value 2 requests a pulse, and the component's pulseTime goes with it. For component number 2
	 * in the default branch, the command starts "relay2State=2&pulseTime2=". relayState is set to
	 * true locally. Unlike the switch methods, no hold call is made here.
	 */
	public Boolean pulseRelay(int compNum){
		Component comp = componentList.get(compNum);
		String h = "";
		if (comp.device.isType("WebRelay")){
				h = "relayState=2&pulseTime=" + comp.pulseTime;
		} else if (comp.device.isType("X-600M")){
			h= comp.stateName + "State=2&" + comp.stateName + "PulseTime=" + comp.pulseTime;
		} else if (comp.device.type.startsWith("X-4")){
			if (comp.stateName.equals("digitalIO")){
				h = comp.stateName + comp.componentNumber + "=2&pulseTime" + comp.componentNumber + "=" + comp.pulseTime;
			} else {
					h = "relay" + comp.componentNumber + "=2&pulseTime" + comp.componentNumber + "=" + comp.pulseTime;
			}
		} else {
			h = "relay" + comp.componentNumber + "State=2&pulseTime" + comp.componentNumber + "=" + comp.pulseTime;
		}
		comp.relayState = true;
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Register and variable commands use "register" on X-4 and XW-210I types and "extvar" in the
	 * default branch. reading is formatted with the default locale, so it may show "1,00" instead
	 * of "1.00".
	 */
	public Boolean switchVariable(int compNum, Boolean state)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		if (comp.device.isType("X-600M")){
			if (state){
				h= comp.stateName + "State=1";
			} else {
				h = comp.stateName + "State=0";
			}
		} else if (comp.device.type.startsWith("X-4") || comp.device.isType("XW-210I")){
			if(state){
				h = "register" + comp.componentNumber + "=1";
			} else {
				h = "register" + comp.componentNumber + "=0";
			}
		} else {
			if(state){
				h = "extvar" + comp.componentNumber + "=1";
			} else {
				h = "extvar" + comp.componentNumber + "=0";
			}
		}
		comp.relayState = state;
		comp.reading = String.format(Locale.getDefault(), "%.2f", (state ? 1.0:0.0));
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Toggles like switchRelay(int): it sends the inverse of the cached relayState, then flips it
	 * and sets reading from the new value.
	 */
	public Boolean switchVariable(int compNum)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		Boolean state = comp.relayState;
		if (comp.device.isType("X-600M")){
			if (state){
				h= comp.stateName + "State=0";
			} else {
				h = comp.stateName + "State=1";
			}
		} else if (comp.device.type.startsWith("X-4") || comp.device.isType("XW-210I")){
			if(state){
				h = "register" + comp.componentNumber + "=0";
			} else {
				h = "register" + comp.componentNumber + "=1";
			}
		} else {
			if(state){
				h = "extvar" + comp.componentNumber + "=0";
			} else {
				h = "extvar" + comp.componentNumber + "=1";
			}
		}
		comp.relayState = !comp.relayState;
		comp.reading = String.format(Locale.getDefault(), "%.2f", (comp.relayState ? 1.0:0.0));
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	/**
	 * Sends "count" plus the component number with "=0", for any device type, and shows 0 at once.
	 */
	public Boolean clearCounter(int compNum)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "count" + comp.componentNumber + "=0";
		comp.reading = String.format(Locale.getDefault(), "%.2f", 0.0);
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * The integer is sent as is but shown with two decimals, so 42 appears as "42.00" in the
	 * default format.
	 */
	public Boolean updateVariable(int compNum, int value)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		if (comp.device.isType("X-600M")){
				h= comp.stateName + "State=" + value;
		} else if (comp.device.type.startsWith("X-4") || comp.device.isType("XW-210I")){
				h = "register" + comp.componentNumber + "=" + value;
		} else {
				h = "extvar" + comp.componentNumber + "=" + value;
		}
		comp.reading = String.format(Locale.getDefault(), "%.2f", (float)value);
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * state is only the text shown locally; toggleState is the value sent. On X-4 and XW-210I
	 * types, a function that is neither "External Variable" nor "Analog Output" leaves h empty,
	 * and sendCommand is still called with that empty command.
	 */
	public Boolean buttonVariable(int compNum, String state, String toggleState)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		if (comp.device.isType("X-600M")){
				h= comp.stateName + "State=" + toggleState;
		} else if (comp.device.type.startsWith("X-4") || comp.device.isType("XW-210I")){
				if(comp.function.equals("External Variable")){
					h = "register" + comp.componentNumber + "=" + toggleState;
				} else {
					h = "";
				}
				if(comp.function.equals("Analog Output")){
					h = "analogOutput" + comp.componentNumber + "=" + toggleState;
				}
		} else {
			if(comp.function.equals("Analog Output")){
				h = "an" + comp.componentNumber + "state=" + toggleState;
			} else {
				h = "extvar" + comp.componentNumber + "=" + toggleState;
			}
		}
		comp.reading = state;
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Like buttonVariable, but it sends the integer value. The default branch always uses the
	 * analog output form, whatever the component's function.
	 */
	public Boolean updateOutput(int compNum, int value)	{
		Component comp = componentList.get(compNum);
		comp.hold(4);
		String h = "";
		if (comp.device.isType("X-600M")){
				h= comp.stateName + "State=" + value;
		} else if (comp.device.type.startsWith("X-4") || comp.device.isType("XW-210I")){
				if(comp.function.equals("External Variable")){
					h = "register" + comp.componentNumber + "=" + value;
				} else {
					h = "";
				}
				if(comp.function.equals("Analog Output")){
					h = "analogOutput" + comp.componentNumber + "=" + value;
				}
		} else {
				h = "an" + comp.componentNumber + "state=" + value;
		}
		comp.reading = String.format(Locale.getDefault(), "%.2f", (float)value);
		sendCommand(h, comp.device.address, comp.device);
		return true;
	}
	
	/**
	 * Returns false without holding or sending when the device has errors. Passing a null device
	 * routes the command to sendHttpCommand whatever the device's type.
	 */
	public Boolean runMode(int compNum, int mode)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		String h = "rMode=" + mode;
		sendCommand(h, comp.device.address, null);
		return true;
	}
	
	/**
	 * prgmsRunning holds a decimal bitmask in which program p is bit p-1, found at character 4-p
	 * of the 4-digit binary form. For example, "5" becomes "0101"; clearing program 1 gives
	 * "0100", which is stored as "4". pNum must be 1 to 4, and an empty prgmsRunning skips the
	 * local update.
	 */
	public Boolean programOff(int compNum, int pNum)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		if(!comp.prgmsRunning.equals("")){
			int prgmsR = Integer.parseInt(comp.prgmsRunning);
			String prgmsRun = Integer.toBinaryString(prgmsR);
			// Must pad the length with zeros
			prgmsRun = String.format("%4s", prgmsRun).replace(' ', '0');
			StringBuilder str = new StringBuilder(prgmsRun);
			str.setCharAt(4-pNum, '0');
			comp.prgmsRunning = "" + (Integer.parseInt(str.toString(), 2));
		}
		sendCommand("stop" + pNum + "=1", comp.device.address, null);
		return true;
	}
	
	/**
	 * Mirrors programOff but sets the program's bit. For example, "4" ("0100") with pNum 1 becomes
	 * "0101", which is stored as "5".
	 */
	public Boolean programOnAdvance(int compNum, int pNum)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		if(!comp.prgmsRunning.equals("")){
			int prgmsR = Integer.parseInt(comp.prgmsRunning);
			String prgmsRun = Integer.toBinaryString(prgmsR);
			// Must pad the length with zeros
			prgmsRun = String.format("%4s", prgmsRun).replace(' ', '0');
			StringBuilder str = new StringBuilder(prgmsRun);
			str.setCharAt(4-pNum, '1');
			comp.prgmsRunning = "" + (Integer.parseInt(str.toString(), 2));
		}
		sendCommand("advance" + pNum + "=1", comp.device.address, null);
		return true;
	}
	
	/**
	 * Each call toggles one station. An idle station is sent the minutes, and its remaining time
	 * is cached in seconds (5 minutes gives "300"). A running station is sent 0. A station outside
	 * 1 to 10 sends nothing, but the component is still held and true is returned.
	 */
	public Boolean stationOn(int compNum, int station, int minutes)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		switch (station) {
		case 1:
			if(!comp.station1state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s1TimeRemaining = "" + minutes*60;
				comp.station1state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s1TimeRemaining = "" + 0;
				comp.station1state = false;
			}
			break;
		case 2:
			if(!comp.station2state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s2TimeRemaining = "" + minutes*60;
				comp.station2state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s2TimeRemaining = "" + 0;
				comp.station2state = false;
			}
			break;
		case 3:
			if(!comp.station3state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s3TimeRemaining = "" + minutes*60;
				comp.station3state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s3TimeRemaining = "" + 0;
				comp.station3state = false;
			}
			break;
		case 4:
			if(!comp.station4state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s4TimeRemaining = "" + minutes*60;
				comp.station4state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s4TimeRemaining = "" + 0;
				comp.station4state = false;
			}
			break;
		case 5:
			if(!comp.station5state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s5TimeRemaining = "" + minutes*60;
				comp.station5state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s5TimeRemaining = "" + 0;
				comp.station5state = false;
			}
			break;
		case 6:
			if(!comp.station6state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s6TimeRemaining = "" + minutes*60;
				comp.station6state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s6TimeRemaining = "" + 0;
				comp.station6state = false;
			}
			break;
		case 7:
			if(!comp.station7state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s7TimeRemaining = "" + minutes*60;
				comp.station7state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s7TimeRemaining = "" + 0;
				comp.station7state = false;
			}
			break;
		case 8:
			if(!comp.station8state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s8TimeRemaining = "" + minutes*60;
				comp.station8state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s8TimeRemaining = "" + 0;
				comp.station8state = false;
			}
			break;
		case 9:
			if(!comp.station9state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s9TimeRemaining = "" + minutes*60;
				comp.station9state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s9TimeRemaining = "" + 0;
				comp.station9state = false;
			}
			break;
		case 10:
			if(!comp.station10state){

				sendCommand("zone" + station + "=" + minutes, comp.device.address, null);
				comp.s10TimeRemaining = "" + minutes*60;
				comp.station10state = true;
			} else {
				sendCommand("zone" + station + "=0", comp.device.address, null);
				comp.s10TimeRemaining = "" + 0;
				comp.station10state = false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Sends the mode as given and caches it locally.
	 */
	public Boolean setHeatMode(int compNum, int mode)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		String h = "heatMode=" + mode;
		sendCommand(h, comp.device.address, null);
		comp.heatMode = mode;
		return true;
	}
	
	public Boolean setFanMode(int compNum, int mode)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		String h = "fanMode=" + mode;
		sendCommand(h, comp.device.address, null);
		comp.fanMode = mode;
		return true;
	}
	
	/**
	 * Always sends "hold=1" but flips the local hold flag. The cached value therefore assumes each
	 * request toggles hold on the device.
	 */
	public Boolean setHold(int compNum)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		String h = "hold=1";
		sendCommand(h, comp.device.address, null);
		comp.hold = !comp.hold;
		return true;
	}
	
	public Boolean resetFilter(int compNum)	{
		Component comp = componentList.get(compNum);
		if(deviceIsOnline(comp.device)){
			comp.hold(3);
		} else {
			return false;
		}
		String h = "rstFilt=1";
		sendCommand(h, comp.device.address, null);
		return true;
	}

	/**
	 * Waits before sending: each call replaces the pending send and restarts a 2000 ms delay, so
	 * rapid changes send only the last setpoint. An offline device returns false before anything
	 * is stored.
	 */
	public Boolean setTemp(int compNum, String set)	{
		tempCompToSwitch = componentList.get(compNum);
		
		if(deviceIsOnline(tempCompToSwitch.device)){
			
		} else {
			return false;
		}

		tempCompToSwitch.set = set;
		
		sendTempString = "setTemp=" + set;
		tempCompToSwitch.hold(3);
	
		// new Handler() binds to the Looper of the calling thread, so the first call must come
		// from a thread that has one, such as the UI thread.
		if(sendTempHandler == null){
			sendTempHandler = new Handler();
		}
		sendTempHandler.removeCallbacks(sendTempRunnable);
		sendTempHandler.postDelayed(sendTempRunnable, 2000L);
		
		return true;
	}
	
	/**
	 * Runs on the handler's thread and reads the shared fields when it runs, not when it was
	 * posted. It calls hold(3) again just before sending.
	 */
	private Runnable sendTempRunnable = new Runnable() {
		
		@Override
		public void run() {
			tempCompToSwitch.hold(3);
			sendCommand(sendTempString, tempCompToSwitch.device.address, null);
		}
	};
	
	
	// Sending a command
	
	public void sendCommand(String sCommand, String sAddress, Device device){
		// The command becomes s[0] and the address s[1], the layout all three senders expect. A
		// new task is created for each command, because an AsyncTask instance can be executed only
		// once.
		String[] sendString = {sCommand, sAddress};
		if(device != null){
			if (device.isType("X-600M")){
				sendX600Command cmd = new sendX600Command(device);
				cmd.execute(sendString);
			} else if (device.isType("Axis Camera")){
				sendCameraCommand cmd = new sendCameraCommand(device);
				cmd.execute(sendString);
			} else {
				sendHttpCommand cmd = new sendHttpCommand();
				cmd.execute(sendString);
			}
		} else {
			sendHttpCommand cmd = new sendHttpCommand();
			cmd.execute(sendString);
		}
	}
	
	/**
	 * Flips the component's contentsHidden flag; no command is sent.
	 */
	public void showHideContents(int index){
		Component comp = objectInListAtIndex(index);
		comp.contentsHidden = !comp.contentsHidden;
	}
}

package talnerex.cbw.android.Objects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.R;

public class Component {
	// component is part of a device - could be a DIO, relay, analog, or TH sensor
	// this is used for displaying the component and for controlling the device

	public Device device;
	// device object this component is part of
	
	public String name;
	// descriptive name of this component
	
	public String function;
	// what the component does or how it is connected
	//   Battery
	// 	 Frequency Input
	//   Dimmer
	//   ThermoCouple
	//   Temperature/Humidity Sensor
	//   Weather Station...
	//   Switch
	//   Lock
	//   Input
	//   Thermostat
	
	public int componentNumber;
	// relay number, digital IO number, analog input number, etc. of this component of a device
	// starting with 1
	
	private Boolean isDevice;

	Boolean locked;
	// set YES to lock functionality of component from calls for e.g. 3 seconds, then call timer
	// unlocks the functionality to allow updated info from the controller to be received
	// this is necessary to prevent glitches in changing state of relays, for example
	
	public int linkedControllerID; 
	// ID of the device component offs control over
	
	public String reading;
	// current reading for the component that is formatted and ready for display
	
	public int compColor;
	// color for button on squeeze view: 0=red, 1=blue, 2=green, 3=grey, 4=white
	
	public String stateName;
	// internal description of main parameter associated with component such as relayState, DIOState, AnalogInputState, Vin
	
	public Boolean relayState;
	// on/off state of component, such as Indoor relay, digital I/O #1, etc. of the device
	
	public int linkedDeviceID;
	// id of device component is associated with
	
	public String units;
	// units associated with the reading

	public String rainUnits;
	public String windUnits;
	public String pressureUnits;

	/**
	 * Filled only for Weather Station components on X-320M devices; maps each state key to its raw
	 * reading.
	 */
	public Map<String, String> stationValues;
	
	public String inputCount;
	// text containing present input count if counter or digital I/O set to input with count

	public double pulseTime;
	// time to pulse on when pulse is pressed on pulse enabled component (such as gate)
	
	public Boolean showInputCount;
	// set YES if want to show the input count in the contents view
	
	public Boolean showEvents;
	// set YES to show event history button in contents view
	
	public int buttonCount;
	// number of buttons to support, 0,1, or 2
	// used for external variable and analog output

	public int buttonFunction;
	// button function
	
	public int variableType;
    // what the variable represents
    // 4: state value, readings are mapped to state names
    // usage for external variable, analog output, counter

	public int max;
	// maximum number of support, such as number of input lines

	public int min;
	// minimum number of support, such as number of input lines

	public int controlType;
	// control type used by multiple components on the device

	public Boolean showPulse;
	public Boolean showStatus;	
	// set NO to prevent showing "Pulse" button and separator
	// set NO to prevent showing "isOn" or "isOff" styling for unlocked components when they're active
	
	public String onOffButtonName;
	public String onButtonName;
	public String offButtonName;
	public String pulseButtonName;
	// names of buttons, such as relay 1 name
	
	public String ONText;
	public String OFFText;
	// text to display of relay ON or OFF - used for external variable and analog output
	
	public int onTextColor;
	public int offTextColor;
	// color of text to display of relay ON or OFF - used for external variable and analog output

	public String auxName;
	// name of secondary function for device, such as outdoor sensor for thermostats
	
	public int icon1;
	// number of icon to use for squeeze button on front page

	public int icon2;
	// number of secondary icon to use for squeeze button on front page

	public Drawable onIcon;
	// image file to display in squeeze view when component is on
	public Drawable offIcon;
	// image file to display in squeeze view when component is off
	
	public  Boolean hasContentsView;
	// YES if component allows viewing of contents from main screen
	// e.g. classes, text editor, settings screen, etc.
	
	private  Boolean showHistoryButton;
	// YES if component automatically logs history and allows viewing history
	
	public  Boolean compIsActive;
	// YES if the component is active
	
	public  Boolean contentsHidden;
	// set YES if display of contents is hidden from view
	
	public  Boolean showTodayHighLow;
	public  Boolean showYesterdayHighLow;
	// determines whether or not today/yesterday high and low values are displayed
	
	public  Boolean showHoldSettings;
	public  Boolean show7DaySettings;
	public  Boolean showFilterSettings;
	public  Boolean showHeatModeSettings;
	public  Boolean showFanModeSettings;
	public  Boolean showExtraSensor;
	// determines whether or not thermostat hold/7day/filter/mode settings are displayed

	public  Boolean fan;
	public  Boolean heat;
	public  Boolean cool;
	public  Boolean hold;
	// has current fan heat cool status
	
	public  String highT;
	public  String lowT;
	public  String highY;
	public  String lowY;
	public  String highDateT;
	public  String lowDateT;
	public  String highDateY;
	public  String lowDateY;
	public  String aux;
	public  String indoor;
	public  String outdoor;
	//used by thermostats
	
	public String filterChange;
	public int heatMode;
	public int fanMode;
	public String set;

	/**
	 * The min and max zoom and focus values are filled by the camera query, and only with positive
	 * values.
	 */
	public int zoom;
	public int focus;
	public int maxZoom;
	public int minZoom;
	public int maxFocus;
	public int minFocus;

	/**
	 * Preset names from the camera, in response order; null until the camera query runs.
	 */
	public ArrayList<String> presets;
	public int presetSelection;
	// used to hold IP camera info

	public String station1name;
	public String station2name;
	public String station3name;
	public String station4name;
	public String station5name;
	public String station6name;
	public String station7name;
	public String station8name;
	public String station9name;
	public String station10name;
	// used by irrigation controller, will be given default names of 'Station #'

	public Boolean station1state;
	public Boolean station2state;
	public Boolean station3state;
	public Boolean station4state;
	public Boolean station5state;
	public Boolean station6state;
	public Boolean station7state;
	public Boolean station8state;
	public Boolean station9state;
	public Boolean station10state;
	// used by irrigation controller, indicates whether each station is on or not

	public String s1TimeRemaining;
	public String s2TimeRemaining;
	public String s3TimeRemaining;
	public String s4TimeRemaining;
	public String s5TimeRemaining;
	public String s6TimeRemaining;
	public String s7TimeRemaining;
	public String s8TimeRemaining;
	public String s9TimeRemaining;
	public String s10TimeRemaining;
	// time remaining for station, "0" if station not on

	public String prgmsRunning;
	// used by irrigation controller, indicates programs running

	public Boolean runMode;
	// used by irrigation controller, indicates whether run mode active (runMode = true) or suspended

	public Boolean isZWave;
	// indicates if this is a z-wave component

	public String readingAlarm;
	// reading in C or F for alarm

	public Boolean compIsAdded;
	// indicates whether component has been committed

	private Handler unlockTimer;
	// timer to unlock relay logic
	private final Runnable unlockTask = new Runnable() {
		@Override
		public void run() {
			locked = false;
		}
	};

	/**
	 * aDevice must be non-null. Defaults depend on function and device type, so function is set
	 * before any isType call.
	 */
	public Component(String aName, Device aDevice, String aFunction, int aNumber) {
		// need to pass in relevant component parameters
		name = aName;
		device = aDevice;
		linkedDeviceID = aDevice.deviceID;
		function = aFunction;
		componentNumber = aNumber;
		isDevice = false;
		locked = false;
		reading = "";
		compColor = Color.RED;  
		stateName = "";
		// nextInt(899999999) returns 0 to 899,999,998, so the ID falls between 10,000,000 and
		// 909,999,998.
		linkedControllerID = new Random().nextInt(899999999) + 10000000;
		relayState = false;
		units = "";
		// Must follow the function assignment, because setUnits and isType read function.
		setUnits();
		// These controllers start with no unit so that the unit text is taken from readings.
		// Frequency and supply voltage updates fill units only while they are empty.
		if (aDevice.isType("X-406") || aDevice.isType("X-408") ||
				aDevice.isType("X-410") || aDevice.isType("X-418") || aDevice.isType("X-420")) {
			units = "";
		}
		rainUnits = "in";
		windUnits = "mph";
		pressureUnits = "inHg";
		this.stationValues = new HashMap<>();

		pulseTime = 2.0;  // default pulse time is 2 sec
		showInputCount = false;
		showEvents = false;
		buttonCount = 2;
		buttonFunction = 0;
		variableType = 0;
		if (isType("Analog Output")) {
			variableType = 1;
		}
		max = 99;  // set max to 99
		min = 0;
		if (aDevice.isType("X-317 Analog Output Module")) {
			max = 5;  // analog output max is 5
		}
		if (isType("Analog Output")) {
			max = 5;
		}
		controlType = 0;
		showPulse = true;
		showStatus = true;
		onOffButtonName = "On/Off";
		onButtonName = "On";
		offButtonName = "Off";
		pulseButtonName = "Pulse";
		ONText = "ON";
		OFFText = "OFF";
		onTextColor = Color.GREEN;
		offTextColor = Color.LTGRAY;
		auxName = "AUX";  // all device components can have an AUX name to use if desired
		if (isType("Relay") || isType("Digital I/O")) {
			buttonCount = 2;  // defaults to 2 buttons for relay or digital input
			showPulse = true;
		}
		if (isType("Thermostat")) {
			showStatus = false;
		}

		this.hasContentsView = false;
		this.showHistoryButton = false;
		// YES if this allows viewing of contents or history from main screen
		if (isType("Relay")||isType("Digital I/O")||isType("Thermostat")||isType("Irrigation Controller")||
				isType("External Variable")||isType("Analog Output")||isType("Register")) {

			if (aDevice.isType("WebRelay") || aDevice.isType("WebRelay Quad") || 
					aDevice.isType("Five-Input Module") || aDevice.isType("WebRelay 10") ||
					aDevice.isType("Temperature Module") ||
					aDevice.isType("WebSwitch") || aDevice.isType("X-410")) {
				// Inputs on these devices keep hasContentsView false; only their outputs get a
				// contents view.
				if (isType("Input") || (isType("Digital I/O") && isDigitalInput())) {
				} else {
					this.hasContentsView = true;  // outputs on these devices can show contents
				}
			} else {
				this.hasContentsView = true;
			}
		}
		this.compIsActive = false;
		this.contentsHidden = true;
		this.showTodayHighLow = false;
		this.showYesterdayHighLow = false;
		this.showHoldSettings = false;
		this.show7DaySettings = false;
		this.showFilterSettings = false;
		this.showHeatModeSettings = false;
		this.showFanModeSettings = false;
		this.showExtraSensor = false;
		this.fan = false;
		this.heat = false;
		this.cool = false;
		this.hold = false;
		this.highT = "";
		this.lowT = "";
		this.highY = "";
		this.lowY = "";
		this.highDateT = "";
		this.lowDateT = "";
		this.highDateY = "";
		this.lowDateY = "";
		this.indoor = "";  //empty string
		this.outdoor = "";
		this.heatMode = 0;
		this.fanMode = 0;
		this.set = "";
		this.station1name = "Station 1";
		this.station2name = "Station 2";
		this.station3name = "Station 3";
		this.station4name = "Station 4";
		this.station5name = "Station 5";
		this.station6name = "Station 6";
		this.station7name = "Station 7";
		this.station8name = "Station 8";
		this.station9name = "Station 9";
		this.station10name = "Station 10";
		this.station1state = false;
		this.station2state = false;
		this.station3state = false;
		this.station4state = false;
		this.station5state = false;
		this.station6state = false;
		this.station7state = false;
		this.station8state = false;
		this.station9state = false;
		this.station10state = false;
		this.s1TimeRemaining = "0";
		this.s2TimeRemaining = "0";
		this.s3TimeRemaining = "0";
		this.s4TimeRemaining = "0";
		this.s5TimeRemaining = "0";
		this.s6TimeRemaining = "0";
		this.s7TimeRemaining = "0";
		this.s8TimeRemaining = "0";
		this.s9TimeRemaining = "0";
		this.s10TimeRemaining = "0";
		this.prgmsRunning = "0";
		this.runMode = false;
		this.isZWave = false;

		setIcon();
	}

	/**
	 * delegate must return a device for this component, because the lines after loading
	 * dereference it.
	 */
	public Component(JSONObject jObj, AppDelegate delegate) {
		// initialize from JSON object

		this.name = "";
		this.function = "";
		this.componentNumber = 0;

		this.device = null;
		this.isDevice = false;
		this.locked = false;
		this.reading = "";
		this.readingAlarm = "";
		// Same random range as the other constructor; replaced by the stored ID when the JSON has
		// one.
		this.linkedControllerID = new Random().nextInt(899999999) + 10000000;
		this.relayState = false;
		// function is still empty here, so this leaves units empty; the stored units value
		// replaces it below.
		this.setUnits();
		this.rainUnits = "in";  //default
		this.windUnits = "mph";  //default
		this.pressureUnits = "inHg";  //default
		this.stationValues = new HashMap<>();
		this.pulseTime = 2.0;
		this.showInputCount = false;
		this.showEvents = false;
		this.buttonCount = 2;
		this.buttonFunction = 0;
		this.variableType = 0;
		if (isType("Analog Output")) {
			variableType = 1;
		}
		this.max = 99;
		this.min = 0;		
		this.showPulse = true;
		this.showStatus = true;
		this.onOffButtonName = "on/off";
		this.onButtonName = "on";
		this.offButtonName = "off";
		this.pulseButtonName = "pulse";
		this.ONText = "ON";
		this.OFFText = "OFF";
		// These defaults are palette indices, not colors. They become colors only if the reads
		// reach adjustColor below.
		this.onTextColor = 5;
		this.offTextColor = 4;
		this.auxName = "AUX";// default
		this.hasContentsView = false;
		this.showHistoryButton = false;
		this.compIsActive = false;
		this.contentsHidden = true;
		this.showTodayHighLow = false;
		this.showYesterdayHighLow = false;
		this.showHoldSettings = true;
		this.show7DaySettings = false;
		this.showFilterSettings = true;
		this.showHeatModeSettings = true;
		this.showFanModeSettings = true;
		this.showExtraSensor = true;
		this.fan = false;
		this.heat = false;
		this.cool = false;
		this.hold = false;
		this.highT = "";
		this.lowT = "";
		this.highY = "";
		this.lowY = "";
		this.highDateT = "";
		this.lowDateT = "";
		this.highDateY = "";
		this.lowDateY = "";
		this.indoor = "";
		this.outdoor = "";
		this.heatMode = 0;
		this.fanMode = 0;
		this.set = "";
		this.station1name = "Station 1";
		this.station2name = "Station 2";
		this.station3name = "Station 3";
		this.station4name = "Station 4";
		this.station5name = "Station 5";
		this.station6name = "Station 6";
		this.station7name = "Station 7";
		this.station8name = "Station 8";
		this.station9name = "Station 9";
		this.station10name = "Station 10";
		this.station1state = false;
		this.station2state = false;
		this.station3state = false;
		this.station4state = false;
		this.station5state = false;
		this.station6state = false;
		this.station7state = false;
		this.station8state = false;
		this.station9state = false;
		this.station10state = false;
		this.s1TimeRemaining = "0";
		this.s2TimeRemaining = "0";
		this.s3TimeRemaining = "0";
		this.s4TimeRemaining = "0";
		this.s5TimeRemaining = "0";
		this.s6TimeRemaining = "0";
		this.s7TimeRemaining = "0";
		this.s8TimeRemaining = "0";
		this.s9TimeRemaining = "0";
		this.s10TimeRemaining = "0";
		this.prgmsRunning = "0";
		this.runMode = false;
		this.compColor = Color.RED;
		this.controlType = 0;
		this.isZWave = false;
		this.compIsAdded = true;
		// A missing or mistyped key throws and skips every read after it, so those fields keep the
		// defaults above. The read order decides which fields survive a missing key.
		try {
			this.name = jObj.getString("ComponentName");
			this.linkedDeviceID = jObj.getInt("linkedDeviceID");
			this.function = jObj.getString("function");
			this.isDevice = jObj.getBoolean("isDevice");
			this.componentNumber = jObj.getInt("componentNumber");
			this.linkedControllerID = jObj.getInt("linkedControllerID");
			this.pulseTime = jObj.getDouble("pulseTime");
			this.auxName = jObj.getString("auxName");
			this.showHoldSettings = jObj.getBoolean("showHoldSettings");
			this.show7DaySettings = jObj.getBoolean("show7DaySettings");
			this.showFilterSettings = jObj.getBoolean("showFilterSettings");
			this.showHeatModeSettings = jObj.getBoolean("showHeatModeSettings");
			this.showFanModeSettings = jObj.getBoolean("showFanModeSettings");
			this.showExtraSensor = jObj.getBoolean("showExtraSensor");
			this.showTodayHighLow = jObj.getBoolean("showTodayHighLow");
			this.showYesterdayHighLow = jObj.getBoolean("showYesterdayHighLow");
			this.buttonCount = jObj.getInt("buttonCount");
			this.showPulse = jObj.getBoolean("showPulse");
			this.onOffButtonName = jObj.getString("onOffButtonName");
			this.onButtonName = jObj.getString("onButtonName");
			this.offButtonName = jObj.getString("offButtonName");
			this.pulseButtonName = jObj.getString("pulseButtonName");
			this.showStatus = jObj.getBoolean("showStatus");
			this.ONText = jObj.getString("ONText");
			this.OFFText = jObj.getString("OFFText");
			this.contentsHidden = jObj.getBoolean("contentsHidden");
			this.hasContentsView = jObj.getBoolean("hasContentsView");
			this.showHistoryButton = jObj.getBoolean("showHistoryButton");
			this.showInputCount = jObj.getBoolean("showInputCount");
			this.units = jObj.getString("units");
			this.station1name = jObj.getString("station1name");
			this.station2name = jObj.getString("station2name");
			this.station3name = jObj.getString("station3name");
			this.station4name = jObj.getString("station4name");
			this.station5name = jObj.getString("station5name");
			this.station6name = jObj.getString("station6name");
			this.station7name = jObj.getString("station7name");
			this.station8name = jObj.getString("station8name");
			this.station9name = jObj.getString("station9name");
			this.station10name = jObj.getString("station10name");
			this.compColor = jObj.getInt("compColor");
			this.onTextColor = jObj.getInt("onTextColor");
			this.offTextColor = jObj.getInt("offTextColor");
			// Must follow the three color reads. save writes the converted color; on reload that
			// value matches none of the indices and passes through unchanged.
			adjustColor();
			this.stateName = jObj.getString("stateName");
			this.icon1 = jObj.getInt("icon1");
			this.icon2 = jObj.getInt("icon2");

			Drawable dr;
			String str = "";
			// Icons are optional: a missing icon key skips only the icons, not the fields after
			// this block. A missing onIcon also skips offIcon.
			try {
				str = jObj.getString("onIcon");
				if (str != null) {
					dr = getDrawableFromString(str);
					onIcon = dr;
				}
				str = jObj.getString("offIcon");
				if (str != null) {
					dr = getDrawableFromString(str);
					offIcon = dr;
				}
			} catch (JSONException e) {
				// no image
			}

			this.buttonFunction = jObj.getInt("buttonFunction");
			this.variableType = jObj.getInt("variableType");
			this.controlType = jObj.getInt("controlType");
			this.rainUnits = jObj.getString("rainUnits");
			this.windUnits = jObj.getString("windUnits");
			this.pressureUnits = jObj.getString("pressureUnits");
			this.max = jObj.getInt("max");
			this.min = jObj.getInt("min");
			this.showEvents = jObj.getBoolean("showEvents");
			this.isZWave = jObj.getBoolean("isZWave");

		} catch (JSONException e) {
			System.out.println("JSONException on load in Component " + name);
		}

		// Resolved after loading, so the lookup gets the stored fields. device must be non-null
		// from here on, because setIcon and the camera check dereference it.
		this.device = delegate.deviceForComponent(this);  // store as device directly
		// Runs only when no stored on image was loaded. It sets icon numbers and may overwrite
		// icon1 and icon2 read above.
		if (onIcon == null) {
			setIcon();
		}
		if (device.isType("Axis Camera")) {
			// Runs on a background thread; the zoom/focus limits and presets are filled in after
			// the constructor returns.
			new getCamValues().execute();
		}
	}

	/**
	 * Writes into the given object and returns it. Key names must match the reads in the JSON
	 * constructor. Colors are written in converted form. A JSONException stops writing and leaves
	 * only the keys put so far.
	 */
	public JSONObject save(JSONObject jObj) {
		// used to save to json object for persistent storage
		try {
			jObj.put("ComponentName",this.name);    
			jObj.put("linkedDeviceID",this.linkedDeviceID);
			jObj.put("function",this.function);
			jObj.put("isDevice",this.isDevice);
			jObj.put("componentNumber",this.componentNumber);
			jObj.put("linkedControllerID",this.linkedControllerID);
			jObj.put("pulseTime",this.pulseTime);
			jObj.put("auxName",this.auxName);
			jObj.put("showHoldSettings", this.showHoldSettings);
			jObj.put("show7DaySettings", this.show7DaySettings);
			jObj.put("showFilterSettings", this.showFilterSettings);
			jObj.put("showHeatModeSettings", this.showHeatModeSettings);
			jObj.put("showFanModeSettings", this.showFanModeSettings);
			jObj.put("showExtraSensor", this.showExtraSensor);
			jObj.put("showTodayHighLow", this.showTodayHighLow);
			jObj.put("showYesterdayHighLow", this.showYesterdayHighLow);
			jObj.put("buttonCount", this.buttonCount);
			jObj.put("buttonFunction", this.buttonFunction);
			jObj.put("variableType", this.variableType);
			jObj.put("max", this.max);
			jObj.put("min", this.min);
			jObj.put("controlType", this.controlType);
			jObj.put("showPulse",this.showPulse);
			jObj.put("onOffButtonName",this.onOffButtonName);
			jObj.put("onButtonName",this.onButtonName);
			jObj.put("offButtonName",this.offButtonName);
			jObj.put("pulseButtonName",this.pulseButtonName);
			jObj.put("showStatus",this.showStatus);
			jObj.put("ONText",this.ONText);
			jObj.put("OFFText",this.OFFText);
			jObj.put("contentsHidden",this.contentsHidden);
			jObj.put("hasContentsView",this.hasContentsView);
			jObj.put("showHistoryButton",this.showHistoryButton);
			jObj.put("showInputCount",this.showInputCount);
			jObj.put("showEvents", this.showEvents);
			jObj.put("units",this.units);
			jObj.put("rainUnits",this.rainUnits);
			jObj.put("windUnits",this.windUnits);
			jObj.put("pressureUnits",this.pressureUnits);
			jObj.put("station1name",this.station1name);
			jObj.put("station2name",this.station2name);
			jObj.put("station3name",this.station3name);
			jObj.put("station4name",this.station4name);
			jObj.put("station5name",this.station5name);
			jObj.put("station6name",this.station6name);
			jObj.put("station7name",this.station7name);
			jObj.put("station8name",this.station8name);
			jObj.put("station9name",this.station9name);
			jObj.put("station10name",this.station10name);
			jObj.put("compColor",this.compColor);
			jObj.put("onTextColor", this.onTextColor);
			jObj.put("offTextColor", this.offTextColor);
			jObj.put("stateName",this.stateName);
			jObj.put("isZWave", this.isZWave);
			jObj.put("icon1", this.icon1);
			jObj.put("icon2", this.icon2);

			if (onIcon != null) {
				jObj.put("onIcon", getStringFromDrawable(onIcon));
				jObj.put("offIcon", getStringFromDrawable(onIcon));
			}
			// When both images exist, this replaces the off entry written above with the off
			// image.
			if (offIcon != null) {
				jObj.put("offIcon", getStringFromDrawable(offIcon));
			}

		} catch (JSONException e) {
		}

		return jObj;
	}

	/**
	 * Indices outside 0 to 4 are left as they are, so an already converted color passes through.
	 */
	private void adjustColor() {
		// adjust color so works with Android
		// 0: red (default)
		// 1: blue
		// 2: green
		// 3: grey
		// 4: white
		if (this.compColor == 0) {  // red
			this.compColor = Color.RED;
		} else if (this.compColor == 1) {  // blue
			this.compColor = Color.BLUE;
		} else if (this.compColor == 2) {  // green
			this.compColor = Color.GREEN;
		} else if (this.compColor == 3) {  // grey
			this.compColor = 0xFFD3D3D3;
		} else if (this.compColor == 4) {  // white
			this.compColor = Color.WHITE;
		}

		// 0: black
		// 1: blue
		// 2: cyan
		// 3: dark gray
		// 4: gray
		// 5: light gray
		// 6: green
		// 7: magenta
		// 8: red
		// 9: white
		// 10: yellow
		this.onTextColor = adjustTextColor(this.onTextColor);
		this.offTextColor = adjustTextColor(this.offTextColor);
	}	

	/**
	 * A function matches its own name and these aliases: Switch and Lock count as Relay, Battery
	 * as Analog Input, Dimmer as Analog Output, and Binary Sensor as Input. An alias also picks up
	 * the defaults and the update handling of the type it matches.
	 */
	public boolean isType(String aType) {
		// used to determine if component is of a given type
		if (function.equals("Switch") && aType.equals("Relay")) {
			return true;
		}
		if (function.equals("Battery") && aType.equals("Analog Input")) {
			return true;
		}
		if (function.equals("Dimmer") && aType.equals("Analog Output")) {
			return true;
		}
		if (function.equals("Lock") && aType.equals("Relay")) {
			return true;
		}
		if (function.equals("Binary Sensor") && aType.equals("Input")) {
			return true;
		}
		return function.equals(aType);
	}

	/**
	 * On X-4xx controllers the direction comes from controlType. Elsewhere only Digital I/O 1 and
	 * 2 carry a direction flag on the device, and any other number reports false.
	 */
	public boolean isDigitalInput() {
		// returns true if digital I/O set to input, else false

		if (!isType("Digital I/O")) {
			return false;
		}
		if (device.type.startsWith("X-4")) {  //x-4xx series controller
			return controlType < 5;  //control type 5 and up is output
		} else {
			if (componentNumber == 1) {
				return device.digitalio1i;
			} else if (componentNumber == 2) {
				return device.digitalio2i;
			}
		}
		return false;
	}

	public boolean isAnalogDigital() {
		// used to determine if a/d conversion performed on a given analog input in analog input component
		if (!isType("Analog Input")) {
			return false;
		}
		// Only analog inputs 1 to 4 are tracked on the device; any other number reports false.
		if (componentNumber == 1) {
			return device.analog1d;
		} else if (componentNumber == 2) {
			return device.analog2d;
		} else if (componentNumber == 3) {
			return device.analog3d;
		} else if (componentNumber == 4) {
			return device.analog4d;
		}
		return false;
	}

	public boolean showHistoryButton() {
		return showHistoryButton;
	}

	/**
	 * For an Input, or a Digital I/O currently set as output, hasContentsView follows this flag.
	 * Other types keep their own hasContentsView.
	 */
	public void setShowHistoryButton(Boolean aValue) {
		showHistoryButton = aValue;
		if ((isType("Digital I/O") && !isDigitalInput()) || isType("Input")) {
			hasContentsView = showHistoryButton;
		}
	}

	public void hold(int seconds) {
		// set the component to hold any updates for the time indicated
		// called when changing the on/off state for a relay
		// so returned on/off state from the controller doesn't change immediately
		locked = true;
		if (unlockTimer == null) {
			// Handler() binds to the calling thread's Looper, so hold must be called from a thread
			// that has one, such as the main thread. The unlock runs on that thread too.
			unlockTimer = new android.os.Handler();
		}
		// Cancels any pending unlock first, so each hold restarts the full delay: hold(3) at 0 s
		// and again at 2 s unlocks at 5 s, not 3 s.
		unlockTimer.removeCallbacks(unlockTask);
		unlockTimer.postDelayed(unlockTask, seconds * 1000);
	}

	/**
	 * Draws the drawable at its intrinsic size into a new bitmap and encodes it as PNG in Base64
	 * with line breaks (flag 0). The drawable must report a positive width and height, because
	 * createBitmap rejects 0 or -1.
	 */
	private String getStringFromDrawable(Drawable d) {
		// encodes icon as a base64 PNG string for saving
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
		return encoded;
	}

	/**
	 * Reverse of getStringFromDrawable. Invalid Base64 throws IllegalArgumentException. Bytes that
	 * are not an image give a drawable with no bitmap.
	 */
	private Drawable getDrawableFromString(String val) {
		// decodes an icon from a base64 string
		byte[] decoded = Base64.decode(val, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		Drawable d = new BitmapDrawable(Resources.getSystem(), bitmap);
		return d;
	}

	/**
	 * The first matching branch wins. The result is a display default that update may replace from
	 * readings.
	 */
	private void setUnits() {
		// sets what the units will display as for a reading
		if (isType("Analog Input") || isType("Analog Output") || isType("Supply Voltage")) {
			units = "V";
		} else if (isType("Battery")) {
			units = "%";
		} else if (isType("Frequency Input")) {
			units = "Hz";
		} else if (isType("Thermocouple") || isType("temp")
				|| isType("tempH") || isType("tempL") || isType("tempHY") || isType("tempLY")
				|| isType("heatIndex") || isType("windChill") || isType("dewPoint")) {
			units = "°F";
		} else if (isType("Temperature/Humidity Sensor") || isType("Weather Station")) {
			units = "F";
		} else if (isType("Digital Temperature Sensor")) {
			units = "F";
		} else if (isType("Input High Time") || isType("Input On Time")) {
			units = "s";
		} else if (isType("windSpd") || isType("windGust")) {
			units = "mph";
		} else if (isType("windDir") || isType("windGustDir")) {
			units = "°";
		} else if (isType("rainTot") || isType("rain1h") || isType("rainToday") || isType("rain7d")) {
			units = "in";
		} else if (isType("humidity") || isType("humidityH") || isType("humidityL")
				|| isType("humidityHY") || isType("humidityLY")) {
			units = "%";
		} else if (isType("solarRad")) {
			units = "W/m²";
		} else if (isType("barPressure") || isType("presN1") || isType("presN3")
				|| isType("presN6") || isType("presN9") || isType("presN12")
				|| isType("presN15") || isType("presN24")) {
			units = "inHg";
		} else {
			units = "";  //default no units
		}
	}

	/**
	 * Later checks overwrite earlier ones, so the last matching type decides. icon2 is set only by
	 * the on/off and irrigation types. device must be non-null.
	 */
	private void setIcon() {
		// sets icon numbers to default
		if (this.isDevice() || this.isType("device")) {
			icon1 = 3;
		}
		if (isType("Analog Input") || isType("Frequency Input") || device.type.contains("X-320M") || isType("Counter") ||
				isType("Supply Voltage") || isType("Input High Time") || isType("Input On Time") ||
				isType("Analog Output") || isType("Timer")) {
			icon1 = 0;
		}
		if (isType("Temperature/Humidity Sensor") || isType("Digital Temperature Sensor") || isType("Thermocouple")) {
			icon1 = 7;
		}
		if (isType("Relay") || isType("Digital I/O") || isType("Input") || isType("External Variable") || isType("Register")) {
			icon1 = 2;
			icon2 = 3;
		}
		if (isType("Irrigation Controller")) {
			icon1 = 16;
			icon2 = 17;
		}
		if (isType("Thermostat")) {
			icon1 = 7;
		}
		if (isType("Camera")) {
			icon1 = 10;
		}
	}

	/**
	 * Same order rule as setIcon(): a Register first gets the ekg image, and then the on/off
	 * buttons replace it.
	 */
	public void setIcon(AppCompatActivity activity) {
		// sets icons to default
		if (this.isDevice()) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.gears);
		}
		if (isType("Analog Input") || isType("Frequency Input") || device.type.contains("X-320M") || isType("Counter") ||
				isType("Analog Output") || isType("Supply Voltage") || isType("Input High Time") || isType("Input On Time") ||
				((isType("Register")))  || isType("Timer")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.ekg);
		}
		if (isType("Temperature/Humidity Sensor") || isType("Digital Temperature Sensor") || isType("Thermocouple")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.thermometer_red);
		}
		if (isType("Relay") || isType("Digital I/O") || isType("Input") || isType("External Variable") || isType("Register")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.on_button);
			this.offIcon = ContextCompat.getDrawable(activity, R.drawable.off_button);
		}
		if (isType("Irrigation Controller")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.irrigation_on);
			this.offIcon = ContextCompat.getDrawable(activity, R.drawable.irrigation_off);
		}
		if (isType("Thermostat")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.thermometer_red);
		}
		if (isType("Camera")) {
			this.onIcon = ContextCompat.getDrawable(activity, R.drawable.camera);
		}
	}

	void update(String stateType, String stringReading, int index) {
		// Update component using stateType and stringReading from the device
		// problem: sometimes receiving updates from the controller with old state for a device right after setting the state
		// used locked property and timer to lock changes for a time after changing device state

		if (locked) {
			// While held, every update is dropped, including units, the serial number and the
			// compIsActive flag at the end.
			return; // locked component
		}

		if (isType("Relay")) {
			// sets the state of the relay
			if (stateType.equals("relaystate") || stateType.equals("relay" + this.componentNumber + "state")
					|| (stateType.equals(stateName) && device.isType("X-600M"))) {
				reading = stringReading;
				if (reading.equals("0")) {
					relayState = false;
				} else if (reading.equals("1")) {
					relayState = true;
				}
			} else if (stateType.equals("relay" + this.componentNumber) && !device.isType("X-600M")) {
				reading = stringReading;
				if (reading.equals("0")) {
					relayState = false;
				} else if (reading.equals("1")) {
					relayState = true;
				}
			} else if (stateType.equals("relaystates") && device.isType("X-315")) {
				reading = stringReading;
				// The states string is read from the right: relay 1 is index 4 and relay 4 is
				// index 0. The string needs at least 6 - componentNumber characters, or charAt
				// throws StringIndexOutOfBoundsException.
				char char1 = reading.charAt(5 - componentNumber);
				if (char1 == '0') {
					relayState = false;
				} else if (char1 == '1') {
					relayState = true;
				}
			} else if (stateType.equals("relaystates") && device.isType("X-332")) {
				reading = stringReading;
				// Also read from the right: relay 1 is index 15 and relay 16 is index 0.
				char char1 = reading.charAt(16 - componentNumber);
				if (char1 == '0') {
					relayState = false;
				} else if (char1 == '1') {
					relayState = true;
				}
			} else if (stateType.equals("relaystates") && device.isType("X-332")) {
				reading = stringReading;
				char char1 = reading.charAt(16 - componentNumber);
				if (char1 == '0') {
					relayState = false;
				} else if (char1 == '1') {
					relayState = true;
				}
			}

		} else if (isType("Input")) {
			// sets the state of the input or other binary sensor
			if (stateType.equals("inputstate") || stateType.equals("input" + this.componentNumber + "state")
					|| (stateType.equals(stateName) && device.isType("X-600M"))) {
				reading = stringReading;
				// Uses contains, not equals: any reading with a 0 in it counts as off before 1 is
				// checked, so "10" is off.
				if (reading.contains("0")) {
					relayState = false;
				} else if (reading.contains("1")) {
					relayState = true;
				}
			} else if (stateType.equals("digitalInput" + this.componentNumber) && device.type.startsWith("X-4")) {
				reading = stringReading;
				if (reading.contains("0")) {
					relayState = false;
				} else if (reading.contains("1")) {
					relayState = true;
				}
			} else if (stateType.equals("inputstates") && device.isType("X-315")) {
				reading = stringReading;
				// Read from the right: input 1 is index 11 of the inputs string.
				char char1 = reading.charAt(12 - componentNumber);
				if (char1 == '0') {
					relayState = false;
				} else if (char1 == '1') {
					relayState = true;
				}
			} else if (stateType.equals("inputstates") && device.isType("X-332")) {
				reading = stringReading;
				// X-332 inputs are numbered 17 and 18, so they read indexes 1 and 0.
				char char1 = reading.charAt(18 - componentNumber);
				if (char1 == '0') {
					relayState = false;
				} else if (char1 == '1') {
					relayState = true;
				}
			}

			// X-332 inputs 17 and 18 read count1 and count2; every other input reads count plus
			// its own number.
			if (device.isType("X-332") && componentNumber == 17) {  // X-332 has two inputs
				if (stateType.equals("count1")) {
					try {
						inputCount = stringReading;
					} catch (NumberFormatException e) {
						inputCount = "0";
					}
				}
			} else if (device.isType("X-332") && componentNumber == 18) {
				if (stateType.equals("count2")) {
					try {
						inputCount = stringReading;
					} catch (NumberFormatException e) {
						inputCount = "0";
					}
				}
			} else {
				if (stateType.equals("count" + this.componentNumber)) {
					try {
						inputCount = stringReading;
					} catch (NumberFormatException e) {
						inputCount = "0";
					}
				}
			}
		} else if (isType("Irrigation Controller")) {
			// sets whether each station is on or not by looking at the time remaining reported
			// if not "0", then on, else off
			// s1 .. s10 or zone1 .. zone10 give time remaining
			if (stateType.equals("s1") || stateType.equals("zone1")) {
				s1TimeRemaining = stringReading;
				// Only the exact text "0" means off; the remaining time is kept as text.
				station1state = !stringReading.equals("0");
			}
			if (stateType.equals("s2") || stateType.equals("zone2")) {
				s2TimeRemaining = stringReading;
				station2state = !stringReading.equals("0");
			}
			if (stateType.equals("s3") || stateType.equals("zone3")) {
				s3TimeRemaining = stringReading;
				station3state = !stringReading.equals("0");
			}
			if (stateType.equals("s4") || stateType.equals("zone4")) {
				s4TimeRemaining = stringReading;
				station4state = !stringReading.equals("0");
			}
			if (stateType.equals("s5") || stateType.equals("zone5")) {
				s5TimeRemaining = stringReading;
				station5state = !stringReading.equals("0");
			}
			if (stateType.equals("s6") || stateType.equals("zone6")) {
				s6TimeRemaining = stringReading;
				station6state = !stringReading.equals("0");
			}
			if (stateType.equals("s7") || stateType.equals("zone7")) {
				s7TimeRemaining = stringReading;
				station7state = !stringReading.equals("0");
			}
			if (stateType.equals("s8") || stateType.equals("zone8")) {
				s8TimeRemaining = stringReading;
				station8state = !stringReading.equals("0");
			}
			if (stateType.equals("s9") || stateType.equals("zone9")) {
				s9TimeRemaining = stringReading;
				station9state = !stringReading.equals("0");
			}
			if (stateType.equals("s10") || stateType.equals("zone10")) {
				s10TimeRemaining = stringReading;
				station10state = !stringReading.equals("0");
			}
			if (stateType.equals("runMode")) {
				// runMode = 0 is suspended
				reading = stringReading;
				// Only "0" means suspended; any other text counts as running.
				runMode = !reading.equals("0");
			}
			if (stateType.equals("prgmsRunning")) {
				prgmsRunning = stringReading;
			}
			if (stateType.equals("sensor" + componentNumber + "temp")) {
				reading = stringReading;
			}
		} else if (isType("Temperature/Humidity Sensor") || isType("Digital Temperature Sensor")) {
			// sets the state of the temperature/humidity sensor or digital sensor
			if (stateType.equals("sensor" + this.componentNumber + "temp")
					|| stateType.equals("sensor" + this.componentNumber)
					|| stateType.equals("oneWireSensor" + this.componentNumber)
					|| (stateType.equals(stateName) && device.isType("X-600M"))) {
				// Splits a combined reading. Letters, percent and spaces are removed for the
				// value; digits, point, percent, space and minus are removed for the unit.
				// Example: "-3.2 C" gives reading "-3.2" and unit "C"; "45.0%H" gives "45.0" and
				// "H".
				reading = stringReading.replaceAll("[[a-zA-Z% ]]", "");
				String tmpUnits = stringReading.replaceAll("[[0-9.% -]]", "");

				// The first reading fixes the unit; later readings change it only in the cases
				// below.
				if (units.equals("")) {  //only set units if none set yet
					units = tmpUnits;
				}
				// A humidity reading replaces a temperature unit, but a temperature unit never
				// replaces "H" here.
				if (tmpUnits.equals("H") && (units.equals("C") || units.equals("F"))) {
					units = tmpUnits;
				}
				// One-wire sensors and the XW-210I take the unit of every reading.
				if (stateType.equals("oneWireSensor" + this.componentNumber) || device.isType("XW-210I")) {
					units = tmpUnits;
				}
				// A reading starting with "x.x" means no value; the unit is cleared so the next
				// reading sets it again.
				if (stringReading.startsWith("x.x")) {
					reading = "x.x";
					units = "";
				}
				if (stringReading.startsWith("xx") && device.isType("X-600M")) {
					reading = "x.x";
				}
			} else if (stateType.equals("s" + this.componentNumber + "Alrm")) {
				readingAlarm = stringReading;
			}
		} else if (isType("Analog Input")) {
			// sets the state of the analog input
			if (stateType.equals("an" + this.componentNumber + "state")
					|| stateType.equals("analogInput" + this.componentNumber)
					|| stateType.equals("input" + this.componentNumber + "state")
					|| (stateType.equals(stateName) && device.isType("X-600M"))) {
				// Runs before the value is used, so the device applies the right analog
				// conversion.
				device.checkAnalog(stateType, stringReading);  //make sure using right analog conversion
				// A reading of exactly "0" or "1" is taken as a digital state and leaves reading
				// unchanged; anything else becomes the reading.
				switch (stringReading) {
					case "0":
						relayState = false;
						break;
					case "1":
						relayState = true;
						break;
					default:
						reading = stringReading;
						break;
				}
				if (stateType.equals("analogInput" + this.componentNumber)
						&& device.type.startsWith("X-4")) {  //analog input on x-4xx

					if (controlType == 4) {  //analog input is digital
						if (stringReading.equals("0")) {
							relayState = false;
						} else if (stringReading.equals("1")) {
							relayState = true;
						}
					} else {
						// On X-4xx any value, including "0" and "1", becomes the reading, and the
						// unit is cleared.
						reading = stringReading;
						units = "";
					}
				}
			} else if (stateType.equals("battery")) {
				reading = stringReading;
			}

		} else if (isType("Frequency Input")) {
			// sets the state of the frequency input
			if (stateType.equals("frequency") || stateType.equals("frequencyInput" + this.componentNumber)
					|| (stateType.equals(stateName) && device.isType("X-600M"))) {
				reading = stringReading;
			}
			if (device.type.startsWith("X-4") && stateType.equals("frequencyInput" + this.componentNumber)) {
				// Example: "60.0Hz" gives reading "60.0". The unit "Hz" is taken only while units
				// is empty.
				reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
				if (units.isEmpty()) {
					units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit
				}
			}

		} else if (isType("Supply Voltage")) {
			// sets the state of the supply voltage
			if (stateType.equals(stateName) && device.isType("X-600M")) {
				reading = stringReading;
			} else if (device.type.startsWith("X-4")) {
				if (stateType.equals(stateName) || stateType.equals(stateName + componentNumber)) {
					reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
					if (units.isEmpty()) {
						units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit;
					}
				} else if (stateType.equals("vin")) {
					reading = stringReading;
				}
			} else {  //other devices
				if (stateType.equals("vin")) {
					reading = stringReading;
				}
			}

		} else if (isType("Timer")) {
			if (stateType.equals("timer" + this.componentNumber)) {
				reading = stringReading;
			}

		} else if (isType("Input On Time")) {
			// sets the state of the input
			if (stateType.equals("onTime" + this.componentNumber)) {
				reading = stringReading;
				if (device.type.startsWith("X-4")) {
					reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
					// Unlike frequency, the unit is replaced on every reading.
					units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit
				}
			}

		} else if (isType("Input High Time")) {
			// sets the state of the input
			if (stateType.equals("totalOnTime" + this.componentNumber)) {
				reading = stringReading;
				if (device.type.startsWith("X-4")) {
					reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
					units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit
				}
			}

		} else if (isType("Input Count")) {
			if (stateType.equals("count" + this.componentNumber)) {
				reading = stringReading;
			}
		} else if (isType("Counter") || isType("Supply Voltage") || isType("Input High Time") || isType("Input On Time") ||
				isType("Register") || isType("Thermocouple")) {
			// sets the state of the device
			if (stateType.equals(stateName) && device.isType("X-600M")) {
				reading = stringReading;
				// With variableType 4 the station names work as value/label pairs: the even name
				// holds a value and the name before it holds the label shown. The reading is first
				// formatted with buttonCount decimal places, so buttonCount acts as the decimal
				// count here. Pair one is always active; min of 1 to 4 enables pairs two to five,
				// and min of 5 also maps OFFText to ONText. Example: buttonCount 0, station2name
				// "1", station1name "Open", reading "1.0" gives "1", so "Open" is shown.
				if (variableType == 4 && isType("Register")) {  //state type
					String newValue = setDP(reading, buttonCount);
					if (newValue.equals(station2name)) {
						reading = station1name;
					} else if (newValue.equals(station4name) && min >= 1) {
						reading = station3name;
					} else if (newValue.equals(station6name) && min >= 2) {
						reading = station5name;
					} else if (newValue.equals(station8name) && min >= 3) {
						reading = station7name;
					} else if (newValue.equals(station10name) && min >= 4) {
						reading = station9name;
					} else if (newValue.equals(OFFText) && min >= 5) {
						reading = ONText;
					}
				}
				// Checked last, so it overrides any label mapping above.
				if (stringReading.startsWith("xx")) {
					reading = "x.x";  // sensor is disconnected
				}
			}
			// Runs even after the X-600M branch above. On X-4xx it replaces reading and unit with
			// the split value.
			if (stateType.equals(stateName) || stateType.equals(stateName + componentNumber)) {
				if (device.type.startsWith("X-4")) {
					reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
					units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit;
					if (stringReading.startsWith("x.x") && isType("Thermocouple")) {
						reading = "x.x"; // thermocouple not found for X-4xx
						units = "";
					}
				}
			}

		} else if (isType("External Variable")) {
			// sets the state of the external variable
			boolean someStateSet = false;
			if (stateType.equals(stateName) && device.isType("X-600M")) {
				reading = stringReading;
				someStateSet = true;
			} else if (stateType.equals("register" + this.componentNumber)) {
				reading = stringReading;
				if (device.type.startsWith("X-4")) {
					reading = stringReading.replaceAll("[[a-zA-Z]]", "");  //strip out unit letters
					units = stringReading.replaceAll("[[0-9.]]", "");  //strip out reading chars and leave unit;
				}
				someStateSet = true;
			} else if (stateType.equals("extvar" + this.componentNumber)) {
				reading = stringReading;
				someStateSet = true;
			}
			// Same value/label mapping as for registers. It runs only when this update matched one
			// of this component's own keys, so readings meant for other components are never
			// relabelled.
			if (variableType == 4 && someStateSet) {  //state type
				String newValue = setDP(reading, buttonCount);
				if (newValue.equals(station2name)) {
					reading = station1name;
				} else if (newValue.equals(station4name) && min >= 1) {
					reading = station3name;
				} else if (newValue.equals(station6name) && min >= 2) {
					reading = station5name;
				} else if (newValue.equals(station8name) && min >= 3) {
					reading = station7name;
				} else if (newValue.equals(station10name) && min >= 4) {
					reading = station9name;
				} else if (newValue.equals(OFFText) && min >= 5) {
					reading = ONText;
				}
			}

		} else if (isType("Analog Output")) {
			// sets the state of the analog output
			boolean someStateSet = false;
			if (stateType.equals(stateName) && device.isType("X-600M")) {
				reading = stringReading;
				someStateSet = true;
			} else if (device.type.startsWith("X-4")) {
				if (stateType.equals("analogOutput" + this.componentNumber)) {
					reading = stringReading;
					someStateSet = true;
				}
			} else if (stateType.equals("an" + this.componentNumber + "state")) {
				reading = stringReading;
				someStateSet = true;
			}
			// Same value/label mapping, again only after one of this component's own keys matched.
			if (variableType == 4 && someStateSet) {
				String newValue = setDP(reading, buttonCount);
				if (newValue.equals(station2name)) {
					reading = station1name;
				} else if (newValue.equals(station4name) && min >= 1) {
					reading = station3name;
				} else if (newValue.equals(station6name) && min >= 2) {
					reading = station5name;
				} else if (newValue.equals(station8name) && min >= 3) {
					reading = station7name;
				} else if (newValue.equals(station10name) && min >= 4) {
					reading = station9name;
				} else if (newValue.equals(OFFText) && min >= 5) {
					reading = ONText;
				}
			}

		} else if (isType("Digital I/O")) {
			// sets the state of the digital IO
			if (stateType.equals("io" + this.componentNumber + "dir")) {
				// Updates the device direction flag that isDigitalInput reads.
				device.checkDigital(stateType, stringReading);  //determine if digital input or output
			}
			if (stateType.equals("iostate") || stateType.equals("io" + this.componentNumber + "state")) {
				reading = stringReading;
				if (reading.equals("0")) {
					relayState = false;
				} else if (reading.equals("1")) {
					relayState = true;
				}
			}
			if (stateType.equals("digitalIO" + this.componentNumber)) {
				reading = stringReading;
				if (reading.equals("0")) {
					relayState = false;
				} else if (reading.equals("1")) {
					relayState = true;
				}
			}
			if (stateType.equals("count" + this.componentNumber)) {
				inputCount = stringReading;
			}
		} else if (device.type.startsWith("X-320M")) {
			// sets the state of the indoor sensor
			if (stateType.equals(function)) {  //temp, tempH, etc.
				reading = stringReading;
			}
			if (isType("Weather Station")) {  //temp, tempH, etc.
				// Keeps the latest value per state key: a repeated key overwrites, and a new key
				// adds an entry.
				stationValues.put(stateType, stringReading);
			}
		} else if (isType("Thermostat")) {
			// sets values for the thermostat based on the received device state data
			int stateNumber = -1;
			switch (stateType) {
				case "indoorTemp":
					stateNumber = 0;
					break;
				case "setTemp":
					stateNumber = 1;
					break;
				case "humidity":
					stateNumber = 2;
					break;
				case "heatMode":
					stateNumber = 3;
					break;
				case "fanMode":
					stateNumber = 4;
					break;
				case "heat":
					stateNumber = 5;
					break;
				case "cool":
					stateNumber = 6;
					break;
				case "fan":
					stateNumber = 7;
					break;
				case "filtChng":
					stateNumber = 8;
					break;
				case "hold":
					stateNumber = 9;
					break;
				case "minTemp":
					stateNumber = 10;
					break;
				case "maxTemp":
					stateNumber = 11;
					break;
				case "minTempY":
					stateNumber = 12;
					break;
				case "maxTempY":
					stateNumber = 13;
					break;
				case "outdoorTemp":
					stateNumber = 14;
					break;
			}
			switch (stateNumber) {
				case 0:
					indoor = stringReading;
					break;
				case 1:
					set = stringReading;
					break;
				case 2:
					// The humidity value is stored in aux.
					aux = stringReading;
					break;
				case 3:
					try {
						heatMode = Integer.parseInt(stringReading);
					} catch (NumberFormatException e) {
						heatMode = 0;
					}
					break;
				case 4:
					try {
						fanMode = Integer.parseInt(stringReading);
					} catch (NumberFormatException e) {
						fanMode = 0;
					}
					break;
				case 5:
					heat = !stringReading.equals("0");
					break;
				case 6:
					cool = !stringReading.equals("0");
					break;
				case 7:
					fan = !stringReading.equals("0");
					break;
				case 8:
					filterChange = stringReading;
					break;
				case 9:
					// Any value starting with 0 counts as not on hold.
					hold = !stringReading.startsWith("0");
					break;
				case 10:
					// Expects at least 6 characters: the first 5 go to the date field, the sixth
					// is skipped, and the rest is the value. Example: a 10-character reading puts
					// characters 0 to 4 in the date field and 6 to 9 in the value. Shorter text
					// throws StringIndexOutOfBoundsException.
					lowDateT = stringReading.substring(0, 5);
					lowT = stringReading.substring(6);
					break;
				case 11:
					highDateT = stringReading.substring(0, 5);
					highT = stringReading.substring(6);
					break;
				case 12:
					lowDateY = stringReading.substring(0, 5);
					lowY = stringReading.substring(6);
					break;
				case 13:
					highDateY = stringReading.substring(0, 5);
					highY = stringReading.substring(6);
					break;
				case 14:
					outdoor = stringReading;
					break;
			}
		}
		if (stateType.equals("units") && (isType("Temperature/Humidity Sensor") || isType("Thermostat")
				|| isType("Digital Temperature Sensor") || isType("Irrigation Controller"))) {
			// A unit from the controller replaces only F, C or an empty unit; any other learned
			// unit, such as "H", stays.
			if (units.equals("F") || units.equals("C") || units.equals("")) {
				units = stringReading;
			}
		}
		// Only the first serial number is used, with colons turned into dashes. device.mac must be
		// non-null.
		if (stateType.equals("serialNumber") && device.mac.isEmpty()) {
			device.mac = stringReading.replace(":","-");  // set mac address
		}
		// Set by any update that was not held, even when the key matched nothing.
		compIsActive = true;  // if called must be active and polling
	}

	/**
	 * Formats value with DP decimal places, rounding half up, in the default locale, so some
	 * locales give a comma separator. DP outside 0 to 3 falls back to 2, and a value that is not a
	 * number formats as zero. Example: setDP("1.5", 0) gives "2"; setDP("abc", 1) gives "0.0".
	 */
	public String setDP(String value, int DP) {
		// set to proper number of decimal places
		String valD;
		if (DP == 0) {
			valD = String.format("%.0f", string2double(value));
		} else if (DP == 1) {
			valD = String.format("%.1f", string2double(value));
		} else if (DP == 2) {
			valD = String.format("%.2f", string2double(value));
		} else if (DP == 3) {
			valD = String.format("%.3f", string2double(value));
		} else {  //for safety default is 2 DP
			valD = String.format("%.2f", string2double(value));
		}
		return valD;
	}

	/**
	 * Any failure, including null, gives 0, so "abc" and "0" cannot be told apart.
	 */
	public double string2double(String value){
		// safely converts a string value to a double
		double val;
		try{
			val=Double.parseDouble(value);
		}catch(Exception e){
			val = 0d;
		}
		return val;
	}

	public void setIsDevice(Boolean isDevice) {
		this.isDevice = isDevice;
	}

	public Boolean isDevice() {
		return isDevice;
	}

	/**
	 * Maps stored indices 0 to 10 to colors. Any other value is returned unchanged, so a converted
	 * color survives a second pass.
	 */
	private int adjustTextColor(int value) {
		// return the color to use for a stored text color index

		switch (value) {
			case 0:
				return Color.BLACK;
			case 1:
				return Color.BLUE;
			case 2:
				return Color.CYAN;
			case 3:
				return Color.DKGRAY;
			case 4:
				return Color.GRAY;
			case 5:
				return Color.LTGRAY;
			case 6:
				return Color.GREEN;
			case 7:
				return Color.MAGENTA;
			case 8:
				return Color.RED;
			case 9:
				return Color.WHITE;
			case 10:
				return Color.YELLOW;
			default:
				return value;
		}
	}

	/**
	 * Fills the zoom/focus limits and presets from the camera. It writes this component's fields
	 * from the background thread.
	 */
	private class getCamValues extends AsyncTask<Void, Void, Void> {
		// gets camera zoom/focus limits and preset values
		// network calls must run on a background thread

		@Override
		protected Void doInBackground(Void... unused) {
			// performs the update in the background

			if (presets == null) {
				// Created on the first run; later presets are appended.
				presets = new ArrayList<>();
			}
			try{
				// create connection to the camera
				String adminAddress = device.adminAddress;
				// A malformed address throws and is caught below, leaving the limits unset.
				URL url = new URL(adminAddress + "/axis-cgi/com/ptz.cgi?query=limits");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(5000);  // 5 sec timeout

				// add a basic auth header
				String username = device.username;
				String password = device.password;
				String auth = username + ":" + password;
				String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
				urlConnection.setRequestProperty("Authorization", basicAuth);

				urlConnection.connect();
				int respCode = urlConnection.getResponseCode();
				// A 401 ends the task and leaves the limits and presets as they were.
				if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					urlConnection.disconnect();
					return null;
				}

				// process results
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String    result = "";
				String line;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\r\n");
				}
				reader.close();
				urlConnection.disconnect();
				result = sb.toString();
				// Lines were joined with \r\n and split again, so each section is one response
				// line.
				String[] sections = result.split("\r\n");
				for (String section : sections) {
					// readValue returns the text after "key=" to the end of the line, or "0" if
					// the key is absent. Text that is not a whole number throws and skips the
					// preset query. Example: "MaxZoom=9999" gives 9999.
					int maxZ = Integer.parseInt(readValue(section, "MaxZoom"));
					// Zero and negative limits are ignored, so the previous value stays.
					if (maxZ > 0) {
						maxZoom = maxZ;
					}
					int minZ = Integer.parseInt(readValue(section, "MinZoom"));
					if (minZ > 0) {
						minZoom = minZ;
					}
					int maxF = Integer.parseInt(readValue(section, "MaxFocus"));
					if (maxF > 0) {
						maxFocus = maxF;
					}
					int minF = Integer.parseInt(readValue(section, "MinFocus"));
					if (minF > 0) {
						minFocus = minF;
					}
				}

				url = new URL(adminAddress + "/axis-cgi/com/ptz.cgi?query=presetposall");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(5000);  // 5 sec timeout
				urlConnection.setRequestProperty("Authorization", basicAuth);
				urlConnection.connect();
				respCode = urlConnection.getResponseCode();
				if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					urlConnection.disconnect();
					return null;
				}

				// process results
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				sb = new StringBuilder();
				result = "";
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\r\n");
				}
				reader.close();
				urlConnection.disconnect();
				result = sb.toString();
				sections = result.split("\r\n");
				for (String section : sections) {
					int startLocation = section.indexOf("presetposno");
					if (startLocation != -1) {
						// Example: "presetposno1=Home" gives "Home". The start moves past the
						// name, and then past the number and the equals sign.
						startLocation = startLocation + 11;  // skip past "presetposno"
					} else {
						continue;
					}
					String preset = section.substring(section.indexOf("=", startLocation) + 1);
					presets.add(preset);
				}
			} catch (Exception e) {
				System.out.println("Exception while trying to get values: " + e.toString());
			}
			return null;
		}

		/**
		 * Skips the key and one separator character and returns the rest of the line. Returns "0"
		 * when the key is absent, which the callers ignore.
		 */
		String readValue(String section, String key) {
			// used to read cgi fields looking for key = value pairs
			int startLocation = section.indexOf(key);
			String value;
			if (startLocation != -1) {
				startLocation = startLocation + key.length() + 1;  // add length of key + 1
			} else {
				return "0";
			}
			value = section.substring(startLocation);
			return value;
		}
	}
}

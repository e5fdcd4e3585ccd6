/*
 * Lets the user edit one Component, the one AppDelegate currently holds, and writes the edits back
 * into that same object. onCreate caches the activity, the delegate and the component.
 * onCreateView picks one of three layouts by component type, fills the widgets from the
 * component's fields, shows or hides sections for that type, and attaches listeners; many of these
 * listeners change the component as soon as the user clicks. The Save menu item copies the
 * remaining widget values into the component, may move it to another page's controller list, and
 * then finishes the activity; the Home item clears the current component without copying anything.
 * Colours are chosen in other activities and repainted in onStart, and gallery images come back
 * through onActivityResult. For Analog Input and Digital I/O a Handler polls the device every 3
 * seconds and calls update() to toggle sections, until onDestroy removes the callback.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ChooseColorActivity;
import talnerex.cbw.android.ChooseTextColorActivity;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.R;

public class EditComponentFragment extends Fragment {
    /**
     * Request codes that the two icon spinners pass to startActivityForResult. onActivityResult
     * uses them to decide whether the picked gallery image replaces the on icon or the off icon,
     * so the two values must stay distinct.
     */
    private static final int RESULT_LOAD_ON_ICON = 0;
    private static final int RESULT_LOAD_OFF_ICON = 1;
    public static final String FRAGMENT_TAG = "EditComponentFragment";
    ProgressDialog progress;
    Activity activity;
    /**
     * Page controllers taken from the delegate. Their list order sets both the entries of the page
     * spinner and the index Save uses to pick the target controller, so spinner position i must
     * always mean element i of this list.
     */
    ArrayList<ComponentDataController> compDataControllers;
    Spinner onIcon;
    Spinner offIcon;
    LinearLayout offIconLayout;
    EditText compNameField;
    EditText inputUnitsField;
    EditText relayPulseTextField;
    EditText onButtonNameField;
    EditText offButtonNameField;
    EditText onOffButtonNameField;
    EditText statusOnTextField;
    EditText statusOffTextField;
    EditText extraSensorNameField;
    EditText pulseTimeField;
    EditText min;
    EditText max;
    TextView main_section;
    TextView iconLabel;
    TextView relaySettingsHeading;
    Spinner compPage;
    LinearLayout compColor;
    AppDelegate delegate;
    /**
     * Flags worked out once in onCreateView from the device and component type. hasHistory gates
     * the history radios and their value on Save. hasInputCount gates the input-count row, its
     * save and its toggling in update(). hasEvents lets the On/Off variable-type click show the
     * event control again.
     */
    Boolean hasHistory = false;
    Boolean hasInputCount = false;
    Boolean hasEvents = false;
    /**
     * Polling loop, created only for Analog Input and Digital I/O components. For every other type
     * both fields stay null, which is why onDestroy checks the handler before removing callbacks.
     */
    Runnable refresh;
    Handler refreshHandler;

    /**
     * The delegate's current component, edited in place rather than through a draft copy. Click
     * listeners below write fields such as min, variableType, buttonCount, icon1, icon2 and the
     * icon drawables straight into it. Save then copies whatever the widgets still hold.
     */
    Component component;
    LinearLayout thermostatSettings;
    LinearLayout extraSensorName;
    RadioButton heatModeS;
    RadioButton heatModeH;
    RadioButton fanModeS;
    RadioButton fanModeH;
    RadioButton holdS;
    RadioButton holdH;
    RadioButton sevenS;
    RadioButton sevenH;
    RadioButton filterS;
    RadioButton filterH;
    RadioButton todayHLS;
    RadioButton todayHLH;
    RadioButton yesterdayHLS;
    RadioButton yesterdayHLH;
    RadioButton extraSensorS;
    RadioButton extraSensorH;

    /**
     * The view fields from here on are looked up only for the layout and component type that use
     * them, and the rest stay null. The hide and show helpers ignore null for that reason, but
     * direct calls on these fields do not.
     */
    LinearLayout sprinklerControllerSettings;
    EditText station1_text;
    EditText station2_text;
    EditText station3_text;
    EditText station4_text;
    EditText station5_text;
    EditText station6_text;
    EditText station7_text;
    EditText station8_text;
    EditText station9_text;
    EditText station10_text;

    LinearLayout relaySettings;
    LinearLayout onOffButtonName;
    LinearLayout onButtonName;
    LinearLayout offButtonName;
    LinearLayout showPulseControl;
    LinearLayout showEventControl;


    LinearLayout pulseText;
    LinearLayout pulseTime;
    RadioButton pulseButtonH;
    RadioButton pulseButtonS;
    RadioButton onOffButtonsZero;
    RadioButton onOffButtonsOne;
    RadioButton onOffButtonsTwo;
    RadioButton buttonFunctionOnOff;
    RadioButton buttonFunctionOff;
    RadioButton buttonFunctionOn;
    RadioButton showEvents;
    RadioButton hideEvents;

    LinearLayout buttonCount;
    LinearLayout buttonFunction;

    LinearLayout valueRange;
    RadioButton variableTypeOnOff;
    RadioButton variableTypeUpDown;
    RadioButton variableTypeStatus;
    RadioButton variableTypeSlider;
    RadioButton variableTypeButtons;
    /**
     * Snapshots of variableType and min taken when the view is built. The Up/Down and Slider
     * handlers test these snapshots, not the live component, to decide whether the min field still
     * holds a button count left over from buttons mode.
     */
    int variableTypeOld;
    int minOld;

    LinearLayout statusSettings;
    LinearLayout statusOnText;
    LinearLayout statusOffText;
    LinearLayout variableType;
    LinearLayout onTextLayout;
    LinearLayout offTextLayout;
    LinearLayout inputUnits;
    LinearLayout showInputCountLayout;
    LinearLayout showInputFreqLayout;
    LinearLayout showInputOntmeLayout;
    LinearLayout showInputTotalOntimeLayout;

    /**
     * Rows for variable type 4, the buttons mode: how many buttons to show and how many decimals
     * their values carry. Both start hidden and appear only in that mode.
     */
    LinearLayout numberbuttons;
    LinearLayout dec_buttons;

    /**
     * In buttons mode the six label fields are stored in station1name, station3name, station5name,
     * station7name, station9name and ONText. The six value fields are stored in station2name,
     * station4name, station6name, station8name, station10name and OFFText, as both the load code
     * and Save show.
     */
    EditText button_one_text;
    EditText button_one_value_text;
    EditText button_two_text;
    EditText button_two_value_text;
    EditText button_three_text;
    EditText button_three_value_text;
    EditText button_four_text;
    EditText button_four_value_text;
    EditText button_five_text;
    EditText button_five_value_text;
    EditText button_six_text;
    EditText button_six_value_text;

    LinearLayout button_one;
    LinearLayout button_one_value;
    LinearLayout button_two;
    LinearLayout button_two_value;
    LinearLayout button_three;
    LinearLayout button_three_value;
    LinearLayout button_four;
    LinearLayout button_four_value;
    LinearLayout button_five;
    LinearLayout button_five_value;
    LinearLayout button_six;
    LinearLayout button_six_value;

    /**
     * The button-count radios write component.min as the count minus one, from 0 to 5. The
     * decimals radios write component.buttonCount as 0 to 3 decimals, so in buttons mode
     * buttonCount no longer means the number of on/off buttons.
     */
    RadioButton numberbuttons_one;
    RadioButton numberbuttons_two;
    RadioButton numberbuttons_three;
    RadioButton numberbuttons_four;
    RadioButton numberbuttons_five;
    RadioButton numberbuttons_six;
    RadioButton button_dec_zero;
    RadioButton button_dec_one;
    RadioButton button_dec_two;
    RadioButton button_dec_three;

    RadioButton historyH;
    RadioButton historyS;

    RadioButton inputCountH;
    RadioButton inputCountS;
    RadioButton inputFreqH;
    RadioButton inputFreqS;
    RadioButton inputOntimeH;
    RadioButton inputOntimeS;
    RadioButton inputTotalH;
    RadioButton inputTotalS;

    /**
     * Weather station unit spinners. Each is filled from a string-array resource and saved as the
     * selected string itself, not as an index.
     */
    LinearLayout weatherStationSettings;
    Spinner tempUnits;
    Spinner rainUnits;
    Spinner windUnits;
    Spinner pressureUnits;

    LinearLayout controlTypeLayout;
    RadioButton controlTypePTZ;
    RadioButton controlTypeZFP;

    RadioButton showStatusS;
    RadioButton showStatusH;

    LinearLayout onTextColor;
    LinearLayout offTextColor;

    /**
     * Looked up and shown only when hasHistory is true; otherwise it keeps the visibility the
     * layout gives it.
     */
    LinearLayout showHistoryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu and
        // onOptionsItemSelected on this fragment, so neither Save nor Home would be handled here.
        setHasOptionsMenu(true);

        activity = getActivity();
        delegate = (AppDelegate) activity.getApplicationContext();
        // Read once and kept for the fragment's life. onCreateView dereferences component at once,
        // so the delegate must hold a current component before this fragment is created.
        component = delegate.getCurrentComponent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Keeps the soft keyboard closed when the screen opens, even though the form begins with
        // an editable name field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        variableTypeOld = component.variableType;
        minOld = component.min;

        // Thermostat and Irrigation Controller each have their own layout, and every other type
        // shares edit_component_fragment. The per-type lookups further down only ask for ids that
        // belong to the layout chosen here.
        if (component.isType("Thermostat")) {
            rootView = inflater.inflate(R.layout.edit_thermostat_fragment, container, false);
        } else if (component.isType("Irrigation Controller")) {
            rootView = inflater.inflate(R.layout.edit_sprinkler_controller_fragment, container, false);
        } else {
            rootView = inflater.inflate(R.layout.edit_component_fragment, container, false);
        }

        // These ids are looked up whatever the layout. controlTypeLayout is null-checked before
        // use, so at least that view may be absent from a layout.
        main_section = rootView.findViewById(R.id.main_section);
        compNameField = rootView.findViewById(R.id.component_name_text);
        compPage = rootView.findViewById(R.id.component_page_spinner);
        compColor = rootView.findViewById(R.id.component_color);
        onIcon = rootView.findViewById(R.id.component_on_icon_spinner);
        offIcon = rootView.findViewById(R.id.component_off_icon_spinner);
        offIconLayout = rootView.findViewById(R.id.off_icon_layout);
        iconLabel = rootView.findViewById(R.id.on_icon);
        controlTypeLayout = rootView.findViewById(R.id.control_type);
        relaySettingsHeading = rootView.findViewById(R.id.relay_section_header);
        compDataControllers = delegate.getCompDataControllers();

        // One page name per controller, in controller order, so the spinner's positions line up
        // with compDataControllers and with the list Save indexes.
        String[] pageNames = new String[compDataControllers.size()];

        for (int i = 0; i < compDataControllers.size(); i++) {
            pageNames[i] = compDataControllers.get(i).controllerName;
        }

        // When windUnits equals "mph" the header shows the function alone; otherwise it shows the
        // function and windUnits separated by a comma. For example, function "Relay" with
        // windUnits "mph" gives "COMPONENT DETAILS (Relay)". windUnits must not be null here, or
        // equals throws.
        if (component.windUnits.equals("mph")) {
            main_section.setText("COMPONENT DETAILS (" + component.function + ")");
        } else {
            main_section.setText("COMPONENT DETAILS (" + component.function + " , " + component.windUnits + ")");
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, pageNames);
        dataAdapter.setDropDownViewResource(R.layout.edit_spinner);
        compPage.setAdapter(dataAdapter);
        // Preselects the page the component is on now. Save compares the chosen position with
        // getCurrentPage to decide whether to move the component between page lists.
        compPage.setSelection(delegate.getCurrentPage());

        compColor.setBackgroundColor(component.compColor);
        // The colour is chosen in a separate activity started without a result request. onStart
        // repaints this swatch from component.compColor when the screen becomes visible again.
        compColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChooseColorActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });


        // Order matters. Spinner positions are stored as icon1 and icon2 and turned back into
        // drawables through these ids, and the labels come from R.array.relayIcons in the same
        // order. The last element is not a drawable id; choosing the last position opens the
        // gallery picker instead of loading it.
        Integer[] icons = {R.drawable.green_button, R.drawable.red_button, R.drawable.on_button,
                R.drawable.off_button, R.drawable.lightbulb_on, R.drawable.lightbulb_off,
                R.drawable.lightbulbon, R.drawable.lightbulboff, R.drawable.lock_open,
                R.drawable.lock_closed, R.drawable.unlocked, R.drawable.locked,
                R.drawable.bell_ringing, R.drawable.bell, R.drawable.switch_on, R.drawable.switch_off,
                R.drawable.irrigation_on, R.drawable.irrigation_off, 19};

        String[] iconStrings = getResources().getStringArray(R.array.relayIcons);

        // Tutorial step 11 lays a hint over the screen. The target rectangle is 5 pixels wide and
        // zero pixels high at the centre of the top edge, so on a screen 1080 pixels wide it is
        // (540, 0, 545, 0).
        if (delegate.tutorial && delegate.currentStep == 11) {
            String desc = "Edit the component if needed, then click Save.";
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float width = dm.widthPixels;
            int height = dm.heightPixels;
            Rect touch = new Rect((int) width / 2, 0, (int) width / 2 + 5, 0);

            TapTargetView.showFor(activity,
                    TapTarget.forBounds(touch, desc)
                            .dimColor(R.color.black)
                            .tintTarget(false)
                            .transparentTarget(true),
                    new TapTargetView.Listener() {
                        // Tapping the target clears the current device and opens
                        // AddComponentsActivity, the next screen of the tutorial. The overlay is
                        // dismissed after that activity is started.
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            delegate.setCurrentDevice(null);
                            Intent intent = new Intent(activity, AddComponentsActivity.class);
                            intent.putExtra("title", R.string.add_device_title);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            view.dismiss(true);
                        }
                    });

            // The step advances as soon as the overlay is shown, so if this view is built again
            // the hint does not appear a second time.
            delegate.currentStep++;
        }

        // On devices whose type starts with "X-4", a Thermocouple's state name is set to
        // "thermocouple" plus its component number; component 3, for example, becomes
        // "thermocouple3". This writes to the shared component at once, whether or not the user
        // saves.
        if (component.device.type.startsWith("X-4")
                && component.isType("Thermocouple")
                && !component.stateName.startsWith("thermocouple")) {
            component.stateName = "thermocouple" + component.componentNumber;
        }

        // Only cameras show the control-type choice. controlType 0 checks PTZ and any other value
        // checks ZFP, which matches Save: it writes 0 when PTZ is checked and 1 otherwise.
        if (component.isType("Camera")) {
            controlTypeLayout.setVisibility(View.VISIBLE);
            controlTypePTZ = rootView.findViewById(R.id.control_type_ptz);
            controlTypeZFP = rootView.findViewById(R.id.control_type_zfp);



            if (component.controlType == 0) {
                controlTypePTZ.setChecked(true);
            } else {
                controlTypeZFP.setChecked(true);
            }
        } else if (controlTypeLayout != null) {
            controlTypeLayout.setVisibility(View.GONE);
        }

        // Types that switch between two states keep the relay icon list with separate on and off
        // icons. These are Relay, Input, Digital I/O, External Variable, Register or Analog Output
        // with variable type 0, an Analog Input in analog-digital mode, and Irrigation Controller.
        // Every other type gets the generic list, a single icon and a hidden off-icon row.
        if (!(component.isType("Relay")
                || component.isType("Input")
                || component.isType("Digital I/O")
                || ((component.isType("External Variable")
                || component.isType("Register")
                || component.isType("Analog Output"))
                && component.variableType == 0)
                || (component.isType("Analog Input")
                && component.isAnalogDigital())
                || component.isType("Irrigation Controller"))) {
            icons = new Integer[]{R.drawable.ekg, R.drawable.chart,
                    R.drawable.chart_bar, R.drawable.gears, R.drawable.equalizer,
                    R.drawable.settings, R.drawable.speaker,
                    R.drawable.thermometer_red, R.drawable.clock, R.drawable.link,
                    R.drawable.camera, 12};
            offIconLayout.setVisibility(View.GONE);
            iconLabel.setText(R.string.icon_desc);
            iconStrings = getResources().getStringArray(R.array.icons);
        }

        Drawable onIconDrawable = component.onIcon;
        // The adapter gets the component's current drawable as well as the resource list, so an
        // image picked earlier can be shown. The selection is restored from the saved index icon1.
        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, onIconDrawable);
        iconAdapter.setDropDownViewResource(R.layout.edit_spinner);
        onIcon.setAdapter(iconAdapter);
        onIcon.setSelection(component.icon1);

        // The listeners read the icons from the spinner's current adapter, so they follow the list
        // that a variable-type handler installs.
        onIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Any position before the last maps to a resource drawable, and its index is
                // stored. The last position opens the gallery, but only once the spinner's tag has
                // been set. The tag is null on the first callback, so the selection restored
                // during layout never launches the picker.
                if (position < adapterView.getCount() - 1) {
                    // The item is cast to Integer, so every adapter installed on this spinner,
                    // including those the variable-type handlers install, must return resource ids
                    // from getItemAtPosition.
                    component.onIcon = ContextCompat.getDrawable(activity, (Integer) adapterView.getItemAtPosition(position));
                    component.icon1 = position;
                } else if (onIcon.getTag() != null) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_ON_ICON);
                    // Only the index is recorded here. The drawable itself is replaced in
                    // onActivityResult once the user actually returns an image.
                    component.icon1 = position;
                }
                // Set after every callback, so from the second selection on, choosing the last
                // entry opens the gallery.
                onIcon.setTag(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Drawable offIconDrawable = component.offIcon;
        ImageArrayAdapter offIconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, offIconDrawable);
        offIconAdapter.setDropDownViewResource(R.layout.edit_spinner);
        offIcon.setAdapter(offIconAdapter);
        offIcon.setSelection(component.icon2);
        offIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Same scheme as the on-icon spinner, using icon2 and RESULT_LOAD_OFF_ICON, so the
                // picked image ends up in component.offIcon.
                if (position < adapterView.getCount() - 1) {
                    component.offIcon = ContextCompat.getDrawable(activity, (Integer) adapterView.getItemAtPosition(position));
                    component.icon2 = position;
                } else if (offIcon.getTag() != null) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_OFF_ICON);
                    component.icon2 = position;
                }
                offIcon.setTag(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Section containers for each layout. For the shared layout, many sections are looked up
        // here and then shown or hidden further down according to type, variable type and radio
        // state.
        if (component.isType("Thermostat")) {
            thermostatSettings = rootView.findViewById(R.id.thermostat_settings_layout);
            extraSensorName = rootView.findViewById(R.id.extra_sensor_name);
        } else if (component.isType("Irrigation Controller")) {
            sprinklerControllerSettings = rootView.findViewById(R.id.sprinklerController_settings_layout);
        } else {
            weatherStationSettings = rootView.findViewById(R.id.weather_station_layout);
            relaySettings = rootView.findViewById(R.id.relay_settings_layout);
            statusSettings = rootView.findViewById(R.id.status_settings_layout);
            variableType = rootView.findViewById(R.id.variable_type);
            valueRange = rootView.findViewById(R.id.value_range);
            buttonCount = rootView.findViewById(R.id.button_count);
            onOffButtonName = rootView.findViewById(R.id.on_off_button_name);
            onButtonName = rootView.findViewById(R.id.on_button_name);
            offButtonName = rootView.findViewById(R.id.off_button_name);
            buttonFunction = rootView.findViewById(R.id.button_function);
            showPulseControl = rootView.findViewById(R.id.show_pulse_control);
            showEventControl = rootView.findViewById(R.id.show_event_control);
            pulseText = rootView.findViewById(R.id.pulse_button_name);
            pulseTime = rootView.findViewById(R.id.pulse_time_setting);
            statusOnText = rootView.findViewById(R.id.status_on_layout);
            statusOffText = rootView.findViewById(R.id.status_off_layout);
            onTextLayout = rootView.findViewById(R.id.on_color_layout);
            offTextLayout = rootView.findViewById(R.id.off_color_layout);
            inputUnits = rootView.findViewById(R.id.input_units);
            showInputCountLayout = rootView.findViewById(R.id.input_count);

            numberbuttons = rootView.findViewById(R.id.numberbuttons);
            dec_buttons = rootView.findViewById(R.id.decbuttons);

            button_one = rootView.findViewById(R.id.button_one);
            button_one_value = rootView.findViewById(R.id.button_one_value);
            button_two = rootView.findViewById(R.id.button_two);
            button_two_value = rootView.findViewById(R.id.button_two_value);
            button_three = rootView.findViewById(R.id.button_three);
            button_three_value = rootView.findViewById(R.id.button_three_value);
            button_four = rootView.findViewById(R.id.button_four);
            button_four_value = rootView.findViewById(R.id.button_four_value);
            button_five = rootView.findViewById(R.id.button_five);
            button_five_value = rootView.findViewById(R.id.button_five_value);
            button_six = rootView.findViewById(R.id.button_six);
            button_six_value = rootView.findViewById(R.id.button_six_value);

        }

        compNameField.setText(component.name);

        // Each thermostat setting has a show/hide radio pair, checked from the same boolean so
        // that exactly one of the pair starts checked. Save reads only the show button of each
        // pair.
        if (component.isType("Thermostat")) {
            heatModeS = rootView.findViewById(R.id.heat_mode_show);
            heatModeH = rootView.findViewById(R.id.heat_mode_hide);
            fanModeS = rootView.findViewById(R.id.fan_mode_show);
            fanModeH = rootView.findViewById(R.id.fan_mode_hide);
            holdS = rootView.findViewById(R.id.hold_show);
            holdH = rootView.findViewById(R.id.hold_hide);
            sevenS = rootView.findViewById(R.id.seven_show);
            sevenH = rootView.findViewById(R.id.seven_hide);
            filterS = rootView.findViewById(R.id.filter_show);
            filterH = rootView.findViewById(R.id.filter_hide);
            todayHLS = rootView.findViewById(R.id.today_settings_show);
            todayHLH = rootView.findViewById(R.id.today_settings_hide);
            yesterdayHLS = rootView.findViewById(R.id.yesterday_show);
            yesterdayHLH = rootView.findViewById(R.id.yesterday_hide);
            extraSensorH = rootView.findViewById(R.id.extra_sensor_hide);
            extraSensorS = rootView.findViewById(R.id.extra_sensor_show);
            extraSensorNameField = rootView.findViewById(R.id.extra_sensor_name_text);

            heatModeS.setChecked(component.showHeatModeSettings);
            heatModeH.setChecked(!component.showHeatModeSettings);
            fanModeS.setChecked(component.showFanModeSettings);
            fanModeH.setChecked(!component.showFanModeSettings);
            holdS.setChecked(component.showHoldSettings);
            holdH.setChecked(!component.showHoldSettings);
            sevenS.setChecked(component.show7DaySettings);
            sevenH.setChecked(!component.show7DaySettings);
            filterS.setChecked(component.showFilterSettings);
            filterH.setChecked(!component.showFilterSettings);
            todayHLS.setChecked(component.showTodayHighLow);
            todayHLH.setChecked(!component.showTodayHighLow);
            yesterdayHLS.setChecked(component.showYesterdayHighLow);
            yesterdayHLH.setChecked(!component.showYesterdayHighLow);
            extraSensorS.setChecked(component.showExtraSensor);
            extraSensorH.setChecked(!component.showExtraSensor);
            // These listeners toggle the sensor-name row as the user clicks. Its visibility when
            // the screen opens comes from the layout, not from showExtraSensor.
            extraSensorS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(extraSensorName);
                }
            });
            extraSensorH.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(extraSensorName);
                }
            });
            extraSensorNameField.setText(component.auxName);

        } else if (component.isType("Irrigation Controller")) {
            // Ten name fields, mapped one to one to station1name through station10name, loaded
            // here and written back on Save.
            station1_text = rootView.findViewById(R.id.station1_text);
            station2_text = rootView.findViewById(R.id.station2_text);
            station3_text = rootView.findViewById(R.id.station3_text);
            station4_text = rootView.findViewById(R.id.station4_text);
            station5_text = rootView.findViewById(R.id.station5_text);
            station6_text = rootView.findViewById(R.id.station6_text);
            station7_text = rootView.findViewById(R.id.station7_text);
            station8_text = rootView.findViewById(R.id.station8_text);
            station9_text = rootView.findViewById(R.id.station9_text);
            station10_text = rootView.findViewById(R.id.station10_text);

            station1_text.setText(component.station1name);
            station2_text.setText(component.station2name);
            station3_text.setText(component.station3name);
            station4_text.setText(component.station4name);
            station5_text.setText(component.station5name);
            station6_text.setText(component.station6name);
            station7_text.setText(component.station7name);
            station8_text.setText(component.station8name);
            station9_text.setText(component.station9name);
            station10_text.setText(component.station10name);
        } else if (component.isType("Weather Station")) {
            show(weatherStationSettings);
            hide(relaySettings);
            hide(variableType);
            hide(statusSettings);
            hide(inputUnits);

            tempUnits = rootView.findViewById(R.id.temp_units_spinner);
            rainUnits = rootView.findViewById(R.id.rain_units_spinner);
            windUnits = rootView.findViewById(R.id.wind_units_spinner);
            pressureUnits = rootView.findViewById(R.id.pressure_units_spinner);

            // The arrays are copied into ArrayLists so indexOf can turn each saved unit string
            // into a spinner position. The saved string must match an array entry exactly to be
            // found. Temperature units are kept in component.units.
            List<String> tempUnitsList = Arrays.asList(getResources().getStringArray(R.array.tempUnits));
            List<String> rainUnitsList = Arrays.asList(getResources().getStringArray(R.array.rainUnits));
            List<String> windUnitsList = Arrays.asList(getResources().getStringArray(R.array.windUnits));
            List<String> pressureUnitsList = Arrays.asList(getResources().getStringArray(R.array.pressureUnits));

            ArrayList<String> updateTempUnitsList = new ArrayList<>(tempUnitsList);
            ArrayList<String> updateRainUnitsList = new ArrayList<>(rainUnitsList);
            ArrayList<String> updateWindUnitsList = new ArrayList<>(windUnitsList);
            ArrayList<String> updatePressureUnitsList = new ArrayList<>(pressureUnitsList);

            ArrayAdapter<String> tempDataAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, updateTempUnitsList);
            tempDataAdapter.setDropDownViewResource(R.layout.edit_spinner);
            tempUnits.setAdapter(tempDataAdapter);
            tempUnits.setSelection(updateTempUnitsList.indexOf(component.units));

            ArrayAdapter<String> rainDataAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, updateRainUnitsList);
            rainDataAdapter.setDropDownViewResource(R.layout.edit_spinner);
            rainUnits.setAdapter(rainDataAdapter);
            rainUnits.setSelection(updateRainUnitsList.indexOf(component.rainUnits));

            ArrayAdapter<String> windDataAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, updateWindUnitsList);
            windDataAdapter.setDropDownViewResource(R.layout.edit_spinner);
            windUnits.setAdapter(windDataAdapter);
            windUnits.setSelection(updateWindUnitsList.indexOf(component.windUnits));

            ArrayAdapter<String> pressureDataAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, updatePressureUnitsList);
            pressureDataAdapter.setDropDownViewResource(R.layout.edit_spinner);
            pressureUnits.setAdapter(pressureDataAdapter);
            pressureUnits.setSelection(updatePressureUnitsList.indexOf(component.pressureUnits));

        } else {
            // For relay-like types every widget of the relay and variable sections is looked up
            // here. The listeners below and Save use them without null checks, so Save guards them
            // with the same type list.
            if (component.isType("Relay")
                    || component.isType("Digital I/O")
                    || component.isType("External Variable")
                    || component.isType("Register")
                    || component.isType("Analog Output")) {
                relayPulseTextField = rootView.findViewById(R.id.pulse_button_name_text);
                onOffButtonNameField = rootView.findViewById(R.id.on_off_button_name_text);
                onButtonNameField = rootView.findViewById(R.id.on_button_name_text);
                offButtonNameField = rootView.findViewById(R.id.off_button_name_text);
                pulseTimeField = rootView.findViewById(R.id.pulse_time_setting_text);

                variableTypeOnOff = rootView.findViewById(R.id.variable_type_on_off);
                variableTypeUpDown = rootView.findViewById(R.id.variable_type_up_down);
                variableTypeStatus = rootView.findViewById(R.id.variable_type_status);
                variableTypeSlider = rootView.findViewById(R.id.variable_type_slider);
                variableTypeButtons = rootView.findViewById(R.id.variable_type_buttons);

                min = rootView.findViewById(R.id.min_slide);
                max = rootView.findViewById(R.id.max_slide);

                onOffButtonsZero = rootView.findViewById(R.id.button_count_0);
                onOffButtonsOne = rootView.findViewById(R.id.button_count_1);
                onOffButtonsTwo = rootView.findViewById(R.id.button_count_2);

                buttonFunctionOnOff = rootView.findViewById(R.id.button_function_0);
                buttonFunctionOff = rootView.findViewById(R.id.button_function_1);
                buttonFunctionOn = rootView.findViewById(R.id.button_function_2);

                pulseButtonS = rootView.findViewById(R.id.pulse_show);
                pulseButtonH = rootView.findViewById(R.id.pulse_hide);

                showEvents = rootView.findViewById(R.id.show_events);
                hideEvents = rootView.findViewById(R.id.hide_events);

                numberbuttons_one = rootView.findViewById(R.id.numberbuttons_one);
                numberbuttons_two = rootView.findViewById(R.id.numberbuttons_two);
                numberbuttons_three = rootView.findViewById(R.id.numberbuttons_three);
                numberbuttons_four = rootView.findViewById(R.id.numberbuttons_four);
                numberbuttons_five = rootView.findViewById(R.id.numberbuttons_five);
                numberbuttons_six = rootView.findViewById(R.id.numberbuttons_six);
                button_dec_zero = rootView.findViewById(R.id.decbuttons_zero);
                button_dec_one = rootView.findViewById(R.id.decbuttons_one);
                button_dec_two = rootView.findViewById(R.id.decbuttons_two);
                button_dec_three = rootView.findViewById(R.id.decbuttons_three);

                button_one_text =  rootView.findViewById(R.id.button_one_text);
                button_one_value_text =  rootView.findViewById(R.id.button_one_value_text);
                button_two_text =  rootView.findViewById(R.id.button_two_text);
                button_two_value_text =  rootView.findViewById(R.id.button_two_value_text);
                button_three_text =  rootView.findViewById(R.id.button_three_text);
                button_three_value_text =  rootView.findViewById(R.id.button_three_value_text);
                button_four_text =  rootView.findViewById(R.id.button_four_text);
                button_four_value_text =  rootView.findViewById(R.id.button_four_value_text);
                button_five_text =  rootView.findViewById(R.id.button_five_text);
                button_five_value_text =  rootView.findViewById(R.id.button_five_value_text);
                button_six_text =  rootView.findViewById(R.id.button_six_text);
                button_six_value_text =  rootView.findViewById(R.id.button_six_value_text);

                // A station1name equal to "Station 1" is treated as having no saved button setup,
                // and six default labels and values are filled in. Otherwise the stored labels and
                // values are loaded from the shared station and text fields.
                if (component.station1name.equals("Station 1")) {
                    button_one_text.setText("On");
                    button_one_value_text.setText("1.00");
                    button_two_text.setText("Off");
                    button_two_value_text.setText("0.00");
                    button_three_text.setText("Pulse");
                    button_three_value_text.setText("2.00");
                    button_four_text.setText("Toggle");
                    button_four_value_text.setText("5.00");
                    button_five_text.setText("Other 1");
                    button_five_value_text.setText("3.00");
                    button_six_text.setText("Other 2");
                    button_six_value_text.setText("4.00");

                } else {
                    try {
                        button_one_text.setText(component.station1name);
                        button_two_text.setText(component.station3name);
                        button_three_text.setText(component.station5name);
                        button_four_text.setText(component.station7name);
                        button_five_text.setText(component.station9name);
                        button_six_text.setText(component.ONText);

                        // Values go through setDP with buttonCount as the number of decimals;
                        // station2name "1.5" with buttonCount 2, for example, shows "1.50". An
                        // exception is printed, and any fields not yet set keep their layout text.
                        button_one_value_text.setText(setDP(component.station2name, component.buttonCount));
                        button_two_value_text.setText(setDP(component.station4name, component.buttonCount));
                        button_three_value_text.setText(setDP(component.station6name, component.buttonCount));
                        button_four_value_text.setText(setDP(component.station8name, component.buttonCount));
                        button_five_value_text.setText(setDP(component.station10name, component.buttonCount));
                        button_six_value_text.setText(setDP(component.OFFText, component.buttonCount));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sets hasEvents when the device's type matches any entry of R.array.eventDevices.
                // The event row starts hidden either way and is shown again only by the On/Off
                // variable-type handler.
                for(String device: getResources().getStringArray(R.array.eventDevices)) {
                    if (component.device.isType(device)) {
                        hasEvents = true;
                    }
                }
                hide(showEventControl);


                // The buttons-mode rows start hidden here and are shown again only below, for
                // variable type 4.
                hide(numberbuttons);
                hide(dec_buttons);

                hide(button_one);
                hide(button_one_value);
                hide(button_two);
                hide(button_two_value);
                hide(button_three);
                hide(button_three_value);
                hide(button_four);
                hide(button_four_value);
                hide(button_five);
                hide(button_five_value);
                hide(button_six);
                hide(button_six_value);

                // min 0 to 5 checks the matching radio, from one to six buttons. A min outside
                // that range leaves every button-count radio unchecked.
                if(component.min == 0) {
                    numberbuttons_one.setChecked(true);
                }
                if(component.min == 1) {
                    numberbuttons_two.setChecked(true);
                }
                if(component.min == 2) {
                    numberbuttons_three.setChecked(true);
                }
                if(component.min == 3) {
                    numberbuttons_four.setChecked(true);
                }
                if(component.min == 4) {
                    numberbuttons_five.setChecked(true);
                }
                if(component.min == 5) {
                    numberbuttons_six.setChecked(true);
                }

                // buttonCount 0 to 3 checks the matching decimals radio. Outside buttons mode the
                // same field holds the on/off button count, so these radios start from that
                // number.
                if(component.buttonCount == 0) {
                    button_dec_zero.setChecked(true);
                }
                if(component.buttonCount == 1) {
                    button_dec_one.setChecked(true);
                }
                if(component.buttonCount == 2) {
                    button_dec_two.setChecked(true);
                }
                if(component.buttonCount == 3) {
                    button_dec_three.setChecked(true);
                }

                // Only External Variable, Register and Analog Output have a variable type. For
                // Relay and Digital I/O the type chooser, the value range and the decimals rows
                // are hidden.
                if (!(component.isType("External Variable")
                        || component.isType("Register")
                        || component.isType("Analog Output"))) {
                    hide(variableType);
                    hide(valueRange);
                    hide(dec_buttons);
                } else {
                    relaySettingsHeading.setText(getResources().getText(R.string.variable_settings));

                    // Written as plain integers using the default locale. Save reads them back
                    // with Integer.parseInt and keeps the old value if parsing fails.
                    min.setText(String.format(Locale.getDefault(), "%d", component.min));
                    max.setText(String.format(Locale.getDefault(), "%d", component.max));

                    // Analog Output cannot be switched to On/Off, so that choice is hidden for it.
                    if (component.isType("Analog Output")) {
                        hide(variableTypeOnOff);
                    }

                    // The variable types are 0 On/Off, 1 Up/Down, 2 Slider, 3 Status and 4
                    // Buttons. Only 1 and 2 keep the min/max range visible. Types 1 to 4 replace
                    // the relay button controls with a status section that shows a single on-text
                    // colour.
                    if (component.variableType == 0) {
                        variableTypeOnOff.setChecked(true);
                        hide(valueRange);
                    } else if (component.variableType == 1) {
                        variableTypeUpDown.setChecked(true);
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(showEventControl);
                    } else if (component.variableType == 2) {
                        variableTypeSlider.setChecked(true);
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(showEventControl);
                    } else if (component.variableType == 3) {
                        variableTypeStatus.setChecked(true);
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(valueRange);
                        hide(showEventControl);
                    } else if (component.variableType == 4) {
                        variableTypeButtons.setChecked(true);
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(valueRange);
                        hide(showEventControl);

                        show(numberbuttons);
                        show(dec_buttons);

                        // Because min holds the button count minus one, min 2 shows rows one to
                        // three. The last test uses == rather than >= since 5 is the highest
                        // value.
                        if(component.min >= 0 ) {
                            show(button_one);
                            show(button_one_value);
                        }
                        if(component.min >= 1 ) {
                            show(button_two);
                            show(button_two_value);
                        }
                        if(component.min >= 2 ) {
                            show(button_three);
                            show(button_three_value);
                        }
                        if(component.min >= 3 ) {
                            show(button_four);
                            show(button_four_value);
                        }
                        if(component.min >= 4 ) {
                            show(button_five);
                            show(button_five_value);
                        }
                        if(component.min == 5 ) {
                            show(button_six);
                            show(button_six_value);
                        }
                    }
                    // Pulse controls are hidden for every component that has a variable type,
                    // whatever that type is.
                    hide(pulseTime);
                    hide(pulseText);
                    hide(showPulseControl);
                }

                // Lock functions never offer the pulse controls; Save also forces showPulse to
                // false for them.
                if (component.function.equals("Lock")) {
                    hide(pulseTime);
                    hide(pulseText);
                    hide(showPulseControl);
                }

                // On/Off restores the relay button controls and the relay icon list. buttonCount
                // is capped at 2 because buttons mode may have left a decimals value of 3 there,
                // and this mode offers only 0 to 2 buttons; 3, for example, becomes 2.
                variableTypeOnOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(buttonCount);
                        show(offIconLayout);
                        iconLabel.setText(R.string.on_icon);
                        show(statusSettings);
                        if (hasEvents) {
                            show(showEventControl);
                        } else {
                            hide(showEventControl);
                        }
                        hide(valueRange);
                        if (component.buttonCount > 2) {
                            component.buttonCount = 2;
                        }

                        // showStatusS and statusOnTextField are looked up further down in this
                        // method. They are not null by the time this runs, because all five
                        // relay-like types are also in the status type list.
                        if (showStatusS.isChecked()) {
                            show(statusOnText);
                            show(statusOffText);
                            show(offTextLayout);
                        }

                        // buttonCount 1 shows the single button name and its function choice; any
                        // other value shows separate on and off button names.
                        if (component.buttonCount == 1) {
                            show(onOffButtonName);
                            show(buttonFunction);
                        } else {
                            show(onButtonName);
                            show(offButtonName);
                        }

                        hide(numberbuttons);
                        hide(dec_buttons);

                        hide(button_one);
                        hide(button_one_value);
                        hide(button_two);
                        hide(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);

                        // When coming from a numeric type, the status texts return to "On" and
                        // "Off" and both icon indices are cleared, so the next block then picks
                        // the default pair at positions 2 and 3.
                        if (component.variableType > 0) {
                            statusOnTextField.setText("On");
                            statusOffTextField.setText("Off");
                            component.icon1 = 0;
                            component.icon2 = 0;
                        }
                        component.variableType = 0;

                        Integer[] icons = {R.drawable.green_button, R.drawable.red_button, R.drawable.on_button,
                                R.drawable.off_button, R.drawable.lightbulb_on, R.drawable.lightbulb_off,
                                R.drawable.lightbulbon, R.drawable.lightbulboff, R.drawable.lock_open,
                                R.drawable.lock_closed, R.drawable.unlocked, R.drawable.locked,
                                R.drawable.bell_ringing, R.drawable.bell, R.drawable.switch_on, R.drawable.switch_off,
                                R.drawable.irrigation_on, R.drawable.irrigation_off, 19};
                        String[] iconStrings = getResources().getStringArray(R.array.relayIcons);
                        if (component.icon1 == 0 && component.icon2 == 0) {
                            component.onIcon = ContextCompat.getDrawable(activity, icons[2]);
                            component.offIcon = ContextCompat.getDrawable(activity, icons[3]);
                            component.icon1 = 2;
                            component.icon2 = 3;
                        }
                        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, component.onIcon);
                        onIcon.setAdapter(iconAdapter);
                        ImageArrayAdapter iconAdapter2 = new ImageArrayAdapter(activity, icons, iconStrings, component.offIcon);
                        offIcon.setAdapter(iconAdapter2);

                        // Whatever icons were chosen before, this click ends with positions 2 and
                        // 3 selected and their drawables stored on the component.
                        onIcon.setSelection(2);
                        offIcon.setSelection(3);
                        component.onIcon = ContextCompat.getDrawable(activity, icons[2]);
                        component.offIcon = ContextCompat.getDrawable(activity, icons[3]);
                    }
                });
                // Up/Down shows the min/max range and a single icon, and hides the relay buttons,
                // the event control and the buttons-mode rows.
                variableTypeUpDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        hide(showEventControl);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        show(valueRange);
                        hide(numberbuttons);
                        hide(dec_buttons);

                        hide(button_one);
                        hide(button_one_value);
                        hide(button_two);
                        hide(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);

                        // If the screen opened in buttons mode with min above 0, that min was a
                        // button count, so the field is reset to "0" before Save can store it as a
                        // range minimum. For example, variableTypeOld 4 with minOld 3 gives "0".
                        if (minOld > 0 && variableTypeOld == 4) {
                            min.setText("0");
                        }
                        component.variableType = 1;

                        Integer[] icons = {R.drawable.ekg, R.drawable.chart,
                                R.drawable.chart_bar, R.drawable.gears, R.drawable.equalizer,
                                R.drawable.settings, R.drawable.speaker,
                                R.drawable.thermometer_red, R.drawable.clock, R.drawable.link, R.drawable.camera,
                                12};
                        offIconLayout.setVisibility(View.GONE);
                        iconLabel.setText(R.string.icon_desc);
                        String[] iconStrings = getResources().getStringArray(R.array.icons);
                        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, component.onIcon);
                        onIcon.setAdapter(iconAdapter);
                        // The stored drawable is set to the first generic icon, whatever the
                        // spinner now shows.
                        component.onIcon = ContextCompat.getDrawable(activity, icons[0]);
                    }
                });
                // Slider builds the same layout as Up/Down, including the min reset and the
                // generic icon list, but records variable type 2.
                variableTypeSlider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        hide(showEventControl);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        show(valueRange);
                        hide(numberbuttons);
                        hide(dec_buttons);

                        hide(button_one);
                        hide(button_one_value);
                        hide(button_two);
                        hide(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);

                        if (minOld > 0 && variableTypeOld == 4) {
                            min.setText("0");
                        }
                        component.variableType = 2;

                        Integer[] icons = {R.drawable.ekg, R.drawable.chart,
                                R.drawable.chart_bar, R.drawable.gears, R.drawable.equalizer,
                                R.drawable.settings, R.drawable.speaker,
                                R.drawable.thermometer_red, R.drawable.clock, R.drawable.link, R.drawable.camera, 12};
                        offIconLayout.setVisibility(View.GONE);
                        iconLabel.setText(R.string.icon_desc);
                        String[] iconStrings = getResources().getStringArray(R.array.icons);
                        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, component.onIcon);
                        onIcon.setAdapter(iconAdapter);
                        component.onIcon = ContextCompat.getDrawable(activity, icons[0]);
                    }
                });
                // Status hides the range as well as the relay controls, and forces the icon
                // spinner and drawable to the first generic icon.
                variableTypeStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        hide(showEventControl);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(valueRange);
                        hide(numberbuttons);
                        hide(dec_buttons);

                        hide(button_one);
                        hide(button_one_value);
                        hide(button_two);
                        hide(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);

                        component.variableType = 3;

                        Integer[] icons = {R.drawable.ekg, R.drawable.chart,
                                R.drawable.chart_bar, R.drawable.gears, R.drawable.equalizer,
                                R.drawable.settings, R.drawable.speaker,
                                R.drawable.thermometer_red, R.drawable.clock, R.drawable.link, R.drawable.camera, 12};
                        offIconLayout.setVisibility(View.GONE);
                        iconLabel.setText(R.string.icon_desc);
                        String[] iconStrings = getResources().getStringArray(R.array.icons);
                        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, component.onIcon);
                        onIcon.setAdapter(iconAdapter);
                        onIcon.setSelection(0);
                        component.onIcon = ContextCompat.getDrawable(activity, icons[0]);
                    }
                });

                // Buttons mode shows the button-count and decimals rows, plus one label/value row
                // pair for each button that the current min allows.
                variableTypeButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(buttonCount);
                        hide(onOffButtonName);
                        hide(buttonFunction);
                        hide(onButtonName);
                        hide(offButtonName);
                        hide(showEventControl);
                        show(statusSettings);
                        hide(statusOnText);
                        hide(statusOffText);
                        show(onTextLayout);
                        hide(offTextLayout);
                        hide(valueRange);
                        hide(inputUnits);
                        show(numberbuttons);
                        show(dec_buttons);

                        // min holds the number of buttons minus one
                        if(component.min >= 0 ) {
                            show(button_one);
                            show(button_one_value);
                        }
                        if(component.min >= 1 ) {
                            show(button_two);
                            show(button_two_value);
                        }
                        if(component.min >= 2 ) {
                            show(button_three);
                            show(button_three_value);
                        }
                        if(component.min >= 3 ) {
                            show(button_four);
                            show(button_four_value);
                        }
                        if(component.min >= 4 ) {
                            show(button_five);
                            show(button_five_value);
                        }
                        if(component.min == 5 ) {
                            show(button_six);
                            show(button_six_value);
                        }

                        // ONText and OFFText also store the sixth button's label and value. So
                        // when switching in from a lower type, the status fields are seeded with
                        // the sixth button's defaults, "Other 2" and "4".
                        if (component.variableType < 4) {
                            statusOnTextField.setText("Other 2");
                            statusOffTextField.setText("4");
                        }
                        component.variableType = 4;

                        Integer[] icons = {R.drawable.ekg, R.drawable.chart,
                                R.drawable.chart_bar, R.drawable.gears, R.drawable.equalizer,
                                R.drawable.settings, R.drawable.speaker,
                                R.drawable.thermometer_red, R.drawable.clock, R.drawable.link, R.drawable.camera, 12};
                        offIconLayout.setVisibility(View.GONE);
                        iconLabel.setText(R.string.icon_desc);
                        String[] iconStrings = getResources().getStringArray(R.array.icons);
                        ImageArrayAdapter iconAdapter = new ImageArrayAdapter(activity, icons, iconStrings, component.onIcon);
                        onIcon.setAdapter(iconAdapter);
                        onIcon.setSelection(0);

                        component.onIcon = ContextCompat.getDrawable(activity, icons[0]);
                        // Matches the spinner selection set just above, so icon1 and the drawable
                        // agree.
                        component.icon1 = 0;
                    }
                });

                // Each button-count radio writes min as the count minus one and shows exactly that
                // many label/value row pairs, hiding the rest; "two", for example, stores 1 and
                // shows rows one and two.
                numberbuttons_one.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 0;
                        show(button_one);
                        show(button_one_value);
                        hide(button_two);
                        hide(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);
                    }
                });

                numberbuttons_two.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 1;
                        show(button_one);
                        show(button_one_value);
                        show(button_two);
                        show(button_two_value);
                        hide(button_three);
                        hide(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);
                    }
                });

                numberbuttons_three.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 2;
                        show(button_one);
                        show(button_one_value);
                        show(button_two);
                        show(button_two_value);
                        show(button_three);
                        show(button_three_value);
                        hide(button_four);
                        hide(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);
                    }
                });

                numberbuttons_four.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 3;
                        show(button_one);
                        show(button_one_value);
                        show(button_two);
                        show(button_two_value);
                        show(button_three);
                        show(button_three_value);
                        show(button_four);
                        show(button_four_value);
                        hide(button_five);
                        hide(button_five_value);
                        hide(button_six);
                        hide(button_six_value);
                    }
                });

                numberbuttons_five.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 4;
                        show(button_one);
                        show(button_one_value);
                        show(button_two);
                        show(button_two_value);
                        show(button_three);
                        show(button_three_value);
                        show(button_four);
                        show(button_four_value);
                        show(button_five);
                        show(button_five_value);
                        hide(button_six);
                        hide(button_six_value);
                    }
                });

                numberbuttons_six.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        component.min = 5;
                        show(button_one);
                        show(button_one_value);
                        show(button_two);
                        show(button_two_value);
                        show(button_three);
                        show(button_three_value);
                        show(button_four);
                        show(button_four_value);
                        show(button_five);
                        show(button_five_value);
                        show(button_six);
                        show(button_six_value);

                        // Choosing six buttons resets the sixth label and value to "Other 2" and
                        // "4.00", replacing whatever they held before.
                        button_six_text.setText("Other 2");
                        button_six_value_text.setText("4.00");

                    }
                });

                // Rounds all six values to whole numbers using String.format's half-up rounding:
                // "1.50" becomes "2" and unparsable text becomes "0". It then records 0 decimals
                // in buttonCount, which Save reads.
                button_dec_zero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button_one_value_text.setText(String.format("%.0f", string2double(button_one_value_text.getText().toString())));
                        button_two_value_text.setText(String.format("%.0f", string2double(button_two_value_text.getText().toString())));
                        button_three_value_text.setText(String.format("%.0f", string2double(button_three_value_text.getText().toString())));
                        button_four_value_text.setText(String.format("%.0f", string2double(button_four_value_text.getText().toString())));
                        button_five_value_text.setText(String.format("%.0f", string2double(button_five_value_text.getText().toString())));
                        button_six_value_text.setText(String.format("%.0f", string2double(button_six_value_text.getText().toString())));
                        component.buttonCount=0;

                    }
                });

                // One decimal place; "2", for example, becomes "2.0". String.format uses the
                // default locale and may write a comma, which string2double reads back as a
                // decimal point.
                button_dec_one.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button_one_value_text.setText(String.format("%.1f", string2double(button_one_value_text.getText().toString())));
                        button_two_value_text.setText(String.format("%.1f", string2double(button_two_value_text.getText().toString())));
                        button_three_value_text.setText(String.format("%.1f", string2double(button_three_value_text.getText().toString())));
                        button_four_value_text.setText(String.format("%.1f", string2double(button_four_value_text.getText().toString())));
                        button_five_value_text.setText(String.format("%.1f", string2double(button_five_value_text.getText().toString())));
                        button_six_value_text.setText(String.format("%.1f", string2double(button_six_value_text.getText().toString())));
                        component.buttonCount=1;
                    }
                });

                // Two decimal places; "1.5", for example, becomes "1.50", and buttonCount records
                // 2.
                button_dec_two.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button_one_value_text.setText(String.format("%.2f", string2double(button_one_value_text.getText().toString())));
                        button_two_value_text.setText(String.format("%.2f", string2double(button_two_value_text.getText().toString())));
                        button_three_value_text.setText(String.format("%.2f", string2double(button_three_value_text.getText().toString())));
                        button_four_value_text.setText(String.format("%.2f", string2double(button_four_value_text.getText().toString())));
                        button_five_value_text.setText(String.format("%.2f", string2double(button_five_value_text.getText().toString())));
                        button_six_value_text.setText(String.format("%.2f", string2double(button_six_value_text.getText().toString())));
                        component.buttonCount=2;
                    }
                });

                // Three decimal places; "0.00", for example, becomes "0.000", and buttonCount
                // records 3.
                button_dec_three.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button_one_value_text.setText(String.format("%.3f", string2double(button_one_value_text.getText().toString())));
                        button_two_value_text.setText(String.format("%.3f", string2double(button_two_value_text.getText().toString())));
                        button_three_value_text.setText(String.format("%.3f", string2double(button_three_value_text.getText().toString())));
                        button_four_value_text.setText(String.format("%.3f", string2double(button_four_value_text.getText().toString())));
                        button_five_value_text.setText(String.format("%.3f", string2double(button_five_value_text.getText().toString())));
                        button_six_value_text.setText(String.format("%.3f", string2double(button_six_value_text.getText().toString())));
                        component.buttonCount=3;
                    }
                });

                // These three handlers only change which name rows are visible. Save works out
                // buttonCount from whichever of the three radios is checked.
                onOffButtonsZero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(onOffButtonName);
                        hide(onButtonName);
                        hide(offButtonName);
                        hide(buttonFunction);
                    }
                });

                onOffButtonsOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(onOffButtonName);
                        hide(onButtonName);
                        hide(offButtonName);
                        show(buttonFunction);
                    }
                });

                onOffButtonsTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(onOffButtonName);
                        show(onButtonName);
                        show(offButtonName);
                        hide(buttonFunction);
                    }
                });

                // The show and hide radios toggle the pulse name and time rows. Save reads
                // showPulse from the show radio.
                pulseButtonS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(pulseText);
                        show(pulseTime);
                    }
                });

                pulseButtonH.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(pulseText);
                        hide(pulseTime);
                    }
                });

                if (component.showEvents) {
                    showEvents.setChecked(true);
                } else {
                    hideEvents.setChecked(true);
                }

                onOffButtonNameField.setText(component.onOffButtonName);
                onButtonNameField.setText(component.onButtonName);
                offButtonNameField.setText(component.offButtonName);

                if (component.buttonFunction == 0) {
                    buttonFunctionOnOff.setChecked(true);
                } else if (component.buttonFunction == 1) {
                    buttonFunctionOff.setChecked(true);
                } else {
                    buttonFunctionOn.setChecked(true);
                }

                pulseTimeField.setText(String.valueOf(component.pulseTime));
                // Runs both when the field gains focus and when it loses it. Values above 86400
                // are replaced with the max_pulse string, and negative values with "0". Text that
                // does not parse, including an empty field, also becomes "0"; "-5", for example,
                // becomes "0".
                pulseTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            double pt = Double.parseDouble(pulseTimeField.getText().toString());
                            if (pt > 86400) {
                                pulseTimeField.setText(R.string.max_pulse);
                            } else if (pt < 0) {
                                pulseTimeField.setText("0");
                            }
                        } catch (Exception e) {
                            pulseTimeField.setText("0");
                        }
                    }
                });

                relayPulseTextField.setText(component.pulseButtonName);

                // Sets the radio and the row visibility from buttonCount. Any value above 1 checks
                // the two-button radio.
                if (component.buttonCount == 0) {
                    onOffButtonsZero.setChecked(true);
                    hide(onOffButtonName);
                    hide(onButtonName);
                    hide(offButtonName);
                    hide(buttonFunction);
                } else if (component.buttonCount == 1) {
                    onOffButtonsOne.setChecked(true);
                    hide(onButtonName);
                    hide(offButtonName);
                    show(buttonFunction);
                } else {
                    onOffButtonsTwo.setChecked(true);
                    hide(onOffButtonName);
                    hide(buttonFunction);
                }

                // When pulse is off, the pulse name and time rows start hidden; otherwise they
                // keep the layout's visibility.
                if (component.showPulse) {
                    pulseButtonS.setChecked(true);
                } else {
                    pulseButtonH.setChecked(true);
                    hide(pulseText);
                    hide(pulseTime);
                }

            }

            // Types that have a status display. statusOnTextField, showStatusS and the colour
            // swatches, which the listeners above and Save use, are looked up only inside this
            // branch.
            if (component.isType("Relay")
                    || component.isType("Digital I/O")
                    || component.isType("Input")
                    || component.isType("Analog Input")
                    || component.isType("Digital Temperature Sensor")
                    || component.isType("Counter")
                    || component.isType("Supply Voltage")
                    || component.isType("External Variable")
                    || component.isType("Analog Output")
                    || component.isType("Thermocouple")
                    || component.isType("Input High Time")
                    || component.isType("Input On Time")
                    || component.isType("Register")
                    || component.isType("Frequency Input")
                    || component.isType("Temperature/Humidity Sensor")
                    ) {
                statusOnTextField = rootView.findViewById(R.id.status_on_text_text);
                statusOffTextField = rootView.findViewById(R.id.status_off_text_text);

                onTextColor = rootView.findViewById(R.id.on_color);
                offTextColor = rootView.findViewById(R.id.off_color);

                showStatusS = rootView.findViewById(R.id.status_show);
                showStatusH = rootView.findViewById(R.id.status_hide);

                if(component.isType("Analog Input")) {
                    show(statusSettings);
                }

                // For External Variable, Register or Analog Output in variable types 1 to 4, only
                // the on-text colour row is shown and the on-text row is hidden. Other types show
                // both status texts and both colour rows before the sensor overrides below.
                showStatusS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!((component.isType("External Variable")
                                || component.isType("Register")
                                || component.isType("Analog Output"))
                                && (component.variableType == 1
                                || component.variableType == 2
                                || component.variableType == 3
                                || component.variableType == 4))) {
                            show(statusOnText);
                            show(statusOffText);
                            show(onTextLayout);
                            show(offTextLayout);
                        } else {
                            hide(statusOnText);
                            show(onTextLayout);
                        }

                        // Overrides for numeric sensors
                        if (  component.isType("Supply Voltage")
                           || component.isType("Analog Input")
                           || component.isType("Frequency Input")
                           || component.isType("Temperature/Humidity Sensor")
                           ) {
                            hide(statusOnText);
                            hide(statusOffText);
                            show(onTextLayout);
                            hide(offTextLayout);
                        }
                    }
                });

                // Hiding status hides both text rows and both colour rows, whatever the type.
                showStatusH.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide(statusOnText);
                        hide(statusOffText);
                        hide(onTextLayout);
                        hide(offTextLayout);
                    }
                });

                statusOnTextField.setText(component.ONText);
                statusOffTextField.setText(component.OFFText);
                // These sensor types always show the status section, but only with the on-text
                // colour and without on/off texts.
                if (component.isType("Supply Voltage")
                 || component.isType("Frequency Input")
                 || component.isType("Temperature/Humidity Sensor")
                 || component.isType("Digital Temperature Sensor")
                 ) {
                    show(statusSettings);
                    hide(statusOnText);
                    hide(statusOffText);
                    show(onTextLayout);
                    hide(offTextLayout);
                }

                // With status off, the texts and the on colour start hidden, but offTextLayout
                // keeps the visibility set above.
                if (component.showStatus) {
                    showStatusS.setChecked(true);
                } else {
                    showStatusH.setChecked(true);
                    hide(statusOnText);
                    hide(statusOffText);
                    hide(onTextLayout);
                }

                // ChooseTextColorActivity gets "ON/OFF" set to true for the on-text colour and
                // false for the off-text colour. The chosen colour reaches the swatch through
                // onStart.
                onTextColor.setBackgroundColor(component.onTextColor);
                onTextColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ChooseTextColorActivity.class);
                        intent.putExtra("ON/OFF", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                });
                offTextColor.setBackgroundColor(component.offTextColor);
                offTextColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ChooseTextColorActivity.class);
                        intent.putExtra("ON/OFF", false);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                });

                // hasHistory becomes true for the first entry of R.array.logDevices that matches
                // the device type; the history radios are looked up and set only in that case.
                for (String device : getResources().getStringArray(R.array.logDevices)) {
                    if (component.device.isType(device)) {
                        hasHistory = true;
                        break;
                    }
                }
                if (hasHistory) {
                    showHistoryButton = rootView.findViewById(R.id.show_history_layout);
                    show(showHistoryButton);
                    historyS = rootView.findViewById(R.id.history_button_show);
                    historyH = rootView.findViewById(R.id.history_button_hide);
                    if (component.showHistoryButton()) {
                        historyS.setChecked(true);
                    } else {
                        historyH.setChecked(true);
                    }
                }


                // These numeric types hide the whole status section, overriding the status setup
                // above; Analog Input does so only when it is not in analog-digital mode.
                if ( ( component.isType("Analog Input") && ! component.isAnalogDigital() )
                     || component.isType("Counter")
                     || component.isType("Thermocouple")
                     || component.isType("Input High Time")
                     || component.isType("Input On Time")
                     ) {
                    hide(statusSettings);
                }

            } else {
                // Types outside the status list have no status section, and their status widget
                // fields stay null.
                hide(statusSettings);
            }

            // Which components can show input counts depends on the device. On X-332 only
            // components above 16 qualify; on devices whose type starts with "X-4", only those
            // below 5. On a Five-Input Module all qualify, and on other listed devices only those
            // below 3. Component 2, for example, qualifies on a generic listed device but not on
            // an X-332. Only the first matching entry is checked.
            if (component.isType("Input")
                    || component.isType("Digital I/O")) {
                for (String device : getResources().getStringArray(R.array.inputCountDevices)) {
                    if (component.device.isType(device)) {
                        if (component.device.isType("X-332")) {
                            if (component.componentNumber > 16) {
                                hasInputCount = true;
                            }
                        } else if (component.device.type.startsWith("X-4")) {
                            if (component.componentNumber < 5) {
                                hasInputCount = true;
                            }
                        } else if (component.device.isType("Five-Input Module")) {
                            hasInputCount = true;
                        } else {
                            if (component.componentNumber < 3) {
                                hasInputCount = true;
                            }
                        }
                        break;
                    }
                }
                // WebSwitch and WebSwitch Plus devices never show input counts, whatever the
                // device list says.
                if (component.device.isType("WebSwitch") || component.device.isType("WebSwitch Plus")) {
                    hasInputCount = false;
                    showInputCountLayout.setVisibility(View.GONE);
                }
                if (hasInputCount) {
                    showInputCountLayout.setVisibility(View.VISIBLE);
                    inputCountS = rootView.findViewById(R.id.show_input_count);
                    inputCountH = rootView.findViewById(R.id.hide_input_count);
                    if (component.showInputCount) {
                        inputCountS.setChecked(true);
                    } else {
                        inputCountH.setChecked(true);
                    }

                    if (component.device.type.startsWith("X-4")
                            && inputCountS.isChecked()) {
                        offButtonName = rootView.findViewById(R.id.off_button_name);
                        onOffButtonName = rootView.findViewById(R.id.on_off_button_name);
                        buttonFunctionOff = rootView.findViewById(R.id.button_function_1);
                    }

                    // A Digital I/O set up as an output hides the count row; update() shows it
                    // again once the component becomes an input.
                    if (component.isType("Digital I/O")
                            && !component.isDigitalInput()) {
                        hide(showInputCountLayout);
                    }
                }
            }

            //Handle units
            if (component.isType("Frequency Input")
                    || component.isType("Analog Input")
                    || component.isType("Temperature/Humidity Sensor")
                    || component.isType("Digital Temperature Sensor")
                    || component.device.type.startsWith("X-320M") && !component.isType("device")
                    || component.isType("Counter")
                    || component.isType("Supply Voltage")
                    || component.isType("External Variable")
                    || component.isType("Thermocouple")
                    || component.isType("Input High Time")
                    || component.isType("Input On Time")
                    || component.isType("Register")
                    || component.isType("Analog Output")) {
                // Because && binds tighter than ||, the X-320M clause in the condition above means
                // "device type starts with X-320M and the component is not of type device"; the
                // other clauses stand alone. The units field gets a fixed width of 300 pixels and
                // is hidden again in analog-digital mode.
                show(inputUnits);
                inputUnitsField = (EditText) rootView.findViewById(R.id.input_units_text);
                inputUnitsField.setText(component.units);
                inputUnitsField.setWidth(300);
                if (component.isAnalogDigital()) {
                    hide(inputUnits);
                }
            } else {
                hide(inputUnits);
            }
            // This test uses the function rather than the type, and hides units for External
            // Variable and Register after the type test above showed them. The field is still
            // looked up and is still read on Save.
            if (component.function.equals("External Variable")
                    || component.function.equals("Register")) {
                hide(inputUnits);
            }
        }

        // The title uses the name as it was when the screen opened; renaming updates
        // component.name only on Save.
        activity.setTitle("Edit " + component.name);


        // The first run is posted at once. Each run refreshes the device, calls update() and
        // schedules the next run 3000 ms later, so the loop keeps going until onDestroy removes
        // it.
        if (component.isType("Analog Input") || component.isType("Digital I/O")) {
            refreshHandler = new Handler();
            refresh = new Runnable() {
                @Override
                public void run() {
                    component.device.updateX320();
                    update();
                    refreshHandler.postDelayed(refresh, 3000);
                }
            };
            refreshHandler.post(refresh);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs when the screen returns from the colour activities, so the swatches show the
        // colours those activities wrote to the component. The text-colour swatches exist only for
        // status types, hence the null checks.
        compColor.setBackgroundColor(component.compColor);
        if(onTextColor != null) onTextColor.setBackgroundColor(component.onTextColor);
        if(offTextColor != null) offTextColor.setBackgroundColor(component.offTextColor);
    }

    /**
     * Called by the polling loop to follow live device state. An Analog Input switches between
     * on/off texts (analog-digital mode) and units with a single colour. A Digital I/O switches
     * between its input section and its relay section.
     */
    public void update() {
        if (component.isType("Analog Input")) {
            if (component.isAnalogDigital()) {
                show(statusSettings);
                show(statusOnText);
                show(statusOffText);
                // showStatusS is not null here because Analog Input is in the status type list,
                // where that radio is looked up.
                if (showStatusS.isChecked()) {
                    show(onTextLayout);
                } else {
                    hide(onTextLayout);
                }
                show(offTextLayout);
                hide(inputUnits);
            } else {
                show(statusSettings);
                hide(statusOnText);
                hide(statusOffText);
                if (showStatusS.isChecked()) {
                    show(onTextLayout);
                } else {
                    hide(onTextLayout);
                }
                hide(offTextLayout);
                show(inputUnits);
            }
        }
        if (component.isType("Digital I/O")) {
            // hasInputCount guards the count row, so devices without input counts keep it hidden
            // whether the pin is an input or an output.
            if (component.isDigitalInput()) {
                hide(relaySettings);
                if (hasInputCount) {
                    show(showInputCountLayout);
                }
            } else {
                show(relaySettings);
                if (hasInputCount) {
                    hide(showInputCountLayout);
                }
            }
        }
    }

    /**
     * Many view fields are null depending on the layout and type, so both helpers ignore null.
     * GONE also takes the view out of the layout, so the sections below it move up.
     */
    public void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_component_menu, menu);
    }

    /**
     * Save copies the widget values into the component and finishes the activity. Home leaves the
     * widget values uncopied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder incompleteFields = new AlertDialog.Builder(activity);
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Only an empty name blocks saving. A name made only of spaces is accepted,
                // because the text is not trimmed.
                if (!compNameField.getText().toString().equals("")) {
                    component.name = compNameField.getText().toString();

                    // The spinner position indexes the same controller list the page names were
                    // built from, so the chosen controller's ID becomes the component's
                    // linkedControllerID.
                    ComponentDataController controller = delegate.getCompDataControllers().get(compPage.getSelectedItemPosition());
                    component.linkedControllerID = controller.controllerID;

                    // An existing component whose page changed is removed from the current page's
                    // list and added to the chosen page's list. While a component is being added
                    // no move happens here, and isAdding is cleared in both cases.
                    if (compPage.getSelectedItemPosition() != delegate.getCurrentPage()
                            && !delegate.isAdding) {
                        delegate.getCurrentDataController().getList().remove(component);
                        delegate.getCompDataControllers().get(compPage.getSelectedItemPosition()).getList().add(component);
                    }

                    delegate.isAdding = false;
                    if (component.isType("Thermostat")) {
                        component.showHeatModeSettings = heatModeS.isChecked();
                        component.showFanModeSettings = fanModeS.isChecked();
                        component.showHoldSettings = holdS.isChecked();
                        component.show7DaySettings = sevenS.isChecked();
                        component.showFilterSettings = filterS.isChecked();
                        component.showTodayHighLow = todayHLS.isChecked();
                        component.showYesterdayHighLow = yesterdayHLS.isChecked();
                        component.showExtraSensor = extraSensorS.isChecked();
                        component.auxName = extraSensorNameField.getText().toString();
                    }

                    if (component.isType("Irrigation Controller")) {
                        component.station1name = station1_text.getText().toString();
                        component.station2name = station2_text.getText().toString();
                        component.station3name = station3_text.getText().toString();
                        component.station4name = station4_text.getText().toString();
                        component.station5name = station5_text.getText().toString();
                        component.station6name = station6_text.getText().toString();
                        component.station7name = station7_text.getText().toString();
                        component.station8name = station8_text.getText().toString();
                        component.station9name = station9_text.getText().toString();
                        component.station10name = station10_text.getText().toString();
                    }

                    if (component.isType("Relay")
                            || component.isType("Digital I/O")
                            || component.isType("External Variable")
                            || component.isType("Register")
                            || component.isType("Analog Output")) {
                        component.onOffButtonName = onOffButtonNameField.getText().toString();
                        component.onButtonName = onButtonNameField.getText().toString();
                        component.offButtonName = offButtonNameField.getText().toString();
                        component.showPulse = pulseButtonS.isChecked();
                        component.pulseButtonName = relayPulseTextField.getText().toString();
                        component.showEvents = showEvents.isChecked();
                        // Pulse time is clamped to the range 0 to 86400, and text that does not
                        // parse keeps the current pulseTime. "90000", for example, becomes 86400,
                        // and an empty field leaves the value unchanged.
                        double pt = 0;
                        try {
                            pt =Double.parseDouble(pulseTimeField.getText().toString());
                            if (pt > 86400) {
                                pt = 86400;
                            } else if (pt < 0) {
                                pt = 0;
                            }
                        } catch (Exception e) {
                            pt = component.pulseTime;
                        }
                        component.pulseTime = pt;


                        if (component.function.equals("Lock")) {
                            component.showPulse = false;
                        }
                        if (component.isType("External Variable")
                                || component.isType("Register")
                                || component.isType("Analog Output")) {
                            // min and max are read from the range fields; text that does not parse
                            // keeps the component's current value, so "abc" in the max field
                            // leaves max unchanged.
                            int min = 0;
                            int max = 0;
                            try {
                                min = Integer.parseInt(this.min.getText().toString());
                            } catch (Exception e) {
                                min = component.min;
                            }
                            // In buttons mode min is the button count set by the count radios, so
                            // the range field must not overwrite it.
                            if (component.variableType != 4) {
                                component.min = min;
                            }

                            try {
                                max = Integer.parseInt(this.max.getText().toString());
                            } catch (Exception e) {
                                max = component.max;
                            }
                            component.max = max;

                            // A non-On/Off variable whose icon index is 0 gets the first generic
                            // icon drawable.
                            if (component.variableType != 0) {
                                if (component.icon1 == 0) {
                                    component.onIcon = ContextCompat.getDrawable(activity, R.drawable.ekg);
                                }
                            }

                            // For these three types the button labels and values are copied on
                            // every save, whatever the variable type. Values are formatted with
                            // the decimals held in buttonCount before it is recomputed below;
                            // buttonCount 1 with value "2", for example, saves "2.0".
                            component.station1name = button_one_text.getText().toString();
                            component.station3name = button_two_text.getText().toString();
                            component.station5name = button_three_text.getText().toString();
                            component.station7name = button_four_text.getText().toString();
                            component.station9name = button_five_text.getText().toString();
                            component.ONText = button_six_text.getText().toString();

                            if (component.buttonCount ==0) {
                                component.station2name = String.format("%.0f", string2double(button_one_value_text.getText().toString()));
                                component.station4name = String.format("%.0f", string2double(button_two_value_text.getText().toString()));
                                component.station6name = String.format("%.0f", string2double(button_three_value_text.getText().toString()));
                                component.station8name = String.format("%.0f", string2double(button_four_value_text.getText().toString()));
                                component.station10name = String.format("%.0f", string2double(button_five_value_text.getText().toString()));
                                component.OFFText = String.format("%.0f", string2double(button_six_value_text.getText().toString()));
                            } else if (component.buttonCount ==1) {
                                component.station2name = String.format("%.1f", string2double(button_one_value_text.getText().toString()));
                                component.station4name = String.format("%.1f", string2double(button_two_value_text.getText().toString()));
                                component.station6name = String.format("%.1f", string2double(button_three_value_text.getText().toString()));
                                component.station8name = String.format("%.1f", string2double(button_four_value_text.getText().toString()));
                                component.station10name = String.format("%.1f", string2double(button_five_value_text.getText().toString()));
                                component.OFFText = String.format("%.1f", string2double(button_six_value_text.getText().toString()));
                            } else if (component.buttonCount ==2) {
                                component.station2name = String.format("%.2f", string2double(button_one_value_text.getText().toString()));
                                component.station4name = String.format("%.2f", string2double(button_two_value_text.getText().toString()));
                                component.station6name = String.format("%.2f", string2double(button_three_value_text.getText().toString()));
                                component.station8name = String.format("%.2f", string2double(button_four_value_text.getText().toString()));
                                component.station10name = String.format("%.2f", string2double(button_five_value_text.getText().toString()));
                                component.OFFText = String.format("%.2f", string2double(button_six_value_text.getText().toString()));
                            } else if (component.buttonCount ==3) {
                                component.station2name = String.format("%.3f", string2double(button_one_value_text.getText().toString()));
                                component.station4name = String.format("%.3f", string2double(button_two_value_text.getText().toString()));
                                component.station6name = String.format("%.3f", string2double(button_three_value_text.getText().toString()));
                                component.station8name = String.format("%.3f", string2double(button_four_value_text.getText().toString()));
                                component.station10name = String.format("%.3f", string2double(button_five_value_text.getText().toString()));
                                component.OFFText = String.format("%.3f", string2double(button_six_value_text.getText().toString()));
                            }

                        }
                        // Outside buttons mode buttonCount comes from the on/off button radios. In
                        // buttons mode it comes from the decimals radios, and falls back to 2 if
                        // none is checked.
                        if (component.variableType != 4) {
                            if (onOffButtonsZero.isChecked()) {
                                component.buttonCount = 0;
                            } else if (onOffButtonsOne.isChecked()) {
                                component.buttonCount = 1;
                            } else {
                                component.buttonCount = 2;
                            }
                        } else {
                            if (button_dec_zero.isChecked()) {
                                component.buttonCount = 0;
                            } else if (button_dec_one.isChecked()) {
                                component.buttonCount = 1;
                            } else if (button_dec_two.isChecked()) {
                                component.buttonCount = 2;
                            } else if (button_dec_three.isChecked()) {
                                component.buttonCount = 3;
                            } else {
                                component.buttonCount = 2;
                            }
                        }

                        // buttonFunction is 0 or 1 for the first two radios and 2 otherwise,
                        // matching the way the radios were set when the screen opened.
                        if (buttonFunctionOnOff.isChecked()) {
                            component.buttonFunction = 0;
                        } else if (buttonFunctionOff.isChecked()) {
                            component.buttonFunction = 1;
                        } else {
                            component.buttonFunction = 2;
                        }

                        // A content view is needed when there are buttons or a pulse control.
                        // Later steps may override this for inputs and Digital I/O.
                        component.hasContentsView = (component.buttonCount > 0 || component.showPulse);
                    }
                    if (component.isType("Input")
                            || component.isType("Relay")
                            || component.isType("Digital I/O")
                            || component.isType("Analog Input")
                            || component.isType("External Variable")
                            || component.isType("Analog Output")
                            || component.isType("Register")
                            || component.isType("Frequency Input")
                    ) {


                        // In buttons mode the sixth button's value is always saved with two
                        // decimals, whatever the decimals setting; "4", for example, becomes
                        // "4.00". showStatus and the history flag are left unchanged in this mode.
                        if (component.variableType == 4) {
                            component.ONText = button_six_text.getText().toString();
                            component.OFFText = String.format("%.2f", string2double(button_six_value_text.getText().toString()));

                        } else {
                            component.ONText = statusOnTextField.getText().toString();
                            component.OFFText = statusOffTextField.getText().toString();
                            component.showStatus = showStatusS.isChecked();
                            // hasHistory is tested first, so historyS, which is looked up only
                            // when hasHistory is true, is never read while null.
                            component.setShowHistoryButton(hasHistory && historyS.isChecked());
                        }

                    }
                    if( component.isType("Supply Voltage")
                     || component.isType("Frequency Input")
                     || component.isType("Temperature/Humidity Sensor")
                     ) {
                        component.showStatus = showStatusS.isChecked();
                    }
                    if (hasInputCount) {
                        component.showInputCount = inputCountS.isChecked();
                    }
                    // Runs after the relay block, so for a Digital I/O used as an input the
                    // input-count flag decides hasContentsView. The block below settles the output
                    // case.
                    if (component.isType("Input") || component.isDigitalInput()) {
                        component.hasContentsView = component.showInputCount;
                    }

                    // Mirrors the type list that showed the units field, and also excludes Weather
                    // Station from the X-320M clause.
                    if (component.isType("Frequency Input")
                    ||  component.isType("Analog Input")
                    ||  component.isType("Temperature/Humidity Sensor")
                    ||  component.isType("Digital Temperature Sensor")
                    || (component.device.type.startsWith("X-320M") && !component.isType("device") && !component.isType("Weather Station"))
                    || component.isType("Counter")
                    || component.isType("Supply Voltage")
                    || component.isType("External Variable")
                    || component.isType("Thermocouple")
                    || component.isType("Input High Time")
                    || component.isType("Input On Time")
                    || component.isType("Register")
                    || component.isType("Analog Output")
                    ) {
                        component.units = inputUnitsField.getText().toString();
                    }

                    // A Digital I/O output with no buttons and no pulse loses its content view and
                    // is also marked contentsHidden.
                    if (component.isType("Digital I/O")
                            && !component.isDigitalInput()) {
                        if (component.buttonCount > 0 || component.showPulse) {
                            component.hasContentsView = true;
                        } else {
                            component.hasContentsView = false;
                            component.contentsHidden = true;
                        }
                    }

                    // Weather stations always get a content view, and their four unit strings are
                    // taken from the spinners' selected items.
                    if (component.isType("Weather Station")) {
                        component.hasContentsView = true;
                        component.units = tempUnits.getSelectedItem().toString();
                        component.rainUnits = rainUnits.getSelectedItem().toString();
                        component.windUnits = windUnits.getSelectedItem().toString();
                        component.pressureUnits = pressureUnits.getSelectedItem().toString();
                    }
                    if (component.isType("Camera")) {
                        component.hasContentsView = true;
                        if (controlTypePTZ.isChecked()) {
                            component.controlType = 0;
                        } else {
                            component.controlType = 1;
                        }
                    }

                    // The component is already updated in place, so finishing the activity is all
                    // that is needed; no result is passed back.
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    // When the name is empty nothing is saved and the screen stays open; the
                    // dialog only explains why.
                    incompleteFields.setCancelable(false);
                    incompleteFields.setTitle("Incomplete Information");
                    incompleteFields.setMessage("Some fields were left blank, please fill all required fields.");
                    incompleteFields.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert11 = incompleteFields.create();
                    alert11.show();
                }
                break;

            // Home clears the current component and the adding flag without copying widget values.
            // Changes that listeners already wrote into the component object stay on it.
            case android.R.id.home:
                delegate.setCurrentComponent(null);
                delegate.isAdding = false;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Handles only results with RESULT_OK and non-null data; the request code decides whether the
     * on or off icon is replaced. The file path comes from the MediaStore DATA column of the
     * picked image and is decoded into a bitmap drawable. Cancelled picks leave the drawable
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picturePath;
        Uri selectedImage;
        String[] filePathColumn;

        if (requestCode == RESULT_LOAD_ON_ICON && resultCode == Activity.RESULT_OK && data != null) {
            selectedImage = data.getData();
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};

            Cursor cursor = activity.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();

            component.onIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(picturePath));
        } else if (requestCode == RESULT_LOAD_OFF_ICON && resultCode == Activity.RESULT_OK && data != null) {
            selectedImage = data.getData();
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();

            component.offIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(picturePath));
        }
    }

    /**
     * Returns 0 for null, empty or unparsable text, so the formatters above never throw on bad
     * input. A comma is read as the decimal point, as String.format writes it in such locales.
     */
    public double string2double(String st) {      //convert string to double, 0 if unparsable
        double value = 0;
        try {
            // "1,25" becomes 1.25. "1,234.5" becomes "1.234.5", which fails to parse and gives 0.
            // A null argument throws inside the try and also gives 0.
            value = Double.parseDouble(st.replace(',', '.'));
        } catch (Exception e) {
            // keep the default of 0
        }
        return value;
    }

    /**
     * dp from 0 to 3 gives that many decimals, and any other dp gives 2. setDP("3", 1), for
     * example, gives "3.0" and setDP("x", 5) gives "0.00". The output follows the default locale.
     */
    public String setDP(String String_in, int dp) {

        if (dp == 0) {
            return String.format("%.0f", string2double(String_in));
        } else if (dp == 1) {
            return String.format("%.1f", string2double(String_in));
        } else if (dp == 2) {
            return String.format("%.2f", string2double(String_in));
        } else if (dp == 3) {
            return String.format("%.3f", string2double(String_in));
        } else {
            return String.format("%.2f", string2double(String_in));
        }
    }

    /**
     * Text containing '.' is parsed as a double and truncated toward zero: "2.9" gives 2 and
     * "-2.9" gives -2. Text without '.' must be a plain integer; "1,5" fails and gives 0, and null
     * also gives 0.
     */
    public int string2int(String st) {      //convert string to int, allow decimal strings
        int value = 0;
        double dval = 0;
        try {
            if (st.contains(".")) {
                dval = Double.parseDouble(st);
                value = Double.valueOf(dval).intValue();
            } else {
                value = Integer.parseInt(st);
            }
        } catch (Exception e) {
            // keep the default of 0
        }
        return value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the refresh runnable from posting itself again every 3
        // seconds after the fragment is gone. The handler is null for types that never poll.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refresh);
        }
    }
}

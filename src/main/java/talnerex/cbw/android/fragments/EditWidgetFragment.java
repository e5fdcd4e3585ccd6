/*
 * Lets the user set up a home-screen widget that controls the component currently selected on the
 * application delegate. onCreate reads the current component from the delegate, and onCreateView
 * fills the form with defaults and wires the colour picker and the widget-type radio buttons. When
 * the user saves, the form is checked, makeCommand builds the device command, and the widget's
 * RemoteViews get a broadcast PendingIntent to WidgetProvider that carries the command and the
 * device's connection details. The widget is then updated for the id taken from the launching
 * intent, and the activity finishes.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;
import talnerex.cbw.android.WidgetProvider;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EditWidgetFragment extends Fragment {

    public static final String FRAGMENT_TAG = "EditComponentFragment";

    Component component;
    ArrayList<ComponentDataController> compDataControllers;
    AppDelegate delegate;
    Activity activity;
    EditText widgetName;
    RadioButton widgetTypeOnOff;
    RadioButton widgetTypePulse;
    EditText buttonText;
    EditText pulseTime;
    /**
     * Widget button text colour as ARGB. It starts as opaque blue, matching the button background
     * set in onCreateView. It is also the starting colour of the picker and the value written to
     * the widget on save.
     */
    int color;

    TextView note;

    LinearLayout pulseLayout;

    Handler refreshHandler;
    Runnable refresh;

    Button widgetColor;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        activity = getActivity();

        delegate = (AppDelegate) activity.getApplicationContext();
        // The component is read once here. The delegate's current component and current device
        // must therefore be set before this fragment is created, because onCreateView dereferences
        // both.
        component = delegate.getCurrentComponent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.edit_widget_fragment, container, false);

        widgetName = (EditText) rootView.findViewById(R.id.widget_name_text);
        widgetColor = (Button) rootView.findViewById(R.id.widget_color);
        widgetTypePulse = (RadioButton) rootView.findViewById(R.id.widget_pulse);
        widgetTypeOnOff = (RadioButton) rootView.findViewById(R.id.widget_on_off);
        buttonText = (EditText) rootView.findViewById(R.id.widget_button_text);
        pulseTime = (EditText) rootView.findViewById(R.id.widget_pulse_time);
        pulseLayout = (LinearLayout) rootView.findViewById(R.id.pulse_layout);
        note = (TextView) rootView.findViewById(R.id.note);

        note.setVisibility(View.INVISIBLE);

        // Pulse settings start hidden because on/off is the type checked at the end of
        // onCreateView. INVISIBLE keeps their space in the layout, so the form does not shift when
        // they appear.
        pulseLayout.setVisibility(View.INVISIBLE);

        buttonText.setText(R.string.on_off);
        // Save requires a non-empty pulse time even for on/off widgets, so this default lets an
        // on/off widget pass validation without the user typing one.
        pulseTime.setText("2");

        widgetColor.setBackgroundColor(Color.BLUE);
        color = 0xff0000ff;

        // X-600M devices show an extra note, and their save path also sends the device's username
        // and password instead of the control password.
        if(delegate.getCurrentDevice().isType("X-600M")){
            note.setVisibility(View.VISIBLE);
        }

        widgetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current colour. Only onOk changes the stored colour and
                // the button preview, so cancelling leaves both as they were.
                final AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int setColor) {
                        color = setColor;
                        widgetColor.setBackgroundColor(color);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                        // cancel was selected by the user
                    }
                });

                dialog.show();
            }
        });

        widgetTypePulse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pulseLayout.setVisibility(View.VISIBLE);
            }
        });

        widgetTypeOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pulseLayout.setVisibility(View.INVISIBLE);
            }
        });

        compDataControllers = delegate.getCompDataControllers();

        widgetName.setText(component.name);
        // Checking the button in code does not fire its click listener, so the pulse layout stays
        // hidden as set above.
        widgetTypeOnOff.setChecked(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.edit_component_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (item.getItemId()){
            case android.R.id.home:
                // Leaving via home clears the selected component and the adding flag on the
                // delegate before finishing, so the next screen does not see stale selection
                // state.
                delegate.setCurrentComponent(null);
                delegate.isAdding = false;

                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                break;
            case R.id.menu_save:
                // Only the name and pulse time are checked. Button text may be empty.
                if(!widgetName.getText().toString().equals("") && !pulseTime.getText().toString().equals("")) {
                    Bundle extras = activity.getIntent().getExtras();

                    Device currDevice = delegate.getCurrentDevice();

                    String controlMessage = makeCommand(currDevice);

                    // Falls back to INVALID_APPWIDGET_ID when the launching intent has no extras
                    // or no widget id.
                    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

                    if(extras != null){
                        mAppWidgetId = extras.getInt(
                                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    }

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
                    RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.widget_layout);

                    remoteViews.setCharSequence(R.id.widget_title, "setText", widgetName.getText());
                    // The chosen colour is applied to the button's text colour, not its
                    // background.
                    remoteViews.setInt(R.id.widget_button, "setTextColor", color);
                    remoteViews.setCharSequence(R.id.widget_button, "setText", buttonText.getText());

                    Intent intent = new Intent(activity.getBaseContext(), WidgetProvider.class);
                    // The intent data comes from the millisecond clock cast to int. Because
                    // PendingIntent matching compares intent data, this makes each saved widget's
                    // broadcast differ from earlier ones that share request code 0, so it keeps
                    // its own extras rather than reusing an existing match.
                    intent.setData(Uri.parse("tel:/"+ (int) System.currentTimeMillis() ));
                    intent.setAction("ToggleRelay");
                    intent.putExtra("Command", controlMessage);
                    intent.putExtra("WANAddress", currDevice.WANAddress);
                    intent.putExtra("LANAddress", currDevice.LANAddress);
                    intent.putExtra("WANPort", currDevice.WANPort);
                    intent.putExtra("LANPort", currDevice.LANPort);
                    intent.putExtra("Password", currDevice.cpPassword);
                    intent.putExtra("UniqueID", currDevice.uniqueid);
                    intent.putExtra("CloudUsername", delegate.getCBWCloudUsername());
                    intent.putExtra("CloudPassword", delegate.getCBWCloudPassword());
                    intent.putExtra("type", currDevice.type);
                    // These puts replace the "Password" extra set above with the device's setup
                    // password, and add a username.
                    if(currDevice.isType("X-600M")){
                        intent.putExtra("Password", currDevice.password);
                        intent.putExtra("Username", currDevice.username);
                    }

                    remoteViews.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getBroadcast(activity.getBaseContext(),
                            0, intent, PendingIntent.FLAG_IMMUTABLE));

                    // The title, button text, colour and click action are all pushed in this
                    // single update.
                    appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);

                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                } else {
                    builder.setCancelable(false);
                    builder.setTitle("Incomplete Information");
                    builder.setMessage("Some fields were left blank, please fill all required fields.");

                    // add a button
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                break;
        }

        return true;
    }

    /**
     * Builds the query-style command from the radio choice and the device type: "relay…" with the
     * component number for generic devices, or the component's state name for X-600M. For example,
     * a generic device with component 3 gives "relay3State=5" for on/off, and with pulse time "2"
     * gives "relay3State=2&pulseTime=2". The pulse text is inserted exactly as typed.
     */
    private String makeCommand(Device device){
        String command;
        if(widgetTypeOnOff.isChecked()){
            if(device.isType("WebRelay")){
                command = "relayState=5";
            } else if(device.isType("X-600M")){
                command = component.stateName + "State=5";
            } else {
                command = "relay" + component.componentNumber + "State=5";
            }
        } else {
            if(device.isType("WebRelay")){
                command = "relayState=2&pulseTime=" + pulseTime.getText().toString();
            } else if(device.isType("X-600M")){
                command = component.stateName + "State=2&pulseTime=" + pulseTime.getText().toString();
            } else {
                command = "relay" + component.componentNumber + "State=2&pulseTime=" + pulseTime.getText().toString();
            }
        }

        return command;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Callbacks are removed only when a refresh handler exists.
        if(refreshHandler != null){
            refreshHandler.removeCallbacks(refresh);
        }
    }
}

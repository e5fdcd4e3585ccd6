/*
 * Lets the user view, edit and save one of the numbered timed events stored on a networked relay
 * device. When the view is created, the fragment builds spinners whose contents depend on the
 * current device's type string, shows a progress dialog, and starts getEventInfo. That task
 * fetches the device's event setup page and stores one semicolon-separated string per event in
 * events, then calls loadData on the UI thread to fill the form for the selected event. Choosing
 * another event reloads the form from the same list, and choosing an action re-runs
 * setActionDetails to show the matching checkboxes. Save builds one command string from the form
 * and hands it to sendHttpCommand, which closes the activity once the device replies.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

/**
 * Fragment state is held in fields shared by the listeners, both background tasks and loadData, so
 * the view fields must be bound in onCreateView before either task runs.
 */
public class EditEventFragment extends Fragment {
    Activity activity;
    AppDelegate delegate;
    /**
     * Filled in onCreateView from the delegate; its type string picks the event count, the action
     * list, the number of relay boxes and the command layout.
     */
    Device device;

    // Holders
    Spinner event;
    RadioButton stateOn, stateOff;
    Spinner schedule;
    LinearLayout scheduleRow;
    EditText description;
    TextView date, time;
    EditText period;
    Spinner units;
    ArrayList<CheckBox> days;
    EditText count;
    Spinner action;
    LinearLayout actionHeader;
    LinearLayout eventDetails;
    RelativeLayout relayRow;
    TextView relaysLabel;
    ArrayList<CheckBox> relays;
    LinearLayout pulseRow;
    EditText pulse;
    LinearLayout valueRow;
    EditText value;
    /**
     * One progress dialog shared by loading and saving: it is shown in onCreateView, shown again
     * with a new message on save, and dismissed by loadData, by the success path of
     * sendHttpCommand and by every error path.
     */
    ProgressDialog dialog;

    /**
     * Number of checkboxes in relays that the current action uses, set only by setActionDetails;
     * save and loadData also use it as the bit width of the relay or schedule mask.
     */
    int size;
    /**
     * One raw event string per device event, in page order, so the event spinner's position
     * indexes it directly; stays null until getEventInfo succeeds, which makes loadData return
     * early.
     */
    ArrayList<String> events;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The application object is cast to AppDelegate, which supplies the current device and the
        // access token used by both tasks.
        delegate = (AppDelegate) activity.getApplicationContext();

        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainHolder = inflater.inflate(R.layout.edit_event_fragment, container, false);
        event = mainHolder.findViewById(R.id.event);
        stateOn = mainHolder.findViewById(R.id.event_enable);
        stateOff = mainHolder.findViewById(R.id.event_disable);
        schedule = mainHolder.findViewById(R.id.schedule);
        scheduleRow = mainHolder.findViewById(R.id.schedule_row);
        description = mainHolder.findViewById(R.id.event_description);
        date = mainHolder.findViewById(R.id.start_date);
        time = mainHolder.findViewById(R.id.start_time);
        period = mainHolder.findViewById(R.id.period);
        units = mainHolder.findViewById(R.id.event_units);
        // Days are added Sunday to Saturday; this order sets the bit order of the day mask built
        // on save and read in loadData.
        days = new ArrayList<>(7);
        days.add((CheckBox) mainHolder.findViewById(R.id.sun));
        days.add((CheckBox) mainHolder.findViewById(R.id.mon));
        days.add((CheckBox) mainHolder.findViewById(R.id.tue));
        days.add((CheckBox) mainHolder.findViewById(R.id.wed));
        days.add((CheckBox) mainHolder.findViewById(R.id.thu));
        days.add((CheckBox) mainHolder.findViewById(R.id.fri));
        days.add((CheckBox) mainHolder.findViewById(R.id.sat));
        count = mainHolder.findViewById(R.id.count);
        action = mainHolder.findViewById(R.id.action);
        actionHeader = mainHolder.findViewById(R.id.action_header);
        eventDetails = mainHolder.findViewById(R.id.event_details);
        relaysLabel = mainHolder.findViewById(R.id.relays_label);
        // Index i of this list stands for bit i of the relay mask, so the order of r1..r16
        // matters.
        relays = new ArrayList<>(16);
        relays.add((CheckBox) mainHolder.findViewById(R.id.r1));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r2));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r3));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r4));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r5));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r6));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r7));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r8));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r9));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r10));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r11));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r12));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r13));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r14));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r15));
        relays.add((CheckBox) mainHolder.findViewById(R.id.r16));
        relayRow = mainHolder.findViewById(R.id.relay_row);
        pulse = mainHolder.findViewById(R.id.pulse_time);
        pulseRow = mainHolder.findViewById(R.id.pulse_row);
        value = mainHolder.findViewById(R.id.extvar_val);
        valueRow = mainHolder.findViewById(R.id.value_row);

        device = delegate.getCurrentDevice();
        // The action rows stay hidden until setActionDetails runs for the selected action.
        actionHeader.setVisibility(View.GONE);
        relayRow.setVisibility(View.GONE);
        pulseRow.setVisibility(View.GONE);
        valueRow.setVisibility(View.GONE);

        // For the device types matched here the schedule row is hidden and relays are chosen
        // instead; one of these types also has 50 event slots instead of 100.
        int num_events = 100;
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301")) {
            if(device.type.equals("WebSwitch Plus"))
                num_events = 50;
            scheduleRow.setVisibility(View.GONE);
        }
        // Spinner values 0..num_events-1 are the event numbers; the selected value starts the
        // command key "e<n>=", and its position indexes events.
        Integer[] eventNums = new Integer[num_events];
        for(int i = 0; i < num_events; i++) {
            eventNums[i] = i;
        }
        ArrayAdapter<Integer> eventAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, eventNums);
        event.setAdapter(eventAdapter);
        // Schedule numbers 0 to 4; on save, the selected value is written into the fifth field for
        // device types not matched above.
        Integer[] scheduleNums = new Integer[]{0, 1, 2, 3, 4};
        ArrayAdapter<Integer> scheduleAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, scheduleNums);
        schedule.setAdapter(scheduleAdapter);
        // The position of the selected unit, not its name, is sent on save and restored by
        // loadData, so this order must match the device's unit codes.
        String[] timeNames = new String[]{"Seconds", "Minutes", "Hours", "Days", "Weeks"};
        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, timeNames);
        units.setAdapter(unitsAdapter);
        units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 3 is "Days"; the weekday boxes are enabled only for that unit and
                // disabled for every other unit.
                if(i == 3) {
                    for(int j = 0; j < days.size(); j++)
                        days.get(j).setEnabled(true);
                } else {
                    for(int j = 0; j < days.size(); j++)
                        days.get(j).setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // Each list's position is the action code sent to the device, so the entries keep fixed
        // places; the empty slots are filled below, and the list length (9, 7 or 8) follows the
        // device type.
        String[] actions;
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))
            actions = new String[]{"No Action", "Turn Relay(s) On", "Turn Relay(s) Off", "Pulse Relay(s)", "Toggle Relay(s)", "", "", "", ""};
        else if(device.type.equals("X-332") || device.type.contains("X-310") || device.type.startsWith("X-4") || device.type.contains("X-315"))
            actions = new String[]{"No Action", "Turn Relay(s) On", "Turn Relay(s) Off", "Pulse Relay(s)", "Toggle Relay(s)", "", ""};
        else
            actions = new String[]{"No Action", "Turn Relay(s) On", "Turn Relay(s) Off", "Pulse Relay(s)", "Toggle Relay(s)", "", "", ""};
        // Slot 5 differs by device group; the same group test is repeated for each later slot.
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))
            actions[5] = "Disable Events";
        else
            actions[5] = "Change Schedules";
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))
            actions[6] = "Enable Events";
        else if(device.type.equals("X-332") || device.type.contains("X-310") || device.type.contains("X-315") || device.type.startsWith("X-4"))
            actions[6] = "Set ExtVar(s)";
        else
            actions[6] = "Set extvar0";
        // For the 7-entry group no slot 7 exists, so the negated test skips it and avoids an index
        // out of range.
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))
            actions[7] = "Set extvar0";
        else if(!(device.type.equals("X-332") || device.type.contains("X-310") || device.type.startsWith("X-4") || device.type.contains("X-315")))
            actions[7] = "Clear extvar0";
        if(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))
            actions[8] = "Clear extvar0";
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(activity, R.layout.edit_spinner, actions);
        action.setAdapter(actionAdapter);
        // Every action change resets which detail rows and how many checkboxes are shown.
        action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setActionDetails();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Runs again each time another event number is picked; before the fetch ends, events is
        // null and loadData does nothing.
        event.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {  }
        });

        // Turning the event off greys out every control in each row of the details block; turning
        // it on again reverses this in the listener below.
        stateOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    for(int i = 0; i < eventDetails.getChildCount(); i++) {
                        // Each direct child of eventDetails is cast to ViewGroup, so every row
                        // added to that layout must be a container.
                        ViewGroup row = (ViewGroup) eventDetails.getChildAt(i);
                        for(int j = 0; j < row.getChildCount(); j++) {
                            row.getChildAt(j).setEnabled(false);
                        }
                    }
                }
            }
        });
        stateOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    for(int i = 0; i < eventDetails.getChildCount(); i++) {
                        ViewGroup row = (ViewGroup) eventDetails.getChildAt(i);
                        for(int j = 0; j < row.getChildCount(); j++) {
                            row.getChildAt(j).setEnabled(true);
                        }
                    }
                }
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dialog;
                // With no date chosen yet, the picker opens on today's date.
                if(date.getText().equals("Set Date")) {
                    Calendar cal = Calendar.getInstance();
                    dialog = new DatePickerDialog(activity, datePickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                } else {
                    String oldDate = date.getText().toString();
                    SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.US);
                    // The label has the form "Month day, year" as written by datePickerListener:
                    // text before the first space is the month name, text between that space and
                    // ", " is the day, and text after ", " is the year.
                    String month = oldDate.substring(0, oldDate.indexOf(" "));

                    try {
                        Date m = format.parse(month);
                        Calendar c = Calendar.getInstance();
                        c.setTime(m);
                        // Calendar months count from 0, the same as the month argument of
                        // DatePickerDialog, so no offset is needed.
                        int setMonth = c.get(Calendar.MONTH);
                        int setYear = Integer.parseInt(oldDate.substring(oldDate.indexOf(", ")+2, oldDate.length()));
                        int setDay = Integer.parseInt(oldDate.substring(oldDate.indexOf(" ")+1, oldDate.indexOf(", ")));

                        dialog = new DatePickerDialog(activity, datePickerListener, setYear, setMonth, setDay);
                    } catch (Exception e) {
                        Calendar cal = Calendar.getInstance();
                        dialog = new DatePickerDialog(activity, datePickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                        e.printStackTrace();
                    }
                }
                dialog.show();
            }
        });

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog dialog;
                if(time.getText().equals("Set Time")) {
                    Calendar c = Calendar.getInstance();
                    dialog = new TimePickerDialog(activity, timePickerListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                } else {
                    // The label is "HH:mm:ss", so splitting on ":" gives hour in part 0 and minute
                    // in part 1; seconds are not used because the picker has none.
                    dialog = new TimePickerDialog(activity, timePickerListener, Integer.parseInt(((String)time.getText()).split(":")[0]), Integer.parseInt(((String)time.getText()).split(":")[1]), true);
                }
                dialog.show();
            }
        });
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Connecting...");
        dialog.setCancelable(false);
        // Not cancellable, so the user can't act on the form until loadData or an error dialog
        // dismisses it.
        dialog.show();

        // Starts the fetch only after every view is bound, since the task's UI callback fills
        // those views.
        new getEventInfo().execute();

        return mainHolder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Create Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_event_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
            case R.id.menu_save:
                // A enabled event needs a description, date, time, period and count; a pulse
                // action also needs a pulse time, and the "Set ExtVar(s)" action needs a value,
                // whether or not the event is enabled.
                if(((stateOn.isChecked() && (description.getText().length() == 0 || date.getText().equals("Set Date") || time.getText().equals("Set Time") || period.getText().length() == 0 || count.getText().length() == 0)) || (action.getSelectedItem().equals("Pulse Relay(s)") && pulse.getText().length() == 0)) || (action.getSelectedItem().equals("Set ExtVar(s)") && value.getText().length() == 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("Incomplete Information!");
                    builder.setMessage("Please fill out the required information before saving.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                String cmd;
                try {
                    // Command layout is "e<n>=" then
                    // start;period;units;count;relays-or-schedule;action;pulse-or-value;0;description;days;mask;
                    // with the mask only for device types other than the two-relay group,
                    // mirroring the fields loadData reads.
                    cmd = "e" + event.getSelectedItem().toString() + "=";
                    try {
                        // The pattern matches the label text from datePickerListener plus a space
                        // plus the "HH:mm:ss" time label, read as UTC so that loadData, which
                        // formats in UTC, shows the same values back.
                        SimpleDateFormat format = new SimpleDateFormat("MMMMMMMMM dd, yyyy HH:mm:ss", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date tempDate = format.parse(date.getText().toString() + " " + time.getText().toString());
                        // Stored as whole seconds since the epoch; loadData multiplies by 1000 to
                        // rebuild the Date.
                        cmd += tempDate.getTime() / 1000;
                    } catch (Exception e) {
                        // An enabled event with an unreadable date aborts the save through the
                        // outer catch; a disabled one stores start 0, which loadData shows as the
                        // unset labels.
                        if (!stateOff.isChecked()) throw new RuntimeException("Date was not parsed correctly.");
                        else cmd += "0";
                    }
                    cmd += ";";
                    // A period of 0 is how a disabled event is stored; loadData treats period "0"
                    // as off.
                    if (stateOff.isChecked()) cmd += "0";
                    else cmd += period.getText();
                    cmd += ";";
                    cmd += units.getSelectedItemPosition();
                    cmd += ";";
                    cmd += count.getText();
                    cmd += ";";
                    // For these two device types the field holds a relay code instead of a
                    // schedule: 0 for the first relay, 1 for the second, 2 for both.
                    if (device.type.equals("WebSwitch Plus") || device.type.equals("WebRelay Dual X-301")) {
                        if (relays.get(0).isChecked() && relays.get(1).isChecked()) cmd += "2";
                        else if (relays.get(0).isChecked()) cmd += "0";
                        else if (relays.get(1).isChecked()) cmd += "1";
                    } else {
                        cmd += schedule.getSelectedItem().toString();
                    }
                    cmd += ";";
                    // Extvar actions are sent as code 7 (set) or 8 (clear) whatever their place in
                    // the list; the two-relay types instead send their list position.
                    if(action.getSelectedItem().equals("Set ExtVar(s)"))
                        cmd += "7";
                    else if(action.getSelectedItem().equals("Set extvar0") && !device.type.equals("WebSwitch Plus") && !device.type.equals("WebRelay Dual X-301"))
                        cmd += "7";
                    else if(action.getSelectedItem().equals("Clear extvar0") && !device.type.equals("WebSwitch Plus") && !device.type.equals("WebRelay Dual X-301"))
                        cmd += "8";
                    else
                        cmd += action.getSelectedItemPosition();
                    cmd += ";";
                    // Slot 6 carries either the extvar value or the pulse time; loadData copies it
                    // into both fields.
                    if(action.getSelectedItem().equals("Set ExtVar(s)"))
                        cmd += value.getText().toString();
                    else
                        cmd += pulse.getText().toString();
                    cmd += ";";
                    // Fixed 0 for slot 7, which loadData does not read.
                    cmd += "0;";
                    // URLEncoder writes spaces as "+", so they are swapped for "%20" to keep them
                    // as spaces in the query string.
                    cmd += URLEncoder.encode(description.getText().toString(), "UTF-8").replace("+", "%20");
                    cmd += ";";
                    String out = "";
                    // Sunday becomes the most significant of 7 bits; for example, Sunday and
                    // Saturday checked gives "1000001", sent as 65.
                    for (int i = 0; i < days.size(); i++) {
                        if (days.get(i).isChecked())
                            out += "1";
                        else
                            out += "0";
                    }
                    cmd += Integer.parseInt(out, 2);
                    cmd += ";";
                    if (!(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))) {
                        if (!action.getSelectedItem().equals("No Action")) {
                            out = "";
                            // Each box is prepended, so relay 0 becomes the lowest bit; for
                            // example, with size 4 and relays 0 and 2 checked the string grows
                            // "1", "01", "101", "0101" and is sent as 5.
                            for (int i = 0; i < size; i++) {
                                if (relays.get(i).isChecked())
                                    out = "1" + out;
                                else
                                    out = "0" + out;
                            }
                            cmd += Integer.parseInt(out, 2);
                        } else
                            cmd += "0";
                        cmd += ";";
                    }
                    // Spaces are escaped, because the command travels in the URL query string;
                    // the description is escaped where it is added.
                    new sendHttpCommand().execute(cmd.replaceAll(" ", "%20"), device.adminAddress);
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("Error!");
                    builder.setMessage("There was an error while trying to save the event.");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
                // Reached only after the command task has started; the dialog stays up until that
                // task dismisses it.
                dialog.setMessage("Saving...");
                dialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the form from events at the selected event position by splitting on ";" and reading
     * slots 0 to 6 and 8 to 10 in the order that save writes them.
     */
    void loadData() {
        if(events == null) return;
        // Relays are cleared first because the two-relay branch below only sets boxes and never
        // clears them.
        for(int i = 0; i < relays.size(); i++) {
            relays.get(i).setChecked(false);
        }
        String[] eventData = events.get(event.getSelectedItemPosition()).split(";");
        if (!eventData[0].equals("0")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("MMMMMMMMM dd, yyyy", Locale.US);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                TimeZone z = TimeZone.getTimeZone("UTC");
                format.setTimeZone(z);
                timeFormat.setTimeZone(z);

                // Slot 0 is seconds since the epoch, scaled to milliseconds and shown in UTC in
                // the same formats that save parses.
                Date d = new Date(Long.parseLong(eventData[0]) * 1000);
                date.setText(format.format(d));
                time.setText(timeFormat.format(d));
            } catch (Exception e) {
                System.out.println("Exception is here: " + e.getMessage());
            }
        } else {
            date.setText(R.string.set_date);
            time.setText(R.string.set_time);
        }
        period.setText(eventData[1]);
        // Checking a radio button fires its listener, so this also enables or greys out the detail
        // rows.
        if (eventData[1].equals("0")) stateOff.setChecked(true);
        else stateOn.setChecked(true);
        units.setSelection(Integer.parseInt(eventData[2]));
        count.setText(eventData[3]);
        // Slot 4 holds a relay code (0, 1 or 2) for this device group and a schedule index for all
        // other types.
        if (device.type.equals("WebSwitch Plus") || device.type.equals("WebRelay Dual X-301")) {
            switch (eventData[4]) {
                case "0":
                    relays.get(0).setChecked(true);
                    break;
                case "1":
                    relays.get(1).setChecked(true);
                    break;
                case "2":
                    relays.get(0).setChecked(true);
                    relays.get(1).setChecked(true);
                    break;
            }
        } else schedule.setSelection(Integer.parseInt(eventData[4]));
        // The stored code is mapped back to a list position; for example, with a 7-entry list
        // whose last index is 6, the stored code 7 for "Set ExtVar(s)" is above 6 and selects
        // position 6.
        int actionData = Integer.parseInt(eventData[5]);
        if((device.type.equals("WebRelay 10 Plus") || device.type.contains("X-320")) && actionData > 6)
            action.setSelection(actionData - 1);
        else if(actionData > action.getAdapter().getCount() - 1)
            action.setSelection(actionData - 1);
        else
            action.setSelection(actionData);
        pulse.setText(eventData[6]);
        value.setText(eventData[6]);
        description.setText(eventData[8]);
        String out;
        // The day mask is turned back into 7 binary digits, padded on the left, so digit 0 maps to
        // Sunday; for example, 65 gives "1000001", which checks Sunday and Saturday.
        if (!eventData[9].equals("0"))
            out = Integer.toBinaryString(Integer.parseInt(eventData[9]));
        else
            out = "0000000";
        while (out.length() < 7) out = "0" + out;
        for (int i = 0; i < days.size(); i++) {
            if (out.substring(i, i + 1).equals("1"))
                days.get(i).setChecked(true);
            else
                days.get(i).setChecked(false);
        }
        if (!(device.type.equals("WebSwitch Plus") || device.type.contains("X-301"))) {
            // Only the text before any "x" in slot 10 is read as the decimal mask.
            out = Integer.toBinaryString(Integer.parseInt(eventData[10].split("x")[0]));
            while (out.length() < size) out = "0" + out;
            // Digit i from the left maps to relay length-1-i, undoing the prepend order of save;
            // for example, 5 padded to "0101" with size 4 checks relays 2 and 0.
            for (int i = 0; i < out.length(); i++) {
                if (out.substring(i, i + 1).equals("1"))
                    relays.get(out.length() - 1 - i).setChecked(true);
                else
                    relays.get(out.length() - 1 - i).setChecked(false);
            }
        }
        // Called after every load, including later event changes, so the first fetch's progress
        // dialog always closes here.
        dialog.dismiss();
    }

    /**
     * Resets every action row and size, then shows the rows the selected action needs and sets how
     * many relay boxes are visible and how they are labelled.
     */
    void setActionDetails() {
        size = 0;
        actionHeader.setVisibility(View.GONE);
        relayRow.setVisibility(View.GONE);
        pulseRow.setVisibility(View.GONE);
        valueRow.setVisibility(View.GONE);
        // When false, the boxes are relabelled with their 0-based indexes instead of the labels
        // set in the layout.
        boolean nums = true;
        if (action.getSelectedItem().equals("No Action") || action.getSelectedItem().equals("")) {
            actionHeader.setVisibility(View.GONE);
            relayRow.setVisibility(View.GONE);
            pulseRow.setVisibility(View.GONE);
            valueRow.setVisibility(View.GONE);
        } else {
            if(action.getSelectedItem().equals("Change Schedules")) {
                actionHeader.setVisibility(View.VISIBLE);
                relayRow.setVisibility(View.VISIBLE);
                // Schedule changes reuse the relay boxes, four of them, under a schedules label.
                size = 4;
                relaysLabel.setText(R.string.schedules);
            } else if(action.getSelectedItem().equals("Set ExtVar(s)")) {
                actionHeader.setVisibility(View.VISIBLE);
                relayRow.setVisibility(View.VISIBLE);
                valueRow.setVisibility(View.VISIBLE);
                size = 5;
                relaysLabel.setText(R.string.extvars);
                // This device type shows four boxes numbered from 0 instead of five.
                if(device.type.contains("X-310")) {
                    size = 4;
                    nums = false;
                }
            } else {
                actionHeader.setVisibility(View.VISIBLE);
                relayRow.setVisibility(View.VISIBLE);
                if (action.getSelectedItem().equals("Pulse Relay(s)")) {
                    pulseRow.setVisibility(View.VISIBLE);
                }
                // Relay count by device type; a type matching none of these tests keeps size 0 and
                // shows no boxes.
                if (device.type.equals("WebRelay 10 Plus"))
                    size = 10;
                if (device.type.equals("WebSwitch Plus") || device.type.equals("WebRelay Dual X-301"))
                    size = 2;
                if(device.type.equals("X-332"))
                    size = 16;
                if(device.type.equals("X-315"))
                    size = 5;
                if(device.type.contains("X-310") || device.type.startsWith("X-4"))
                    size = 4;
                // Each enabled digital I/O flag on the device adds one more box after the count
                // above.
                if(device.type.contains("X-320")) {
                    if(device.digitalio1i)
                        size++;
                    if(device.digitalio2i)
                        size++;
                }
                relaysLabel.setText(R.string.relays);
            }
        }
        for (int i = 0; i < relays.size(); i++) {
            relays.get(i).setVisibility(View.VISIBLE);
            // Unused boxes among the first seven are INVISIBLE, which keeps their space in the
            // layout, while later unused ones are GONE, which removes it.
            if(i >= size) {
                if(i < 7)
                    relays.get(i).setVisibility(View.INVISIBLE);
                else
                    relays.get(i).setVisibility(View.GONE);
            }
            if(!nums)
                relays.get(i).setText(String.format(Locale.getDefault(), "%d", i));
        }
    }

    /**
     * Writes the full month name in US English so the label can be parsed back by the date click
     * handler and the save format.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            DateFormatSymbols s = new DateFormatSymbols(Locale.US);
            // Set date in date label
            date.setText((s.getMonths()[month]) + " " + day + ", " + year);
        }
    };
    private TimePickerDialog.OnTimeSetListener timePickerListener
            = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Hour and minute are zero-padded and seconds fixed at ":00", giving the "HH:mm:ss"
            // form that the time click handler splits and save parses.
            time.setText(String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", minute) + ":00");
        }
    };

    /**
     * Loads all event strings from the device's event setup page on a background thread, then
     * moves to the UI thread to fill the form or to show an error and close the screen.
     */
    private class getEventInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String address = device.adminAddress + "/eventSetup.html";
                // Addresses containing "devices" need a token in the query; a new one is fetched
                // first only when none is stored.
                if (address.contains("devices")) {
                    if (delegate.token == null || delegate.token.equals(""))
                        delegate.getNewToken();
                    address += "?token=" + delegate.token;
                }
                Document doc;
                // With a device password set, HTTP Basic auth is sent as "admin:<password>" in
                // Base64; the request times out after 10 seconds.
                if(device.password.length() > 0) {
                    String str = "admin:" + device.password;
                    String auth = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
                    doc = Jsoup.connect(address).header("Authorization", "Basic " + auth).timeout(10000).get();
                } else {
                    doc = Jsoup.connect(address).timeout(10000).get();
                }
                events = new ArrayList<>();
                // Each input element inside the element with id "eventSetup" holds one event's
                // string in its value attribute; if that element is absent, the resulting
                // exception reaches the catch below.
                Elements inputs = doc.getElementById("eventSetup").getElementsByTag("input");
                for (Element i : inputs) {
                    events.add(i.attr("value"));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list means the page had no event inputs and is treated as a
                        // connection error.
                        if(events.size() > 0)
                            loadData();
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(false);
                            builder.setTitle("Connection Error!");
                            builder.setMessage("There was an error while connecting to the device.");
                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    activity.finish();
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                                }
                            });
                            builder.create().show();
                            // Closes the progress dialog behind the error so only the alert stays
                            // on screen.
                            dialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure in fetch or parse shows the same alert; pressing its button closes
                // the activity, because the form has no data to edit.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle("Connection Error!");
                        builder.setMessage("There was an error while connecting to the device.");
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                activity.finish();
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            }
                        });
                        builder.create().show();
                        dialog.dismiss();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sends the built command to the device's event setup endpoint, with up to three attempts, and
     * closes the screen once a non-empty first line comes back.
     */
    private class sendHttpCommand extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            Boolean retValue = false;
            String line = "";
            int attempt = 0;
            // Tracing the counts: empty replies allow three tries, while an IOException on the
            // first try moves attempt to 2, which leaves exactly one more try.
            while (attempt < 3) {
                try {
                    String address = args[1];
                    String auth = "";
                    if (address.contains("@")) {
                        String str = "admin:" + address.substring(address.indexOf(":", 8) + 1, address.indexOf("@"));
                        auth = "Basic " + new String(Base64.encode(str.getBytes(), Base64.NO_WRAP));
                        boolean isHttp = address.contains("http://");
                        String host = address.substring(address.indexOf("@") + 1, address.length());
                        if (isHttp)
                            address = "http://" + host;
                        else
                            address = "https://" + host;
                    }
                    // The command goes in the query string, which is why save escapes spaces
                    // before calling this task.
                    address += "/eventSetup.srv?" + args[0] + "&noreply=1";
                    if (address.contains("devices")) {
                        // A retry on a token address always fetches a fresh token, because a
                        // failed attempt may come from an expired one.
                        if (delegate.token == null || delegate.token.equals("") || attempt > 0)
                            delegate.getNewToken();
                        address += "&token=" + delegate.token;
                    }
                    URL url = new URL(address);
                    URLConnection conn = url.openConnection();
                    // Only the connect timeout is set; no read timeout is set here.
                    conn.setConnectTimeout(5000);
                    if (!auth.equals("")) {
                        conn.setRequestProperty("Authorization", auth);
                    }
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    line = reader.readLine();

                    // An empty or missing first line counts as one failed attempt, and the loop
                    // retries.
                    if (line == null || line.equals("")) {
                        attempt++;
                        continue;
                    }
                    // Success means any non-empty first line; its text is not checked.
                    retValue = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        }
                    });
                    break;
                } catch (IOException e) {
                    // A failed connection uses up two attempts
                    attempt += 2;
                }
            }
            // Reached after all attempts fail; this alert only closes itself, so the user stays on
            // the form and can save again.
            if (!retValue)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle("Connection Error!");
                        builder.setMessage("There was an error while trying to save the events.");
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        dialog.dismiss();
                    }
                });
            return retValue;
        }
    }
}

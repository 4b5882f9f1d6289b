/*
 * Android fragment where the user picks which device events should raise notifications and whether
 * each one also goes by SMS, then sends that choice as a single command string. newInstance packs
 * the command id, name and version into the arguments, onAttach keeps the host context, onCreate
 * reads the arguments back, and onCreateView inflates the layout and wires every control.
 * Check-change listeners keep the boxes consistent with each other: each event box gates its SMS
 * box, the accident box locks out the other motion boxes, and the turn-off-all box clears
 * everything. The send button reads the final box and field states into an "&key=value" string and
 * passes it, prefixed by comId, to the host activity's confirmCommand.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import ru.soltetix.NewShortCommands;
import ru.soltetix.gps_iot.R;

public class ComParamsNotificationFragment extends Fragment {
    /**
     * Command id received through the arguments; the send handler puts it directly in front of the
     * built parameter string.
     */
    private String comId;
    private String comName;
    /**
     * Device version string; onCreateView and the send handler both match it against the same
     * version substrings, so the light section is shown and sent under the same condition.
     */
    private String comVer;
    /**
     * Inflated layout, kept as a field so that every anonymous listener below can look up sibling
     * views through it long after onCreateView returns.
     */
    private View rootView;
    /**
     * Host context stored in onAttach; the send handler casts it to NewShortCommands, so this
     * fragment only works when hosted by that activity.
     */
    private Context context;

    /**
     * Builds the fragment with its three values stored in an arguments Bundle rather than in
     * fields, so the framework can restore them if it recreates the fragment; the keys used here
     * must match the ones read in onCreate.
     */
    public static ComParamsNotificationFragment newInstance(String com_id_str, String com_name, String com_ver) {
        ComParamsNotificationFragment fragment = new ComParamsNotificationFragment();
        Bundle args = new Bundle();
        args.putString("com_id_str", com_id_str);
        args.putString("com_name", com_name);
        args.putString("com_ver", com_ver);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreate and onCreateView, so context is already set by the time any click
     * handler can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Copies the arguments into fields; if no arguments were set the three fields stay null.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            comId = getArguments().getString("com_id_str");
            comName = getArguments().getString("com_name");
            comVer = getArguments().getString("com_ver");
        }
    }

    /**
     * Sets up the whole screen: listeners are attached before any user input, and the light
     * section's visibility is decided once here from comVer.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_com_params_notification, container, false);

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Pattern shared by the motion boxes: the SMS box is enabled only while its event box
            // is checked, unchecking the event box also unchecks its SMS box, and checking it
            // clears turn-off-all so the two choices cannot both stand.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_sms)).setEnabled(isChecked);
                // setChecked only notifies listeners when the state actually changes, so clearing
                // an already clear SMS box or turn-off-all box does nothing further.
                if (!isChecked)
                    ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_sms)).setChecked(false);
                else
                    ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_ble)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same gating as the start-move box, applied to the ble variant and its own SMS box.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setEnabled(isChecked);
                if (!isChecked)
                    ((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setChecked(false);
                else
                    ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_move)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same gating for the stop-move event and its SMS box.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_move_sms)).setEnabled(isChecked);
                if (!isChecked)
                    ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_move_sms)).setChecked(false);
                else
                    ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same gating for the long-stop event and its SMS box.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setEnabled(isChecked);
                if (!isChecked)
                    ((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setChecked(false);
                else
                    ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same gating for the long-move event and its SMS box.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setEnabled(isChecked);
                if (!isChecked)
                    ((CheckBox)rootView.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setChecked(false);
                else
                    ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_accel_accident)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Beyond the usual SMS gating, this box controls the other five motion boxes: checking
            // it unchecks and then disables them, and unchecking it only re-enables them without
            // restoring their earlier checks.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_accel_accident_sms)).setEnabled(isChecked);
                // Re-enabling here lets the user pick motion events again; their SMS boxes stay
                // disabled until each event box is checked anew, because only the event box
                // listeners enable them.
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_accident_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).setEnabled(true);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).setEnabled(true);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_move)).setEnabled(true);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_ble)).setEnabled(true);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move)).setEnabled(true);
                } else {
                    // Accident notification excludes all other motion notifications
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_move)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_ble)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).setEnabled(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).setEnabled(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_move)).setEnabled(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_ble)).setEnabled(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move)).setEnabled(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_light_under)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Light-under box gates its SMS box like the motion boxes; when unchecked it also
            // clears its SMS box and the turn-off-all box.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_light_under_sms)).setEnabled(isChecked);
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_under_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_light_above)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_light_above_sms)).setEnabled(isChecked);
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_above_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        // Light settings are only available for these device versions
        if (comVer.contains("8.4") || comVer.contains("8.5") || comVer.contains("8.7"))
            ((View)rootView.findViewById(R.id.fcpn_light_lay)).setVisibility(View.VISIBLE);
        else
            ((View)rootView.findViewById(R.id.fcpn_light_lay)).setVisibility(View.GONE);

        ((CheckBox)rootView.findViewById(R.id.fcpn_temp_under)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Temperature boxes also show or hide their threshold field: when checked, the field
            // appears and turn-off-all is cleared; when unchecked, the field is hidden and the SMS
            // box is cleared, but the text already typed stays.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_temp_under_sms)).setEnabled(isChecked);
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_under_sms)).setChecked(false);
                    ((View) rootView.findViewById(R.id.fcpn_temp_under_et)).setVisibility(View.GONE);
                } else {
                    ((View) rootView.findViewById(R.id.fcpn_temp_under_et)).setVisibility(View.VISIBLE);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_temp_above)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same show/hide and SMS gating for the upper temperature threshold.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_temp_above_sms)).setEnabled(isChecked);
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_above_sms)).setChecked(false);
                    ((View) rootView.findViewById(R.id.fcpn_temp_above_et)).setVisibility(View.GONE);
                } else {
                    ((View) rootView.findViewById(R.id.fcpn_temp_above_et)).setVisibility(View.VISIBLE);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((EditText)rootView.findViewById(R.id.fcpn_temp_under_et)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            // Clamps the typed value to the range -50 to 70. For example "-80" is replaced with
            // "-50", and that setText triggers this watcher again, which then parses -50, finds it
            // in range and stops. "85" becomes "70" in the same way.
            @Override public void afterTextChanged(Editable s) {
                try {
                    // Text that is not a whole number, such as the lone "-" typed before a
                    // negative value or an empty field, throws NumberFormatException here; the
                    // catch only logs it, so partial input is left as it is.
                    int i = Integer.parseInt(s.toString());
                    if (i < -50)
                        ((EditText) rootView.findViewById(R.id.fcpn_temp_under_et)).setText("-50");
                    if (i > 70)
                        ((EditText) rootView.findViewById(R.id.fcpn_temp_under_et)).setText("70");
                } catch (Exception e) {
                    Log.d("ComPar_N_Frag", "try set com par temp_under with exc.: " + e.toString());
                }
            }
        });

        ((EditText)rootView.findViewById(R.id.fcpn_temp_above_et)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            // Same clamping to -50 to 70 for the upper threshold field, with the same re-entry
            // through setText and the same handling of text that does not parse.
            @Override public void afterTextChanged(Editable s) {
                try {
                    int i = Integer.parseInt(s.toString());
                    if (i < -50)
                        ((EditText) rootView.findViewById(R.id.fcpn_temp_above_et)).setText("-50");
                    if (i > 70)
                        ((EditText) rootView.findViewById(R.id.fcpn_temp_above_et)).setText("70");
                } catch (Exception e) {
                    Log.d("ComPar_N_Frag", "try set com par temp_under with exc.: " + e.toString());
                }
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_geo_radius)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Geo-radius box follows the temperature pattern: it shows its value field and clears
            // turn-off-all when checked, and hides the field and clears its SMS box when
            // unchecked. Its field has no range watcher.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox)rootView.findViewById(R.id.fcpn_geo_radius_sms)).setEnabled(isChecked);
                if (!isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_geo_radius_sms)).setChecked(false);
                    ((View) rootView.findViewById(R.id.fcpn_geo_radius_et)).setVisibility(View.GONE);
                } else {
                    ((View) rootView.findViewById(R.id.fcpn_geo_radius_et)).setVisibility(View.VISIBLE);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rootView.findViewById(R.id.fcpn_turnoff_all)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only the checked state acts; unchecking this box leaves the other boxes unchanged.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each setChecked(false) that changes a box also fires that box's own listener, so
                // SMS boxes get disabled and threshold fields hidden as a side effect. Event boxes
                // are cleared before their SMS boxes, so the later SMS calls usually find them
                // already clear.
                if (isChecked) {
                    ((CheckBox) rootView.findViewById(R.id.fcpn_geo_radius)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_geo_radius_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_above)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_above_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_under)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_temp_under_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_above)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_above_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_under)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_light_under_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_accident)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_accident_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_move)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_stop_move_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_ble)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move)).setChecked(false);
                    ((CheckBox) rootView.findViewById(R.id.fcpn_accel_start_move_sms)).setChecked(false);
                }
            }
        });

        // Builds the parameter string from the current control states at click time. The motion
        // flags are always sent as 1 or 0, light flags only for matching versions, and temperature
        // and radius only when their boxes are checked.
        rootView.findViewById(R.id.fcpn_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts empty, and every pair adds its own leading "&". With only the start-move
                // box checked, the string begins
                // "&accel_start_move=1&accel_start_move_sms=0&accel_start_move_ble=0" and goes on
                // with 0 for each other motion flag.
                String paramstr = "";
                // Reads the check state only. A disabled box that is still checked would be sent
                // as 1, but the listeners clear SMS boxes whenever they disable them.
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move)).isChecked())
                    paramstr = paramstr + "&accel_start_move=1";
                else
                    paramstr = paramstr + "&accel_start_move=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_sms)).isChecked())
                    paramstr = paramstr + "&accel_start_move_sms=1";
                else
                    paramstr = paramstr + "&accel_start_move_sms=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_ble)).isChecked())
                    paramstr = paramstr + "&accel_start_move_ble=1";
                else
                    paramstr = paramstr + "&accel_start_move_ble=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_start_move_ble_sms)).isChecked())
                    paramstr = paramstr + "&accel_start_move_ble_sms=1";
                else
                    paramstr = paramstr + "&accel_start_move_ble_sms=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_move)).isChecked())
                    paramstr = paramstr + "&accel_stop_move=1";
                else
                    paramstr = paramstr + "&accel_stop_move=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_move_sms)).isChecked())
                    paramstr = paramstr + "&accel_stop_move_sms=1";
                else
                    paramstr = paramstr + "&accel_stop_move_sms=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_more_14_days)).isChecked())
                    paramstr = paramstr + "&accel_stop_more_14_days=1";
                else
                    paramstr = paramstr + "&accel_stop_more_14_days=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).isChecked())
                    paramstr = paramstr + "&accel_stop_more_14_days_sms=1";
                else
                    paramstr = paramstr + "&accel_stop_more_14_days_sms=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_move_more_8_hours)).isChecked())
                    paramstr = paramstr + "&accel_move_more_8_hours=1";
                else
                    paramstr = paramstr + "&accel_move_more_8_hours=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).isChecked())
                    paramstr = paramstr + "&accel_move_more_8_hours_sms=1";
                else
                    paramstr = paramstr + "&accel_move_more_8_hours_sms=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_accident)).isChecked())
                    paramstr = paramstr + "&accel_accident=1";
                else
                    paramstr = paramstr + "&accel_accident=0";
                if (((CheckBox)rootView.findViewById(R.id.fcpn_accel_accident_sms)).isChecked())
                    paramstr = paramstr + "&accel_accident_sms=1";
                else
                    paramstr = paramstr + "&accel_accident_sms=0";

                // Same substring test as the visibility choice in onCreateView, so the light keys
                // are left out entirely, not sent as 0, on versions where that section is hidden.
                if (comVer.contains("8.4") || comVer.contains("8.5") || comVer.contains("8.7")) {
                    if (((CheckBox)rootView.findViewById(R.id.fcpn_light_under)).isChecked())
                        paramstr = paramstr + "&light_under=1";
                    else
                        paramstr = paramstr + "&light_under=0";
                    if (((CheckBox)rootView.findViewById(R.id.fcpn_light_under_sms)).isChecked())
                        paramstr = paramstr + "&light_under_sms=1";
                    else
                        paramstr = paramstr + "&light_under_sms=0";
                    if (((CheckBox)rootView.findViewById(R.id.fcpn_light_above)).isChecked())
                        paramstr = paramstr + "&light_above=1";
                    else
                        paramstr = paramstr + "&light_above=0";
                    if (((CheckBox)rootView.findViewById(R.id.fcpn_light_above_sms)).isChecked())
                        paramstr = paramstr + "&light_above_sms=1";
                    else
                        paramstr = paramstr + "&light_above_sms=0";
                }

                // When this box is unchecked, neither temp_under nor temp_under_sms is sent at
                // all, unlike the motion flags, which always send an explicit 0.
                if (((CheckBox)rootView.findViewById(R.id.fcpn_temp_under)).isChecked()) {
                    // URLEncoder.encode with a charset name declares UnsupportedEncodingException,
                    // which is why this block sits inside a try.
                    try {
                        // The value is sent only if it is non-empty after trimming; a blank field
                        // still lets the SMS flag through. Digits and a leading minus pass through
                        // URL encoding unchanged, so "-5" is sent as "-5".
                        if (!((EditText)rootView.findViewById(R.id.fcpn_temp_under_et)).getText().toString().trim().isEmpty())
                            paramstr = paramstr + "&temp_under=" + URLEncoder.encode(((EditText)rootView.findViewById(R.id.fcpn_temp_under_et)).getText().toString().trim(), "UTF-8");
                        if (((CheckBox)rootView.findViewById(R.id.fcpn_temp_under_sms)).isChecked())
                            paramstr = paramstr + "&temp_under_sms=1";
                        else
                            paramstr = paramstr + "&temp_under_sms=0";
                    } catch (Exception e) {
                        // If the exception is thrown, the rest of this block is skipped, and the
                        // string keeps whatever was appended before the failure.
                        Log.d("ComPar_N_Frag", "try send com param temp_under with exc.: " + e.toString());
                    }
                }

                // Upper temperature threshold follows the same rules: it is sent only when
                // checked, its value only when non-empty, and it is URL-encoded before the SMS
                // flag is added.
                if (((CheckBox)rootView.findViewById(R.id.fcpn_temp_above)).isChecked()) {
                    try {
                        if (!((EditText)rootView.findViewById(R.id.fcpn_temp_above_et)).getText().toString().trim().isEmpty())
                            paramstr = paramstr + "&temp_above=" + URLEncoder.encode(((EditText)rootView.findViewById(R.id.fcpn_temp_above_et)).getText().toString().trim(), "UTF-8");
                        if (((CheckBox)rootView.findViewById(R.id.fcpn_temp_above_sms)).isChecked())
                            paramstr = paramstr + "&temp_above_sms=1";
                        else
                            paramstr = paramstr + "&temp_above_sms=0";
                    } catch (Exception e) {
                        Log.d("ComPar_N_Frag", "try send com param temp_above with exc.: " + e.toString());
                    }
                }

                // Radius follows the same rules under the keys radius and radius_sms; its value is
                // not range-checked anywhere in this class.
                if (((CheckBox)rootView.findViewById(R.id.fcpn_geo_radius)).isChecked()) {
                    try {
                        if (!((EditText)rootView.findViewById(R.id.fcpn_geo_radius_et)).getText().toString().trim().isEmpty())
                            paramstr = paramstr + "&radius=" + URLEncoder.encode(((EditText)rootView.findViewById(R.id.fcpn_geo_radius_et)).getText().toString().trim(), "UTF-8");
                        if (((CheckBox)rootView.findViewById(R.id.fcpn_geo_radius_sms)).isChecked())
                            paramstr = paramstr + "&radius_sms=1";
                        else
                            paramstr = paramstr + "&radius_sms=0";
                    } catch (Exception e) {
                        Log.d("ComPar_N_Frag", "try send com param temp_above with exc.: " + e.toString());
                    }
                }

                // Logs the complete parameter string before it leaves this fragment.
                Log.d("ComPar_N_Frag", "paramstr: " + paramstr);

                ((NewShortCommands)context).confirmCommand(comId + paramstr, comName);
            }
        });

        // All the listeners keep a reference to rootView, so they act on this inflated instance.
        return rootView;
    }
}

/*
 * Leave application form that posts one leave request through Retrofit. onCreateView reads the
 * user id from the "ajinkya_chem" preferences, and init wires the views. The three spinners and
 * the typed day count write shared fields: strLeaveType, strLeaveDayType, strDayCount and
 * dayCount. leaveDays reads these fields to recompute the end date from the start date. The count
 * box is debounced by 500 ms before it recalculates. onClick validates the form, and
 * insertLeaveDetails sends the map and pops the back stack on success.
 */
package com.ralvero.ajinkyachem.making.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralvero.ajinkyachem.ClassGlobal;
import com.ralvero.ajinkyachem.R;
import com.ralvero.ajinkyachem.model.BaseRetroResponse;
import com.ralvero.ajinkyachem.utils.ClassConnectionDetector;
import com.ralvero.ajinkyachem.utils.DateTimeUtils;
import com.ralvero.ajinkyachem.utils.MyRetrofit;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAddLeave extends Fragment implements DateTimeUtils.SetDateTime, View.OnClickListener {

    private View rootView;
    private ClassConnectionDetector cd;
    private TextInputEditText etApplicationDate, etStartDate, etFromDate, etEndDate, etLeaveNoOfDays;
    private AutoCompleteTextView atvLeaveNoOfDays;
    private Button btnSubmit;
    private Spinner spLeaveType, spEndDateLeaveType, spLeaveDayType;
    private ArrayAdapter<String> arrayAdapterLeaveType, arrayAdapterEndDateLeaveType, arrayAdapterLeaveDayType;
    private TableRow trLeaveType, trEndDateLeaveType;
    /**
     * strLeaveType starts as "" so the equals checks are safe before the first selection;
     * strDayCount and strLeaveDayType stay null until a listener or the text watcher sets them.
     */
    String strEndDate = "", strEndDateLeaveType = "", strLeaveType = "", strLeaveReason = "", strDayCount, strLeaveDayType, strApplicationDate, strStartDate, strFromDate;
    LinearLayout llLeaveDayType;
    TextInputLayout llDayCount;
    String userId;
    EditText etReason;
    /**
     * Extra days added in leaveDays; the half-day branches set it to 1 and leaveDaysCount resets
     * it to 0, so its value depends on which listener ran last.
     */
    int dayCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_leave, container, false);
        // A missing user_id gives "" and is sent as is.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ajinkya_chem", Context.MODE_PRIVATE);
        cd = new ClassConnectionDetector(getActivity());
        userId = sharedPreferences.getString("user_id", "");
        init();
        return rootView;
    }

    private void init() {

        etApplicationDate = rootView.findViewById(R.id.etApplicationDate);
        etStartDate = rootView.findViewById(R.id.etStartDate);
        etFromDate = rootView.findViewById(R.id.etFromDate);
        etEndDate = rootView.findViewById(R.id.etEndDate);
        atvLeaveNoOfDays = rootView.findViewById(R.id.atvLeaveNoOfDays);
        btnSubmit = rootView.findViewById(R.id.btnSubmit);
        spLeaveType = rootView.findViewById(R.id.spLeaveType);
        spEndDateLeaveType = rootView.findViewById(R.id.spEndDateLeaveType);
        spLeaveDayType = rootView.findViewById(R.id.spLeaveDayType);
        trLeaveType = rootView.findViewById(R.id.trLeaveType);
        trEndDateLeaveType = rootView.findViewById(R.id.trEndDateLeaveType);
        llLeaveDayType = rootView.findViewById(R.id.llLeaveDayType);
        llDayCount = rootView.findViewById(R.id.llDayCount);
        etReason = rootView.findViewById(R.id.etReason);

        // The setSelection indexes 1 to 3 used below are positions in this same leave_types array,
        // so reordering the array changes what they pick.
        arrayAdapterLeaveType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown, R.id.text1);
        arrayAdapterLeaveType.addAll(getResources().getStringArray(R.array.leave_types));
        spLeaveType.setAdapter(arrayAdapterLeaveType);

        arrayAdapterEndDateLeaveType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown, R.id.text1);
        arrayAdapterEndDateLeaveType.addAll(getResources().getStringArray(R.array.leave_types));
        spEndDateLeaveType.setAdapter(arrayAdapterEndDateLeaveType);

        arrayAdapterLeaveDayType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown, R.id.text1);
        // Position 0 is "0.0" and position 1 is "0.5"; the selected text is parsed as a double in
        // insertLeaveDetails and added to the day count.
        arrayAdapterLeaveDayType.addAll("0.0");
        arrayAdapterLeaveDayType.addAll("0.5");
        spLeaveDayType.setAdapter(arrayAdapterLeaveDayType);

        // All four dates start as today in dd-MM-yyyy, the same pattern leaveDays parses back from
        // the start field.
        etApplicationDate.setText(DateTimeUtils.getCurrentDate("dd-MM-yyyy"));
        etStartDate.setText(DateTimeUtils.getCurrentDate("dd-MM-yyyy"));
        etFromDate.setText(DateTimeUtils.getCurrentDate("dd-MM-yyyy"));
        etEndDate.setText(DateTimeUtils.getCurrentDate("dd-MM-yyyy"));

        // This fragment is the SetDateTime callback, so a picked date arrives in setDate.
        DateTimeUtils dateTimeUtils = new DateTimeUtils(getActivity(), this);

        etStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the start field opens a picker; the chosen date comes back through setDate,
                // which also updates the from field.
                dateTimeUtils.getSelectedDate("dd-MM-yyyy", DateTimeUtils.getCurrentDate("dd-MM-yyyy"), null);
            }
        });


        spLeaveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android also calls this once for the initial selection after the adapter is set,
                // so these defaults apply on first display too.
                strLeaveType = spLeaveType.getSelectedItem().toString();

                if (strLeaveType.equals("Full Day")) {
                    atvLeaveNoOfDays.setText("");
                    // Full Day: the count is cleared, the end type goes to index 1 and stays
                    // editable, and the day type is forced to 0.0 and locked; the text watcher
                    // unlocks it once a count is typed.
                    spEndDateLeaveType.setSelection(1);
                    spEndDateLeaveType.setEnabled(true);
                    spLeaveDayType.setSelection(0);
                    spLeaveDayType.setEnabled(false);
                    llDayCount.setVisibility(View.VISIBLE);
                } else if (strLeaveType.equals("First Half Day")) {
                    // First Half Day locks both other spinners and hides the count box. When the
                    // day type actually moves to 0.5, its listener runs leaveDays("1"); with
                    // dayCount 0 that makes the end date equal the start date.
                    spEndDateLeaveType.setSelection(2);
                    spLeaveDayType.setSelection(1);
                    spEndDateLeaveType.setEnabled(false);
                    spLeaveDayType.setEnabled(false);
                    llDayCount.setVisibility(View.GONE);
                } else if (strLeaveType.equals("Second Half Day")) {
                    atvLeaveNoOfDays.setText("");
                    // Second Half Day locks only the end type; the day type is set to 0.5 but
                    // stays editable.
                    spEndDateLeaveType.setSelection(3);
                    spLeaveDayType.setSelection(1);
                    spEndDateLeaveType.setEnabled(false);
                    llDayCount.setVisibility(View.VISIBLE);
                } else {
                    // Any other entry, including the placeholder at position 0, only clears the
                    // count.
                    atvLeaveNoOfDays.setText("");
                    llDayCount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spEndDateLeaveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The end type is only recorded here; insertLeaveDetails sends it as
                // spEndLeaveType.
                strEndDateLeaveType = spEndDateLeaveType.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spLeaveDayType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                strLeaveDayType = spLeaveDayType.getSelectedItem().toString();

                if (strLeaveDayType.equals("0.5")) {
                    // Full Day plus 0.5 adds one day through dayCount. For example, a count of "2"
                    // gives days 3, so the end date is start + 2. A null or empty count counts as
                    // 0. A decimal count throws and is caught here.
                    if (strLeaveType.equals("Full Day")) {
                        spEndDateLeaveType.setSelection(2);
                        spEndDateLeaveType.setEnabled(false);
                        dayCount = 1;
                        try {
                            leaveDays(strDayCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (strLeaveType.equals("First Half Day")) {
                        // With dayCount 0, leaveDays("1") gives days 1, so the end date is the
                        // start date.
                        strDayCount = "0";
                        leaveDays("1");
                    } else if (strLeaveType.equals("Second Half Day")) {
                        dayCount = 1;
                        spEndDateLeaveType.setSelection(3);
                        // setText fires the text watcher at once, which stores "0.5" in
                        // strDayCount. The next line overwrites it with "0", so the delayed check
                        // sees "0" and skips. leaveDays("0") with dayCount 1 then makes the end
                        // date equal the start date, and the submitted total is 0 + 0.5 = 0.5.
                        atvLeaveNoOfDays.setText(strLeaveDayType);
                        strDayCount = "0";
                        leaveDays(strDayCount);
                    } else {
                        atvLeaveNoOfDays.setText("");
                    }

                } else {
                    // With 0.0 selected, Full Day and Second Half Day go through leaveDaysCount,
                    // which resets dayCount and rewrites the count box; other types clear it.
                    if (strLeaveType.equals("Full Day")) {
                        leaveDaysCount();
                    } else if (strLeaveType.equals("Second Half Day")) {
                        leaveDaysCount();
                    } else {
                        atvLeaveNoOfDays.setText("");
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            atvLeaveNoOfDays.addTextChangedListener(new TextWatcher() {

                // Each keystroke cancels the pending timer and starts a new one. Only the last
                // edit, after 500 ms without typing, reaches the checks below.
                private Timer timer = new Timer();
                private final long DELAY = 500; // milliseconds

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // strDayCount is updated at once on every change, before the delay, so
                        // onClick and the spinner listeners always read the latest text.
                        strDayCount = atvLeaveNoOfDays.getText().toString().trim();

                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               // TimerTask runs on the timer's background thread.
                                               // The view updates must therefore be posted to the
                                               // UI thread. When the screen was left before the
                                               // delay ran out, the timer is stopped instead.
                                               Activity activity = getActivity();
                                               if (activity == null) {
                                                   timer.cancel();
                                                   return;
                                               }
                                               activity.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       try {
                                                           // An empty count or "0" does nothing, including the
                                                           // "0" written by the Second Half Day branch above.
                                                           if (!strDayCount.isEmpty() && !strDayCount.equals("0")) {
                                                               if (!strLeaveType.equals("Select Leave Type")) {
                                                                   if (strLeaveType.equals("Full Day")) {
                                                                       // Typing a count for Full Day unlocks the day type.
                                                                       // The end type goes to index 2 when 0.5 is selected,
                                                                       // or 1 otherwise. With count "3" and dayCount 0, the
                                                                       // end date becomes start + 2.
                                                                       spLeaveDayType.setEnabled(true);
                                                                       if (strLeaveDayType.equals("0.5")) {
                                                                           spEndDateLeaveType.setSelection(2);
                                                                       }else {
                                                                           spEndDateLeaveType.setSelection(1);
                                                                       }
                                                                       leaveDays(strDayCount);

                                                                   } else if (strLeaveType.equals("First Half Day")) {
                                                                       leaveDays(strDayCount);
                                                                   } else if (strLeaveType.equals("Second Half Day")) {
                                                                       if (strLeaveDayType.equals("0.5")) {
                                                                           spEndDateLeaveType.setSelection(1);
                                                                       }else {
                                                                           spEndDateLeaveType.setSelection(2);
                                                                       }
                                                                       // "0.5" is skipped because leaveDays parses with
                                                                       // Integer.parseInt, which would throw on it.
                                                                       if (!strDayCount.equals("0.5")){
                                                                           leaveDays(strDayCount);
                                                                       }
                                                                   }
                                                               } else {
                                                                   // Clearing the box fires the watcher again with "",
                                                                   // which then does nothing.
                                                                   atvLeaveNoOfDays.setText("");
                                                                   Toast.makeText(getActivity(), "Please Select Leave Type First", Toast.LENGTH_SHORT).show();
                                                               }
                                                           }
                                                       } catch (Exception e) {
                                                           e.printStackTrace();
                                                       }
                                                   }
                                               });
                                           }
                                       },
                                DELAY
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnSubmit.setOnClickListener(this);
    }

    /**
     * Resets dayCount to 0 and writes strDayCount back as a whole number, e.g. "3" stays "3".
     * setText fires the watcher, which recomputes the end date after the delay. A null, empty or
     * decimal count throws NumberFormatException, which is caught and leaves the box unchanged.
     */
    private void leaveDaysCount() {
        try {
            dayCount = 0;
            String days = String.valueOf(Integer.parseInt(strDayCount) - dayCount);
            atvLeaveNoOfDays.setText(days);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass a whole-number day count, not
     * a day type. The end date is start + (count + dayCount - 1). For example, count 3 with
     * dayCount 0 gives start + 2, so all three days are counted inclusively. Count 1 with dayCount
     * 1 gives start + 1.
     */
    private void leaveDays(String strNoOfDays) {
        // A decimal such as "0.5" throws NumberFormatException to the caller, which is why the
        // callers wrap this in try or skip "0.5".
        int days = (!TextUtils.isEmpty(strNoOfDays)) ? Integer.parseInt(strNoOfDays) : 0;
        days = days + dayCount;

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date mDate = DateTimeUtils.getDateFromString("dd-MM-yyyy", etStartDate.getText().toString());
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);
        // Adding to DAY_OF_YEAR rolls over month and year ends, so long leaves cross into the next
        // year correctly.
        c.add(Calendar.DAY_OF_YEAR, days - 1);
        String newDate = sdf.format(c.getTime());
        etEndDate.setText(newDate);
    }

    /**
     * A new start date clears the end date and count, so the user must retype the count. Clearing
     * the count fires the watcher with "", which does nothing.
     */
    @Override
    public void setDate(String date) {
        etStartDate.setText(date);
        etFromDate.setText(date);
        etEndDate.setText("");
        atvLeaveNoOfDays.setText("");
    }

    /**
     * Required by DateTimeUtils.SetDateTime; this form picks no times.
     */
    @Override
    public void setTime(String time) {

    }

    /**
     * Fields are read at click time, then checked in order: leave type, count, reason; the first
     * failure shows a toast and stops.
     */
    @Override
    public void onClick(View v) {
        strApplicationDate = etApplicationDate.getText().toString().trim();
        strStartDate = etStartDate.getText().toString().trim();
        strFromDate = etFromDate.getText().toString().trim();
        strEndDate = etEndDate.getText().toString().trim();
        strLeaveReason = etReason.getText().toString().trim();

        // Position 0 is the first leave_types entry and counts as no choice.
        if (spLeaveType.getSelectedItemPosition() < 1) {
            Toast.makeText(getActivity(), "Please Select Leave Type..!", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(strDayCount)) {
            Toast.makeText(getActivity(), "Please Select Enter Leave Days..!", Toast.LENGTH_SHORT).show();
        } else if (strLeaveReason.equals("")) {
            Toast.makeText(getActivity(), "Please Select Enter Leave Reason..!", Toast.LENGTH_SHORT).show();
        } else {
            // When isConnectingToInternet is false, this method itself shows nothing and sends
            // nothing.
            if (cd.isConnectingToInternet())
                insertLeaveDetails();
        }
    }

    public void insertLeaveDetails() {
        // The dialog is dismissed in the response callbacks or in the outer catch when building
        // the request fails.
        final ProgressDialog dialog = ClassGlobal.showProgressDialog(getActivity(), "Wait while loading..!");

        try {
            // The total is the typed count plus the selected day type, e.g. "2" and "0.5" give
            // 2.5. A non-numeric or null value throws here and lands in the catch at the end,
            // which closes the progress dialog and shows the generic error.
            double totalDays = Double.parseDouble(strDayCount) + Double.parseDouble(strLeaveDayType);

            // The keys are the field names that addLeaveDetails sends. The end date is re-read
            // from the field, and strStartDate is read in onClick but not sent.
            HashMap<String, String> map = new HashMap<>();
            map.put("userId", userId);
            map.put("strFromDate", strFromDate);
            map.put("spStartLeaveType", strLeaveType);
            map.put("strTotalLeaveDays", String.valueOf(totalDays));
            map.put("strEndDate", etEndDate.getText().toString().trim());
            map.put("spEndLeaveType", strEndDateLeaveType);
            map.put("reason", strLeaveReason);

            // enqueue sends the request asynchronously, and Retrofit on Android delivers the
            // callbacks on the main thread, so they may show dialogs directly.
            MyRetrofit.getRetrofitAPI()
                    .addLeaveDetails(map)
                    .enqueue(new Callback<BaseRetroResponse>() {
                        @Override
                        public void onResponse(Call<BaseRetroResponse> call, Response<BaseRetroResponse> response) {
                            // The screen may have been recreated (e.g. rotated) while the leave was
                            // sent; this fragment then has nothing left to show the result on.
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                dialog.dismiss();

                                // Success requires a body with getStatus true; closing the success
                                // dialog pops this form off the back stack.
                                if (response.body() != null && response.body().getStatus()) {

                                    ClassGlobal.showSuccessDialog(getActivity(), getString(R.string.msg_record_submitted), view -> {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    });

                                } else {
                                    // The server's message is used when it is present and
                                    // non-empty; otherwise a fixed text is shown.
                                    String message = response.body() != null && response.body().getMessage() != null && !response.body().getMessage().isEmpty()
                                            ? response.body().getMessage()
                                            : "Something Went Wrong..!";

                                    ClassGlobal.showErrorDialog(getActivity(), message, null);
                                }

                            } catch (Exception e) {
                                // Errors raised while reading the body or showing dialogs end in
                                // the generic error dialog.
                                e.printStackTrace();
                                ClassGlobal.showErrorDialog(getActivity(), getString(R.string.msg_something_wrong_exclamation), null);
                            }

                        }

                        @Override
                        public void onFailure(Call<BaseRetroResponse> call, Throwable t) {
                            if (getActivity() == null) {
                                return;
                            }
                            dialog.dismiss();
                            // showResponseError receives the throwable itself to build the
                            // message.
                            ClassGlobal.showResponseError(getActivity(), t, null);
                        }
                    });

        } catch (Exception e) {
            // Reached when parsing the day values fails or the request cannot be built, before any
            // network call.
            dialog.dismiss();
            ClassGlobal.showErrorDialog(getActivity(), getString(R.string.msg_something_wrong_exclamation), null);
        }
    }
}

/*
 * Shows the attraction schedule slots for one facility on one date as a three-column grid, and
 * lets the user block, unblock, reserve or release a slot, or move a schedule or its bookings to
 * another slot. Changing the facility spinner, the date field or the past-schedule checkbox calls
 * loadAttractionScheduleSet, whose task stores the result in scheduleDetails and rebuilds the
 * grid. A long press opens an action dialog. Single-slot actions go through
 * generateOrAddDayAttraction, the remarks prompt and PostDayAttractionSchedule. Moves first record
 * a source slot, lock the filters and wait for a tap on a target slot before posting. The fields
 * operation, status, the source and target views and dayAttractionScheduleDTOList carry that state
 * between the steps, and cancleOperation resets it and reloads.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.attraction.AttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.attraction.DayAttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleSlotActivity extends FoundationActivity {


    /**
     * Pattern of the date entry field. The picker callback and currentDate write the literal
     * "dd-MM-yyyy" themselves, and GetAttractionScheduleSet parses the field with that same
     * literal, so changing only this constant would make written and parsed dates differ.
     */
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    /**
     * Rebuilt on every refresh by populateAllAttractionSchedules; it only ever reads the list it
     * captured when it was created.
     */
    private RecyclerView.Adapter slotsAdapter;
    private Spinner facilityTypeSpinner;
    private Button btnCancel;
    /**
     * Used only to parse the existing field text when the date picker opens.
     */
    private TalreroFormatter mTalreroFormatter;
    private EditText mDateEditText;
    private CheckBox mShowPastScheduleCheckBox;
    /**
     * Shared by all four load tasks: each onStartLoading replaces it and the matching onEndLoading
     * dismisses it.
     */
    private TalreroProgressDialog progressDialog;
    /**
     * The single data task this activity holds; every load method cancels the previous one through
     * cancelRunningTask before assigning and running a new one.
     */
    private DataLoadTask mTask;
    private RecyclerView allowedProdductRecyclerView;
    /**
     * Application context, used for the layout manager, toasts, the views built inside dialogs and
     * each DataManager.
     */
    private Context mContext;

    /**
     * These three filters stay null in this class and are passed to the schedule query exactly as
     * they are.
     */
    private String scheduleFromTime = null;
    private String scheduleToTime = null;
    private String productsList = null;
    /**
     * Facility chosen in the spinner, -1 until the first selection. Long-press and single-slot
     * validation compare a slot's facility against it.
     */
    private int facilityMapId = -1;
    /**
     * Schedule status text written into the posted records: "BLOCKED" for block, "OPEN" for
     * unblock, reserve and release. It is reset to null when validation rejects a slot or a post
     * finishes.
     */
    private String status = null;
    /**
     * Mirrors the past-schedule checkbox and is sent with each schedule query.
     */
    private boolean loadPastSchedule = false;


    /**
     * Current action; NONE means idle. The cancel handlers and PostDayAttractionSchedule branch on
     * it.
     */
    private ScheduleDetails.Operation operation;
    /**
     * Set only when the FlowType extra equals flowType.get(1). Without it slots get no long-press
     * listener, so in this class no action dialog can open and no move source can be chosen.
     */
    private boolean allowSlotLongClick = false;

    private ScheduleDetails scheduleDetails;
    /**
     * True from choosing a move source until a target slot is tapped; while true, long presses are
     * ignored and taps are treated as picking the target.
     */
    private boolean isSourceSotSelected = false;
    private AttractionScheduleView targetAttractionScheduleView = null;
    private AttractionScheduleView sourceAttractionScheduleView = null;
    /**
     * Payload for every post or move call. Single-slot actions put exactly one record here and
     * edit index 0. Moves hold the source record first and the target record second. Only
     * cancleOperation, generateOrAddDayAttraction and a successful booking move empty it.
     */
    private List<DayAttractionScheduleDTO> dayAttractionScheduleDTOList = new ArrayList<DayAttractionScheduleDTO>();
    /**
     * Holds the most recently created dialog. Click handlers dismiss it, and the remarks error
     * handler shows it again, so it has to be assigned before any of those listeners can fire.
     */
    AlertDialog mCustomDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Sends uncaught exceptions on any thread to TopExceptionHandler for the rest of the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.activity_schedule_slot);

        try {
            //load defaults

            mTalreroFormatter = new TalreroFormatter(this);
            // Starts idle so a cancel press before any action only shows a toast.
            operation = ScheduleDetails.Operation.NONE;
            // If the FlowType extra is absent, calling equals on null throws, and the catch below
            // shows the error, skipping the remaining setup.
            if (getIntent().getSerializableExtra("FlowType").equals(ScheduleDetails.flowType.get(1))) {
                allowSlotLongClick = true;
            }

            // Falls back to an empty ScheduleDetails when no details were passed, which leaves the
            // spinner with no facilities.
            if (getIntent().getSerializableExtra("ScheduleDetails") != null) {
                scheduleDetails = (ScheduleDetails) getIntent().getSerializableExtra("ScheduleDetails");
            } else {
                scheduleDetails = new ScheduleDetails();
            }

            btnCancel = (Button) findViewById(R.id.slotScreenCancel);

            facilityTypeSpinner = (Spinner) findViewById(R.id.facilityTypeSlotListBox);
            mDateEditText = (EditText) findViewById(R.id.currentEntryField);
            mShowPastScheduleCheckBox = (CheckBox) findViewById(R.id.showPastScheduleCheckbox);
            // Toggling the checkbox updates the flag first so the reload that follows queries with
            // the new value.
            mShowPastScheduleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    loadPastSchedule = isChecked;
                    loadAttractionScheduleSet();

                }
            });
            // The cancel button is enabled only while a move waits for its target (see
            // disableFields).
            btnCancel.setEnabled(false);
            mDateEditText.setText(currentDate());
            // Setting the adapter makes the spinner report its first item as selected, and that
            // callback starts the first schedule load; onCreate starts no load of its own.
            populateFacilitySpinner();

        } catch (Exception ex) {
            // Any setup failure is reported in an alert with the exception message, and the screen
            // stays up in whatever state was reached.
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }
    }


    /**
     * Opens a date picker seeded from the clicked field. Picking a date writes it back as
     * dd-MM-yyyy and reloads the schedules, while cancelling leaves the field and grid as they
     * were.
     */
    public void handleDateSelection(View view) {
        try {
            final TextView currentEditText = (TextView) view;

            Calendar calendar = Calendar.getInstance();

            // if a date is already available, populate it
            if (currentEditText.getText().toString().compareTo("") != 0) {
                String selectedDate = currentEditText.getText().toString();
                // Text that does not parse is ignored and the picker also falls back to today.
                try {
                    Date setDate = mTalreroFormatter.parseDate(UI_DATE_FORMAT_WITH_YEAR, selectedDate);
                    calendar.setTime(setDate);
                } catch (ParseException e) {

                }
            }

            // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes, so the value
            // is passed through without adjustment.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            DatePickerDialog scheduledDateToPicker;

            scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The picker reports the month zero-based as well, and
                    // convertToDatePickerFormat hands it straight to Calendar.set, so no shift is
                    // needed before formatting.
                    Date selectedDate = convertToDatePickerFormat(year, month, dayOfMonth, 0, 0, 0);
                    currentEditText.setText(new SimpleDateFormat("dd-MM-yyyy").format(selectedDate));
                    loadAttractionScheduleSet();
                }

            }, year, month, day);
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            scheduledDateToPicker.show();
        } catch (Exception e) {
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.setDateFailedCaption),
                    "Exception: " + e.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * Returns today at midnight as dd-MM-yyyy. The zero-based month is formatted one-based, so
     * month index 2 on day 5 becomes "05-03-" followed by the four-digit year.
     */
    private String currentDate() throws Exception {
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        Date selectedDate = convertToDatePickerFormat(year, month, day, 0, 0, 0);

        return new SimpleDateFormat("dd-MM-yyyy").format(selectedDate);
    }

    /**
     * Builds a Date from separate fields in the default time zone, with the month zero-based as
     * Calendar expects.
     */
    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set with six fields does not touch milliseconds, so clearing the time first
        // makes the result land exactly on the given second instead of carrying over the current
        // millisecond.
        cal.setTimeInMillis(0);
        cal.set(year, month, day, hour, min, sec);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Paints a view from a "r,g,b" string; for example "255, 128, 0" becomes Color.rgb(255, 128,
     * 0). An empty string, a null string, fewer than three parts or a non-numeric part all fall
     * back to the default display-group color.
     */
    private void setViewStyle(View view, String bgColor) {
        //try to parse the viewstyle and apply it to the view

        try {
            String[] colorCodes;

            if (bgColor.compareTo("") != 0) {
                colorCodes = bgColor.split(",");
                view.setBackgroundColor(Color.rgb(Integer.parseInt(colorCodes[0].trim()), Integer.parseInt(colorCodes[1].trim()), Integer.parseInt(colorCodes[2].trim())));
            } else
                view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        } catch (Exception e) {
            //default color for failure
            view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        }
    }

    private void populateFacilitySpinner() {
        // Facility ids map to display names; only the names are shown, and a selection is mapped
        // back to an id by name.
        HashMap<Integer, String> hashMap = scheduleDetails.getHashMap();
        // Create an ArrayAdapter using the sorted facility names and a default spinner layout
        List<String> list = new ArrayList<String>(hashMap.values());

        // Case-insensitive ordering, so "bay" sorts before "Court" regardless of capital letters.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return s.compareToIgnoreCase(t1);
            }
        });


        ArrayAdapter<String> facilityTypeDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        // Specify the layout to use when the list of choices appears
        facilityTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner


        facilityTypeSpinner.setAdapter(facilityTypeDataAdapter);

        facilityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Stores the chosen facility's id before reloading, because the load task reads
                // facilityMapId when it builds its query.
                facilityMapId = scheduleDetails.getFacilityByName(adapterView.getItemAtPosition(pos).toString());
                loadAttractionScheduleSet();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Catches any failure while rebuilding the grid and reports it in an alert instead of letting
     * it escape the load task callback.
     */
    private void reFreshView() {
        try {

            populateAllAttractionSchedules();

        } catch (Exception e) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), e.getMessage());
            customerDBox.show();
        }
    }


    /**
     * Creates a new adapter over the list reference scheduleDetails returns at this moment, so the
     * grid shows data saved after this call only when this method runs again.
     */
    private void populateAllAttractionSchedules() {
        try {
            final List<AttractionScheduleView> scheduleViewList = scheduleDetails.getAttractionScheduleViewList();
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.scheduleSlotRecyclerView);
            //always assign layout manager before assigning adapter
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));


            slotsAdapter = new RecyclerView.Adapter() {
                //use view holder
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    //inflate your layout and pass it to view holder
                    View view = ((LayoutInflater) getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.displayslotitem, parent, false);
                    ScheduleSlotViewHolder viewHolder = new ScheduleSlotViewHolder(view);
                    return viewHolder;
                }

                //assign data for each view in the holder
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder rowItem, int position) {

                    try {
                        // The slot's data is stored as the item view's tag, and both click
                        // listeners read it back from the view they receive.
                        AttractionScheduleView dto = scheduleViewList.get(position);

                        ((ScheduleSlotViewHolder) rowItem).setTag(dto);

                        ((ScheduleSlotViewHolder) rowItem).setData(dto);

                        ((ScheduleSlotViewHolder) rowItem).mView.setOnClickListener(scheduleSlotClick);

                        // The long-press listener is attached only in the flow that allows slot
                        // actions.
                        if (allowSlotLongClick)
                            ((ScheduleSlotViewHolder) rowItem).mView.setOnLongClickListener(slotLongClickListener);

                        // Each slot's own BackColor string picks its background; an empty or
                        // malformed value gives the default color.
                        setViewStyle(((ScheduleSlotViewHolder) rowItem).mView, scheduleViewList.get(position).BackColor);


                    } catch (Exception e) {
                        // A failure while binding one slot is only printed, and that tile keeps
                        // whatever it showed before.
                        e.printStackTrace();
                    }

                }

                @Override
                public int getItemCount() {
                    return scheduleViewList.size();
                }

                // Returning the position gives every item a view type of its own, so a holder is
                // never recycled into another position. setData hides the facility label for free
                // slots and never shows it again, so shared holders would carry that hidden state
                // to other slots.
                @Override
                public int getItemViewType(int position) {
                    // each position gets its own view type
                    return position;
                }
            };
            recyclerView.setAdapter(slotsAdapter);
            // Sets the fresh adapter and redraws the whole grid in one pass.
            slotsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }
    }


    /**
     * Opens the action dialog only when no move source is pending and the slot is not in the past.
     * A slot with a day record must belong to the facility chosen in the spinner, while a free
     * slot always qualifies. It returns true in every case, which consumes the press so no click
     * follows it.
     */
    private View.OnLongClickListener slotLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            AttractionScheduleView scheduleView = (AttractionScheduleView) view.getTag();
            if (!isSourceSotSelected && !scheduleView.PastSchedule) {
                if (scheduleView.DayAttractionScheduleDTO != null) {
                    if (scheduleView.DayAttractionScheduleDTO.getFacilityMapId() == facilityMapId)
                        openSelectActionAlert(view);
                } else {
                    openSelectActionAlert(view);
                }
            }
            return true;
        }
    };

    /**
     * Only acts while a move source is pending and the tapped slot is not in the past, and treats
     * the tapped slot as the target. Both slots must share the facility on their schedule details;
     * otherwise an error is shown and its OK cancels the whole move.
     */
    private View.OnClickListener scheduleSlotClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isSourceSotSelected && !((AttractionScheduleView) view.getTag()).PastSchedule) {
                targetAttractionScheduleView = (AttractionScheduleView) view.getTag();
                if (sourceAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId() == targetAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId()) {
                    // Covers targets with no day record (id -1) and every existing record. For an
                    // id below -1 nothing happens and the source stays pending.
                    if (targetAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() >= -1) {

                        if (operation == ScheduleDetails.Operation.MOVE_SCHEDULE) {

                            // A free target gets a new record with status "OPEN" and the
                            // schedule's own dates and times. An occupied target adds its existing
                            // record. Either way the list now holds the source record followed by
                            // the target record.
                            if (targetAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() == -1) {
                                dayAttractionScheduleDTOList.add(new DayAttractionScheduleDTO(-1, targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleId(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                                        "OPEN", ""
                                        , true, "", targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getSiteId(), false, -1,
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToDate(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayId(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayName(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleName(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromTime(),
                                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToTime(), "", true));
                            } else {
                                dayAttractionScheduleDTOList.add(targetAttractionScheduleView.DayAttractionScheduleDTO);
                            }

                            //request impacted list
                            loadImpactedSchedule(targetAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId(),
                                    targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleId(),
                                    sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleId(),
                                    sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate());

                        } else if (operation == ScheduleDetails.Operation.MOVE_BOOKING) {

                            // Booking-move checks run in this order: the target's day record must
                            // be on the source's facility, and the target must not be blocked.
                            // Then the target's available units must cover the source's booked
                            // units; for example, 4 booked units fit a target with 4 available but
                            // not one with 3. Each rejection's OK calls cancleOperation.
                            if (targetAttractionScheduleView.DayAttractionScheduleDTO != null &&
                                    targetAttractionScheduleView.DayAttractionScheduleDTO.getFacilityMapId() != sourceAttractionScheduleView.DayAttractionScheduleDTO.getFacilityMapId()) {
                                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                                        getResources().getString(R.string.validationCaptionFailed),
                                        getResources().getString(R.string.errorMoveBookingFacilityChanges));
                                validationErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cancleOperation(null);
                                    }
                                });
                                validationErrorAlertDBox.show();
                            } else if (targetAttractionScheduleView.DayAttractionScheduleDTO != null && targetAttractionScheduleView.DayAttractionScheduleDTO.isBlocked()) {
                                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                                        getResources().getString(R.string.validationCaptionFailed),
                                        getResources().getString(R.string.slotNotAvailableErrorMsg));
                                validationErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cancleOperation(null);
                                    }
                                });
                                validationErrorAlertDBox.show();

                            } else if (targetAttractionScheduleView.DayAttractionScheduleDTO != null && targetAttractionScheduleView.DayAttractionScheduleDTO.isBlocked() && sourceAttractionScheduleView.DayAttractionScheduleDTO.getFacilityMapId() != targetAttractionScheduleView.DayAttractionScheduleDTO.getFacilityMapId()) {
                                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                                        getResources().getString(R.string.validationCaptionFailed),
                                        getResources().getString(R.string.slotNotAvailableErrorMsg));
                                validationErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cancleOperation(null);
                                    }
                                });
                                validationErrorAlertDBox.show();
                            } else if (targetAttractionScheduleView.ScheduleDetailsDTO.getAvailableUnits() >= sourceAttractionScheduleView.ScheduleDetailsDTO.getBookedUnits()) {

                                // Unlocks the filters before posting because the booking move
                                // leaves the pending-source state at this point.
                                enableFields();
                                addDayAttractionIntoList();
                            } else {

                                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                                        getResources().getString(R.string.validationCaptionFailed),
                                        getResources().getString(R.string.slotCapacityValidationMsg));
                                validationErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cancleOperation(null);
                                    }
                                });
                                validationErrorAlertDBox.show();
                            }


                        }
                        // Reached after any of the branches above: the source is no longer
                        // pending, and the tapped slot is repainted with the color of
                        // statusType.get(2) until the next reload.
                        isSourceSotSelected = false;
                        setViewStyle(view, scheduleDetails.getColorCode(ScheduleDetails.statusType.get(2)));
                    }
                } else {
                    TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                            getResources().getString(R.string.validationCaptionFailed),
                            getResources().getString(R.string.target_facility_map_error));
                    validationErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancleOperation(null);
                        }
                    });
                    validationErrorAlertDBox.show();
                }
            }
        }
    };


    /**
     * Builds the action dialog for one slot. Each of the four buttons dismisses it and passes its
     * own view to handleAlertButtonClick, which picks the action by view id. Buttons are disabled,
     * relabeled or rewired below according to the slot's state. The listeners use mCustomDialog,
     * which is assigned just before show, so it is set before any click can arrive.
     */
    private void openSelectActionAlert(final View slotView) {

        TalreroAlertDialog alert = new TalreroAlertDialog(this, getString(R.string.selectAction), "");
        View alertLayoutView = getLayoutInflater().inflate(R.layout.slotactionlayout, null);
        alertLayoutView.findViewById(R.id.btnMoveScheduleBooking).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View alertView) {
                mCustomDialog.dismiss();
                handleAlertButtonClick(slotView, alertView);
            }
        });
        alertLayoutView.findViewById(R.id.btnMoveSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View alertView) {
                mCustomDialog.dismiss();
                handleAlertButtonClick(slotView, alertView);
            }
        });
        alertLayoutView.findViewById(R.id.btnBlockSchedule).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View alertView) {
                mCustomDialog.dismiss();
                handleAlertButtonClick(slotView, alertView);
            }
        });
        alertLayoutView.findViewById(R.id.btnReserveSchedule).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View alertView) {
                mCustomDialog.dismiss();
                handleAlertButtonClick(slotView, alertView);
            }
        });

        AttractionScheduleView dto = (AttractionScheduleView) slotView.getTag();
        // For a blocked slot only the block button stays usable. It is relabeled and given a new
        // id, which no longer matches any case in handleAlertButtonClick, and a new listener
        // replaces the first one so that a press runs an unblock posted as inactive with status
        // OPEN.
        if (dto.DayAttractionScheduleDTO != null && dto.DayAttractionScheduleDTO.getScheduleStatus().equals("BLOCKED")) {
            alertLayoutView.findViewById(R.id.btnMoveScheduleBooking).setEnabled(false);
            alertLayoutView.findViewById(R.id.btnMoveSchedule).setEnabled(false);
            alertLayoutView.findViewById(R.id.btnReserveSchedule).setEnabled(false);
            ((Button) alertLayoutView.findViewById(R.id.btnBlockSchedule)).setText(R.string.buttonUnBlockSchedule);
            ((Button) alertLayoutView.findViewById(R.id.btnBlockSchedule)).setId(R.id.btnUnblockSchedule);
            ((Button) alertLayoutView.findViewById(R.id.btnUnblockSchedule)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    status = "OPEN";
                    mCustomDialog.dismiss();
                    operation = ScheduleDetails.Operation.UNBLOCK_SCHEDULE;
                    generateOrAddDayAttraction(slotView, false);
                }
            });

        } else {
            // A slot with booked units cannot be reserved or released; the move actions stay
            // available.
            if (dto.ScheduleDetailsDTO.getBookedUnits() != 0) {
                alertLayoutView.findViewById(R.id.btnReserveSchedule).setEnabled(false);
            } else {
                // An unbooked slot that already has a day record turns reserve into release. The
                // button again gets a new id and its own listener, which posts an inactive record
                // with status OPEN.
                if (dto.DayAttractionScheduleDTO != null) {
                    ((Button) alertLayoutView.findViewById(R.id.btnReserveSchedule)).setText(R.string.buttonReleaseSchedule);
                    ((Button) alertLayoutView.findViewById(R.id.btnReserveSchedule)).setId(R.id.btnReleaseSchedule);

                    ((Button) alertLayoutView.findViewById(R.id.btnReleaseSchedule)).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            status = "OPEN";
                            mCustomDialog.dismiss();
                            operation = ScheduleDetails.Operation.RELEASE_SCHEDULE;
                            generateOrAddDayAttraction(slotView, false);
                        }
                    });
                } else if (dto.DayAttractionScheduleDTO == null) {
                    alertLayoutView.findViewById(R.id.btnMoveScheduleBooking).setEnabled(false);
                    alertLayoutView.findViewById(R.id.btnMoveSchedule).setEnabled(false);
                }
            }
        }
        alert.setView(alertLayoutView);
        alert.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();

                    }
                });

        // A positive button is added and then hidden in onShow, because getButton returns the
        // button only once the dialog is showing. This leaves only the action buttons and cancel.
        alert.setPositiveButton(getResources().getString(R.string.OK), null);
        // Not cancelable by back or outside touch, so the dialog closes only through an action
        // button or cancel.
        alert.setCancelable(false);

        mCustomDialog = alert.create();
        mCustomDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setVisibility(View.GONE);
            }
        });

        mCustomDialog.show();
    }


    /**
     * Routes an action dialog button by its view id. Block and reserve go straight to validation
     * and remarks. The two move actions record the source, paint it, lock the filters and ask for
     * a target slot. Ids that match no case, such as the relabeled unblock and release buttons, do
     * nothing here.
     */
    public void handleAlertButtonClick(View slotView, View alertView) {


        switch (alertView.getId()) {
            case R.id.btnBlockSchedule:

                // Posted as active with status BLOCKED.
                status = "BLOCKED";
                operation = ScheduleDetails.Operation.BLOCK_SCHEDULE;
                generateOrAddDayAttraction(slotView, true);

                break;
            case R.id.btnMoveSchedule:
                // The source record is appended to the list without clearing it first. A slot with
                // no day record gets a new record with status "OPEN" built from its schedule
                // details. Either way the source is marked pending.
                operation = ScheduleDetails.Operation.MOVE_SCHEDULE;
                sourceAttractionScheduleView = null;
                sourceAttractionScheduleView = (AttractionScheduleView) slotView.getTag();
                if (sourceAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() != -1) {
                    isSourceSotSelected = true;
                    dayAttractionScheduleDTOList.add(sourceAttractionScheduleView.DayAttractionScheduleDTO);
                } else {
                    dayAttractionScheduleDTOList.add(new DayAttractionScheduleDTO(-1, sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleId(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                            "OPEN", ""
                            , true, "", sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getSiteId(), false, -1,
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleToDate(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayId(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayName(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleName(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromTime(),
                            sourceAttractionScheduleView.ScheduleDetailsDTO.getScheduleToTime(), "", true));
                    isSourceSotSelected = true;
                }

                // The source is painted with the color of statusType.get(1) so it stands out while
                // the user picks a target.
                setViewStyle(slotView, scheduleDetails.getColorCode(ScheduleDetails.statusType.get(1)));
                disableFields();
                //show toast and ask to choose target slot
                showToastMessage(mContext.getResources().getString(R.string.destination_slot_message));
                break;
            case R.id.btnMoveScheduleBooking:
                operation = ScheduleDetails.Operation.MOVE_BOOKING;
                sourceAttractionScheduleView = null;
                sourceAttractionScheduleView = (AttractionScheduleView) slotView.getTag();
                // Moving bookings needs an existing day record with at least one booked unit.
                // Otherwise only a toast appears, and the operation and source are recorded but no
                // source is pending, so taps on slots do nothing.
                if (sourceAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() != -1 &&
                        sourceAttractionScheduleView.ScheduleDetailsDTO.getBookedUnits() != 0) {

                    // Nothing is added to the list here; addDayAttractionIntoList adds the source
                    // and target together once the target is accepted.
                    isSourceSotSelected = true;
                    setViewStyle(slotView, scheduleDetails.getColorCode(ScheduleDetails.statusType.get(1)));
                    disableFields();
                    //show toast and ask to choose target slot
                    showToastMessage(mContext.getResources().getString(R.string.destination_slot_message));
                } else {
                    showToastMessage(mContext.getResources().getString(R.string.empty_booking_slot));
                }
                break;
            case R.id.btnReserveSchedule:


                // Reserve posts an active record with status OPEN; PostDayAttractionSchedule shows
                // an extra confirmation only for this operation.
                status = "OPEN";
                operation = ScheduleDetails.Operation.RESERVE_SCHEDULE;
                generateOrAddDayAttraction(slotView, true);
                break;
        }
    }

    /**
     * Validates a single-slot action and prepares its one record. The list is emptied first, so
     * index 0 is always this slot's record. A slot with a day record is rejected if it belongs to
     * another facility, if the operation is a block, or if it has booked units. A free slot always
     * goes on to the remarks prompt. A rejection clears status and source but keeps operation.
     */
    private void generateOrAddDayAttraction(View slotView, boolean isActive) {
        sourceAttractionScheduleView = null;
        dayAttractionScheduleDTOList.clear();
        sourceAttractionScheduleView = (AttractionScheduleView) slotView.getTag();
        if (sourceAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() > -1 &&
                sourceAttractionScheduleView.DayAttractionScheduleDTO != null) {
            if (sourceAttractionScheduleView.DayAttractionScheduleDTO.getFacilityMapId() != facilityMapId) {
                status = null;
                sourceAttractionScheduleView = null;
                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                        getResources().getString(R.string.validationCaptionFailed),
                        getResources().getString(R.string.blockErrorMessageDifferentFacility));
                validationErrorAlertDBox.show();
            } else if (sourceAttractionScheduleView.ScheduleDetailsDTO.getDayAttractionScheduleId() != -1 &&
                    sourceAttractionScheduleView.DayAttractionScheduleDTO != null && operation == ScheduleDetails.Operation.BLOCK_SCHEDULE) {
                status = null;
                sourceAttractionScheduleView = null;
                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                        getResources().getString(R.string.validationCaptionFailed),
                        getResources().getString(R.string.blockErrorMessageDifferentFacility));
                validationErrorAlertDBox.show();
            } else if (sourceAttractionScheduleView.ScheduleDetailsDTO.getBookedUnits() != 0) {

                status = null;
                sourceAttractionScheduleView = null;
                TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                        getResources().getString(R.string.validationCaptionFailed),
                        getResources().getString(R.string.blockErrorMessageDifferentFacility));
                validationErrorAlertDBox.show();
            } else {
                // Reached for unblock, reserve and release of an unbooked slot on the selected
                // facility.
                validateForRemarks(sourceAttractionScheduleView, isActive);
            }
        } else {
            validateForRemarks(sourceAttractionScheduleView, isActive);
        }

    }

    /**
     * Puts the slot's record into the list and asks for remarks. An existing record is edited in
     * place: the active flag comes from the caller, blocked is set to true for every operation,
     * and the status comes from the status field. A free slot gets a new record carrying status
     * and isActive, with the boolean after the site id set to true, unlike the move paths.
     */
    private void validateForRemarks(AttractionScheduleView sourceAttractionSchedule, boolean isActive) {
        if (sourceAttractionSchedule.ScheduleDetailsDTO.getDayAttractionScheduleId() != -1) {
            dayAttractionScheduleDTOList.add(sourceAttractionSchedule.DayAttractionScheduleDTO);
            dayAttractionScheduleDTOList.get(0).setActive(isActive);
            dayAttractionScheduleDTOList.get(0).setBlocked(true);
            dayAttractionScheduleDTOList.get(0).setScheduleStatus(status);
        } else {
            dayAttractionScheduleDTOList.add(new DayAttractionScheduleDTO(-1, sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleId(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getFacilityMapId(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleFromDate(), status, ""
                    , isActive, "", sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleFromDate(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getSiteId(), true, -1,
                    sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleToDate(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getAttractionPlayId(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getAttractionPlayName(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleName(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleFromTime(),
                    sourceAttractionSchedule.ScheduleDetailsDTO.getScheduleToTime(), "", true));
        }
        // The hint comes from a resource; remarks are still required before anything is posted.
        displayRemarksEntryAlert(getResources().getString(R.string.slotRemarksUnavailable));
    }


    /**
     * Prompts for remarks on the pending single-slot record, limited to 1000 characters. OK
     * requires non-empty text, stores it on index 0 and posts. Empty text throws into the catch,
     * whose alert's OK shows mCustomDialog again; at that point mCustomDialog is this prompt, so
     * the user returns to it. Cancel abandons the action and reloads.
     */
    public void displayRemarksEntryAlert(String remarksHint) {

        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.enterRemarks), "");

        final EditText remarkEntryField = new EditText(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        remarkEntryField.setLayoutParams(lp);
        remarkEntryField.setHint(remarksHint);
        remarkEntryField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1000),});

        remarkEntryPromptBox.setCancelable(false);
        remarkEntryPromptBox.setView(remarkEntryField);
        remarkEntryPromptBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String remarks = remarkEntryField.getText().toString();
                    if (Utilities.isNullOrEmpty(remarks)) {
                        throw new Exception(getResources().getString(R.string.slotRemarksMandatory));
                    }
                    // Index 0 is the only record that generateOrAddDayAttraction and
                    // validateForRemarks put in the list.
                    dayAttractionScheduleDTOList.get(0).setRemarks(remarks);


                    loadUpdateDayAttraction();
                } catch (Exception e) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                            getResources().getString(R.string.enterRemarksFailedCaption),
                            "Exception : " + e.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCustomDialog.show();
                        }
                    });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });
        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancleOperation(null);
            }
        });
        remarkEntryPromptBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Assigned here so the error alert above can show this same prompt again.
        mCustomDialog = remarkEntryPromptBox.create();
        mCustomDialog.show();
    }


    /**
     * Starts the impacted-schedules lookup for a schedule move; its result opens the confirmation
     * dialog.
     */
    private void loadImpactedSchedule(int facilityMapId, int attractionScheduleId, int sourceAttractionScheduleId, String scheduleDate) {
        cancelRunningTask();
        mTask = new GetImapactedSchedule(facilityMapId, attractionScheduleId, sourceAttractionScheduleId, scheduleDate);
        mTask.run();
    }

    /**
     * Posts the source and target records of a booking move.
     */
    private void loadMoveAttractionBooking() {
        cancelRunningTask();
        mTask = new MoveAttractionBooking();
        mTask.run();
    }

    /**
     * Runs once the impacted-schedules confirmation is accepted, sending the source and target
     * records.
     */
    private void loadMoveAttractionSchedule() {
        cancelRunningTask();
        mTask = new MoveAttractionSchedule();
        mTask.run();
    }

    /**
     * Posts the single-slot record together with the current status.
     */
    private void loadUpdateDayAttraction() {
        cancelRunningTask();
        mTask = new PostDayAttractionSchedule();
        mTask.run();
    }

    /**
     * Cancels and drops the held task so a new load can replace it; does nothing when no task is
     * held.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }


    /**
     * Reloads the grid for the current date, facility and past-schedule flag.
     */
    private void loadAttractionScheduleSet() {
        cancelRunningTask();
        mTask = new GetAttractionScheduleSet();
        mTask.run();
    }

    /**
     * Locks the date, facility and past-schedule controls while a move source is pending so the
     * grid cannot be reloaded under it, and enables the cancel button as the way out.
     */
    private void disableFields() {
        mDateEditText.setEnabled(false);
        facilityTypeSpinner.setEnabled(false);
        mShowPastScheduleCheckBox.setEnabled(false);
        btnCancel.setEnabled(true);
    }

    /**
     * Reverse of disableFields; called when a move finishes or is cancelled.
     */
    private void enableFields() {
        mDateEditText.setEnabled(true);
        facilityTypeSpinner.setEnabled(true);
        mShowPastScheduleCheckBox.setEnabled(true);
        btnCancel.setEnabled(false);
    }

    /**
     * Appends the source record, then the target record, building a new record with an empty
     * status when the target is a free slot. Both are posted only when the list holds at least two
     * entries. With a null source record the list holds only the target, so nothing is posted and
     * the operation stays set.
     */
    private void addDayAttractionIntoList() {

        if (sourceAttractionScheduleView.DayAttractionScheduleDTO != null) {
            dayAttractionScheduleDTOList.add(sourceAttractionScheduleView.DayAttractionScheduleDTO);
        }
        if (targetAttractionScheduleView != null) {
            if (targetAttractionScheduleView.DayAttractionScheduleDTO != null) {
                dayAttractionScheduleDTOList.add(targetAttractionScheduleView.DayAttractionScheduleDTO);

            } else {
                dayAttractionScheduleDTOList.add(new DayAttractionScheduleDTO(-1, targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleId(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                        "", ""
                        , true, "", targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getSiteId(), false, -1,
                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToDate(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayId(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayName(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleName(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromTime(),
                        targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToTime(), "", true));
            }
        }
        if (dayAttractionScheduleDTOList.size() >= 2) {
            loadMoveAttractionBooking();
        }
    }

    /**
     * Lists the schedules a move would affect as slot tiles in a scrolling column. OK performs the
     * schedule move with the records already in dayAttractionScheduleDTOList, and cancel resets
     * and reloads. Any failure while building the tiles shows an alert and no confirmation.
     */
    public void showImpactedScheduleAlert(List<AttractionScheduleDTO> impactedScheduleList) {

        try {
            TalreroAlertDialog impactedSchedulePromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.impactedScheduleCaption), "");

            ScrollView scrollView = new ScrollView(mContext);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Each tile's width comes from a dimension resource, and its height wraps its content.
            int width = (int) getResources().getDimension(R.dimen.OrderSelection_displayGroup_size);
            for (int i = 0; i < impactedScheduleList.size(); i++) {
                AttractionScheduleDTO dto = impactedScheduleList.get(i);
                View alertLayoutView = getLayoutInflater().inflate(R.layout.displayslotitem, null);
                TextView textView = (TextView) alertLayoutView.findViewById(R.id.displayFacilityName);
                // When the impacted schedule's day record is among the loaded ones, its tile shows
                // facility name plus external reference; otherwise it shows the facility map name
                // sent with the schedule.
                if (scheduleDetails.getDayAttractionForId(dto.getDayAttractionScheduleId()) != null) {
                    textView.setText(scheduleDetails.getFacilityNameById(scheduleDetails.getDayAttractionForId(dto.getDayAttractionScheduleId()).getFacilityMapId()) + " " +
                            scheduleDetails.getDayAttractionForId(dto.getDayAttractionScheduleId()).getExternalSystemReference());
                } else {
                    textView.setText(dto.getFacilityMapName());
                }

                textView = (TextView) alertLayoutView.findViewById(R.id.displayFromTime);
                // Only the start time is shown, in 12-hour form with AM/PM, in the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                Date date = Utilities.convertFromDBDateFormat(dto.getScheduleFromDate());
                textView.setText(sdf.format(date));
                alertLayoutView.findViewById(R.id.displayAvailable).setVisibility(View.GONE);
                // Affected tiles use the color of statusType.get(1), the same color as a pending
                // move source.
                setViewStyle(alertLayoutView, scheduleDetails.getColorCode(ScheduleDetails.statusType.get(1)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, not density-scaled.
                params.setMargins(5, 5, 5, 5);
                alertLayoutView.setLayoutParams(params);
                linearLayout.addView(alertLayoutView);

            }
            scrollView.addView(linearLayout);
            // Not cancelable, so the move is either confirmed or explicitly cancelled.
            impactedSchedulePromptBox.setCancelable(false);
            impactedSchedulePromptBox.setView(scrollView);
            impactedSchedulePromptBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadMoveAttractionSchedule();
                }
            });
            impactedSchedulePromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancleOperation(null);
                }
            });

            mCustomDialog = impactedSchedulePromptBox.create();
            mCustomDialog.show();

        } catch (Exception e) {
            TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.searchAttractionFailedCaption),
                    "" + e.getMessage());

            customersListFetchFailed.show();
        }

    }

    /**
     * Resets every piece of action state, unlocks the filters and reloads the grid. It is called
     * after each finished or rejected action. With no operation in progress it only shows a toast
     * and changes nothing.
     */
    public void cancleOperation(View view) {
        if (operation.compareTo(ScheduleDetails.Operation.NONE) == 0) {
            showToastMessage(getResources().getString(R.string.alertActionNotSelected));
        } else {
            isSourceSotSelected = false;
            sourceAttractionScheduleView = null;
            targetAttractionScheduleView = null;
            dayAttractionScheduleDTOList.clear();
            operation = ScheduleDetails.Operation.NONE;
            enableFields();
            loadAttractionScheduleSet();
        }
    }


    /**
     * Short toast centered on screen, using the application context.
     */
    private void showToastMessage(String mToastMessage) {

        Toast toast = Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Holds the text views of one slot tile plus the tile itself, which the adapter uses for the
     * tag, listeners and background.
     */
    private class ScheduleSlotViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextFacilityName;
        private TextView mTextScheduleFromTime;
        private TextView mTextBooked;
        private TextView mTextAvailable;
        private View mView;

        public ScheduleSlotViewHolder(View itemView) {
            super(itemView);
            mTextFacilityName = (TextView) itemView.findViewById(R.id.displayFacilityName);
            mTextScheduleFromTime = (TextView) itemView.findViewById(R.id.displayFromTime);
            mTextBooked = (TextView) itemView.findViewById(R.id.displayBooked);
            mTextAvailable = (TextView) itemView.findViewById(R.id.displayAvailable);
            mView = itemView;
        }

        public void setTag(AttractionScheduleView scheduleDTO) {

            mView.setTag(scheduleDTO);
        }

        /**
         * Fills a tile. The facility label appears only when a day record exists and is hidden
         * otherwise. The start time shows as hh:mm a, the booked count is always hidden, and the
         * available count is formatted into a string resource. Free slots also get a separate text
         * color. Any failure is printed and leaves the tile partly filled.
         */
        public void setData(AttractionScheduleView dto) {
            try {
                if (dto.DayAttractionScheduleDTO != null) {

                    mTextFacilityName.setText(scheduleDetails.getFacilityNameById(dto.DayAttractionScheduleDTO.getFacilityMapId()) +
                            " " + dto.DayAttractionScheduleDTO.getExternalSystemReference());
                } else {
                    mTextFacilityName.setVisibility(View.GONE);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                Date date = Utilities.convertFromDBDateFormat(dto.ScheduleDetailsDTO.getScheduleFromDate());
                mTextScheduleFromTime.setText(sdf.format(date));

                mTextBooked.setVisibility(View.GONE);

                // The available units are passed as the format argument of the caption resource.
                mTextAvailable.setText(getResources().getString(R.string.availableCaption, String.valueOf(dto.ScheduleDetailsDTO.getAvailableUnits())));
                if (dto.DayAttractionScheduleDTO == null) {
                    mTextFacilityName.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                    mTextScheduleFromTime.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                    mTextAvailable.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }


    /**
     * Loads the slots for the current date and facility. The result is saved into scheduleDetails
     * and the grid is rebuilt. An empty result shows an alert and clears the stored details, so
     * the grid is rebuilt empty. A failure shows the error message and leaves the grid as it was.
     */
    private class GetAttractionScheduleSet extends DataLoadTask<List<AttractionScheduleView>> {


        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ScheduleSlotActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionScheduleView> result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                // save the loaded schedules and repaint the grid
                if (hasData) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Saving before refreshing matters because populateAllAttractionSchedules
                    // reads its list from scheduleDetails.
                    scheduleDetails.saveAttractionScheduleView(result);
                    reFreshView();
                } else {
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.searchAttractionScheduleFailedCaption),
                            "" + getResources().getString(R.string.empty_attraction_schedule));
                    emptyDailog.show();
                    scheduleDetails.clearScheduleDeatils();
                    reFreshView();

                }

            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.searchAttractionFailedCaption),
                        "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected List<AttractionScheduleView> loadInBackground() throws Exception {

            // The field's dd-MM-yyyy text is reparsed and rewritten as yyyy-MM-dd for the query;
            // text that does not parse fails the load with the parse error.
            Date date = new SimpleDateFormat("dd-MM-yyyy").parse(mDateEditText.getText().toString().trim());
            String outputDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            // The facility id goes as a string, -1 when none has been chosen. The time and product
            // filters go as null, and the past-schedule flag comes from the checkbox.
            return new DataManager(mContext, ScheduleSlotActivity.this).getDataManager().getAttractionScheduleView(outputDateStr, false
                    , String.valueOf(facilityMapId),
                    scheduleFromTime, scheduleToTime, productsList, loadPastSchedule, true);

        }
    }

    /**
     * Posts a booking move. On success the list is emptied and cancleOperation reloads the grid.
     * On failure an alert is shown, and the list and operation stay as they were until the user
     * cancels.
     */
    private class MoveAttractionBooking extends DataLoadTask<Boolean> {


        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ScheduleSlotActivity.this, getResources().getString(R.string.updatingPleaseWait));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, Boolean result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                dayAttractionScheduleDTOList.clear();
                cancleOperation(null);

            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.moveBookingUpdateFailed),
                        "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected Boolean loadInBackground() throws Exception {

            return new DataManager(mContext, ScheduleSlotActivity.this).getDataManager().updateMoveBooking(dayAttractionScheduleDTOList);

        }
    }

    /**
     * Fetches the schedules a schedule move would affect. Its own facilityMapId field hides the
     * activity's field of the same name, so the target facility passed in is the one sent.
     */
    private class GetImapactedSchedule extends DataLoadTask<List<AttractionScheduleDTO>> {

        private int facilityMapId = -1;
        private int attractionScheduleId = -1;
        private int sourceAttractionScheduleId = -1;
        private String scheduleDate = null;

        public GetImapactedSchedule(int facilityMapId, int attractionScheduleId, int sourceAttractionScheduleId, String scheduleDate) {
            this.facilityMapId = facilityMapId;
            this.attractionScheduleId = attractionScheduleId;
            this.sourceAttractionScheduleId = sourceAttractionScheduleId;
            this.scheduleDate = scheduleDate;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ScheduleSlotActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionScheduleDTO> result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A successful reply with no data shows nothing. The operation stays MOVE_SCHEDULE
            // with the filters locked, and the cancel button resets it.
            if (success) {
                if (hasData) {
                    showImpactedScheduleAlert(result);
                }

            } else {
                String message = error.getMessage();
                // When the error message is exactly that text, it is replaced by the no-free-slot
                // message resource; every other message is shown as it is.
                if ("Something went wrong!!!".equals(error.getMessage())) {
                    message = getResources().getString(R.string.alertMessageNoFreeSlot);
                }
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.fetchImpactedScheduleCaption),
                        "" + message);
                customersListFetchFailed.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the error resets the move and reloads the grid.
                        cancleOperation(null);
                    }
                });
                customersListFetchFailed.show();
            }

        }

        @Override
        protected List<AttractionScheduleDTO> loadInBackground() throws Exception {

            return new DataManager(mContext, ScheduleSlotActivity.this).getDataManager().getImapctedSchedules(scheduleDate, facilityMapId, attractionScheduleId, sourceAttractionScheduleId);

        }
    }

    /**
     * Performs the confirmed schedule move with the source and target records. Success resets and
     * reloads, and failure only shows the error message.
     */
    private class MoveAttractionSchedule extends DataLoadTask<Boolean> {


        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ScheduleSlotActivity.this, getResources().getString(R.string.updatingPleaseWait));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, Boolean result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                cancleOperation(null);

            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.makeUnavailableFailed),
                        "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected Boolean loadInBackground() throws Exception {

            return new DataManager(mContext, ScheduleSlotActivity.this).getDataManager().moveAttractionSchedule(dayAttractionScheduleDTOList);

        }
    }


    /**
     * Posts the single-slot record with the current status. A successful reply with data resets
     * and reloads; a reserve first shows a success alert whose OK does the reset. A successful
     * reply with no data changes nothing, and failure only shows the error message.
     */
    private class PostDayAttractionSchedule extends DataLoadTask<Boolean> {


        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ScheduleSlotActivity.this, getResources().getString(R.string.updatingPleaseWait));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, Boolean result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                if (hasData) {
                    // Every path that reaches this task sets status before the remarks prompt, so
                    // it is not null here.
                    if (status.equals("OPEN") && operation == ScheduleDetails.Operation.RESERVE_SCHEDULE) {
                        TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(ScheduleSlotActivity.this,
                                getResources().getString(R.string.alertHeaderSuccessUpdated),
                                getResources().getString(R.string.alertReserveScheduleSuccess));
                        validationErrorAlertDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                status = null;
                                cancleOperation(null);
                            }
                        });
                        validationErrorAlertDBox.show();
                    } else {
                        status = null;
                        cancleOperation(null);
                    }
                }

            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ScheduleSlotActivity.this, getResources().getString(R.string.makeUnavailableFailed),
                        "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected Boolean loadInBackground() throws Exception {

            return new DataManager(mContext, ScheduleSlotActivity.this).getDataManager().postAttractionSchedule(dayAttractionScheduleDTOList, status);

        }
    }

    /**
     * Returns to CardActivity with CLEAR_TOP after the inherited button sound. If CardActivity is
     * already in the task, the activities above it, this one included, are finished.
     */
    public void doneClickAction(View view) {
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Same reset as cancleOperation, taking the clicked view. It toasts when idle; otherwise it
     * clears the move state, unlocks the filters and reloads.
     */
    public void actionCancelClick(final View view) {
        if (operation.compareTo(ScheduleDetails.Operation.NONE) == 0) {
            showToastMessage(getResources().getString(R.string.alertActionNotSelected));
        } else {
            isSourceSotSelected = false;
            sourceAttractionScheduleView = null;
            targetAttractionScheduleView = null;
            dayAttractionScheduleDTOList.clear();
            operation = ScheduleDetails.Operation.NONE;
            enableFields();
            loadAttractionScheduleSet();
        }
    }

    /**
     * Shows a legend with one colored button per status from scheduleDetails. Each is painted with
     * that status's color code and labeled in upper case. Only OK is visible to close it.
     */
    public void handleLegendAction(View view) {
        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.btnLegend_text), "");
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT));
        List<String> statusList = scheduleDetails.getAllStatus();
        for (String status : statusList) {
            Button b = new Button(mContext);
            b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT));
            setViewStyle(b, scheduleDetails.getColorCode(status));
            b.setText(status.toUpperCase());
            b.setTextColor(mContext.getResources().getColor(R.color.products_activity_cardview_text));
            linearLayout.addView(b);
        }


        remarkEntryPromptBox.setView(linearLayout);
        remarkEntryPromptBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mCustomDialog = remarkEntryPromptBox.create();
        mCustomDialog.show();
        // The negative button exists only after show, so it is hidden here, once the dialog is
        // showing.
        mCustomDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);

    }
}

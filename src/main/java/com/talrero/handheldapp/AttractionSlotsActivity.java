/*
 * Drives a screen for moving an attraction booking onto other schedule slots, working from a
 * ScheduleDetails object that is read from a shared preference as JSON and written back before
 * leaving. On create it fills a horizontal product list, a facility spinner, a three-column grid
 * of slots and a summary of bookings, all from that object. Picking a date, a product or the
 * past-schedule box reloads slots through a background DataLoadTask kept in mTask, and only one
 * such task is held at a time. Deleting a booking arms slot clicks, so that a later slot tap opens
 * a quantity prompt that adds one-unit bookings. Done either sends the new bookings to the server
 * or saves state and opens the card-assignment screen.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.attraction.Product;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The slot grid, summary list and product list are rebuilt from scheduleDetails after every change
 * instead of being patched, so that object is the single state each populate method reads.
 */
public class AttractionSlotsActivity extends FoundationActivity {

    private Context mContext;

    private PreferencesHandler preferencesHandler;
    private EditText mDateEditText;

    private TalreroFormatter mTalreroFormatter;
    private TalreroProgressDialog progressDialog;

    private LinearLayout mScheduleDetailLayout;

    private String scheduleFromTime = null;
    private String scheduleToTime = null;
    /**
     * Sent as the facility filter on each schedule fetch; nothing in this class reassigns it, so
     * the request always carries the text "-1".
     */
    private int facilityMapId = -1;

    private CheckBox mShowPastScheduleCheckBox;
    /**
     * Mirrors the past-schedule checkbox and is passed on each fetch, so toggling the box changes
     * what the next reload returns.
     */
    private boolean loadPastSchedule = false;
    /**
     * Kept as a field so the quantity error dialog's OK handler can show the same prompt again
     * after it closes.
     */
    AlertDialog quantityEntryPromptObject;
    private Button btnCancel;
    private Spinner facilityTypeSpinner;
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    /**
     * Name of the facility whose slots the grid shows; the spinner listener compares against it so
     * reselecting the same name does not rebuild the grid.
     */
    private String selectedFacilityMap = "- All -";
    private RecyclerView allowedProductRecyclerView;
    private RecyclerView.Adapter allowedProductAdapter;
    private RecyclerView.Adapter slotsAdapter;
    private boolean initialLoad = true;
    private ScheduleDetails scheduleDetails;
    /**
     * Product id list sent with each schedule fetch; it starts from the intent extra and is
     * replaced by one product's id when a product card is tapped.
     */
    private String productsList = null;
    /**
     * Holds whichever background task is running, schedule fetch or booking update, so that
     * starting either cancels the other first.
     */
    private DataLoadTask mTask;
    private AttractionScheduleView targetAttractionScheduleView = null;
    /**
     * Stays false until a booking is deleted or edited; until then a slot tap only shows its
     * details and does not open the quantity prompt.
     */
    private boolean isSourceSotSelected = false;

    AlertDialog mCustomDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Every uncaught exception on any thread from here on goes to the handler, not only those
        // raised on this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.activity_attraction_slots);


        try {
            mTalreroFormatter = new TalreroFormatter(this);
            Bundle activityParameters = getIntent().getExtras();
            if (activityParameters != null)
            {
                // Used as the product filter for the first schedule fetch until a product card is
                // tapped.
                productsList = getIntent().getStringExtra("ProductIdList");


                this.preferencesHandler = new PreferencesHandler(mContext);
                // 194 is the preference holding the saved schedule details
                String scheduleJson = this.preferencesHandler.getSharedPreferenceValue(194);
                // An empty stored value means nothing was saved, so a fresh ScheduleDetails is
                // built; otherwise the JSON is parsed and convertGsonToList rebuilds the lists
                // from the parsed form.
                if(!scheduleJson.equals("")) {
                    Gson gson = new Gson();
                    scheduleDetails = gson.fromJson(scheduleJson, ScheduleDetails.class);
                    scheduleDetails.convertGsonToList();
                }
                else
                    scheduleDetails = new ScheduleDetails();
            }
            // Without intent extras neither preferencesHandler nor scheduleDetails is set, so the
            // populate calls below throw and the catch shows the fetch-failed dialog.
            mScheduleDetailLayout = (LinearLayout) findViewById(R.id.scheduleDetailsWrapper);
            btnCancel = (Button) findViewById(R.id.slotScreenCancel);
            facilityTypeSpinner = (Spinner) findViewById(R.id.facilityTypeSlotListBox);
            mDateEditText = (EditText) findViewById(R.id.currentEntryField);
            allowedProductRecyclerView = (RecyclerView) findViewById(R.id.allowedProductsRecView);
            mShowPastScheduleCheckBox = (CheckBox) findViewById(R.id.showPastScheduleCheckbox);
            // Each check or uncheck starts a new schedule fetch with the new flag, cancelling any
            // fetch still running.
            mShowPastScheduleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    loadPastSchedule = b;
                    loadAttractionScheduleSet();
                }
            });

            // The date field must be filled before any reload, since the background fetch parses
            // this text as dd-MM-yyyy.
            mDateEditText.setText(currentDate());
            populateSelectedProducts();
            populateFacilitySpinner();
            populateAllAttractionSchedules(selectedFacilityMap);
            // The summary opens with the selected bookings; later rebuilds after edits use
            // getAttractionBooking instead.
            populateScheduleDetailsLayout(scheduleDetails.getSelectedAttractionBooking());
            // The spinner listener is attached by populateAllAttractionSchedules above, so this
            // selection runs it and filters the grid to the second sorted name when that name
            // differs from the current filter.
            facilityTypeSpinner.setSelection(1);

        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Lays the products out horizontally; tapping a card narrows productsList to that product's
     * id, marks it selected in scheduleDetails and reloads slots for it.
     */
    private void populateSelectedProducts() throws Exception {

        // The adapter reads this list object directly, so a rebuild is needed if scheduleDetails
        // later returns a different list.
        final ArrayList<Product> list = scheduleDetails.getProductList();
        allowedProductRecyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));

        final View.OnClickListener productListClickLsterner = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                productsList= String.valueOf(((Product)view.getTag()).getProductId());
                scheduleDetails.updateSelectedProduct(((Product)view.getTag()).getProductId());
                loadAttractionScheduleSet();
            }
        };

        allowedProductAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.allowedproductitem,parent,false);
                AllowedProductViewHolder viewHolder = new AllowedProductViewHolder(view);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder rowItem, int position) {
                ((AllowedProductViewHolder) rowItem).setTag(list.get(position));
                ((AllowedProductViewHolder) rowItem).setData(list.get(position));
                ((AllowedProductViewHolder) rowItem).mCardView.setOnClickListener(productListClickLsterner);

            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        };
        allowedProductRecyclerView.setAdapter(allowedProductAdapter);
        allowedProductAdapter.notifyDataSetChanged();

    }

    /**
     * Fills the spinner with the facility names only, sorted without regard to case; the ids in
     * the map are dropped, and a name held by two ids appears twice.
     */
    private void populateFacilitySpinner() {
        HashMap<Integer,String> hashMap = scheduleDetails.getHashMap();
        ArrayList<String> keyList= new ArrayList<>(hashMap.values());

        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });

        ArrayAdapter<String> facilityTypeDataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, keyList);
        facilityTypeDataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        facilityTypeSpinner.setAdapter(facilityTypeDataAdapter);
    }

    /**
     * The main schedule layout is always shown; the summary part is hidden when the list is empty
     * and otherwise gets a vertical list with one row per booking.
     */
    private void populateScheduleDetailsLayout(ArrayList<AttractionBookingDTO> list) throws Exception {

        final ArrayList<AttractionBookingDTO> attractionBookingList = list;
        RelativeLayout scheduleMainLayout = (RelativeLayout)findViewById(R.id.scheduleDetailsTabMainLayout);
        final LinearLayout summaryLayout = (LinearLayout) findViewById(R.id.summaryLayout);
        scheduleMainLayout.setVisibility(View.VISIBLE);
        if( list.size() == 0)
            summaryLayout.setVisibility(View.GONE);
        else{
                summaryLayout.setVisibility(View.VISIBLE);
                RecyclerView summaryRecycler = (RecyclerView) findViewById(R.id.summaryViewRecycler);
                summaryRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

                RecyclerView.Adapter attractionBookingAdapter = new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = layoutInflater.inflate(R.layout.summarylayout,parent,false);
                        AttractionBookingViewHolder viewHolder = new AttractionBookingViewHolder(view);
                        return viewHolder;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder rowItem, int position) {
                        AttractionBookingDTO viewDTO = attractionBookingList.get(position);
                        ((AttractionBookingViewHolder) rowItem).setTag(viewDTO);
                        ((AttractionBookingViewHolder) rowItem).setData(viewDTO);
                        ((AttractionBookingViewHolder) rowItem).iconDeleteSchedule.setOnClickListener(deleteBookingProductClick);

                    }

                    @Override
                    public int getItemCount() {
                        return attractionBookingList.size();
                    }
                };
                summaryRecycler.setAdapter(attractionBookingAdapter);
                attractionBookingAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the tapped slot's name plus total, available and booked units, each number converted
     * to text and put into a string resource.
     */
    private void populateScheduleInfoLayout(AttractionScheduleView scheduleView) {
        ScrollView scheduleInfoLinear = (ScrollView) findViewById(R.id.scheduleInfoLayout);
        scheduleInfoLinear.setVisibility(View.VISIBLE);
        TextView txtView = (TextView) findViewById(R.id.labelSlotName);
        txtView.setText(scheduleView.ScheduleDetailsDTO.getScheduleName());

        txtView = (TextView) findViewById(R.id.labelTotalUnits);
        txtView.setText(getResources().getString(R.string.textTotalUnits, String.valueOf(scheduleView.ScheduleDetailsDTO.getTotalUnits())));

        txtView = (TextView) findViewById(R.id.labelAvailableUnits);
        txtView.setText(getResources().getString(R.string.textAvailableUnits, String.valueOf(scheduleView.ScheduleDetailsDTO.getAvailableUnits())));

        txtView = (TextView) findViewById(R.id.labelBookedUnits);
        txtView.setText(getResources().getString(R.string.textBookedUnits, String.valueOf(scheduleView.ScheduleDetailsDTO.getBookedUnits())));
    }

    private TableRow getTableRow() {
        TableRow tableRow = new TableRow(this);
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // One pixel above and below each row leaves a thin gap between rows.
        tableRowParams.setMargins(0, 1, 0, 1);
        tableRow.setLayoutParams(tableRowParams);
        return tableRow;
    }

    /**
     * Expects "r,g,b" text, so "255, 128, 0" gives Color.rgb(255,128,0); an empty string uses the
     * default group colour, and fewer than three parts or a non-number also falls back to it
     * through the catch.
     */
    private void setViewStyle(View view, String bgColor) {
        try {
            if (bgColor.compareTo("") != 0) {
                String[] colorCodes = bgColor.split(",");
                view.setBackgroundColor(Color.rgb(
                        Integer.parseInt(colorCodes[0].trim()),
                        Integer.parseInt(colorCodes[1].trim()),
                        Integer.parseInt(colorCodes[2].trim())
                ));
            } else
                view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        } catch (Exception e) {
            view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        }
    }

    /**
     * Rebuilds the filtered map from scheduleDetails on each call and shows the list stored under
     * the facility name, three slots per row.
     */
    private void populateAllAttractionSchedules(final String facilityMap) {
        try{
            final HashMap<String, List<AttractionScheduleView>> listHashMap = scheduleDetails.generateFilterAttraction();
            final List<AttractionScheduleView> scheduleViewList = listHashMap.get(facilityMap);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.scheduleSlotRecyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));

            // The listener is replaced on each call so it captures the newest map; it only
            // refilters when the picked name is a key in that map and differs from the current
            // filter.
            facilityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if( listHashMap.keySet().contains(adapterView.getItemAtPosition(pos).toString()) && !selectedFacilityMap.equals(adapterView.getItemAtPosition(pos).toString())) {
                        selectedFacilityMap = adapterView.getItemAtPosition(pos).toString();
                        populateAllAttractionSchedules(adapterView.getItemAtPosition(pos).toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            slotsAdapter = new RecyclerView.Adapter() {


                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.displayslotitem, parent, false);
                    ScheduleSlotViewHolder viewHolder = new ScheduleSlotViewHolder(view);
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder rowItem, int position) {
                    try {
                        AttractionScheduleView dto = scheduleViewList.get(position);
                        ((ScheduleSlotViewHolder) rowItem).setTag(dto);
                        ((ScheduleSlotViewHolder) rowItem).setData(dto);
                        // Past slots get no click listener, so they cannot be picked as a target
                        // or show their details.
                        if (!dto.PastSchedule)
                            ((ScheduleSlotViewHolder) rowItem).mView.setOnClickListener(scheduleSlotClick);
                        setViewStyle(((ScheduleSlotViewHolder) rowItem).mView,
                                dto.BackColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public int getItemCount() {
                    return scheduleViewList.size();
                }

                // Returning the position makes each row its own view type, so a holder is only
                // reused for the same position and the hidden booked text or changed colours set
                // in setData do not carry over to other slots.
                @Override
                public int getItemViewType(int position) {
                    return position;
                }
            };
            recyclerView.setAdapter(slotsAdapter);
            slotsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }

    }

    /**
     * Locks date, facility and past-schedule inputs while leaving Cancel usable; enableFields sets
     * the opposite states.
     */
    public void disableFields() {
        mDateEditText.setEnabled(false);
        facilityTypeSpinner.setEnabled(false);
        mShowPastScheduleCheckBox.setEnabled(false);
        btnCancel.setEnabled(true);
    }

    public void enableFields() {
        mDateEditText.setEnabled(true);
        facilityTypeSpinner.setEnabled(true);
        mShowPastScheduleCheckBox.setEnabled(true);
        btnCancel.setEnabled(false);
    }

    /**
     * Opens a date picker at the date in the field when that text parses as dd-MM-yyyy, or at
     * today when it is empty or does not parse; choosing a date writes it back in that format and
     * reloads slots.
     */
    public void handleDateSelection(View currentView) {
        try {
            final TextView currentEditText = (TextView) currentView;
            Calendar calendar = Calendar.getInstance();
            if (currentEditText.getText().toString().compareTo("") != 0) {

                String selectedDate = currentEditText.getText().toString();
                Date setDate;
                try {
                    setDate = mTalreroFormatter.parseDate(UI_DATE_FORMAT_WITH_YEAR, selectedDate);
                    calendar.setTime(setDate);
                } catch (ParseException e) {

                }
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker and Calendar both count months from zero, so monthOfYear goes in
                    // unchanged.
                    Date selectedDate = convertToDatePickerFormat(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    currentEditText.setText(new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).format(selectedDate));
                    loadAttractionScheduleSet();
                }
            }, currentYear, currentMonth, currentDay);
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            scheduledDateToPicker.show();

        } catch (Exception e) {
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.setDateFailedCaption), "Exception: " + e.getMessage());
            setTimeFailed.show();
        }


    }

    /**
     * Returns today at midnight as dd-MM-yyyy text, the same format handleDateSelection and the
     * background fetch parse.
     */
    private String currentDate() throws Exception {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        Date selectedDate = convertToDatePickerFormat(currentYear, currentMonth, currentDay, 0, 0, 0);
        return new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).format(selectedDate);
    }

    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set leaves milliseconds alone, so clearing the time first gives a Date at
        // exactly the given second with no leftover milliseconds from the current time.
        cal.setTimeInMillis(0);
        cal.set(year, month, day, hour, min, sec);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Fetches schedules for the chosen date, product list and past-schedule flag; results replace
     * the schedule data and every list on the screen is rebuilt.
     */
    private class GetAttractionScheduleSet extends DataLoadTask<List<AttractionScheduleView>> {
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(AttractionSlotsActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionScheduleView> result, Exception error) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                if (hasData) {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Save, facility mapping and product filtering run before the populate
                        // calls, since those read the data these steps produce.
                        scheduleDetails.saveAttractionScheduleView(result);
                        scheduleDetails.createFacilityNameIdMapping();
                        scheduleDetails.filterFacilityOnProduct();
                        populateSelectedProducts();
                        populateFacilitySpinner();
                        // The filter is reset before the grid rebuild and spinner selection so the
                        // listener compares the second name with "- All -" and refilters when they
                        // differ.
                        selectedFacilityMap="- All -";
                        populateAllAttractionSchedules(selectedFacilityMap);
                        facilityTypeSpinner.setSelection(1);

                    } catch (Exception ex) {
                        TalreroAlertDialog customerDBox = new TalreroAlertDialog(mContext, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
                        customerDBox.show();
                    }

                } else {

                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(AttractionSlotsActivity.this, getResources().getString(R.string.searchAttractionScheduleFailedCaption), "" + getResources().getString(R.string.empty_attraction_schedule));
                    emptyDailog.show();
                    // With no schedules returned the stored schedules are cleared and the grid
                    // adapter told to redraw.
                    scheduleDetails.clearScheduleDeatils();
                    slotsAdapter.notifyDataSetChanged();
                }

            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(AttractionSlotsActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected List<AttractionScheduleView> loadInBackground() throws Exception {
            // The field text is parsed as dd-MM-yyyy and sent as yyyy-MM-dd; text that does not
            // parse throws here and reaches onEndLoading as a failure.
            Date date = new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).parse(mDateEditText.getText().toString().trim());
            String outputDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            return new DataManager(mContext, AttractionSlotsActivity.this).getDataManager().getAttractionScheduleView(outputDateStr, false, String.valueOf(facilityMapId), scheduleFromTime,
                    scheduleToTime, productsList, loadPastSchedule, false);
        }
    }

    /**
     * Cancels any running task before starting a new fetch, so only the newest date, product or
     * past-schedule choice loads.
     */
    private void loadAttractionScheduleSet() {
        cancelRunningTask();

        mTask = new GetAttractionScheduleSet();
        mTask.run();
    }

    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * The base handler is not called, so Back shows a dialog and leaves the screen open.
     */
    @Override
    public void onBackPressed() {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption),getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Saves scheduleDetails to the preference and opens the reschedule screen with CLEAR_TOP,
     * which closes the screens above it if it is already in the back stack; the view argument is
     * not read, so showSuccessMessage calls it with null.
     */
    public void cancleOperation(View view) {
        try{
            playButtonSound();
            Gson gson = new Gson();
            String json = gson.toJson(scheduleDetails);
            preferencesHandler.saveSharedPrefProperty(194, json );
            Intent i = new Intent();
            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.RescheduleBookingActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch( Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchDetailsFailedCaption),ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Builds one full-width button per status, coloured with that status's code through
     * setViewStyle, as a colour key inside a dialog.
     */
    public void handleLegendClick(View view) {
        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this,getResources().getString(R.string.btnLegend_text),"");
        final LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        List<String> statusList = scheduleDetails.getAllStatus();
        for( String status : statusList ) {
            Button b = new Button(mContext);
            b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setViewStyle(b,scheduleDetails.getColorCode(status));
            b.setText(status.toUpperCase());
            b.setTextColor(mContext.getResources().getColor(R.color.products_activity_cardview_text));
            linearLayout.addView(b);

        }

        remarkEntryPromptBox.setView(linearLayout);
        remarkEntryPromptBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mCustomDialog = remarkEntryPromptBox.create();
        mCustomDialog.show();
        // getButton returns null until the dialog has been shown, so the cancel button can only be
        // hidden after show().
        mCustomDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Width 0 with weight 1 makes buttons in a horizontal LinearLayout share the row equally; the
     * cast fails if the button's parameters are not LinearLayout ones.
     */
    private Button setButtonWeight(Button button) {
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        buttonParams.width = 0;
        buttonParams.weight = 1;
        buttonParams.setMargins(0, 0, 0, 0);
        button.setLayoutParams(buttonParams);
        return button;
    }
    //get quantity from map with key , key is productId, get quantity from product list
    //if qty is not equal throw validation
    public void handleDoneClick(View currentView) {
        playButtonSound();
        try {
            LinkedHashMap productQtyMap = scheduleDetails.getProductQtyMap();
            // Any product whose map quantity differs from its purchased quantity stops Done with a
            // message naming that product; the error dialog in the catch shows it.
            for(Product p : scheduleDetails.getProductList()) {
                if( productQtyMap.get(p.getProductId()).equals(p.getPurchasedQty())) {

                } else
                    throw new Exception(mContext.getString(R.string.invalidQtyMatch, p.getProductName()));
                if( productQtyMap.containsKey(p.getProductId())) {
                    // throws if the purchased quantity is not a number
                    Integer.parseInt(p.getPurchasedQty());
                }
            }
            // Outside a reschedule group the bookings are merged with the transaction and sent to
            // the server; inside one the state is saved as JSON and the card-assignment screen
            // opens.
            if( scheduleDetails.isRescheduleGroup() == false) {

                scheduleDetails.updateBookingWithTransaction();
                scheduleDetails.generateFinalBookingList();
                loadUpdateBooking();
                //execute task to update booking
            } else {
                // Lists are turned back into their JSON form before serializing, the reverse of
                // the convertGsonToList step done in onCreate after reading.
                scheduleDetails.convertListToGson();
                Gson gson = new Gson();
                String json = gson.toJson(scheduleDetails);
                preferencesHandler.saveSharedPrefProperty(194, json );
                Intent i = new Intent();
                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.AssignCardActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        } catch (Exception e) {
            TalreroAlertDialog quantityEntryErrorAlertDBox = new TalreroAlertDialog(AttractionSlotsActivity.this,
                    getResources().getString(R.string.validationCaptionFailed),
                    "Exception : "+ e.getMessage());
            quantityEntryErrorAlertDBox.show();
        }
    }

    /**
     * Shows a short toast centred on screen instead of at the default bottom position.
     */
    private void showToastMessage(String mToastMessage) {
        Toast toast = Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Only the details tab button is handled; any other view id does nothing.
     */
    public void handleLayoutHeaderClick(View view) {
        switch (view.getId()) {
            case R.id.detailsTabButton:
                enableLayout(((Button) view), findViewById(R.id.scheduleDetailsWrapper));
                break;
        }
    }

    /**
     * Flips the wrapper between shown and gone, sets the minus icon when shown and plus when
     * hidden, and returns true when the layout is now shown.
     */
    private boolean enableLayout(Button button, View wrapperLayout) {
        boolean isEnabled;
        if (wrapperLayout.getVisibility() == View.GONE) {
            wrapperLayout.setVisibility(View.VISIBLE);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_minu_icon), null, null, null);
            isEnabled = true;
        } else {
            wrapperLayout.setVisibility(View.GONE);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_plus_icon), null, null, null);
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Binds one slot in the grid: facility name, start time, booked and available units, with the
     * whole item view as the click target.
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

        /**
         * The tag on the item view is how scheduleSlotClick knows which slot was tapped.
         */
        public void setTag(AttractionScheduleView scheduleDTO) {
            mView.setTag(scheduleDTO);
        }

        public void setData(AttractionScheduleView dto) {
            try {
                mTextFacilityName.setText(dto.ScheduleDetailsDTO.getFacilityMapName());
                // The stored start date is converted from the database format and shown as
                // twelve-hour time, so 14:30 reads as 02:30 PM.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                Date date = Utilities.convertFromDBDateFormat(dto.ScheduleDetailsDTO.getScheduleFromDate());
                mTextScheduleFromTime.setText(sdf.format(date));
                // A slot with no booked units hides the booked line instead of showing zero.
                if (dto.ScheduleDetailsDTO.getBookedUnits() != 0)
                    mTextBooked.setText(getResources().getString(R.string.bookedCaption, String.valueOf(dto.ScheduleDetailsDTO.getBookedUnits())));
                else
                    mTextBooked.setVisibility(View.GONE);
                mTextAvailable.setText(getResources().getString(R.string.availableCaption, String.valueOf(dto.ScheduleDetailsDTO.getAvailableUnits())));
                // Only a future slot with nothing booked gets the distinct slot text colour on all
                // four labels.
                if (dto.ScheduleDetailsDTO.getBookedUnits() == 0 && dto.PastSchedule == false) {
                    mTextFacilityName.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                    mTextScheduleFromTime.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                    mTextAvailable.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                    mTextBooked.setTextColor(getResources().getColor(R.color.display_slot_text_color));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Binds one product card: name, purchased over allowed quantity, and a mark when the product
     * is the selected one.
     */
    private class AllowedProductViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView;
        private CardView mCardView;
        private View mView;
        private ImageView mImageView;

        public AllowedProductViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.allowedProductListItem);
            mCardView = (CardView) itemView.findViewById(R.id.allowedProductCard);
            mView = itemView;
            mImageView = (ImageView)itemView.findViewById(R.id.selectedProduct);
        }

        public void setTag(Product dto) {
            mView.setTag(dto);
        }

        public void setData(Product dto) {
            // With a purchased quantity "2" and a map quantity "4" the label reads the product
            // name followed by "2/4".
            String qty = (String) scheduleDetails.getProductQtyMap().get(dto.getProductId());
            mTextView.setText(dto.getProductName()+" "+String.valueOf(dto.getPurchasedQty()+"/"+qty));
            if(dto.isSelectedFlag())
                mImageView.setVisibility(View.VISIBLE);
            else
                mImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Every non-past slot tap shows its details; only after a booking has been deleted or edited
     * does it also open the quantity prompt with 1 filled in, keeping the tapped slot as the
     * target.
     */
    private View.OnClickListener scheduleSlotClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if( isSourceSotSelected ) {
                targetAttractionScheduleView = (AttractionScheduleView) view.getTag();
                displayQuantityAlert(null, targetAttractionScheduleView, 1);
            }
            populateScheduleInfoLayout((AttractionScheduleView) view.getTag());
        }
    };
    /**
     * Passing quantity 0 makes the prompt prefill the booking's own units and take the edit path.
     */
    private View.OnClickListener editBookingProductClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            displayQuantityAlert((AttractionBookingDTO) view.getTag(), null, 0);
        }
    };
    /**
     * Removes the tagged booking, lowers that product's quantity by the booking's units and
     * returns those units to the slot, then rebuilds all three lists and arms slot taps for
     * choosing a new slot.
     */
    private View.OnClickListener deleteBookingProductClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                scheduleDetails.removeAttractionBooking((AttractionBookingDTO) view.getTag());
                scheduleDetails.updateProductQty(((AttractionBookingDTO)view.getTag()).getAttractionProductId(),
                        String.valueOf(((AttractionBookingDTO)view.getTag()).getBookedUnits()), ScheduleDetails.Operation.DECREMENT);
                scheduleDetails.updateAttractionScheduleView((AttractionBookingDTO) view.getTag(), true, ((AttractionBookingDTO)view.getTag()).getBookedUnits());
                populateSelectedProducts();
                populateScheduleDetailsLayout(scheduleDetails.getAttractionBooking());
                populateAllAttractionSchedules(selectedFacilityMap);
                isSourceSotSelected= true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Quantity 0 means an existing booking is being edited and its units are prefilled; any other
     * value is prefilled as given and a target slot is expected. The prompt cannot be cancelled by
     * tapping outside.
     */
    private void displayQuantityAlert(final AttractionBookingDTO attractionBookingView, final AttractionScheduleView targetAttractionScheduleView, int quantity) {

        TalreroAlertDialog quantityEntryPromptBox = new TalreroAlertDialog(AttractionSlotsActivity.this,getResources().getString(R.string.enterQuantityForScheduleTitle),"");
        final EditText quantityEntryField = new EditText(AttractionSlotsActivity.this);
        quantityEntryField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        quantityEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityEntryField.setText(String.valueOf((quantity == 0) ? attractionBookingView.getBookedUnits() : quantity));
        quantityEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        quantityEntryPromptBox.setCancelable(false);
        quantityEntryField.setSelection(quantityEntryField.getText().length());
        quantityEntryPromptBox.setView(quantityEntryField);
        quantityEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty text and "0" are both rejected before any number is parsed.
                    if( Utilities.isNullOrEmpty(quantityEntryField.getText().toString()) )
                        throw new Exception(getResources().getString(R.string.desiredUnitsErrorMsg));
                    if( quantityEntryField.getText().toString().equals("0") )
                        throw new Exception(getResources().getString(R.string.desiredUnitsErrorMsg));
                    // Adding to a slot: the amount may not exceed the purchasable quantity, and a
                    // product whose purchased quantity already equals that limit is rejected.
                    if(targetAttractionScheduleView != null) {
                        int purchasableQty = scheduleDetails.getPurchasableProductQty(targetAttractionScheduleView.ScheduleDetailsDTO.getProductId());
                        boolean canContinue = false;
                        if( Integer.parseInt(quantityEntryField.getText().toString()) > purchasableQty  )
                            throw new Exception(getResources().getString(R.string.desiredUnitsErrorMsg));
                        // canContinue only becomes true when some product in the list has the
                        // slot's product id and is below its limit; with no match nothing is added
                        // and no error is raised.
                        for( Product dto : scheduleDetails.getProductList()) {
                            if ( targetAttractionScheduleView.ScheduleDetailsDTO.getProductId() == dto.getProductId() ) {
                                if( Integer.valueOf(dto.getPurchasedQty()) != purchasableQty )
                                    canContinue = true;
                                else
                                    throw new Exception(getResources().getString(R.string.desiredUnitsErrorMsg));
                            }
                        }
                        if( canContinue == true) {
                            int enteredQty = Integer.parseInt(quantityEntryField.getText().toString());
                            // Entering 3 makes three separate bookings of one unit each, each
                            // taking one unit from the slot, and then raises the product's
                            // quantity by 3 in a single update.
                            for (int i=0; i< enteredQty; i++) {
                                AttractionBookingDTO selectedAttractionBDTO = new AttractionBookingDTO();
                                selectedAttractionBDTO.setBookingId(-1);
                                selectedAttractionBDTO.setAttractionProductId(targetAttractionScheduleView.ScheduleDetailsDTO.getProductId());
                                selectedAttractionBDTO.setFacilityMapId(targetAttractionScheduleView.ScheduleDetailsDTO.getFacilityMapId());
                                selectedAttractionBDTO.setAttractionPlayId(targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayId());
                                selectedAttractionBDTO.setAttractionPlayName(targetAttractionScheduleView.ScheduleDetailsDTO.getAttractionPlayName());
                                selectedAttractionBDTO.setAttractionScheduleId(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleId());
                                selectedAttractionBDTO.setAttractionScheduleName(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleName());
                                selectedAttractionBDTO.setScheduleFromDate(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromDate());
                                selectedAttractionBDTO.setScheduleToDate(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToDate());
                                selectedAttractionBDTO.setBookedUnits(1);
                                // A price held as the text "null" is stored as 0.00; any other
                                // text must parse as a number or the prompt shows an error.
                                selectedAttractionBDTO.setPrice(targetAttractionScheduleView.ScheduleDetailsDTO.getPrice().equals("null") ? 0.00 : Double.parseDouble(targetAttractionScheduleView.ScheduleDetailsDTO.getPrice()));
                                selectedAttractionBDTO.setPromotionId(targetAttractionScheduleView.ScheduleDetailsDTO.getPromotionId());
                                selectedAttractionBDTO.setScheduleFromTime(String.valueOf(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleFromTime()));
                                selectedAttractionBDTO.setScheduleToTime(String.valueOf(targetAttractionScheduleView.ScheduleDetailsDTO.getScheduleToTime()));
                                scheduleDetails.addBookingIntoList(selectedAttractionBDTO);
                                scheduleDetails.updateAttractionScheduleView(selectedAttractionBDTO, false, 1);

                            }
                            scheduleDetails.updateProductQty(targetAttractionScheduleView.ScheduleDetailsDTO.getProductId(),
                                    quantityEntryField.getText().toString(), ScheduleDetails.Operation.INCREMENT);
                            populateSelectedProducts();
                            populateScheduleDetailsLayout(scheduleDetails.getAttractionBooking());
                            populateAllAttractionSchedules(selectedFacilityMap);
                        }
                    } else if(attractionBookingView != null) {
                        for( Product dto : scheduleDetails.getProductList()) {
                            if (attractionBookingView.getAttractionProductId() == dto.getProductId()) {
                                if( Integer.valueOf(quantityEntryField.getText().toString()) <  Integer.parseInt(dto.getPurchasedQty()) ) {
                                    scheduleDetails.removeAttractionBooking(attractionBookingView);
                                    scheduleDetails.updateProductQty(dto.getProductId(),
                                            quantityEntryField.getText().toString(), ScheduleDetails.Operation.DECREMENT);
                                    scheduleDetails.updateAttractionScheduleView(attractionBookingView, false, Integer.valueOf(quantityEntryField.getText().toString()));
                                    populateSelectedProducts();
                                    populateScheduleDetailsLayout(scheduleDetails.getAttractionBooking());
                                    populateAllAttractionSchedules(selectedFacilityMap);
                                    isSourceSotSelected= true;
                                }
                                else if( Integer.valueOf(quantityEntryField.getText().toString()) > Integer.parseInt(dto.getPurchasedQty()))
                                    throw new Exception(getResources().getString(R.string.desiredUnitsErrorMsg));
                            }
                        }
                    }
                } catch(Exception e) {
                    TalreroAlertDialog quantityEntryErrorAlertDBox = new TalreroAlertDialog(AttractionSlotsActivity.this,
                            getResources().getString(R.string.enterQuantityFailedCaption),
                            "Exception : "+e.getMessage());
                    quantityEntryErrorAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reopening the saved prompt lets the user correct the amount without
                            // starting again from a slot tap.
                            quantityEntryPromptObject.show();
                        }
                    });
                    quantityEntryErrorAlertDBox.show();
                }


            }
        });
        quantityEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The built dialog is stored before showing so the error handler above can show it again.
        quantityEntryPromptObject = quantityEntryPromptBox.create();
        quantityEntryPromptObject.show();

    }

    /**
     * Binds one row of the booking summary: facility name looked up by map id, start time, units,
     * and a delete icon that holds the booking as its tag.
     */
    private class AttractionBookingViewHolder extends RecyclerView.ViewHolder {

        private TextView txvFacilityName;
        private TextView txvScheduleTime;
        private TextView txvBookedUnits;
        private ImageView iconDeleteSchedule;

        public AttractionBookingViewHolder(View itemView) {
            super(itemView);
            txvFacilityName = (TextView) itemView.findViewById(R.id.txvFacilityName);
            txvScheduleTime= (TextView) itemView.findViewById(R.id.txvScheduleTime);
            txvBookedUnits=(TextView) itemView.findViewById(R.id.txvBookedUnits);
            iconDeleteSchedule = (ImageView) itemView.findViewById(R.id.iconDeleteSchedule);

        }

        public void setTag(AttractionBookingDTO viewDTO) {
            iconDeleteSchedule.setTag(viewDTO);
        }

        public void setData(AttractionBookingDTO viewDTO) {
            try {
                // The facility name comes from scheduleDetails by id, so a booking whose facility
                // is not there throws and the catch leaves the row text as inflated.
                txvFacilityName.setText(scheduleDetails.getFacilityById(viewDTO.getFacilityMapId()).getFacilityMapName());
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                Date date = Utilities.convertFromDBDateFormat(viewDTO.getScheduleFromDate());
                txvScheduleTime.setText(sdf.format(date));
                txvBookedUnits.setText(mContext.getString(R.string.textUnits, String.valueOf(viewDTO.getBookedUnits())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares mTask with the schedule fetch, so starting the update cancels any fetch still
     * running.
     */
    private void loadUpdateBooking() {
        cancelRunningTask();

        mTask = new UpdateAttractionBooking();
        mTask.run();
    }

    /**
     * Sends the new bookings from scheduleDetails to the server; a true result shows the success
     * dialog, a false one shows nothing, and a failure shows the error message.
     */
    private class UpdateAttractionBooking extends DataLoadTask<Boolean> {
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(AttractionSlotsActivity.this, getResources().getString(R.string.updatingPleaseWait));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, Boolean result, Exception error) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                if (result) {
                    showSuccessMessage();
                }
            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(AttractionSlotsActivity.this, getResources().getString(R.string.makeUnavailableFailed), "" + error.getMessage());
                customersListFetchFailed.show();
            }

        }

        @Override
        protected Boolean loadInBackground() throws Exception {
            return new DataManager(mContext, AttractionSlotsActivity.this).getDataManager().updateAttractionBooking(scheduleDetails.getNewAttractionBookings());
        }
    }

    /**
     * OK on the success dialog runs cancleOperation, which saves scheduleDetails and returns to
     * the reschedule screen.
     */
    private void showSuccessMessage(){

        TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.alertHeaderSuccessUpdated), getResources().getString(R.string.rescheduleBookingMessage));
        validationErrorAlertDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancleOperation(null);
            }
        });
        validationErrorAlertDBox.show();

    }

}

/*
 * Lets the user attach tapped cards to the attraction booking slots of each product in a schedule,
 * one product at a time. The schedule is restored from a JSON string in shared preferences into
 * scheduleDetails, which every step reads and changes. A card arrives through the card reader or
 * through NFC foreground dispatch. handleCardNumber passes it to updateTappedCard and rebuilds the
 * screen. A card line and a booking slot are linked in two clicks: cardSelectListener, then
 * productSelectionListener. Done checks that every slot has a card, then moves index on, or on the
 * last product posts the new bookings in the background, saves the JSON back and opens the
 * reschedule screen.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.attraction.ProductATBTrxDTO;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.attraction.TrxCardLine;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AssignCardActivity extends FoundationActivity {
    private Context mContext;
    private RecyclerView assignCardRecView;
    private RecyclerView tagsInTrxRecView;
    private PreferencesHandler prefHandler;
    private DeviceEnvironment devEnv;
    /**
     * True from the moment a card row is tapped until a booking slot is tapped and
     * attachCardIntoProduct succeeds; both click listeners read it.
     */
    private boolean sourceCardSelected;
    private CardReader cardReader;
    /**
     * The TrxCardLine taken from the tapped row's view tag; it only has meaning while
     * sourceCardSelected is true.
     */
    private TrxCardLine sourceCard = null;
    /**
     * Kept so that each new progress message cancels the one still on screen instead of queuing
     * behind it.
     */
    private Toast cardProgressToast;
    private ProductATBTrxDTO targetProduct = null;
    /**
     * The running update task; cancelRunningTask clears it before a new one starts, so at most one
     * is held here.
     */
    private DataLoadTask mTask;
    private ScheduleDetails scheduleDetails;
    private TalreroProgressDialog progressDialog;
    /**
     * Local copy of the schedule's product list, refilled by every refreshView so index lookups
     * see the latest state.
     */
    private ArrayList<ProductATBTrxDTO> productATBTrxDTOs = new ArrayList<ProductATBTrxDTO>();
    /**
     * Position of the product on screen; starts at 0 and only handleClickDone moves it, and only
     * when it is not on the last product.
     */
    private int index = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is used for preferences, string lookups, inflating and toasts
        // across the activity.
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        // Routes exceptions that no other handler catches, on any thread, to TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.activity_assign_card);
        try {
            prefHandler = new PreferencesHandler(mContext);
            devEnv = new DeviceEnvironment(mContext);
            assignCardRecView = (RecyclerView) findViewById(R.id.assignCardRecyclerView);
            tagsInTrxRecView = (RecyclerView) findViewById(R.id.cardsInTrxProduct);
            // When this stored schedule value is empty, a fresh ScheduleDetails is used instead of
            // parsing.
            String object = prefHandler.getSharedPreferenceValue(194);
            if (!object.equals("")) {
                Gson g = new Gson();
                scheduleDetails = g.fromJson(object, ScheduleDetails.class);
                // These two calls run in this order after Gson fills the object, building the
                // product list that refreshView copies.
                scheduleDetails.convertGsonToList();
                scheduleDetails.createProductAtbTrxDto();
            } else {
                // With an empty schedule, productATBTrxDTOs.get(0) in populateAllProducts throws,
                // and refreshView shows its own failure alert.
                scheduleDetails = new ScheduleDetails();
            }
            // refreshView catches its own failures, so this outer catch only covers preferences,
            // JSON parsing and the view lookups above.
            refreshView();
        } catch (Exception e) {
            TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardScreenSetupCaption),
                    getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
            cardScreenDBox.show();
        }
    }

    /**
     * Rebuilds the screen from scheduleDetails after each card tap, each attach and each move to
     * the next product. Products are drawn first, then the card lines, then the readers restart.
     * Restarting is safe to repeat because startCardReaders stops any running search first.
     */
    private void refreshView() {
        try {
            productATBTrxDTOs.clear();
            productATBTrxDTOs.addAll(scheduleDetails.getProductATBTrxDTOs());
            populateAllProducts();
            populateExistingTags();
            startCardReaders();
        } catch (Exception e) {
            TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.displayCardInfoFailedCaption),
                    e.getMessage());
            cardScreenDBox.show();
        }
    }

    /**
     * Counts the booking slots whose card number is not empty and shows "assigned of total". For
     * example, three slots with card numbers "", "A1" and "" give assignedCardCount 1 and
     * totalCardCount 3. Each call sets a new layout manager and adapter, which replace the old
     * ones.
     */
    private void populateAllProducts() throws Exception {
        final ProductATBTrxDTO productATBTrxDTO = productATBTrxDTOs.get(index);
        int totalCardCount = productATBTrxDTO.getAtbList().size();
        int assignedCardCount = 0;
        for (AttractionBookingDTO dto : productATBTrxDTO.getAtbList()) {
            // A null card number would throw here, and refreshView catches it.
            if (!dto.getCardNumber().equals("")) {
                assignedCardCount++;
            }
        }
        TextView cardCountStatus = (TextView) findViewById(R.id.cardCountStatus);
        cardCountStatus.setText(mContext.getString(R.string.cardCountStatus, assignedCardCount, totalCardCount));
        assignCardRecView.setLayoutManager(new LinearLayoutManager(mContext));
        RecyclerView.Adapter assignCardAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflaterCart = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflaterCart.inflate(R.layout.assigncardproduct, parent, false);
                AssignCardViewHolder viewHolder = new AssignCardViewHolder(view);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder rowItem, final int position) {
                ((AssignCardViewHolder) rowItem).setTag((ProductATBTrxDTO) productATBTrxDTO);
                ((AssignCardViewHolder) rowItem).setData(productATBTrxDTO, productSelectionListener);
            }

            @Override
            public int getItemCount() {
                // Exactly one row: the current product, with its booking slots nested inside it.
                return 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Returning the position gives each row its own view type, so a holder is never
                // reused for a different row.
                return position;
            }
        };
        assignCardRecView.setAdapter(assignCardAdapter);
        assignCardAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the current product's card lines. The panel is hidden and the red "tap card" prompt is
     * shown only when there are no lines; once any line exists the prompt is hidden.
     */
    private void populateExistingTags() throws Exception {
        final ProductATBTrxDTO productATBTrxDTO = productATBTrxDTOs.get(index);
        RelativeLayout trxLayout = (RelativeLayout) findViewById(R.id.trxTagsLayout);
        if (productATBTrxDTO.getTrxCardLines().size() > 0) {
            trxLayout.setVisibility(View.VISIBLE);
        } else {
            trxLayout.setVisibility(View.GONE);
        }
        TextView selectStatus = (TextView) findViewById(R.id.cardSelectStatus);
        selectStatus.setBackgroundColor(Color.RED);
        selectStatus.setTextColor(Color.BLACK);
        selectStatus.setText(mContext.getResources().getString(R.string.tapCardStatus));
        if (productATBTrxDTO.getTrxCardLines().size() > 0) {
            selectStatus.setVisibility(View.GONE);
        } else {
            selectStatus.setVisibility(View.VISIBLE);
        }
        tagsInTrxRecView.setLayoutManager(new LinearLayoutManager(mContext));
        RecyclerView.Adapter trxLineAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflaterCart = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflaterCart.inflate(R.layout.trxlinelayout, parent, false);
                TagsInTrxViewHolder viewHolder = new TagsInTrxViewHolder(view);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder rowItem, final int position) {
                ((TagsInTrxViewHolder) rowItem).setTag((TrxCardLine) productATBTrxDTO.getTrxCardLines().get(position));
                ((TagsInTrxViewHolder) rowItem).setData((TrxCardLine) productATBTrxDTO.getTrxCardLines().get(position));
                ((TagsInTrxViewHolder) rowItem).mView.setOnClickListener(cardSelectListener);
            }

            @Override
            public int getItemCount() {
                return productATBTrxDTO.getTrxCardLines().size();
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        };
        tagsInTrxRecView.setAdapter(trxLineAdapter);
        trxLineAdapter.notifyDataSetChanged();
    }

    /**
     * Stops any running search, gets a fresh reader from the factory and, on HF NFC devices,
     * prepares the NFC pending intent and filter before the search starts. Foreground dispatch
     * itself is only turned on in onResume. If any step throws, cardReader may stay null and a
     * usage alert is shown.
     */
    private void startCardReaders() {
        try {
            stopReaders();
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
            cardReader = cardReaderFactory.getReaderInstance();
            if (devEnv.isCardReaderHFNFC()) {
                setupIntent();
            }
            cardReader.startCardSearch();
        } catch (Exception e) {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption),
                    getResources().getString(R.string.CardReaderUsageMsg));
            cardReaderValidationDBox.show();
        }
    }

    /**
     * One product row. setData inflates one child view per booking slot into linearLayout and tags
     * it with its AttractionBookingDTO, so productSelectionListener knows which slot was clicked.
     */
    private class AssignCardViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextProductName;
        private LinearLayout linearLayout;
        private View mView;

        public AssignCardViewHolder(View itemView) {
            super(itemView);
            mTextProductName = (TextView) itemView.findViewById(R.id.txvProductName);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.lineaLayout);
            mView = itemView;
        }

        public void setTag(ProductATBTrxDTO dto) {
            mView.setTag(dto);
        }

        public void setData(ProductATBTrxDTO dto, View.OnClickListener productSelectionListener) {
            try {
                mTextProductName.setText(dto.getProduct().getProductName());
                // Day, abbreviated month and year, then a 12-hour time with an AM/PM marker, in
                // the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault());
                for (int i = 0; i < dto.getAtbList().size(); i++) {
                    // A slot whose date conversion or facility lookup throws is printed and
                    // skipped; the other slots are still added.
                    try {
                    View msg_view = getLayoutInflater().inflate(R.layout.cardatblayout, linearLayout, false);
                    Date date = Utilities.convertFromDBDateFormat(dto.getAtbList().get(i).getScheduleFromDate());
                    TextView textView = (TextView) msg_view.findViewById(R.id.txvScheduleDate);
                    textView.setText(dto.getAtbList().get(i).getAttractionScheduleName() + "\t" + sdf.format(date));
                    TextView textView1 = (TextView) msg_view.findViewById(R.id.txvCardNumber);
                    textView1.setText(getResources().getString(R.string.playPassNumberText) + " " + dto.getAtbList().get(i).getCardNumber());
                    TextView textView2 = (TextView) msg_view.findViewById(R.id.txvFacilityName);
                    // The facility name is looked up by the slot's facility map id in
                    // scheduleDetails.
                    textView2.setText("-> " + scheduleDetails.getFacilityById(dto.getAtbList().get(i).getFacilityMapId()).getFacilityMapName());
                    msg_view.setTag(dto.getAtbList().get(i));
                    msg_view.setOnClickListener(productSelectionListener);
                    linearLayout.addView(msg_view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One card line: the card number, and under it one text line per booking already in that
     * card's transaction lines.
     */
    private class TagsInTrxViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextCardNumber;
        private View mView;
        private LinearLayout linearLayout;

        public TagsInTrxViewHolder(View itemView) {
            super(itemView);
            mTextCardNumber = (TextView) itemView.findViewById(R.id.txvCardNumber);
            mView = itemView;
            linearLayout = (LinearLayout) itemView.findViewById(R.id.lineaLayout);
        }

        public void setTag(TrxCardLine dto) {
            mView.setTag(dto);
        }

        public void setData(TrxCardLine dto) {
            try {
                mTextCardNumber.setText(dto.getCardNumber());
                // Only the first line's transaction id is checked; when it is -1, none of the
                // lines are listed.
                if (dto.getTrxLineDTO().size() > 0 && dto.getTrxLineDTO().get(0).getTransactionId() != -1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault());
                    for (int i = 0; i < dto.getTrxLineDTO().size(); i++) {
                        Date date = Utilities.convertFromDBDateFormat(dto.getTrxLineDTO().get(i).getAttrBookingDTO().getScheduleFromDate());
                        // The text views are built in code. getDimension returns pixels, so
                        // COMPLEX_UNIT_PX keeps the size from being scaled a second time.
                        TextView txtView = new TextView(mContext);
                        txtView.setText(dto.getTrxLineDTO().get(i).getAttrBookingDTO().getAttractionScheduleName() + " " +
                                sdf.format(date) + " -->> " + scheduleDetails.getFacilityById(dto.getTrxLineDTO().get(i).getAttrBookingDTO().getFacilityMapId()).getFacilityMapName());
                        txtView.setTextColor(Color.WHITE);
                        txtView.setPadding(2, 2, 2, 2);
                        txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Text_box_font_size));
                        linearLayout.addView(txtView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second step of a manual assignment: clicks are ignored unless a card is pending. The target
     * is always the current product, and the slot comes from the clicked view's tag. The flag is
     * cleared only after attachCardIntoProduct returns, so if it throws the card stays selected
     * and another slot can be tried.
     */
    private View.OnClickListener productSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (sourceCardSelected) {
                    targetProduct = productATBTrxDTOs.get(index);
                    AttractionBookingDTO atb = (AttractionBookingDTO) view.getTag();
                    scheduleDetails.attachCardIntoProduct(sourceCard, targetProduct, atb);
                    refreshView();
                    sourceCardSelected = false;
                }
            } catch (Exception e) {
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(AssignCardActivity.this, getResources().getString(R.string.CardValidationCaption),
                        "Exception: " + e.getMessage());
                cardReaderValidationDBox.show();
            }
        }
    };

    /**
     * First step: stores the tapped card line, greys its row and asks for a slot. Tapping another
     * card while one is pending only shows the error; the first card stays selected.
     */
    private View.OnClickListener cardSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!sourceCardSelected) {
                sourceCard = (TrxCardLine) view.getTag();
                // The grey highlight is lost when refreshView rebinds the rows, although the
                // selection stays pending.
                setViewStyle(view, "128,128,128");
                sourceCardSelected = true;
                showToastMessage(mContext.getString(R.string.selectAttractionSlot));
            } else {
                showToastMessage(mContext.getString(R.string.selectProductErrorMsg));
            }
        }
    };

    /**
     * Parses an "r,g,b" decimal string, so "128,128,128" becomes Color.rgb(128, 128, 128). An
     * empty string, or any parse failure such as fewer than three parts, falls back to the
     * resource color.
     */
    private void setViewStyle(View view, String bgColor) {
        try {
            if (bgColor.compareTo("") != 0) {
                String[] colorCodes = bgColor.split(",");
                view.setBackgroundColor(Color.rgb(Integer.parseInt(colorCodes[0].trim()),
                        Integer.parseInt(colorCodes[1].trim()), Integer.parseInt(colorCodes[2].trim())));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
            }
        } catch (Exception e) {
            view.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        }
    }

    /**
     * Criticality 0 shows a short centered toast that replaces the previous one, 1 shows an alert
     * dialog, and any other value is ignored.
     */
    public void handleCardSearchProgress(String cardProgress, Integer criticality) {
        if (criticality == 0) {
            if (cardProgressToast != null)
                cardProgressToast.cancel();
            cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
            cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
            cardProgressToast.show();
        } else if (criticality == 1) {
            TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this, getResources().getString(R.string.cardreadFailedCaption),
                    "" + cardProgress);
            cardSearchProgressAlert.show();
        }
    }

    /**
     * Static NFC state shared by every instance of this activity: setupIntent fills it,
     * enableForegroundDispatch uses it, and onPause disables dispatch on it.
     */
    private static NfcAdapter mAdapter;
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;


    @SuppressLint("NewApi")
    @TargetApi(9)
    public void setupIntent() {
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Reopens this same activity with SINGLE_TOP, so a discovered tag reaches the existing
        // instance through onNewIntent.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Only ACTION_TAG_DISCOVERED is matched; no tech list is passed when dispatch is enabled.
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{techFilter};
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        try {
            if (cardReader != null) {
                if (cardReader.getCardReaderStatus() == false) {
                    cardReader.startCardSearch();
                }
                enableForegroundDispatch();
            }
        } catch (CardReader.InvalidCardReaderRequestException e) {
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption),
                    getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
            cardReaderResultDBox.show();
        }
        super.onResume();
    }

    /**
     * Needs an HF NFC device and a non-null adapter; getDefaultAdapter returns null on hardware
     * without NFC.
     */
    private void enableForegroundDispatch() {
        if (devEnv.isCardReaderHFNFC()) {
            if (mAdapter != null) {
                mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
            }
        }
    }

    /**
     * Receives tags sent by foreground dispatch; on devices that are not HF NFC the intent is
     * ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            if (devEnv.isCardReaderHFNFC()) {
                resolveIntent(intent);
            }
        } catch (Exception ex) {
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), ex.getMessage());
            cardReaderResultDBox.show();
        }
    }

    /**
     * Converts the tag id bytes to a hex string with Utilities and keeps its first 8 characters. A
     * shorter string makes substring throw, and the inner catch reports it. A missing tag fails at
     * getId, outside the inner try, and onNewIntent's catch reports it.
     */
    @SuppressLint("InlinedApi")
    public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] tagNumber = tagFromIntent.getId();
            try {
                String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, AssignCardActivity.this);
                if (cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
                    // Only the first 8 hex characters of the tag id are used as the card number
                    String result = cardNumberStrg.substring(0, 8);
                    handleCardNumber(result);
                }
            } catch (Exception e) {
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.nfc_card_read),
                        e.getMessage());
                cardReaderValidationDBox.show();
            }
        }
    }

    /**
     * A card is accepted only when its length equals the reader's configured length; otherwise the
     * number is shown in an alert. On acceptance the readers stop, the card is applied to the
     * current product, and refreshView starts them again. cardReader must be non-null here.
     */
    @SuppressLint("InlinedApi")
    public void handleCardNumber(String cardNumber) {
        if (cardNumber.length() == cardReader.getCardNumberLength()) {
            try {
                playButtonSound();
                stopReaders();
                scheduleDetails.updateTappedCard(cardNumber, productATBTrxDTOs.get(index));
                refreshView();
            } catch (CardReader.InvalidCardReaderRequestException e) {
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadStopCardThreadCaption),
                        e.getMessage());
                cardReaderValidationDBox.show();
            } catch (BarcodeReader.BarcodeReaderException e) {
                TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStopCaption),
                        e.getMessage());
                stopBarcodeFailedAlert.show();
            }
        } else {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption),
                    getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Blocks the UI thread for half a second, then stops the search and disables NFC dispatch. Any
     * exception, including one from a null cardReader, skips the remaining steps silently;
     * super.onPause still runs.
     */
    @Override
    public void onPause() {
        try {
            Thread.sleep(500);
            if (cardReader.getCardReaderStatus()) {
                cardReader.stopCardSearch();
            }
            if (devEnv.isCardReaderHFNFC()) {
                if (mAdapter != null) {
                    mAdapter.disableForegroundDispatch(this);
                }
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Does nothing when there is no reader or its search is not running.
     */
    private void stopReaders() throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException {
        if (cardReader != null) {
            if (cardReader.getCardReaderStatus()) {
                cardReader.stopCardSearch();
            }
        }
    }

    // Handles the cancel action and goes back to CardActivity
    public void handleCancelClick(View view) {
        // CLEAR_TOP finishes the activities above CardActivity if it is already in the back stack;
        // this activity does not call finish itself.
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void showToastMessage(String mToastMessage) {
        Toast toast = Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Repeats the assigned-slot count from populateAllProducts. If any slot still lacks a card,
     * for example 2 of 3, it throws with the validation message, which the catch shows. With three
     * products, index 2 is the last: the transactions are assigned into the bookings and the
     * update is sent. Any earlier index moves on to the next product.
     */
    public void handleClickDone(View view) {
        try {
            ProductATBTrxDTO productATBTrxDTO = productATBTrxDTOs.get(index);
            int totalCardCount = productATBTrxDTO.getAtbList().size();
            int assignedCardCount = 0;
            for (AttractionBookingDTO dto : productATBTrxDTO.getAtbList()) {
                if (!dto.getCardNumber().equals("")) {
                    assignedCardCount++;
                }
            }
            if (assignedCardCount < totalCardCount) {
                throw new Exception(mContext.getString(R.string.cardValidationMessage));
            }
            if (index == productATBTrxDTOs.size() - 1) {
                scheduleDetails.assignTrxIntoATB();
                loadUpdateBooking();
            } else {
                index++;
                refreshView();
                // refreshView already restarted the readers; this call stops and starts them once
                // more.
                startCardReaders();
            }
        } catch (Exception e) {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.ValidationFailedMsg),
                    e.getMessage());
            cardReaderValidationDBox.show();
        }
    }

    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Cancels any earlier task so only the newest update runs, then starts it.
     */
    private void loadUpdateBooking() {
        cancelRunningTask();
        mTask = new UpdateAttractionBooking();
        mTask.run();
    }

    /**
     * Shows a progress dialog while scheduleDetails' new bookings are sent through DataManager. A
     * true result shows the success dialog, a false result shows nothing, and a failure shows the
     * error message.
     */
    private class UpdateAttractionBooking extends DataLoadTask<Boolean> {
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(AssignCardActivity.this, getResources().getString(R.string.updatingPleaseWait));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, Boolean result, Exception error) {
            // progressDialog was created in onStartLoading, which runs before this callback.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(success) {
                if (result) {
                    showSuccessMessage();
                }
            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(AssignCardActivity.this, getResources().getString(R.string.makeUnavailableFailed),
                        ""+error.getMessage());
                customersListFetchFailed.show();
            }
        }

        @Override
        protected Boolean loadInBackground() throws Exception {
            // Sends only the bookings that getNewAttractionBookings returns; the Boolean result
            // goes to onEndLoading.
            return new DataManager(mContext, AssignCardActivity.this).getDataManager().updateAttractionBooking(scheduleDetails.getNewAttractionBookings());
        }

    }

    /**
     * On OK, saves the updated schedule as JSON under the same preference key that onCreate reads,
     * then opens RescheduleBookingActivity with CLEAR_TOP. If saving throws, the error is printed
     * and navigation is skipped.
     */
    private void showSuccessMessage() {
        TalreroAlertDialog validationErrorAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.alertHeaderSuccessUpdated),
                getResources().getString(R.string.rescheduleBookingMessage));
        validationErrorAlertDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    playButtonSound();
                    Gson gson = new Gson();
                    String json = gson.toJson(scheduleDetails);
                    prefHandler.saveSharedPrefProperty(194, json);
                    Intent intent = new Intent();
                    intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.RescheduleBookingActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (PreferencesHandler.SavePreferencesException e) {
                    e.printStackTrace();
                }
            }
        });
        validationErrorAlertDBox.show();
    }
}

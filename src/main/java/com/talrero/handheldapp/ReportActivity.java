/*
 * Shows shift reports, which arrive as Base64 PNG images, in a WebView and prints the one on
 * screen. The caller's intent decides the case: a closed shift brings the X report, end of day
 * brings the X, Z and sales reports, and a caller of "CardActivity" opens a dialog that fetches
 * earlier printed reports from the server by type and date. All report data sits in the shared
 * reports map, and reportKey and reportIdKey pick the entry that is shown and printed. Each server
 * call and print job runs in an AsyncTask and hands its result string back to a handler on the UI
 * thread. Printing goes through the server when the printer preference is "NONE", and through a
 * Bluetooth printer otherwise.
 */
package com.talrero.handheldapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.user.POSMachineReportLogDTO;
import com.talrero.parafaithhlibrary.user.User;
import com.zebra.sdk.comm.ConnectionException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class ReportActivity extends FoundationActivity {
	/**
	 * Set from the "callerTask" extra. Later methods branch on it, and "CardActivity" means
	 * reports are fetched here rather than passed in.
	 */
	private String callerActivity;
	public static final String REPORT_POSZ = "POSZ";
	public static final String REPORT_POSX = "POSX";
	public static final String REPORT_POSZ_ID = "POSZ_REPORT_ID";
	public static final String REPORT_POSX_ID = "POSX_REPORT_ID";
	public static final String SALES_REPORT = "SALESREPORT";
	/**
	 * Defaults to the X report. onCreate, the Z/X buttons and the report type spinner move both
	 * keys together, so a report and its id always match.
	 */
	private String reportKey = REPORT_POSX;
	private String reportIdKey = REPORT_POSX_ID;
	/**
	 * Maps report names (POSX, POSZ, their _ID keys, SALESREPORT) to Base64 images, ids or a URL.
	 * In the card case it is replaced by each fetch's response.
	 */
	private LinkedHashMap<String, String> reports;
	WebView reportWebView;
	Dialog previousReportsDialog;
	private Context context;
	private DeviceEnvironment devEnvironment;
	private PreferencesHandler prefHandler;
	Spinner pOSZReportListSpinner;
	Spinner reportTypeSpinner;
	String printerName;
	/**
	 * Log id of the report picked in the dialog. It is used as the report id when the server
	 * prints in the card case.
	 */
	String selectedReportId;
	EditText fromDate;
	User loggedInUser;
	Button mBtnPreviousReport;
	/**
	 * Only a fallback. onCreate replaces it with the stored preference, and the same pattern both
	 * parses and formats the date field.
	 */
	String uiDateFormat = "dd-MM-yyyy";
	private TalreroFormatter talreroFormatter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportscreen);

		context = getApplicationContext();
		try {
			prefHandler = new PreferencesHandler(context);
			devEnvironment = new DeviceEnvironment(context);

			// In customer mode the config and log-out icons are hidden, so the operator controls
			// can't be reached.
			if (devEnvironment.isCustomerMode()) {
				findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
				findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
			}

			uiDateFormat = prefHandler.getSharedPreferenceValue(70);

			talreroFormatter = new TalreroFormatter(this);

			checkPrinterSetup();

			loggedInUser = new User(context);
			reportWebView = (WebView) findViewById(R.id.reportWebView);


			reports = new LinkedHashMap<>();
			Bundle activityParameters = getIntent().getExtras();
			if (activityParameters != null) {
				callerActivity = (String) getIntent().getSerializableExtra("callerTask");
				String callerAction = (String) getIntent().getSerializableExtra("callerAction");

				// Closing a shift brings only the X report and its id, so X is both shown and
				// printed.
				if (callerActivity.compareTo("ShiftActivity") == 0 && callerAction.compareTo("CloseShift") == 0) //In scenario of Shift Closure
				{
					reportKey = REPORT_POSX;
					reportIdKey = REPORT_POSX_ID;
					reports.put(REPORT_POSX, (String) getIntent().getSerializableExtra(REPORT_POSX));
					reports.put(REPORT_POSX_ID, (String) getIntent().getSerializableExtra(REPORT_POSX_ID));

					setReportInImageView(reports.get(reportKey));

				} else if (callerActivity.compareTo("ShiftActivity") == 0 && callerAction.compareTo("EndOfDay") == 0) //In Scenario of End of day
				{
					// End of day shows Z first. Its button is disabled because Z is already on
					// screen, and the X and sales buttons let the user switch.
					reportKey = REPORT_POSZ;
					reportIdKey = REPORT_POSZ_ID;
					reports.put(REPORT_POSX, (String) getIntent().getSerializableExtra(REPORT_POSX));
					reports.put(REPORT_POSZ, (String) getIntent().getSerializableExtra(REPORT_POSZ));
					reports.put(REPORT_POSZ_ID, (String) getIntent().getSerializableExtra(REPORT_POSZ_ID));
					reports.put(REPORT_POSX_ID, (String) getIntent().getSerializableExtra(REPORT_POSX_ID));
					reports.put(SALES_REPORT, (String) getIntent().getSerializableExtra(SALES_REPORT));


					mBtnPreviousReport = (Button) findViewById(R.id.poszreport);
					mBtnPreviousReport.setVisibility(View.VISIBLE);
					mBtnPreviousReport.setEnabled(false);

					mBtnPreviousReport = (Button) findViewById(R.id.posxreport);
					mBtnPreviousReport.setVisibility(View.VISIBLE);

					mBtnPreviousReport = (Button) findViewById(R.id.salesreport);
					mBtnPreviousReport.setVisibility(View.VISIBLE);

					setReportInImageView(reports.get(reportKey));

				} else if (callerActivity.compareTo("CardActivity") == 0) //In Scenario Last shift report
				{
					// In the card case nothing is passed in. Z is the default key until a type is
					// picked in the dialog, and Cancel is relabeled to go back.
					mBtnPreviousReport = (Button) findViewById(R.id.previous_report_action);
					assert mBtnPreviousReport != null;
					mBtnPreviousReport.setVisibility(View.VISIBLE);

					mBtnPreviousReport = (Button) findViewById(R.id.cancel_action);
					assert mBtnPreviousReport != null;
					mBtnPreviousReport.setText(getResources().getString(R.string.goBack));

					reportKey = REPORT_POSZ;
					reportIdKey = REPORT_POSZ_ID;
					createReportDialog();
				}
			}

		}  catch (Exception e) {
			// Any setup failure, including a preference read, shows an alert with the exception
			// text added, and the screen stays open.
			TalreroAlertDialog trxScreenDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.ReportScreenSetupCaption),
					getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
			trxScreenDBox.show();

		}
	}

	//This method helps to display the date picker dialog
	public void handleDateSelection(final View currentView) {
		try {
			final EditText currentEditText = (EditText) currentView;
			final Calendar calendar = Calendar.getInstance();
			// An existing date in the field presets the picker. If it fails to parse, the
			// ParseException is ignored and the picker opens on today.
			if (currentEditText.getText().toString().compareTo("") != 0) {
				String selectedDate = currentEditText.getText().toString();
				Date setDate = null;
				try {
					setDate = talreroFormatter.parseDate(uiDateFormat,selectedDate);

					calendar.setTime(setDate);
				} catch (ParseException e1) {
				}
			}

			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH);
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			final DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
					// DatePicker months are zero-based, as Calendar expects, so they pass through
					// unchanged. The built date is at midnight.
					Date selectedDate = convertToDatePickerFormat(selectedYear, selectedMonth, selectedDay, 0, 0, 0);

					// Midnight today is never after now, so today is accepted. Tomorrow at
					// midnight is rejected, and OK reopens the picker on the same field.
					if (selectedDate.after(new Date())) {
						TalreroAlertDialog invalidDate = new TalreroAlertDialog(ReportActivity.this,
								getResources().getString(R.string.invalidDateCaption),
								getResources().getString(R.string.invalidDateValueGreaterthanCurrent));
						invalidDate.setPositiveButton(getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handleDateSelection(currentView);
									}
								});
						invalidDate.show();
					} else {

						currentEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));

						// The report type picked in the dialog overrides reportKey. The list is
						// then fetched for that type and for the date as shown in the field.
						String selectedReportType = (String) reportTypeSpinner.getSelectedItem();
						if (selectedReportType.compareTo("") != 0)
							reportKey = selectedReportType;

						GetPOSPrintedReportsListTask getPOSPrintedReportsListTask = new GetPOSPrintedReportsListTask();
						getPOSPrintedReportsListTask.execute(loggedInUser.getLoginId(), devEnvironment.getMacId(),new SimpleDateFormat(uiDateFormat).format(selectedDate), reportKey);


					}
				}
			}, currentYear, currentMonth, currentDay);

			// Cancelling clears the field, so no stale date stays next to a list for another type.
			scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					currentEditText.setText("");
				}
			});
			scheduledDateToPicker.show();
		} catch (Exception e) {
			TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.setDateFailedCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			setTimeFailed.show();
		}
	}

	private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {

		Calendar cal = Calendar.getInstance();
		// Calendar.set leaves milliseconds alone. Zeroing the clock first makes the result exactly
		// 00:00:00.000 instead of carrying the current milliseconds.
		cal.setTimeInMillis(0L);
		cal.set(year, month, day, hour, min, sec);
		Date date = cal.getTime();

		return date;
	}

	//This method would help to create the report dialog
	private void createReportDialog() {
		// The dialog can't be cancelled, so it closes only through its own buttons. It is kept in
		// a field so handlePreviousReports can show it again.
		previousReportsDialog = new Dialog(this);
		previousReportsDialog.setContentView(R.layout.previousreportsdialog);
		previousReportsDialog.setCancelable(false);
		previousReportsDialog.setTitle(getResources().getString(R.string.ReportSelectionCaption));
		previousReportsDialog.show();

		fromDate = (EditText) previousReportsDialog.findViewById(R.id.etFromDate);
		fromDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDateSelection(v);
			}
		});

		Button btnCancel = (Button) previousReportsDialog.findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pOSZReportListSpinner == null) {
					previousReportsDialog.dismiss();
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
					startActivity(i);
				} else {
					previousReportsDialog.dismiss();
				}

			}
		});


		Button btnOkay = (Button) previousReportsDialog.findViewById(R.id.btnOkay);
		btnOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A null adapter means no list has been loaded for the current type and date,
					// since changing the type resets it. This raises a validation message instead
					// of reading an empty spinner.
					if (pOSZReportListSpinner.getAdapter() == null) {
						throw new ReportValidationException(getResources().getString(R.string.noReportIsSelected));
					}
					POSMachineReportLogDTO posMachineReportLogDTO = (POSMachineReportLogDTO) pOSZReportListSpinner.getSelectedItem();
					selectedReportId = "" + posMachineReportLogDTO.getId();
					//Fetches the selected report from the server
					GenerateAndPrintShiftReports generateAndPrintShiftReports = new GenerateAndPrintShiftReports();

					// The last argument, "False", asks the server to return the stored report
					// instead of printing it. The stored printer preference goes as the tablet
					// printer address. The dialog closes right away while the fetch runs.
					generateAndPrintShiftReports.execute(new String[]{loggedInUser.getLoginId(), devEnvironment.getMacId(), prefHandler.getSharedPreferenceValue(60), reportKey, selectedReportId, "False"});

					previousReportsDialog.dismiss();

				} catch (Exception e) {
					TalreroAlertDialog reportFailed = new TalreroAlertDialog(ReportActivity.this,
							getResources().getString(R.string.ReportFetchCaption),
							getResources().getString(R.string.exceptionTitle) + e.getMessage());
					reportFailed.show();
				}
			}
		});


		pOSZReportListSpinner = (Spinner) previousReportsDialog.findViewById(R.id.spReportList);


		reportTypeSpinner = (Spinner) previousReportsDialog.findViewById(R.id.spReportTypeList);

		// Report types come from the logged-in user's enabled POS reports, and the spinner shows
		// them as plain strings.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, loggedInUser.getPOSEnabledReports());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportTypeSpinner.setAdapter(adapter);

		reportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing the type drops the loaded list and clears the date. The user must pick
				// a date again, which fetches the list for the new type.
				pOSZReportListSpinner.setAdapter(null);
				((EditText)previousReportsDialog.findViewById(R.id.etFromDate)).setText("");
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	//This method would help to render the passed Base64 report in the image view of the Report Activity's layout
	public void setReportInImageView(String report) {


		// A null report, such as a missing intent extra or a fetched map without the selected key,
		// hides the WebView and shows "report data not found".
		try {
			//Checking for an error scenario
			if (report == null)
				throw new ReportValidationException(getResources().getString(R.string.reportDataNotFound));

			// Width 100% with auto height scales the image to the WebView width and keeps its
			// aspect ratio. The wide viewport and overview mode then fit the page to the screen.
			String reportMarkupText = "<html><head><style>img{display: inline; height: auto; width: 100%;}</style></head><body>" +
					"<img src='{IMAGE_PLACEHOLDER}' /></body></html>";

			// The Base64 text becomes a data URI. htmlEncode escapes quotes and angle brackets, so
			// the value cannot close the single-quoted src attribute.
			String reportPath = "data:image/png;base64," + TextUtils.htmlEncode(report);

			reportMarkupText = reportMarkupText.replace("{IMAGE_PLACEHOLDER}", reportPath);

			final String mimeType = "text/html";
			final String encoding = "utf-8";
			final String baseURL = "file:///android_asset/";

			reportWebView.getSettings().setBuiltInZoomControls(true);
			reportWebView.getSettings().setUseWideViewPort(true);
			reportWebView.getSettings().setJavaScriptEnabled(true);
			reportWebView.getSettings().setLoadWithOverviewMode(true);
			reportWebView.getSettings().setAllowFileAccess(true);


			reportWebView.loadDataWithBaseURL(baseURL, reportMarkupText, mimeType, encoding, "");
			reportWebView.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			reportWebView.setVisibility(View.GONE);
			TalreroAlertDialog reportFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.ReportFetchCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			reportFailed.show();

		}
	}


	//Method which helps in checking whether the MAC of the Bluetooth is properly setup
	private void checkPrinterSetup() {
		Button printButton = (Button) findViewById(R.id.print_action);
		// Printing starts enabled, and any exception below disables it. The alert always shows the
		// generic message, so the specific messages thrown here are never displayed.
		printButton.setEnabled(true);
		try {
			printerName = prefHandler.getSharedPreferenceValue(69);

			// "NONE" means the server prints, so Bluetooth and the printer address are not
			// checked.
			if (printerName.compareTo("NONE") != 0) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
					BluetoothAdapter.getDefaultAdapter().enable();

				String printerMac;
				//Castles devices and Adyen printers use a fixed printer address
				try {
					// A device name that matches selects a fixed printer address. When the setting
					// is missing, getString returns null and equalsIgnoreCase throws, which sends
					// control to the catch below.
					if (Settings.Global.getString(getContentResolver(), "device_name").equalsIgnoreCase("Castles"))
						printerMac = "AA:BB:CC:DD:EE:FF";
					else {
						printerMac = prefHandler.getSharedPreferenceValue(60);

						if (printerMac == "")
							throw new Exception();
					}
				} catch (Exception e) {
					// If the first lookup fails, a matching printer-type preference gives the
					// fixed address. Otherwise the stored printer address is read again.
					String selectedPrinter = prefHandler.getSharedPreferenceValue(218);
					if ("Adyen".equalsIgnoreCase(selectedPrinter))
						printerMac = "AA:BB:CC:DD:EE:FF";
					else
						printerMac = prefHandler.getSharedPreferenceValue(60);

				}

				if (printerMac.compareTo("") == 0)
					throw new Exception(getResources().getString(R.string.configPrinterMessage));

				// enable() is asynchronous, and an adapter still switching on lists no bonded
				// devices: the pairing is judged only once it is on, else the print finds out.
				if (BluetoothAdapter.getDefaultAdapter().isEnabled() && !isDevicePaired(printerMac))
					throw new Exception(getResources().getString(R.string.unableToPrintMessage));
			}
		} catch (Exception e) {
			printButton.setEnabled(false);
			TalreroAlertDialog printDisabledAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.printDisabledCaption),
					getResources().getString(R.string.unableToPrintMessage));
			printDisabledAlert.show();
		}
	}

	//Method which helps in checking whether the device is paired with the bluetooth
	private boolean isDevicePaired(String macAddress) {
		BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		// Bonded devices are read before the preference check. For the matching printer type, true
		// is returned without looking at the pairings.
		Set<BluetoothDevice> pairedDevices=bluetoothAdapter.getBondedDevices();
		try {
			String selectedPrinter = prefHandler.getSharedPreferenceValue(218);
			if ("Adyen".equalsIgnoreCase(selectedPrinter)) {
				return true;
			}
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice pairedDevice : pairedDevices) {
					String deviceMac = pairedDevice.getAddress();
					// Addresses are compared with equals, so case counts: "aa:bb…" won't match a
					// device that reports "AA:BB…".
					if (deviceMac.equals(macAddress))
						return true;
				}
			}
		} catch (PreferencesHandler.SavePreferencesException e) {
			// A failed preference read is only logged, and the printer is reported as not paired.
			e.printStackTrace();
		}

		return false;
	}

	//This method would help to print the report .
	public void handlePrintReport(View view) {
		playButtonSound();
		try {
			// With no local printer, the server prints. The empty printer address and the "True"
			// flag ask it to print the stored report. When it starts, the task ends with the
			// "Printing on network printer Initiated" message, which reaches the user through the
			// result alert.
			if (printerName.compareTo("NONE") == 0) {
				//Without a local printer the server prints the report
				GenerateAndPrintShiftReports generateAndPrintShiftReports = new GenerateAndPrintShiftReports();

				// The report id comes from the dialog selection in the card case. Otherwise it is
				// the id passed in under the key that matches the report on screen.
				if (callerActivity.compareTo("CardActivity") == 0)
					generateAndPrintShiftReports.execute(new String[]{loggedInUser.getLoginId(), devEnvironment.getMacId(), "", reportKey, selectedReportId, "True"});
				else
					generateAndPrintShiftReports.execute(new String[]{loggedInUser.getLoginId(), devEnvironment.getMacId(), "", reportKey, reports.get(reportIdKey), "True"});

			} else {
				// All three buttons stay disabled until the print chain ends or fails, which stops
				// a second print from being started.
				changeAfterSaveLytBtnStatus(false, false, false);

				byte[] decodedReceiptString = Base64.decode(reports.get(reportKey), 0);
				Bitmap trxReceiptImage = BitmapFactory.decodeByteArray(decodedReceiptString, 0, decodedReceiptString.length);

				if (prefHandler.getSharedPreferenceValue(219).equals(""))
					throw new Exception(getResources().getString(R.string.configPrinterMessage));
				else {
					// Only narrower images are scaled up, and height keeps the ratio using integer
					// math. A 384×1000 image with width 576 gives 1000*576/384 = 1500. Wider
					// images pass unchanged.
					int receiptWidth = Integer.parseInt(prefHandler.getSharedPreferenceValue(219));
					if (trxReceiptImage.getWidth() < receiptWidth) {
						Bitmap newImage = Bitmap.createScaledBitmap(trxReceiptImage, receiptWidth, (trxReceiptImage.getHeight() * receiptWidth / trxReceiptImage.getWidth()), false);
						trxReceiptImage = newImage;
					}
				}


				String selectedDevice;
				//Castles devices and Adyen printers use a fixed printer address
				try {

					// Resolves the printer address with the same fallback order as
					// checkPrinterSetup, so the address checked at setup is the one printed to.
					if (Settings.Global.getString(getContentResolver(), "device_name").equalsIgnoreCase("Castles"))
						selectedDevice = "AA:BB:CC:DD:EE:FF";
					else {
						selectedDevice = prefHandler.getSharedPreferenceValue(60);

						if (selectedDevice == "")
							throw new Exception();
					}
				} catch (Exception e) {
					String selectedPrinter = prefHandler.getSharedPreferenceValue(218);
					if ("Adyen".equalsIgnoreCase(selectedPrinter))
						selectedDevice = "AA:BB:CC:DD:EE:FF";
					else
						selectedDevice = prefHandler.getSharedPreferenceValue(60);

				}

				LinkedHashMap<String, Object> receipts = new LinkedHashMap<>();
				// One entry keyed "TrxReceipt". After it prints, the map is empty and the chain in
				// handlePrintPendingReceipts stops.
				receipts.put("TrxReceipt", trxReceiptImage);
				//print the report
				PrintAsyncTask printAsyncTask = new PrintAsyncTask();
				printAsyncTask.execute(selectedDevice, receipts);
			}

		} catch (Exception e) {
			// A failure before the task starts, such as a bad Base64 string, missing width or
			// unparsable width, re-enables the buttons so the user can retry.
			changeAfterSaveLytBtnStatus(true, true, true);

			TalreroAlertDialog reportFetchFailedAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.ReportPrintCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			reportFetchFailedAlert.show();
		}
	}


	//This method opens the sales report in a browser.
	public void handleSalesReport(View view) {
		// The sales report entry holds a URL and is opened with ACTION_VIEW. It is filled only in
		// the end-of-day case.
		Uri uri = Uri.parse(reports.get(SALES_REPORT));
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browserIntent);
	}

	// This method helps to handle Cancel button click.
	public void handleReportCancel(View view) {
		try {
			Intent i = new Intent();
			// CLEAR_TOP and the "caller" extra return to the card screen in the card case, and to
			// log-out otherwise.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("caller", "ReportActivity");
			if (callerActivity.compareTo("CardActivity") == 0)
				i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
			else
				i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LogOutActivity");
			startActivity(i);
		} catch (Exception ex) {
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.ReportStatusCaption),
					ex.getMessage());
			shiftDBox.show();
		}
	}

	// This method helps to handle Previous Reports button click.
	public void handlePreviousReports(View view) {
		// The dialog exists only in the card case. For other callers this does nothing.
		if (previousReportsDialog != null)
			previousReportsDialog.show();
	}

	// This method helps to handle POSZ Reports button click.
	public void handlePOSZReport(View view) {
		// Z and X each disable their own button and enable the other one, so exactly one of the
		// two can be pressed.
		reportKey = REPORT_POSZ;
		reportIdKey = REPORT_POSZ_ID;

		setReportInImageView(reports.get(reportKey));
		view.setEnabled(false);

		Button buttonPOSX = (Button) findViewById(R.id.posxreport);
		buttonPOSX.setEnabled(true);


	}

	// This method helps to handle POSX Reports button click.
	public void handlePOSXReport(View view) {
		reportKey = REPORT_POSX;
		reportIdKey = REPORT_POSX_ID;

		setReportInImageView(reports.get(reportKey));
		view.setEnabled(false);

		Button buttonPOSZ = (Button) findViewById(R.id.poszreport);
		buttonPOSZ.setEnabled(true);

	}

	//Method which would help to print the report
	private void handlePrintPendingReceipts(String bluetoothPrinterMacAddress, LinkedHashMap<String, Object> receipts) {
		// Called after each successful print with the entries still left. It starts the next print
		// if any remain, and re-enables the buttons in both cases.
		if (receipts.size() > 0) {
			PrintAsyncTask printAsyncTask = new PrintAsyncTask();
			printAsyncTask.execute(bluetoothPrinterMacAddress, receipts);
		}
		changeAfterSaveLytBtnStatus(true, true, true);
	}

	//This method would help to get the exception message
	public void handlePrintException(String exceptionType, String exceptionMessage) {
		// Each exception type string picks an alert form. A connection failure adds the
		// device-check hint, and a type with no match shows no alert, though the buttons are still
		// re-enabled.
		changeAfterSaveLytBtnStatus(true, true, true);

		if (exceptionType.equals("ConnectionException")) {
			TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.unableToPrintCheckDeviceMsg) + " " + exceptionMessage);
			alertDialog.show();
		}
		if (exceptionType.equals("PrintException")) {
			TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), exceptionMessage);
			alertDialog.show();
		}
		if (exceptionType.equals("Exception")) {
			TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.exceptionTitle) + exceptionMessage);
			alertDialog.show();
		}

	}


	/**
	 * Called with false while printing and true when it ends or fails.
	 */
	private void changeAfterSaveLytBtnStatus(Boolean previousReportsBtnStatus, Boolean cancelBtnStatus, Boolean printBtnStatus) {
		Button previousReports = (Button) findViewById(R.id.previous_report_action);
		Button cancel = (Button) findViewById(R.id.cancel_action);
		Button print = (Button) findViewById(R.id.print_action);
		previousReports.setEnabled(previousReportsBtnStatus);
		cancel.setEnabled(cancelBtnStatus);
		print.setEnabled(printBtnStatus);
	}

	//PERFORM THE WEB SERVICE CALL - POST EXECUTE
	private void handlePOSZReportPrintedListServiceCall(String resultOfWSCall, ArrayList<POSMachineReportLogDTO> pOSZPrintedReportsList) {

		// "OK" fills the report list spinner with the fetched log entries, each shown by its
		// toString. Any other result is an error message from the task and is shown as is.
		if (resultOfWSCall.compareTo("OK") == 0) {
			ArrayAdapter<POSMachineReportLogDTO> adapter = new ArrayAdapter<POSMachineReportLogDTO>(getApplicationContext(),
					android.R.layout.simple_spinner_dropdown_item, pOSZPrintedReportsList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pOSZReportListSpinner.setAdapter(adapter);
		} else {
			TalreroAlertDialog saveShiftFailedAlert = new TalreroAlertDialog(
					ReportActivity.this,
					getResources().getString(R.string.ReportStatusCaption),
					resultOfWSCall);
			saveShiftFailedAlert.show();
		}
	}

	//PERFORM THE WEB SERVICE CALL - POST EXECUTE
	private void handleGenerateBase64ImageReportServerCall(String resultOfWSCall, LinkedHashMap<String, String> reports) {
		try {
			// In the card case the fetched map is keyed by the names in the server response. The
			// chosen report type must match one of them, or the render step reports missing data.
			if (resultOfWSCall.compareTo("OK") == 0) {

				setReportInImageView(reports.get(reportKey));

			} else {
				TalreroAlertDialog saveShiftFailedAlert = new TalreroAlertDialog(
						ReportActivity.this,
						getResources().getString(R.string.ReportStatusCaption),
						resultOfWSCall);
				saveShiftFailedAlert.show();
			}
		} catch (Exception e) {
			TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.ReportStatusCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			setTimeFailed.show();
		}
	}


	/**
	 * Back only shows an alert and does not call super, so the screen is left only through its
	 * buttons.
	 */
	@Override
	public void onBackPressed() {
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
				getResources().getString(R.string.BackButtonCaption),
				getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	//This method would help to get the GenerateAndPrintShiftReports web service call
	private class GenerateAndPrintShiftReports extends AsyncTask<String, String, String> {
		private TalreroProgressDialog progressDialog = null;

		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(ReportActivity.this, getResources().getString(R.string.reportfetching));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			String returnMessage = "OK";

			String loginId = param[0];
			String macAddress = param[1];
			String tabletPrinterMac = param[2];
			String reportName = param[3];
			String reportLogId = param[4];
			String printReport = param[5];

			try {

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginId", loginId));
				params.add(new BasicNameValuePair("macAddressPassed", macAddress));
				params.add(new BasicNameValuePair("tabletPrinterMac", tabletPrinterMac));
				params.add(new BasicNameValuePair("reportName", reportName));
				params.add(new BasicNameValuePair("posMachineReportLogId", reportLogId));
				params.add(new BasicNameValuePair("printExistingReport", printReport));


				SoapObject responseFromWS = ServerCallHandler.performServerWSCall(new Server(ReportActivity.this, 50000), "GenerateAndPrintShiftReports", "http://service.example/GenerateAndPrintShiftReports", params);
				// Check whether the response has any data or not.
				if (responseFromWS == null) {
					throw new ReportValidationException(getResources().getString(R.string.reportfetchFail));
				}
				int numberOfProp = responseFromWS.getPropertyCount();
				if (numberOfProp == 0) {
					throw new ReportValidationException(getResources().getString(R.string.reportPrintFail));
				}

				// Only the card case replaces the shared map. Other callers keep the reports
				// passed in, and the response is only checked for errors.
				if (callerActivity.compareTo("CardActivity") == 0)
					reports = new LinkedHashMap<String, String>();
				for (int i = 0; i < numberOfProp; i++) {
					// Get report name and value
					SoapObject shiftDetails = (SoapObject) responseFromWS.getProperty(i);
					String name = shiftDetails.getProperty(0).toString();
					String value = shiftDetails.getProperty(1).toString();
					// An "ERROR" pair stops the loop, and its value becomes the failure message.
					if (name.compareTo("ERROR") == 0) {
						throw new ReportValidationException("Print Status : Failed\n " + value);
					}

					// A printed flag of "True" means the server printer took the job. Throwing
					// here ends the task with that notice as its result.
					if ((name.compareTo("POSZ_PRINTED") == 0 || name.compareTo("POSX_PRINTED") == 0) && value.compareTo("True") == 0) {
						throw new ReportValidationException("Printing on network printer Initiated");
					}
					if (callerActivity.compareTo("CardActivity") == 0)
						reports.put(name, value);
				}

			} catch (Exception ex) {
				// Every failure becomes the result string, so anything other than "OK" is shown to
				// the user as the message.
				returnMessage = ex.getMessage();

			}
			return returnMessage;
		}

		protected void onPostExecute(String result) {
			// Update the UI at this point with UI Thread to display the results.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Call the method which will update the UI to show the fetched report
			handleGenerateBase64ImageReportServerCall(result, reports);

		}
	}

	//This method would help to set the Report Validation Exception 
	public class ReportValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReportValidationException() {
			super();
		}

		public ReportValidationException(String excepMessage) {
			super(excepMessage);
		}


	}

	//to get the GetPOSPrintedReportsList web service call
	private class GetPOSPrintedReportsListTask extends AsyncTask<String, String, String> {
		ArrayList<POSMachineReportLogDTO> pOSZPrintedReportsList = null;
		private TalreroProgressDialog progressDialog = null;

		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(ReportActivity.this, getResources().getString(R.string.fetchingReport));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			String returnMessage = "OK";

			String loginId = param[0];
			String macAddress = param[1];
			String fromDate = param[2];
			String reportKey = param[3];

			try {

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginId", loginId));
				params.add(new BasicNameValuePair("macAddressPassed", macAddress));
				params.add(new BasicNameValuePair("givenDate", fromDate));
				params.add(new BasicNameValuePair("reportKey", reportKey));

				SoapObject responseFromWS = ServerCallHandler.performServerWSCall(new Server(ReportActivity.this), "GetPOSPrintedReportsList", "http://service.example/GetPOSPrintedReportsList", params);
				// Check whether the response has any data or not.
				if (responseFromWS == null) {
					throw new ReportValidationException(getResources().getString(R.string.fetchReportFail));
				}
				int numberOfProp = responseFromWS.getPropertyCount();
				if (numberOfProp == 0) {
					// An empty response names the requested report type in the message, for
					// example "POSZ" followed by the not-found text.
					throw new ReportValidationException(reportKey + getResources().getString(R.string.reportsNotFound));
				}

				pOSZPrintedReportsList = new ArrayList<POSMachineReportLogDTO>();

				for (int i = 0; i < numberOfProp; i++) {
					// Get report log properties
					SoapObject posMachineReportLogDTO = (SoapObject) responseFromWS.getProperty(i);
					// Id and ReportId are parsed as integers. A non-numeric value throws, and the
					// whole list fails with that message.
					pOSZPrintedReportsList.add(new POSMachineReportLogDTO(
							Integer.parseInt(posMachineReportLogDTO.getPrimitiveProperty("Id").toString()),
							posMachineReportLogDTO.getPrimitivePropertyAsString("POSMachineName"),
							Integer.parseInt(posMachineReportLogDTO.getPrimitiveProperty("ReportId").toString()),
							posMachineReportLogDTO.getPrimitivePropertyAsString("StartTime"),
							posMachineReportLogDTO.getPrimitivePropertyAsString("EndTime")));
				}

			} catch (Exception ex) {
				returnMessage = ex.getMessage();

			}
			return returnMessage;
		}

		protected void onPostExecute(String result) {
			// Update the UI at this point with UI Thread to display the results.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Call the method which will update the UI to show the list of
			// printed reports
			handlePOSZReportPrintedListServiceCall(result, pOSZPrintedReportsList);

		}


	}

	//This method would help to Print the receipts
	private class PrintAsyncTask extends AsyncTask<Object, String, Boolean> {
		private TalreroProgressDialog progressDialog;
		private String bluetoothPrinterMacAddress;
		private String exceptionType;
		private String exceptionMessage;
		private LinkedHashMap<String, Object> receipts;
		private String receiptKey;

		@Override
		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(ReportActivity.this, getResources().getString(R.string.printingReport));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Printer MAC and receipts to print are passed to the async task
			bluetoothPrinterMacAddress = (String) params[0];
			receipts = (LinkedHashMap<String, Object>) params[1];
			try {
				PrintHandler printHandler = new PrintHandler(ReportActivity.this, bluetoothPrinterMacAddress);

				// Only the first key in insertion order is printed each run, so the LinkedHashMap
				// sets the print order.
				receiptKey = (String) receipts.keySet().toArray()[0];

				Object receiptToPrint = receipts.get(receiptKey);

				// A Bitmap is printed as an image, and any other value is cast to String and
				// printed as text.
				if (receiptToPrint instanceof Bitmap) {
					printHandler.getReaderInstance().connectAndPrint((Bitmap) receiptToPrint);
				} else {
					printHandler.getReaderInstance().connectAndPrint((String) receiptToPrint);
				}
			} catch (ConnectionException connectionException) {
				// A connection failure is tagged apart from other errors, so the alert can add the
				// device-check hint.
				exceptionType = "ConnectionException";
				exceptionMessage = connectionException.getMessage();
				return false;
			} catch (Exception exception) {
				exceptionType = "Exception";
				exceptionMessage = exception.getMessage();
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean printStatus) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (printStatus) {
				// On success the printed entry is removed and the rest is passed on. On failure
				// the chain stops and the remaining entries are not printed.
				receipts.remove(receiptKey);
				handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
			} else
				handlePrintException(exceptionType, exceptionMessage);
		}
	}
}

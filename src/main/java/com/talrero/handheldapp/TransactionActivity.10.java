package com.talrero.handheldapp;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRules;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRulesDTO;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {
	private TransactionProfileList transactionProfileList;
	private DiscountList discountList;

	private PaymentGateway creditCardGateway;

	Context context;
	private PreferencesHandler prefHandler;

	ProductList productList;
	TrxPosPrinterOverrideRulesDTO trxPosPrinterOverrideRulesDTO = null;

	private DeviceEnvironment devEnvironment;
	private Transaction transaction;
	private DataLoadTask mTask;

	private class FetchTransactionProfilesTask extends AsyncTask<String, String, String> {
		private TalreroProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfile));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String statusMessage = "OK";
			String id = params[0];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					transactionProfileList = new TransactionProfileList();
					transactionProfileList.fetchTransactionProfileList(new Server(TransactionActivity.this), id);
				} else {
					throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception Ex) {
				// The string "OK" is the only success value that handleGetTransactionProfiles can
				// tell apart; any exception, including no network, becomes its message.
				statusMessage = "" + Ex.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String status) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			handleGetTransactionProfiles(status);
		}
	}


	private class FetchDiscountsTask extends AsyncTask<String, String, String> {
		private TalreroProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Fetching Discounts. Please wait..");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String statusMessage = "OK";
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					discountList = new DiscountList(new Server(TransactionActivity.this));
				} else {
					throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception Ex) {
				statusMessage = "" + Ex.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String status) {
			progressDialog.dismiss();
			handleGetDiscounts(status);
		}
	}

	private class PerformInquireAndCaptureTask extends AsyncTask<Object, String, String> {
		private TalreroProgressDialog progressDialog;
		JSONObject inquireResponse;
		JSONObject captureResponse;
		List<TrxPayment> trxPayments;
		String STATUS_OK = "OK";
		String serverResponse = STATUS_OK;
		double tipAmount = 0.0d;
		SoapObject CcRequestResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.capturingPaymentCaption));
			progressDialog.show();
			try {
				creditCardGateway = getIngenicoISMP4Gateway();
			} catch (Exception e) {
				TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
				settleDialog.show();
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				trxPayments = (List<TrxPayment>) params[0];
				// Payments are inquired and captured one at a time, in list order. The first
				// failure ends the loop, so later payments are never captured, while earlier ones
				// stay captured and tip-updated.
				for (int i = 0; i < trxPayments.size(); i++) {
					// The tip dialog has to be shown from the UI thread, so the index is passed
					// through publishProgress as a string and parsed back in onProgressUpdate.
					publishProgress("showDialog", Integer.toString(i));
					// Wait until the tip for this payment has been entered on the UI thread
					synchronized (this) {
						// The background thread sleeps here until onTipEntered calls notify on
						// this same task object. No timeout is given, so a tip dialog that never
						// reports back leaves the task, and its progress dialog, waiting.
						wait();
					}
					inquireResponse = creditCardGateway.doInquire(trxPayments.get(i).getCcTransactionsPGWDTO().getRefNo());
					CcRequestResponse = createCCRequestPGW(trxPayments.get(i));
					// Only a response status of "A" (any case) lets the payment continue. Any
					// other status stops the loop with the gateway's resptext as the message.
					if (!inquireResponse.getString("respstat").equalsIgnoreCase("A")) {
						throw new Exception(inquireResponse.getString("resptext"));
					}
					// A tip can only be added while the settlement status is "Authorized" or
					// "Queued for Capture". Any other settlement state ends the whole run.
					if ((!inquireResponse.getString("setlstat").equalsIgnoreCase("Authorized") && !inquireResponse.getString("setlstat").equalsIgnoreCase("Queued for Capture"))) {
						throw new Exception("No further adjustment is possible on this transaction.");
					}
					// The tip goes to the gateway as a decimal string on the inquire response,
					// which is then sent back unchanged as the capture request, e.g. 2.5 becomes
					// "2.5".
					inquireResponse.put("tipAmount", Double.toString(tipAmount));
					captureResponse = creditCardGateway.doCapture(inquireResponse);
					if (captureResponse.getString("respstat").equalsIgnoreCase("A")) {
						// The tip is written back through the SOAP call only after the gateway
						// approves the capture, so the stored tip never runs ahead of the captured
						// one.
						callUpdateTipAmountSoapApi(trxPayments.get(i), tipAmount);
					} else {
						throw new Exception(captureResponse.getString("resptext"));
					}
				}
			} catch (Exception e) {
				// Prefixing with "" turns a null message into the text "null", so the result is
				// never null and only equals "OK" when every payment succeeded.
				serverResponse = "" + e.getMessage();
			}
			return serverResponse;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if ("showDialog".equals(values[0])) {
				int index = Integer.parseInt(values[1]);
				TrxPayment payment = trxPayments.get(index);
				showTrxFinalizeBox(trxPayments.get(index).getCreditCardNumber(), trxPayments.get(index).getAmount(), transaction, new PaymentActivity.OnTipEnteredListener() {
					@Override
					public void onTipEntered(double tip) {
						// tipAmount is written before notify inside the lock, so the woken
						// background thread reads this payment's tip, not the one from the
						// previous payment.
						tipAmount = tip;
						synchronized (PerformInquireAndCaptureTask.this) {
							PerformInquireAndCaptureTask.this.notify();
						}
					}
				});
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				if (result.compareTo(STATUS_OK) != 0) {
					throw new Exception("" + result);
				}

				String loginId = prefHandler.getSharedPreferenceValue(0);
				String macId = devEnvironment.getMacId();
				// An empty preference 126 gives terminal id -1. Any other value must be an
				// integer, or parseInt throws and the failure dialog is shown instead of saving.
				int terminalId = (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0) ? -1 : Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

				// Local time with no zone or milliseconds, in the form yyyy-MM-ddTHH:mm:ss.
				java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date = new Date();

				TransactionParams transactionParams = new TransactionParams(macId, loginId, dateFormat.format(date), terminalId);

				TransactionActivity.SaveTransactionDetailsTask transactionDetailsTask = new TransactionActivity.SaveTransactionDetailsTask();
				transactionDetailsTask.execute(transactionParams);

			} catch (Exception e) {
				TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
				settleDialog.show();
			}
		}
	}

	public interface OnTipEnteredListener {
		void onTipEntered(double tip);
	}

	private class ChangeTrxStatusTask extends AsyncTask<Object, Void, String> {
		private TalreroProgressDialog progressDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... param) {
			String statusMessage = "OK";
			String posIdentifier = (String) param[0];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					Server server = new Server(TransactionActivity.this, 60000, 0);
					transaction.changeTrxStatus(server, posIdentifier);
				} else {
					// No network is reported as the status text directly, without the save-issue
					// prefix that exceptions get below.
					statusMessage = getResources().getString(R.string.networkUnavailableMsg);
				}
			} catch (Exception e) {
				statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + e.getMessage();
			}
			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			handleStatusChangeDisplay(result);
		}
	}

	private class UpdateTrxPosPrinterOverrideRules extends AsyncTask<Object, String, String> {
		ProgressDialog progressDialog;
		String selectedOption;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Updating Pos Printer Rules");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... objects) {
			String response;
			try {
				selectedOption = (String) objects[1];
				TrxPosPrinterOverrideRules trxPosPrinterOverrideRules = new TrxPosPrinterOverrideRules(trxPosPrinterOverrideRulesDTO.getJSONArray(), TransactionActivity.this, prefHandler);
				response = trxPosPrinterOverrideRules.updatePrinterOverrideRules();
			} catch (Exception e) {
				response = e.getMessage();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				if (response.equalsIgnoreCase("OK")) {
					checkDueAmountAndProceedForTrasnaction(selectedOption);
				} else {
					throw new Exception(response);
				}
			} catch (Exception e) {
				TalreroAlertDialog talreroAlertDialog;
				// Only this exact message, ignoring case, gets the dedicated printer-rules failure
				// text. Any other message is shown as it came.
				if (e.getMessage().equalsIgnoreCase("End of input at character 0 of")) {
					talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxRulesUpdateExceptionCaption), getResources().getString(R.string.trxPosPrinterRulesFailedMessage));
				} else
					talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxRulesUpdateExceptionCaption), e.getMessage());
				talreroAlertDialog.show();
			}
		}
	}

	private class GetTransaction extends DataLoadTask<List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction>> {
		private int trxId = -1;
		private String selectedTrxOption;
		ProgressDialog progressDialog;

		public GetTransaction(int trxId, String selectedTrxOption) {
			this.trxId = trxId;
			this.selectedTrxOption = selectedTrxOption;
		}

		@Override
		protected List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction> loadInBackground() throws Exception {
			return new DataManager(context, TransactionActivity.this).getDataManager().getTransaction(trxId, context, TransactionActivity.this);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingCaption));
			progressDialog.show();
		}

		@Override
		protected void onEndLoading(boolean success, boolean hasData, List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction> result, Exception error) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (success) {
				if (hasData) {
					if (progressDialog.isShowing()) progressDialog.dismiss();
					try {
						String productsGsonString = prefHandler.getSharedPreferenceValue(164);
						ProductList productList = new ProductList(productsGsonString);
						// Waiver signatures from the server copy are merged into the local
						// transaction line by line, matched by line id and product id, before any
						// mapping check.
						for (int transactionIterator = 0; transactionIterator < result.size(); transactionIterator++) {
							ArrayList<TransactionLinesDTO> transactionLinesDTOList = result.get(transactionIterator).getTransactionLinesDTOList();
							for (int trxLineIterator = 0; trxLineIterator < transactionLinesDTOList.size(); trxLineIterator++) {
								TransactionLinesDTO waiverTransactionLineDTO = transactionLinesDTOList.get(trxLineIterator);
								// Lines with a null or empty signature list are left untouched.
								if ((waiverTransactionLineDTO.getWaiverSignatureDTOList() != null && waiverTransactionLineDTO.getWaiverSignatureDTOList().size() > 0)) {
									transaction.updateWaiverSignedDTOToTrxLine(waiverTransactionLineDTO.getLineId(),
											waiverTransactionLineDTO.getProductId(), waiverTransactionLineDTO.getWaiverSignatureDTOList(), productList);
								}
							}
						}
						// Unmapped customers must be mapped on the waiver screen first. The
						// due-amount step is reached only when every line is mapped.
						if (transaction.checkUnmappedCustomersForTrxLines()) {
							moveToWaiverMappingScreen(selectedTrxOption);
						} else {
							checkDueAmountAndProceedForTrasnaction(selectedTrxOption);
						}
					} catch (Exception e) {
						showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
					}
				} else {
					showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
				}
			} else if (error.getMessage().contains("SystemAuthException")) {
				try {
					// An auth failure clears the stored preference 184 and the encrypted system
					// user password, so the user has to log in again from the configuration
					// screen.
					prefHandler.clearSharedPreferenceValue(184);
					EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", TransactionActivity.this);
				} catch (PreferencesHandler.SavePreferencesException ex) {
					ex.printStackTrace();
				}
				TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(TransactionActivity.this, "Fetch Transaction - Failed", "System User Login is required");
				loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent();
						i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
						startActivity(i);
					}
				});
				loginValidationDBox.show();
			} else {
				showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
			}
		}
	}

	public class SaveOrderForWaiverProducts extends AsyncTask<Object, String, String> {
		private TalreroProgressDialog progressDialog;
		private String selectedTrxMethod;

		public SaveOrderForWaiverProducts(String selectedTrxMethod) {
			this.selectedTrxMethod = selectedTrxMethod;
		}

		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... param) {
			String statusMessage = "OK";
			String s = (String) param[0];
			TransactionParams transactionParams = (TransactionParams) param[1];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					Server server = new Server(TransactionActivity.this, 60000, 0);
					// A positive transaction id means an order already exists and lines are added
					// to it. Zero or negative creates a new order. A non-numeric id throws and is
					// reported as a save issue.
					if (Integer.parseInt(transaction.getTrxId()) > 0) {
						transaction.addToOrder(server, transactionParams);
					} else {
						transaction.createOrder(server, transactionParams);
					}
				} else {
					statusMessage = getResources().getString(R.string.networkUnavailableMsg);
				}

			} catch (Exception e) {
				statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + e.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!result.equals("OK")) {
					throw new Exception(result);
				}

				// Order-type groups of 0 or above go through printer override validation first.
				// Only -1 or lower falls through to the later checks.
				if (transaction.getOrderTypeGroupId() > -1) {
					validatePrinterOverrideOptionsBeforeTransactionSave(prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, selectedTrxMethod);
				} else if (!prefHandler.getSharedPreferenceValue(191).isEmpty()) {
					/*Order saved: fetch the transaction again before proceeding*/
					cancelRunningTask();
					// cancelRunningTask runs before mTask is replaced, so only one load task is
					// tied to this activity at a time.
					mTask = new GetTransaction(Integer.parseInt(transaction.getTrxId()), selectedTrxMethod);
					mTask.run();
				} else {
					checkDueAmountAndProceedForTrasnaction(selectedTrxMethod);
				}
			} catch (Exception e) {
				TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, TransactionActivity.this.context.getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
				talreroAlertDialog.show();
			}

		}
	}

}

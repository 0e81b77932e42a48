package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/*
 	This activity is used for handling operations of a customer.
 */

public class CustomerActivity extends FoundationActivity
{
	
	private PreferencesHandler prefHandler;
	private DeviceEnvironment deviceEnvironment;
	private CustomerDTO customerDTO;

	private String cardNumber = "";
	private boolean isSurveyPresented = false;
	
	/**
	 * The verification dialog gives its views ids from alertId + 1 to alertId + 9. The code field
	 * (alertId + 2) is looked up by id in both click handlers.
	 */
	int alertId = 1000;	//Used for Verification Details Dialog.

	private void saveCustomer() throws PreferencesHandler.SavePreferencesException
	{
		SaveCustomerTask saveCustomerDetailsTask = new SaveCustomerTask();
		saveCustomerDetailsTask.execute
				(
						cardNumber,
						prefHandler.getSharedPreferenceValue(0),
						prefHandler.getSharedPreferenceValue(158)
				);
	}	

	/**
	 * Underscores in fieldName become spaces before capitalizing. The first message has no leading
	 * newline, and later ones each start a new line. A groupLength of -1 leaves out the row
	 * suffix. For example, with groupLength 3 the message ends in " at row 3".
	 */
	private String appendToValidationMessage( String validateMessage, String fieldName, String newMessage, int groupLength)
	{
		String validationMessage =  " " + newMessage;

		String s = Utilities.capitalizeString(fieldName.replace('_', ' '));
		
		if(validateMessage.compareTo("") == 0)
			validateMessage += s + validationMessage;
		else
			validateMessage += "\n" + s + validationMessage;
		
		if(groupLength != -1)
		{
			validateMessage  += " at row " + groupLength;
		}
		
		return validateMessage;
	}

	/**
	 * index counts keys in the map's insertion order, and that order must match the table's row
	 * order. An index outside the key range throws before the map or table is changed.
	 */
	private void removeItems(LinkedHashMap<AddressDTO, ArrayList<String>> detailsMap,TableLayout table,int index)
	{
		ArrayList<AddressDTO> keys = new ArrayList<AddressDTO>(detailsMap.keySet());
		AddressDTO keyDTO = keys.get(index);
    	detailsMap.remove(keyDTO);
    	
    	table.removeViewAt(index);

	}
	
	/**
	 * keys, values and table rows are parallel lists, so one index removes the same entry from all
	 * three.
	 */
	private void removeItems(ArrayList<String> keys,ArrayList<?> values,TableLayout table,int index)
	{

		keys.remove(index);
		values.remove(index);
    	
    	table.removeViewAt(index);
	}
	
	//Used In Verification Details Dialog
	public EditText applyEffectsToVerifyAlertEditText(EditText editText,int id,RelativeLayout.LayoutParams relativeLayoutParam, Boolean refreshFocus)
	{
		editText.setId(id);
		// refreshFocus sets whether the field is enabled. The name, phone and email fields pass
		// false, so they show as read-only.
		editText.setEnabled(refreshFocus);
		editText.setLayoutParams(relativeLayoutParam);

		return editText;
	}
	
	//Used In Verification Details Dialog
	public TextView applyEffectsToVerifyAlertTextView(TextView textView,int id,String text,int width)
	{
		textView.setText(text);
		textView.setId(id);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(10, 0, 0, 0);
		textView.setWidth(width);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		return textView;
	}

	AlertDialog verifyAlertObject;
	//This method is used for Alert Dialog box which contains Verification Details.
	public void handleVerifyCustomerDetails(View currentView )
	{
		final LinearLayout alertMainLayout;

		RelativeLayout.LayoutParams layoutParam;

		alertMainLayout = new LinearLayout(this);
		alertMainLayout.setPadding(10, 10, 10, 10);
		alertMainLayout.setOrientation(LinearLayout.VERTICAL);

		//verification Code Starts

		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout rowLayout = new RelativeLayout(this);
		rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView labelVerificationCode = new TextView(this);
		rowLayout.addView(applyEffectsToVerifyAlertTextView(labelVerificationCode,alertId+1,getResources().getString(R.string.verificationCode),getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		Button verifyCode = new Button(this);

		verifyCode.setId(alertId+3);
		verifyCode.setText(Html.fromHtml(this.getResources().getString(R.string.checkMarkSymbol)));
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParam.setMargins(0, 0, 0, 0);

		verifyCode.setLayoutParams(layoutParam);
		verifyCode.setPadding(0, 0, 0, 0);
		verifyCode.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					EditText vCodeEntryField = (EditText) verifyAlertObject.findViewById(alertId + 2);

					String verificationCode = vCodeEntryField.getText().toString();

					// An empty code is reported through the catch block below, and no task is
					// started.
					if(verificationCode.compareTo("") == 0)
						throw new Exception("Please enter Verification Code");

					VerifyCustomerCodeTask verifyCustomerCode = new VerifyCustomerCodeTask();
					verifyCustomerCode.execute
					(
							prefHandler.getSharedPreferenceValue(0),
							prefHandler.getSharedPreferenceValue(158),
							verificationCode
					);
				}
				catch(Exception e)
				{
					// The message text comes straight from the exception, so the empty-code text
					// above is what the user sees.
					TalreroAlertDialog enterVCodeAlertDBox = new TalreroAlertDialog(CustomerActivity.this,getResources().getString(R.string.verifyCodeFailedCaption),""+e.getMessage());
					enterVCodeAlertDBox .show();
				}
			}
		});

		rowLayout.addView(verifyCode);

		EditText verificationCodeEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT , android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		// START_OF and END_OF exist only from API 17. Older devices use a fixed width with
		// RIGHT_OF and LEFT_OF instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// This rule reads the ids set earlier on the button and the label. Setting those ids
			// after this point would break the layout.
			layoutParam.addRule(RelativeLayout.START_OF, verifyCode.getId());
			layoutParam.addRule(RelativeLayout.END_OF, labelVerificationCode.getId());
		}
		else
		{
			verificationCodeEntryField.setWidth(getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_authCodeLength));
			layoutParam.addRule(RelativeLayout.RIGHT_OF, labelVerificationCode.getId());
			layoutParam.addRule(RelativeLayout.LEFT_OF, verifyCode.getId());
		}

		rowLayout.addView(applyEffectsToVerifyAlertEditText(verificationCodeEntryField,alertId+2,layoutParam,true));

		// The explicit indices 0 to 3 fix the row order as code, name, phone and email.
		alertMainLayout.addView(rowLayout, 0);

		RelativeLayout rowLayout1 = new RelativeLayout(this);

		TextView labelName = new TextView(this);
		rowLayout1.addView(applyEffectsToVerifyAlertTextView(labelName,alertId+4,this.getResources().getString(R.string.name),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelNameEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF,labelName.getId());

		rowLayout1.addView(applyEffectsToVerifyAlertEditText(labelNameEntryField,alertId+5,layoutParam,false));
		alertMainLayout.addView( rowLayout1, 1);

		RelativeLayout rowLayout2 = new RelativeLayout(this);

		TextView labelPhone = new TextView(this);
		rowLayout2.addView(applyEffectsToVerifyAlertTextView(labelPhone,alertId+6,this.getResources().getString(R.string.phone),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelPhoneEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF, labelPhone.getId());

		rowLayout2.addView(applyEffectsToVerifyAlertEditText(labelPhoneEntryField,alertId+7,layoutParam,false));
		alertMainLayout.addView( rowLayout2, 2);

		RelativeLayout rowLayout3 = new RelativeLayout (this);

		TextView labelEmail = new TextView(this);
		rowLayout3.addView(applyEffectsToVerifyAlertTextView(labelEmail,alertId+8,this.getResources().getString(R.string.email),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelEmailEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF, labelEmail.getId());

		rowLayout3.addView(applyEffectsToVerifyAlertEditText(labelEmailEntryField,alertId+9,layoutParam,false));
		alertMainLayout.addView( rowLayout3, 3);

		AlertDialog.Builder  verifyDetailsAlertDBox; 
		verifyDetailsAlertDBox  = new AlertDialog.Builder(this);

		// The back key cannot close this dialog. Only the Cancel button closes it.
		verifyDetailsAlertDBox.setCancelable(false);
		verifyDetailsAlertDBox.setTitle(this.getResources().getString(R.string.verifyCustomer));
		verifyDetailsAlertDBox.setView(alertMainLayout);
		verifyDetailsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			// This empty listener is only there so the positive button is created. Its click
			// handling is replaced once the dialog is shown.
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		verifyDetailsAlertDBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.cancel();
			}
		});

		this.verifyAlertObject = verifyDetailsAlertDBox.create();
		this.verifyAlertObject.show();
		// getButton returns the button only after show(), so the disable and listener steps must
		// follow show(). Nothing in this method enables the button again.
		this.verifyAlertObject.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		// Setting the listener on the button itself replaces the dialog's click handling, so a tap
		// no longer closes the dialog on its own.
		this.verifyAlertObject.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				try
				{
					// This literal must equal alertId + 2, which is 1002 only while alertId is
					// 1000. If alertId changes, this lookup stops finding the code field.
					EditText vCodeEntryField = (EditText) verifyAlertObject.findViewById(1002);

					String verificationCode = vCodeEntryField.getText().toString();

					UpdateVerificationCodeTask updateVerificationCodeTask = new UpdateVerificationCodeTask();
					// The same preference keys 0 and 158 are passed here as in the send and verify
					// tasks.
					updateVerificationCodeTask.execute
					(
							verificationCode,
							String.valueOf(customerDTO.getId()),
							prefHandler.getSharedPreferenceValue(0),
							prefHandler.getSharedPreferenceValue(158)
					);
				}
				catch(PreferencesHandler.SavePreferencesException e)
				{
					TalreroAlertDialog updateFailedAlert = new TalreroAlertDialog(CustomerActivity.this,getResources().getString(R.string.updateVCodeFailedCaption),""+e.getMessage());
					updateFailedAlert.show();
				}
			}
		});
	}

	//This method is used to send verification code.
	public void handleSendVerificationCode(View currentView)
	{

		try
		{
			String loginId = prefHandler.getSharedPreferenceValue(0);
			String siteId = prefHandler.getSharedPreferenceValue(158);
			String macAddres = deviceEnvironment.getMacId();

			SendVerificationCodeTask sendVerificationCodeTask = new SendVerificationCodeTask();
			// Arguments go in the order id, login id, device id, site id.
			sendVerificationCodeTask.execute(String.valueOf(customerDTO.getId()), loginId, macAddres, siteId);
		}
		catch(Exception e)
		{
			// Any failure, including reading preferences or the device id, is shown with the
			// exception title in front of the message.
			TalreroAlertDialog sendingVCodeFailedAlertDBox = new TalreroAlertDialog( CustomerActivity.this,getResources().getString(R.string.sendVCodeFailedCaption),getResources().getString(R.string.exceptionTitle)+e.getMessage());
			sendingVCodeFailedAlertDBox.show();
		}
	}
	//This method is used to clear a single input field.
	private void clearField( View view )
	{
		// Views other than these four types are left untouched. A Spinner goes back to position 0
		// rather than to nothing.
		if (view instanceof EditText)
		{
			((EditText)view).setText("");
		}
		else if(view instanceof CheckBox)
		{
			((CheckBox)view).setChecked(false);
		}
		else if(view instanceof Spinner)
		{
			((Spinner)view).setSelection(0);
		}
		else if(view instanceof RadioGroup)
		{
			((RadioGroup)view).clearCheck();
		}
	}

	//This method clears the fields of the visible customer detail tables.
	public void handleClearCustomerDetails(View currentView)
	{
		int rowIterator, colIterator;

		Button personalInfoButton = (Button)findViewById(R.id.personalInfoTabButton);
		Button customAttrTabButton = (Button)findViewById(R.id.customAttrTabButton);
		Button contactButton =(Button)	findViewById(R.id.contactTabButton);
		Button addressButton = (Button)findViewById(R.id.addressTabButton);

		TableLayout personalInfoTable = (TableLayout)findViewById(R.id.personalInfoTable);
		TableLayout personalInfoCustomAttributeTable =  (TableLayout)findViewById(R.id.personalInfoCustomAttributeTable);
		TableLayout addressTable = (TableLayout)findViewById(R.id.addressTable);
		TableLayout contactTable = (TableLayout)findViewById(R.id.contactTable);

		// Each table is cleared only while its tab button is visible and the table has rows.
		if(personalInfoButton.getVisibility() == View.VISIBLE && personalInfoTable.getChildCount() > 0)
		{
			for(int gTIterator =0; gTIterator<personalInfoTable.getChildCount(); gTIterator++)
			{
				// Only the second child of each row is cleared here, while address and contact
				// rows clear every child. Children of other view types are left as they are by
				// clearField.
				clearField (((TableRow)personalInfoTable.getChildAt(gTIterator)).getChildAt(1));
			}
		}

		if(customAttrTabButton.getVisibility() == View.VISIBLE && personalInfoCustomAttributeTable.getChildCount() > 0)
		{
			for(int caIterator =0; caIterator<personalInfoCustomAttributeTable.getChildCount(); caIterator++)
			{
				clearField (((TableRow)personalInfoCustomAttributeTable.getChildAt(caIterator)).getChildAt(1));
			}
		}

		if(addressButton.getVisibility() == View.VISIBLE && addressTable.getChildCount() > 0)
		{
	
			for (rowIterator=0; rowIterator < addressTable.getChildCount(); rowIterator++)
			{
				TableRow tableRow = (TableRow)addressTable.getChildAt(rowIterator);

				for(colIterator=0; colIterator < tableRow.getChildCount(); colIterator++)
				{
					clearField (tableRow.getChildAt(colIterator));
				}
			}
		}

		if(contactButton.getVisibility() == View.VISIBLE && contactTable.getChildCount() > 0)
		{

			for (rowIterator=0; rowIterator<  contactTable.getChildCount(); rowIterator++)
			{
				TableRow tableRow = (TableRow)contactTable.getChildAt(rowIterator);

				for (colIterator=0; colIterator<tableRow.getChildCount(); colIterator++)
				{
					clearField (tableRow.getChildAt(colIterator));
				} 
			}
		}

	}

	public void handleSaveCustomerDetailsServerCall(final String responseCustomerId)
	{
		try
		{
			// Any reply that is not all digits is shown as the error text, and so is an empty
			// reply. Only a numeric id is stored.
			if(!responseCustomerId.matches("[0-9]+"))
				throw new Exception(responseCustomerId);
	
			// Key 126 gets the new id, and key 125 is cleared to an empty string.
			prefHandler.saveSharedPrefProperty(126, responseCustomerId);
			prefHandler.saveSharedPrefProperty(125, "");
	
			final Button saveCustomerButton = (Button) findViewById(R.id.saveCustomerDetails);
			final Button verifyButton = (Button)findViewById(R.id.verifyCustomerDetails);
			final Button sendVCodeButton = (Button)findViewById(R.id.sendVerificationCode); 

			// After a successful save, Save is disabled and Verify and Send Code are enabled.
			saveCustomerButton.setEnabled(false);
			verifyButton.setEnabled(true);
			sendVCodeButton.setEnabled(true);

			TalreroAlertDialog customerSaveDBox = new TalreroAlertDialog(this, getResources().getString(R.string.saveCustomerSuccessCaption),getResources().getString(R.string.saveCustomerSuccessMessage));
			customerSaveDBox.setCancelable(false);

			customerSaveDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					try
					{
						//Getting survey details if applicable
						if (!isSurveyPresented && prefHandler.getSharedPreferenceValue(127).compareTo("Y") == 0)
						{
							String objectName = "CUSTOMER";
							String macAddress = deviceEnvironment.getMacId();
        					String criteria = "Visit Count";
	
							FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
							fetchSurveyTask.execute(responseCustomerId,objectName,macAddress,criteria);
						}
					}
					catch (PreferencesHandler.SavePreferencesException e)
					{
						TalreroAlertDialog customerSaveFailedAlert = new TalreroAlertDialog(CustomerActivity.this,
										getResources().getString(R.string.fetchPreferencesFailedAlert),
										getResources().getString(R.string.fetchingFeedbackFail)+e.getMessage());
						customerSaveFailedAlert.show();
					}

				}
			});

			customerSaveDBox.show();
		}
		catch(Exception ex)
		{
			TalreroAlertDialog customerSaveFailedAlert = new TalreroAlertDialog(this,getResources().getString(R.string.saveCustomerFailedCaption),""+ex.getMessage());
			customerSaveFailedAlert.show();
		}
	}

	private void handleFetchSurveyResponse(String status,CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList)
	{
		try
			{
				// Any status other than "OK" is shown as the error text. An "OK" with an empty
				// survey list does nothing.
				if (status.compareTo("OK") != 0)
					throw new Exception(status);

				if (customerSurveyList.size() > 0)
				{
					callSurveyActivity(customerMappingList,customerSurveyList);
				}
			}
		catch (Exception e)
			{
				TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this,
						getResources().getString(R.string.fetchSurveyFailedCaption),
						getResources().getString(R.string.exceptionTitle)+e.getMessage());
				fetchSurveyFailedAlert.show();
			}
	}

	private void callSurveyActivity(CustomerMappingList customerMappingList,CustomerSurveyList customerSurveyList)
	{
		Intent intent = new Intent(CustomerActivity.this, SurveyActivity.class);
		intent.putExtra("customerMappingList",customerMappingList);
		intent.putExtra("customerSurveyList", customerSurveyList);
		intent.putExtra("customerId",customerDTO.getId());
		intent.putExtra("trxId", -1);
		intent.putExtra("objectName", "CUSTOMER");
		// Request code 2 identifies the survey result when it returns. A trxId of -1 goes with the
		// survey when no transaction is involved.
		startActivityForResult(intent, 2);
	}
}

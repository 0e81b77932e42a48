package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.talrero.parafaithhlibrary.customer.CustomAttributeValueListDTO;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.address.country.CountryDTO;
import com.talrero.parafaithhlibrary.customer.address.state.StateDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomerActivity extends FoundationActivity {
	private CustomerFieldList customerFields;
	private CustomerDTO customerDTO;
	private PreferencesHandler prefHandler;

	@SuppressLint("InlinedApi")
	public void handleSaveCustomerDetails(View currentView) {		
		try {
			// A true result ends the save silently, with no dialog and nothing written.
			if (validateFocusedContactType())
				return;

			String validationMessage = "";
			String lastUpdatedBy = prefHandler.getSharedPreferenceValue(0);
			String lastUpdatedDate = Utilities.convertToDBDateFormat(new Date());

			Button personalInfoButton = (Button)findViewById(R.id.personalInfoTabButton);
			Button contactButton = (Button)findViewById(R.id.contactTabButton);
			Button addressButton = (Button)findViewById(R.id.addressTabButton);
			TableLayout personalInfoTable;

			// Validate the fields in Personal Info
			try {
				personalInfoTable = (TableLayout)findViewById(R.id.personalInfoTable);
				if (personalInfoButton.getVisibility() == View.VISIBLE &&
						personalInfoTable.getChildCount() > 0) {
					for (int gTIterator=0; gTIterator<personalInfoTable.getChildCount(); gTIterator++) {
						CustomerFieldStruct fieldStruct;					
						View view;
						TableRow tableRow = (TableRow)personalInfoTable.getChildAt(gTIterator);
						fieldStruct = (CustomerFieldStruct)tableRow.getTag();
						// Invalid or disabled fields are skipped: they are neither validated nor
						// written.
						if (fieldStruct.isValidField() && !customerFields.isDisabledField(fieldStruct.getFieldName())) {
							view = tableRow.getChildAt(1);							
							if (view instanceof CheckBox) {
								if (fieldStruct.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && fieldStruct.isMandatoryField() && !((CheckBox)view).isChecked())
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									// The history entry uses an id parsed from a preference, so a
									// non-numeric value throws here.
									if (fieldStruct.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && ((CheckBox)view).isChecked()) 
										customerDTO.setProfileContentHistory(Integer.parseInt(prefHandler.getSharedPreferenceValue(170)), lastUpdatedDate);
									customerDTO.setPIFieldValue(fieldStruct, ((CheckBox)view).isChecked() ? "true" : "false", lastUpdatedBy, lastUpdatedDate);
								}
							}
							else if (view instanceof EditText) {
								if (fieldStruct.isMandatoryField() && ((EditText)view).getText().toString().compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
								else {																	  								
									String selectedValue = ((EditText)view).getText().toString();
									if (fieldStruct.getFieldType().compareTo("DATE") == 0 && selectedValue.compareTo("") != 0)
										selectedValue = getEnteredDate(selectedValue);
									
									if (selectedValue.length() > 0) {
										if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 ||
											fieldStruct.getFieldName().compareTo("MIDDLE_NAME") == 0 ||
											fieldStruct.getFieldName().compareTo("LAST_NAME") == 0) {
											// At least 3 characters are needed: "Al" is rejected
											// and "Ali" passes.
											if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 &&
												selectedValue.length() <= 2)
												validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.lengthShouldBeMoreThan3), -1);
											// The alphabet check applies to all three name fields,
											// only when the preference is exactly "Y".
											String customerNameVerificationRequired = prefHandler.getSharedPreferenceValue(161);
											if (customerNameVerificationRequired.compareTo("Y") == 0 && !Utilities.checkAlphabets(selectedValue)) 
												validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.shouldContainAlphabets), -1);
										}
										// The limit is checked after date conversion, against the
										// stored form.
										if (selectedValue.length() > fieldStruct.getFieldLength()) 
											validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.lengthShouldBe) + fieldStruct.getFieldLength() + getResources().getString(R.string.pleaseCheckAndCorrect), -1);
									}
									// A blank optional CUSTOMER_NAME becomes "Default" and is
									// written back into the view. This happens after the length
									// and alphabet checks, so "Default" itself is never checked.
									if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 && !fieldStruct.isMandatoryField() && selectedValue.compareTo("") == 0) {
										selectedValue = "Default";
										((EditText)view).setText(selectedValue);
									}
									// Values are written to the DTO even when a message was added
									// above. The throw after the loop is what stops the save.
									customerDTO.setPIFieldValue(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}			
							}
							else if (view instanceof Spinner) {
								Spinner spinnerView = (Spinner)view;
								int selectedItemIndex = spinnerView.getSelectedItemPosition();
								// Spinner position 0 counts as no selection.
								if (fieldStruct.isMandatoryField() && selectedItemIndex == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									// The mode is required only while OPT_IN_PROMOTIONS is ticked;
									// otherwise it is cleared to "". If that checkbox is absent,
									// the mode is neither checked nor written.
									if (fieldStruct.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0) {
										View foundView = getViewInParent(personalInfoTable, "OPT_IN_PROMOTIONS");
										if (foundView != null) {
											CheckBox optInPromotionView = (CheckBox)foundView;
											if (optInPromotionView.isChecked()) {
												if (selectedItemIndex == 0) 
													validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
												else
													customerDTO.setPIFieldValue(fieldStruct, spinnerView.getSelectedItem().toString(), lastUpdatedBy, lastUpdatedDate);
											}
											else
												customerDTO.setPIFieldValue(fieldStruct, "", lastUpdatedBy, lastUpdatedDate);
										}
									}
									else {
										String selectedValue;
										// The match is case-sensitive, and anything other than
										// "Male" or "Female" is stored as "N".
										if (fieldStruct.getFieldName().compareTo("GENDER") == 0) {
											selectedValue = spinnerView.getSelectedItem().toString();
											if (selectedValue.compareTo("Male") == 0)
												selectedValue = "M";
											else if (selectedValue.compareTo("Female") == 0)
												selectedValue = "F";
											else
												selectedValue = "N";
										}
										else
											selectedValue = spinnerView.getSelectedItem().toString();
										customerDTO.setPIFieldValue(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
									}
								}
							}
						}
					}
					// Errors from every personal-info row are collected before throwing, so one
					// dialog lists them all.
					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
				}
			} 
			catch (Exception e) {
				throw e;
			}

			// Validate the fields in Contact
			try {
				TableLayout contactTable = (TableLayout)findViewById(R.id.contactTable);
				if (contactButton.getVisibility() == View.VISIBLE) {
					ArrayList<CustomerFieldStruct> actualContactFields = customerFields.getFields("Contact");
					ArrayList<String> updatedContactSubFields = new ArrayList<String>();
					ArrayList<String> updatedContactFields = new ArrayList<String>();
					ArrayList<ContactDTO> updatedContacts = new ArrayList<ContactDTO>();
					ContactDTO contactDTO;
					for (int cRowIterator = 0; validationMessage.compareTo("") == 0 && cRowIterator < contactTable.getChildCount(); cRowIterator++) {
						TableRow tableRow = (TableRow)contactTable.getChildAt(cRowIterator);											
						contactDTO = (ContactDTO)tableRow.getTag();

						// The new DTO is stored as the row's tag, so a retry after failed
						// validation reuses it instead of creating a second contact for the row.
						if (contactDTO == null) {
							contactDTO = new ContactDTO(customerDTO.getProfileDTO().getId(), lastUpdatedBy, lastUpdatedDate);
							tableRow.setTag(contactDTO);
						}
						// Row layout: type spinner, attribute1, attribute2, active checkbox.
						Spinner contactTypeSpinner = (Spinner)tableRow.getChildAt(0);
						EditText attribute1Field = (EditText)tableRow.getChildAt(1);
						EditText attribute2Field = (EditText)tableRow.getChildAt(2);
						CheckBox isActiveField = (CheckBox)tableRow.getChildAt(3);
						String contactType = contactTypeSpinner.getSelectedItem().toString(); 
						String attribute1 = attribute1Field.getText().toString();
						String attribute2 = attribute2Field.getText().toString();
						boolean isActive = isActiveField.isChecked();
						ContactTypeDTO contactTypeDTO = (ContactTypeDTO)contactTypeSpinner.getSelectedItem();

						// The row is added to both lists before the blank check so that
						// removeItems can take it back out together with the table row.
						updatedContacts.add(contactDTO);
						updatedContactFields.add(contactTypeDTO.getName());
						if (!contactDTO.isSaved() && contactTypeSpinner.getSelectedItemPosition() == 0 && attribute1.compareTo("") == 0 && attribute2.compareTo("") == 0) {
							removeItems(updatedContactFields, updatedContacts, contactTable, cRowIterator);
							// Removing the row shifts the next row into this index, so the counter
							// steps back to visit it. Saved rows are never dropped, even when
							// blank.
							cRowIterator--;
						}
						else {
							// The row number in this message is 1-based, e.g. the third row gives
							// 3, while appendToValidationMessage below receives the 0-based index.
							if (contactTypeSpinner.getSelectedItemPosition() == 0) 
								throw new Exception(getResources().getString(R.string.pleaseSelectContactType) + (cRowIterator + 1));
							if (contactType.compareTo("PHONE") == 0) {
								if (attribute1.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterPhoneNo), cRowIterator);
								// This runs even on an empty number, so a blank phone gets both
								// messages. Any non-digit fails, e.g. "+15551234".
								if (!attribute1.matches("[0-9]+")) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.shouldContainOnlyDigits), cRowIterator);
								String contactPhoneWidth = prefHandler.getSharedPreferenceValue(159);
								// An empty or "0" preference turns this check off. Otherwise the
								// length must match exactly: with "10", a 9-digit number is
								// rejected. A non-numeric preference throws, and the dialog shows
								// that error.
								if (contactPhoneWidth.compareTo("") != 0 && contactPhoneWidth.compareTo("0") != 0 && attribute1.length() != Integer.parseInt(contactPhoneWidth)) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.lengthShouldBe) + contactPhoneWidth + getResources().getString(R.string.pleaseCheckAndCorrect), cRowIterator);
							}
							else if (contactType.compareTo("EMAIL") == 0) {
								if (attribute1.compareTo("") == 0)
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterEmail), cRowIterator);
								else if (!Utilities.checkEmail(attribute1)) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.notInProperFormat), cRowIterator);
							}
							else if (contactType.compareTo("FACEBOOK") == 0) {
								// Missing mandatory FB parts are joined into one message, e.g. "FB
								// UserId, FB Token". Any part that is present or optional is
								// recorded so the mandatory check below accepts it.
								String fbValidationMessage = "";
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "FBUSERID") && attribute1.compareTo("") == 0) 
									fbValidationMessage = "FB UserId";
								else
									updatedContactSubFields.add("FBUSERID");
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "FBACCESSTOKEN") && attribute2.compareTo("") == 0) 
									fbValidationMessage += (fbValidationMessage.compareTo("") != 0 ? ", " : "") + "FB Token";
								else
									updatedContactSubFields.add("FBACCESSTOKEN");
								if (fbValidationMessage.compareTo("") != 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnter) + fbValidationMessage, cRowIterator);
							}
							else if (contactType.compareTo("TWITTER") == 0) {
								String twValidationMessage = "";
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "TWACCESSTOKEN") && attribute1.compareTo("") == 0) 
									twValidationMessage = "TW Token";
								else
									updatedContactSubFields.add("TWACCESSTOKEN");
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "TWACCESSSECRET") && attribute2.compareTo("") == 0) 
									twValidationMessage += (twValidationMessage.compareTo("") != 0 ? ", " : "") + "TW Secret";
								else 
									updatedContactSubFields.add("TWACCESSSECRET");
								if (twValidationMessage.compareTo("") != 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnter) + twValidationMessage, cRowIterator);
							}
							else if (contactType.compareTo("WECHAT") == 0) {
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "WECHAT_ACCESS_TOKEN") && attribute1.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterWeChatAccessToken), cRowIterator);
								else
									updatedContactSubFields.add("WECHAT_ACCESS_TOKEN");
							}

							// A contact row throws on its first failing row, so only one row's
							// errors are shown at a time, and the contact is updated only after
							// its row passes.
							if (validationMessage.compareTo("") != 0) 
								throw new Exception(validationMessage);
							contactDTO.updateContact(contactType, attribute1, attribute2, isActive, lastUpdatedBy, lastUpdatedDate);
						}
					}
					for (CustomerFieldStruct contactField : actualContactFields) {
						if (contactField.isMandatoryField()) {
							// The CONTACT_PHONE field is matched against the contact type name
							// "PHONE". Other field names must match a type name or a sub-field
							// recorded above.
							String s = (contactField.getFieldName().compareTo("CONTACT_PHONE") == 0 ? "PHONE" : contactField.getFieldName());
							if (!updatedContactFields.contains(s) && !updatedContactSubFields.contains(s))
								validationMessage = appendToValidationMessage(validationMessage, contactField.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
						}
					}
					String isPhoneOrEmailMandatory = prefHandler.getSharedPreferenceValue(160);
					if (isPhoneOrEmailMandatory.compareTo("Y") == 0 && !updatedContactFields.contains("PHONE") && !updatedContactFields.contains("EMAIL")) 
						validationMessage = appendToValidationMessage(validationMessage, "CONTACT_PHONE or EMAIL", getResources().getString(R.string.isMandatoryPleaseFill), -1);

					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
					// The contact list is replaced by the kept rows only, in table order.
					customerDTO.setContactList(updatedContacts);
				}			
			} 
			catch (Exception e) {
				throw e;
			}

			// Validate the fields in Address
			try {
				TableLayout addressTable = (TableLayout)findViewById(R.id.addressTable);
				if (addressButton.getVisibility() == View.VISIBLE) {
					// Insertion order keeps the address list in table row order.
					LinkedHashMap<AddressDTO, ArrayList<String>> addressDetailsMap = new LinkedHashMap<AddressDTO, ArrayList<String>>();
					Spinner spinnerView; EditText editTextView; CheckBox checkBoxView;
					ArrayList<CustomerFieldStruct> addressColumns = customerFields.getFields("Address");
					for (int rowIterator = 0; rowIterator < addressTable.getChildCount(); rowIterator++) {
						TableRow tableRow = (TableRow)addressTable.getChildAt(rowIterator);
						AddressDTO addressDTO = (AddressDTO)tableRow.getTag();							
						// Unlike contacts, this DTO is not stored on the row, so every save
						// attempt builds a fresh one for an unsaved row.
						if (addressDTO == null)
							addressDTO = new AddressDTO(lastUpdatedBy, lastUpdatedDate);

						ArrayList<String> populatedColumns = new ArrayList<String>();
						addressDetailsMap.put(addressDTO, populatedColumns);
						// Child i of the row must hold the widget for addressColumns[i]; the
						// mapping is purely positional.
						for (int columnIterator = 0; columnIterator < addressColumns.size(); columnIterator++) {
							CustomerFieldStruct columnField = addressColumns.get(columnIterator);
							String selectedValue = "";
							View rowView = tableRow.getChildAt(columnIterator);
							if (rowView instanceof Spinner) {
								spinnerView = (Spinner)rowView;
								if (columnField.getFieldName().compareTo("ADDRESS_TYPE") == 0) 
									selectedValue = spinnerView.getSelectedItem().toString();
								else {
									// Spinners other than the type fall back to "-1", which counts
									// as empty below.
									selectedValue = "-1";
									if (columnField.getFieldName().compareTo("COUNTRY") == 0) 
										selectedValue = String.valueOf(((CountryDTO)spinnerView.getSelectedItem()).getCountryId());
									else if (columnField.getFieldName().compareTo("STATE") == 0) 
										selectedValue = String.valueOf(((StateDTO)spinnerView.getSelectedItem()).getStateId());
								}				
							}
							else if (rowView instanceof EditText) {
								editTextView = ((EditText)rowView);
								selectedValue = editTextView.getText().toString();
							}
							else if (rowView instanceof CheckBox) {
								checkBoxView = ((CheckBox)rowView);
								selectedValue = checkBoxView.isChecked() ? "true" : "false";
							}

							// Only "", "-1" and "NONE" count as empty, so a checkbox column always
							// counts as filled: "false" is neither, and an unticked box still
							// satisfies a mandatory check.
							if (!Arrays.asList(new String[] { "", "-1", "NONE" }).contains(selectedValue)) 
								populatedColumns.add(columnField.getFieldName());
							addressDTO.setAddressField(columnField, selectedValue, lastUpdatedBy, lastUpdatedDate);
						}
						// Rows that setAddressField left neither saved nor updated are dropped,
						// and the counter steps back as for contacts.
						if (addressDTO.isSaved() || addressDTO.isUpdated()) {
							for (CustomerFieldStruct addressColumn : addressColumns) {
								if (addressColumn.isMandatoryField() && !populatedColumns.contains(addressColumn.getFieldName())) 
									validationMessage = appendToValidationMessage(validationMessage, addressColumn.getFieldName(), "is mandatory, Please " + (addressColumn.getFieldType().compareTo("LIST") == 0 ? "select" : "fill") + ".", rowIterator);
							}	
							if (validationMessage.compareTo("") != 0)
								throw new Exception(validationMessage);
						}
						else {
							removeItems(addressDetailsMap, addressTable, rowIterator);
							rowIterator--;
						}
					}
					// With no address rows kept, every mandatory address field is reported.
					if (addressDetailsMap.size() == 0) {
						for (CustomerFieldStruct addressField : addressColumns) {
							if (addressField.isMandatoryField()) 
								validationMessage = appendToValidationMessage(validationMessage, addressField.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
						}
					}

					if (validationMessage.compareTo("") != 0)
						throw new Exception(validationMessage);
					customerDTO.setAddressList(new ArrayList<AddressDTO>(addressDetailsMap.keySet()));
				}
			} 
			catch (Exception e) {
				throw e;
			}

			// Validate CustomAttributes
			try {
				TableLayout customAttributeTable = (TableLayout)findViewById(R.id.personalInfoCustomAttributeTable);
				// This section is gated on the table's own visibility rather than a tab button.
				if (customAttributeTable.getVisibility() == View.VISIBLE && customAttributeTable.getChildCount() > 0) {
					for (int caIterator=0; caIterator<customAttributeTable.getChildCount(); caIterator++) {
						TableRow tableRow = (TableRow)customAttributeTable.getChildAt(caIterator);
						CustomerFieldStruct fieldStruct = (CustomerFieldStruct)tableRow.getTag();
						if (fieldStruct.isValidField()) {
							View view = tableRow.getChildAt(1);
							String selectedValue;
							if (view instanceof EditText) {
								if (fieldStruct.isMandatoryField() && ((EditText)view).getText().toString().compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
								else {
									selectedValue = ((EditText)view).getText().toString();
									if (fieldStruct.getFieldType().compareTo("DATE") == 0 && selectedValue.compareTo("") != 0)
										selectedValue = getEnteredDate(selectedValue);
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}				
							}
							else if (view instanceof CheckBox) {
								// The checkbox is never checked as mandatory. An unmatched "1"/"0"
								// value stores "0".
								selectedValue = "0";
								CheckBox checkBox = (CheckBox)view;
								CustomAttributeValueListDTO customAttributeValue = fieldStruct.getCustomAttrByValue(checkBox.isChecked() ? "1" : "0");
								if (customAttributeValue != null)
									selectedValue = String.valueOf(customAttributeValue.getValueId());
								
								customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
							}
							else if (view instanceof RadioGroup) {
								selectedValue = "-1";
								RadioGroup radioGroup = (RadioGroup)view;
								// With nothing checked, the lookup yields no button, the index is
								// -1 and the value stays "-1".
								int checkedRButtonId = radioGroup.getCheckedRadioButtonId();
								RadioButton checkedButton = ((RadioButton)radioGroup.findViewById(checkedRButtonId));
								int checkedItemIndex = radioGroup.indexOfChild(checkedButton);
								if (checkedItemIndex != -1) {
									// The checked button's position picks the attribute value, so
									// the buttons must be in the same order as the field's value
									// list.
									CustomAttributeValueListDTO customAttributeValue = fieldStruct.getCustomAttrFieldValue(checkedItemIndex);
									if (customAttributeValue != null) 
										selectedValue = String.valueOf(customAttributeValue.getValueId());
								}
								if (fieldStruct.isMandatoryField() && selectedValue.compareTo("-1") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);

							}
							else if (view instanceof Spinner) {
								Spinner spinnerView = (Spinner)view;
								String selectedItem = spinnerView.getSelectedItem().toString();
								// Here emptiness is judged by the item's text, not by position 0
								// as on the personal-info spinners.
								if (fieldStruct.isMandatoryField() && selectedItem.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									selectedValue = String.valueOf(((CustomAttributeValueListDTO)spinnerView.getSelectedItem()).getValueId());
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}
							}
						}
					}
					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
				}			
			} catch (Exception e) {
				throw e;
			}
			saveCustomer();
		}
		catch (Exception e) {
			// Every exception, including parse and cast failures, ends here. The concatenation
			// shows "null" rather than failing when there is no message.
			new TalreroAlertDialog(this, getResources().getString(R.string.validationFailedCaption), "" + e.getMessage()).show();
		}
	}
}

package com.talrero.handheldapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.reservation.data.AddOnsDataSource;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class ExtraAddOnsActivity extends FoundationActivity implements OnClickListener, OnFocusChangeListener, OnKeyListener{
	String packageIdSelected;
	private ArrayList<Product> selectedAddOnsList;
	PreferencesHandler sharedPreference;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extraaddonscreen);
		// this handles the top exceptions thrown on this page
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		sharedPreference = new PreferencesHandler(getApplicationContext());
		
		// Saved add-ons are reloaded only for the package being shown. Key 48 holds the package id
		// stored when the user went back to the reservation screen; when flag 53 parses to true
		// and that id is empty or differs, the package id is taken from key 36 instead and the
		// saved add-ons are loaded for it.
		if(getIntent().getExtras().getString("fromIntent").equals("MakeReservationActivity"))
		{
			packageIdSelected =getIntent().getExtras().getString("pakageIdSelected");
			try {
				if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53)))
				{
					if(sharedPreference.getSharedPreferenceValue(48).toString().equals("") || !packageIdSelected.equals(sharedPreference.getSharedPreferenceValue(48)))
					{
						
						packageIdSelected = sharedPreference.getSharedPreferenceValue(36);
						selectedAddOnsList = getAddOnsFromDataBase();
					}
					else
						if(packageIdSelected.equals(sharedPreference.getSharedPreferenceValue(48)))
							selectedAddOnsList = getAddOnsFromDataBase();
					
				}
				else
					if(packageIdSelected.equals(sharedPreference.getSharedPreferenceValue(48)))
						selectedAddOnsList = getAddOnsFromDataBase();
				
			} catch (SavePreferencesException e) {
				//do nothing
			}
		}
		else
			if(getIntent().getExtras().getString("fromIntent").equals("BookingConfirmationActivity"))
			{
				try {
					packageIdSelected = sharedPreference.getSharedPreferenceValue(36);
				} catch (SavePreferencesException e) {
					//do nothing
				}
				selectedAddOnsList = getAddOnsFromDataBase();
			}
		AddOnsFetcher addOnsFetcher = new AddOnsFetcher();
		addOnsFetcher.execute(packageIdSelected);
		
		Button backButton = (Button)findViewById(R.id.goBackToReservation);
		Button nextButton = (Button)findViewById(R.id.goToBookingConfirmation);
		
		
		
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
	/**
	 * Fetches the add-on products for one package id from the web service off the UI thread;
	 * onPostExecute builds the table from the result.
	 */
	class AddOnsFetcher extends AsyncTask<String, String, ArrayList<Product>>
	{
		TalreroAlertDialog asynkTaskAlertDBox;
		int showAlertDBox =0;

		@Override
		protected ArrayList<Product> doInBackground(String... params) {
			ArrayList<Product> productsListForPackage=null;
			String packageId = params[0];
			SoapObject response = null;
			try {
				 ArrayList<NameValuePair> getAddOnsParams = new ArrayList<NameValuePair>();
				 getAddOnsParams.add(new BasicNameValuePair("packageid", packageId));
	             getAddOnsParams.add(new BasicNameValuePair("message", null));
	             String functionName = "GetAdditionalBookingProducts";
	            
	            //check for internet connectivity. if no network connection is present, return from here
				 if(!Utilities.isNetworkAvailable(ExtraAddOnsActivity.this))
				 {
					 // The dialog is only built here; onPostExecute shows it on the UI thread.
					 asynkTaskAlertDBox = new TalreroAlertDialog(ExtraAddOnsActivity.this,getResources().getString(R.string.networkUnavailableCaption)
							 ,getResources().getString(R.string.networkUnavailableMsg));
					  showAlertDBox=1;
					 return productsListForPackage;
				 }
				 Server server = new Server(ExtraAddOnsActivity.this);
				 String url = "http://webservice.example/"+ functionName;
		      	 response = ServerCallHandler.performServerWSCall(server,functionName,url, getAddOnsParams);
		      	 
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(ExtraAddOnsActivity.this,getResources().getString(R.string.exceptionDuringServerCall)
						 ,getResources().getString(R.string.exceptionTitle)+e.getMessage());
				showAlertDBox =1;
				return productsListForPackage;
			}
			
             productsListForPackage = getProductListFromObject(response);
	     	
			return productsListForPackage;
		}
		
		public void onPostExecute(ArrayList<Product> productsList)
		{
			if(productsList != null && !productsList.isEmpty())
				handleAddOnDetails(productsList);
			else
			{
				// A null result means the network was unavailable or the call failed, and a dialog
				// was built in doInBackground; it is shown here because doInBackground runs off
				// the UI thread.
				if(showAlertDBox ==1)
				asynkTaskAlertDBox.show();
				else
				{
					TableLayout tableLayout = (TableLayout)findViewById(R.id.addOnsTableInAddOnsScreen);
				    tableLayout.addView(createTextViewObject("No Add-Ons Available For selected Package"));
				}
			} 
			
		}
		
	}
	private void createAddonsTable(ArrayList<Product> productsListForPackage)
	{
		int noOfProducts = productsListForPackage.size();
		try{
			//Get the table layout and clear it before building the table cells
			TableLayout tableLayout = (TableLayout)findViewById(R.id.addOnsTableInAddOnsScreen);
			// Clearing first lets the table be rebuilt without stacking a second header and
			// duplicate rows.
			tableLayout.removeAllViews();
			tableLayout.setBackgroundResource(R.drawable.applybordertoview);
			CheckBox checkBox;
			TextView Item;
			EditText qty;
			TextView price ;
			TextView total ;
	        TableRow row;
	        //LayoutParams for table row
	        LayoutParams tableRowLayoutParams;
	        
	        //An object that will hold the product at the current index
	        Product productAtIndex;
	      //LayoutParams for table header row
	        LayoutParams tableRowHeadderLayoutParams;
	        //Create the header row
	        tableRowHeadderLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        TableRow tableHeadderRow = new TableRow(this);
	        tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
	        //Create the text views for the table header and add them to the header row
	        tableHeadderRow.addView(createTextViewObject(""));
	        tableHeadderRow.addView(createTextViewObject("Item Name"));
	        tableHeadderRow.addView(createTextViewObject("Quantity"));
	        tableHeadderRow.addView(createTextViewObject("Price"));
	        tableHeadderRow.addView(createTextViewObject("Total"));
	        
	        //Add the header to the very first row of the layout
	        
	        tableLayout.addView(tableHeadderRow, 0);
	        
			for(int i=0;i<noOfProducts;i++)
			{
				productAtIndex = productsListForPackage.get(i);
				row = new TableRow(this);
		        
		        tableRowLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        tableRowLayoutParams.setMargins(5, 2, 5, 0);
		        row.setLayoutParams(tableRowLayoutParams);
		        
		        checkBox = new CheckBox(this);
		        LayoutParams checkBoxParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		        checkBoxParam.gravity = Gravity.CENTER;
		        checkBox.setLayoutParams(checkBoxParam);
		        // API 15 and below get their own border drawable; createTextViewObject and
		        // applyEffectsToTextView also set black text there.
		        if (Build.VERSION.SDK_INT <= 15)
		        	checkBox.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
		        else
		        	checkBox.setBackgroundResource(R.drawable.applybordertoview);
	            Item = new TextView(this);
		        applyEffectsToTextView(Item);
		        qty = new EditText(this);
		        qty.setMinWidth(150);
		        applyEffectsToTextView(qty);
		        qty.setInputType(InputType.TYPE_CLASS_NUMBER);
		        // Quantity stays disabled until the row is checked, either in onClick or from a
		        // matching saved add-on.
		        qty.setEnabled(false);
		        price = new TextView(this);
		        price.setMinWidth(100);
		        applyEffectsToTextView(price);
		        total = new TextView(this);
		        applyEffectsToTextView(total);
		        total.setMinWidth(100);
		        if(selectedAddOnsList != null && !selectedAddOnsList.isEmpty())
		        {
		        	for(Product addOnsProduct:selectedAddOnsList)
			        {
		        		// A row starts checked with quantity enabled, and its saved quantity and
		        		// total, when its product id matches any saved add-on; the loop keeps going,
		        		// so tag, name and price are set either way.
		        		if(productAtIndex.getProductId() == addOnsProduct.getProductId())
		        		{
		        			checkBox.setChecked(true);
		        			checkBox.setTag(productAtIndex.getProductId());
		        			Item.setText(productAtIndex.getProductName());
		        			price.setText(productAtIndex.getProductPrice());
		        			qty.setText(addOnsProduct.getQuantity());
		        			total.setText(addOnsProduct.getTotal());
		        			qty.setEnabled(true);
		        			continue;
		        		}
		        			checkBox.setTag(productAtIndex.getProductId());
		        		Item.setText(productAtIndex.getProductName());
		        		price.setText(productAtIndex.getProductPrice());
			        }
		        }
		        else
		        {
                checkBox.setTag(productAtIndex.getProductId());
                Item.setText(productAtIndex.getProductName());
                price.setText(productAtIndex.getProductPrice());
		        }

		        // Children must stay in this order: checkbox 0, item 1, quantity 2, price 3, total
		        // 4. onClick, onKey, onFocusChange and saveAddOnsToDataBase read cells by these
		        // indexes and cast them.
		        row.addView(checkBox);
		        row.addView(Item);
		        row.addView(qty);
		        row.addView(price);
		        row.addView(total);
		        if (Build.VERSION.SDK_INT <= 15)
		        	row.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
		        else
		        	row.setBackgroundResource(R.drawable.applybordertoview);
		       
		        checkBox.setOnClickListener(this);
		        qty.setOnFocusChangeListener(this);
		        qty.setOnKeyListener(this);
		        
		        // add the row to the layout at the end of the table
		        tableLayout.addView(row, i + 1);
			}

	        
			
	        
			}
		     catch (Exception e) {}
	}
	private TextView createTextViewObject(String textToDisplay)
    {
    	//Create a textView object and add a text to it
		TextView textViewField = new TextView(this);
		textViewField.setText(textToDisplay);
		textViewField.setGravity(Gravity.CENTER);
		
		//Make the desired text (identified as its argument) to be displayed as bold
		textViewField.setTypeface(null, Typeface.BOLD);
		  //Check for build version
        if (Build.VERSION.SDK_INT <= 15)
        	    {
	        		textViewField.setTextColor(Color.BLACK);
	        		textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
        	    }
        else
        		textViewField.setBackgroundResource(R.drawable.applybordertoview);
		//set padding and text size
		textViewField.setPadding(10, 5, 10, 5);
		textViewField.setTextSize(17);
		
		//return the text view with effects applied to it
		return textViewField;
    }
	private void applyEffectsToTextView(TextView textViewField)
	{
		textViewField.setGravity(Gravity.CENTER);
		//Check for build version
        if (Build.VERSION.SDK_INT <= 15)
        	    {
	        		textViewField.setTextColor(Color.BLACK);
	        		textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
        	    }
        else
        	textViewField.setBackgroundResource(R.drawable.applybordertoview);
		textViewField.setTextSize(17);
		textViewField.setPadding(10, 4, 10, 4);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.extra_add_ons, menu);
		return true;
	}


	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			// Checkboxes built in createAddonsTable get no id, so getId() returns View.NO_ID (-1)
			// and every row checkbox click lands here. Unchecking clears quantity and total so the
			// row is not saved with stale values.
			case -1:
			if(((CheckBox)view).isChecked())
				{
					TableRow row = (TableRow)view.getParent();
		            EditText qty = (EditText)row.getChildAt(2);
		            qty.setEnabled(true);
		            
				}
				else
					if(!((CheckBox)view).isChecked())
					{
						TableRow row = (TableRow)view.getParent();
			            EditText qty = (EditText)row.getChildAt(2);
			            TextView total = (TextView)row.getChildAt(4);
			            qty.setText(null);
			            total.setText(null);
			            qty.setEnabled(false);
			            
					}
				break;
			case R.id.goBackToReservation:
				try {
					// Stores the current package id so that coming back here from the reservation
					// screen reloads the saved add-ons only for the same package.
					sharedPreference.saveSharedPrefProperty(48, packageIdSelected);
				} catch (SavePreferencesException e) {
					//do nothing
				}
				saveAddOnsToDataBase();
				Intent intent = new Intent(this,MakeReservationActivity.class);
				intent.putExtra("fromIntent", "ExtraAddOnsActivity");
	     		startActivity(intent);
	     		break;
			case R.id.goToBookingConfirmation:
				saveAddOnsToDataBase();
				Intent launchconfReservationIntent = new Intent(this, BookingConfirmationActivity.class);
            	launchconfReservationIntent.putExtra("fromIntent", "ExtraAddOnsActivity");
             	startActivity(launchconfReservationIntent);
				break;
		}
		
	}
	/**
	 * Opens, reads and closes the add-ons store on each call; the list holds what
	 * saveAddOnsToDataBase last wrote.
	 */
	private ArrayList<Product> getAddOnsFromDataBase()
	{
		 AddOnsDataSource dataSource = new AddOnsDataSource(this);
		 dataSource.open();
		 ArrayList<Product> addOnsList= dataSource.getAddOns();
		 dataSource.close();
		 return addOnsList;
	}
	private void saveAddOnsToDataBase()
	{
		 AddOnsDataSource dataSource = new AddOnsDataSource(this);
		 dataSource.open();
		 TableLayout table = (TableLayout)findViewById(R.id.addOnsTableInAddOnsScreen);
		 //Only checked rows with a quantity entered are saved; the header row at index 0 is skipped.
		 if(table.getChildCount() > 0)
		 {
			 // Once the table is built, clearing first makes the store match the screen: rows that
			 // are unchecked or have no quantity are dropped rather than kept from an earlier save.
			 dataSource.clearAddOnTable();
			 CheckBox checkBox;
			 TextView productName;
			 TextView qty;
			 TextView price;
			 TextView total;
			 TableRow row;
			 for(int i=1;i<table.getChildCount();i++)
			 {
	    		row = (TableRow)table.getChildAt(i);
	    		checkBox= (CheckBox)row.getChildAt(0);
	    		qty = (TextView)row.getChildAt(2);
	    		if(!(qty.getText().toString().equals("")) && checkBox.isChecked())
	    		{
				    	productName = (TextView)row.getChildAt(1);
				    	price = (TextView)row.getChildAt(3);   	
				    	total = (TextView)row.getChildAt(4); 
				    	// The checkbox tag holds the product id set in createAddonsTable; name,
				    	// quantity, price and total are saved as displayed text.
				    	dataSource.saveAddOns(checkBox.getTag().toString(),productName.getText().toString(),qty.getText().toString()
						 ,price.getText().toString(),total.getText().toString());
	    		}
			}
		 }
		 dataSource.close();
	}
	private ArrayList<Product> getProductListFromObject(SoapObject response)
	{
		ArrayList<Product> productList = new ArrayList<Product>();
		 for(int i=0;i<response.getPropertyCount();i++)
		 {
	    		SoapObject object;
				try {
					object = (SoapObject)response.getProperty(i);
					// Each child property is one product with ProductID, productName and Price
					// fields; a child that fails to read is skipped, so the list may be shorter
					// than the response, or empty.
					Product product = new Product(object.getProperty("ProductID").toString(),object.getProperty("productName").toString(),object.getProperty("Price").toString());
		    		productList.add(product);
				} catch (Exception e) {
					//do nothing
				}
		 }
	 	return productList;
	}
	public void handleAddOnDetails(ArrayList<Product> productsListForPackage) {
		if(productsListForPackage !=null)
		{
			createAddonsTable(productsListForPackage);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// this method checks for key strokes of number from 0 to 9 and delete,
		// and if stroked then gathers data of corresponding price and qty and places the result in total text view
		// if any exception occurs its caught and ignored
		if (event.getAction() == KeyEvent.ACTION_UP)
        {
			if(keyCode==KeyEvent.KEYCODE_0||keyCode==KeyEvent.KEYCODE_1||keyCode==KeyEvent.KEYCODE_2||keyCode==KeyEvent.KEYCODE_3
					||keyCode==KeyEvent.KEYCODE_4||keyCode==KeyEvent.KEYCODE_5||keyCode==KeyEvent.KEYCODE_6
					||keyCode==KeyEvent.KEYCODE_7||keyCode==KeyEvent.KEYCODE_8||keyCode==KeyEvent.KEYCODE_9
					||keyCode==KeyEvent.KEYCODE_DEL){
				  try
				    {
					  float priceInt;
					  int qtyInt;
					  EditText qtyText = (EditText)view;
					  TableRow row = (TableRow)view.getParent();
					  TextView price = (TextView)row.getChildAt(3);
					  TextView total = (TextView)row.getChildAt(4);
					  priceInt= Float.parseFloat(price.getText().toString());
					  qtyInt= Integer.parseInt(qtyText.getText().toString());
					  // For quantity "3" and price "12.5", total shows "37.5". An empty quantity
					  // or non-numeric price throws NumberFormatException and leaves the total as
					  // it was.
					  total.setText(String.valueOf(qtyInt*priceInt));
				    }
				  catch(NumberFormatException nfe)
				    { 
						 //do nothing
					}
			}
        }
		// On key-up the digit is already in the field, so the parsed quantity includes it;
		// returning false leaves the key to the EditText's own handling.
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// method to handle events related to focus change of all edit text present in the layout
		// used to uncheck checkbox corresponding to quantity and total checkbox is quantity entered for last is empty and total text view is empty
		// if any exception happens its caught and ignored.
		try{
			// When a quantity field loses focus while empty, its row is reset the same way
			// unchecking does in onClick: total cleared, checkbox unticked, field disabled.
			if(!hasFocus)
			{
				 EditText qty = (EditText)view;
				 if(qty.getText().toString().matches(""))
				   {
					    qty = (EditText)view;
						TableRow row = (TableRow)view.getParent();
						TextView price = (TextView)row.getChildAt(3);
						TextView total = (TextView)row.getChildAt(4);
						CheckBox checkBox = (CheckBox)row.getChildAt(0);
						if(qty.getText().toString().matches(""))
						{
						  total.setText(null);;
						  checkBox.setChecked(false);
						  qty.setEnabled(false);
						}
				   }
				
			}
		}
		catch(Exception exception)
		{
			//do nothing;
		}
		
	}
	/**
	 * Does not call super, so the back key never closes this screen; it only shows a dialog, and
	 * leaving goes through the back and next buttons, which also save the selection.
	 */
	@Override
	public void onBackPressed() {
		//this method handles back button pressed by user. user is shown an alert dialog
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption)
				 ,getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}
}

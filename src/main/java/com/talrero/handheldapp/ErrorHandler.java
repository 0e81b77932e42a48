/*
 * Crash screen that shows a fixed prefix followed by the text of the "Error" extra from the intent
 * that started it.
 */
package com.talrero.handheldapp;

import android.os.Bundle;
import android.widget.TextView;

public class ErrorHandler extends FoundationActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.errorhandler);
		
		TextView tv = (TextView) findViewById(R.id.TextView02);
		tv.setText("App Got Crashed "+getIntent().getExtras().getString("Error").toString());
		
	}
}

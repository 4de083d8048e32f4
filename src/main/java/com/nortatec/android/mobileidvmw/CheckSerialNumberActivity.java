/*
 * Lets the user pick a paired Bluetooth device from a spinner and returns it in the "SerialNumber"
 * extra. fillDeviceList calls the BT steps in order (init, enable check, listing, deinit) and
 * stops at the first nonzero result, saving the message in m_sLastError and returning 1. If
 * Bluetooth is off, it asks the system to turn it on, and onActivityResult fills the list again.
 * Cancel returns RESULT_CANCELED; OK returns the selected name, or an empty string.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.nortatec.android.btlibrary.BT;
import com.nortatec.android.btlibrary.MyObj;

import java.util.ArrayList;
import java.util.List;

public class CheckSerialNumberActivity extends Activity {
	//** Member variables
	private String m_sSerialNumber = "";
	private Spinner m_spinSerialNumber;
	
	/**
	 * Holds the message from the last failed step so callers can show it after a nonzero result.
	 */
	private String m_sLastError = "";

	//** Constants
	private static final int ACTIVITY_REQUEST_ENABLE_BLUETOOTH = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_serial_number);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The serial number passed in is used to preselect the matching spinner entry.
		m_sSerialNumber = getIntent().getStringExtra("SerialNumber");

		m_spinSerialNumber = findViewById(R.id.spinSerialNumber);

		if(fillDeviceList() != 0)
		{
			Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private int fillDeviceList()
	{
		int iResult = 0;
		List<String> sDevices = null;
		BT oBT = null;
		
		try
		{
			oBT = new BT();
			MyObj oEnabled = new MyObj();
			MyObj oEnableBluetoothIntent = new MyObj();

			iResult = oBT.init();
			if(iResult != 0)
			{
				m_sLastError = oBT.LastError();
				iResult = 1;
			}
			else
			{
				iResult = oBT.verifyBlueToothEnabled(oEnabled, oEnableBluetoothIntent);
				if(iResult != 0)
				{
					m_sLastError = oBT.LastError();
					iResult = 1;
				}
				else
				{
					// When Bluetooth is off and BT returned an intent to enable it, the list is
					// left empty and onActivityResult fills it later; the result stays 0, so no
					// error is shown.
					if(!oEnabled.myboolean && oEnableBluetoothIntent.myintent != null)
					{
						startActivityForResult(oEnableBluetoothIntent.myintent, ACTIVITY_REQUEST_ENABLE_BLUETOOTH);	
					}
					else
					{
						sDevices = new ArrayList<String>();
						// sDevices is filled through getBTDeviceList with the "VMw" argument.
						iResult = oBT.getBTDeviceList(sDevices, "VMw");
						if(iResult != 0)
						{
							m_sLastError = oBT.LastError();
							iResult = 1;
						}
						else
						{
							iResult = oBT.deinit();
							if(iResult != 0)
							{
								m_sLastError = oBT.LastError();
								iResult = 1;
							}
							else
							{
								// An empty list counts as a failure, so the user sees the pairing
								// message instead of an empty spinner.
								if(sDevices.size() == 0)
								{
									m_sLastError = "No Verifier Mw devices are paired; you must pair a VMw with this phone before using this app.";
									iResult = 1;
								}
								else
								{
									ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sDevices);
									dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									m_spinSerialNumber.setAdapter(dataAdapter);
									m_spinSerialNumber.setSelection(((ArrayAdapter<String>)m_spinSerialNumber.getAdapter()).getPosition(m_sSerialNumber));
								}
							}

						}			
					}
				}

			}
		}
		catch(Exception ex)
		{
			// Any exception becomes result 1, with the class and method name in the message.
			m_sLastError = "Error " + "(" + this.getClass().getSimpleName() + ".fillDeviceList): " + ex.getMessage();
			iResult = 1;
		}

		return iResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case ACTIVITY_REQUEST_ENABLE_BLUETOOTH:
			// A refusal only shows a message; the spinner stays empty until the activity is opened
			// again.
			if (resultCode == Activity.RESULT_OK)
			{
				// Bluetooth was turned on, fill the device list
				if(fillDeviceList() != 0)
				{
					Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
				}
			}
			else
			{
				Alert.showInfo(this, getResources().getString(R.string.app_name), "Bluetooth must be enabled to use this app.");
			}
			break;
		}
	}

	public void btnCancel_Click(View v)
	{
		Intent myIntent;
		myIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, myIntent);
		finish();
	}

	public void btnOK_Click(View v)
	{
		m_sSerialNumber = "";
		// With no item selected, an empty serial number is returned with RESULT_OK.
		if(m_spinSerialNumber.getSelectedItem() != null)
		{
			m_sSerialNumber = m_spinSerialNumber.getSelectedItem().toString();
		}

		Intent myIntent;
		myIntent = new Intent();
		myIntent.putExtra("SerialNumber", m_sSerialNumber);
		setResult(Activity.RESULT_OK, myIntent);
		finish();
	}

}

/*
 * Lets the user pick a saved DVR or enter a new one. onCreate fills the list from
 * StreamData.myHistoryRecList in the same order, so a tapped position indexes that list directly.
 * onClick checks the form, then appends and saves the new record. Both paths end in Choose, which
 * copies the record into StreamData's static fields and finishes with RESULT_OK.
 */
package com.RenroZa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.RenroZa.Device.Record;
import com.RenroZa.Device.SaveRecord;

/**
 * The saved devices: a tap chooses one, and the fields below add one. Either way the device
 * becomes StreamData's current device and the screen returns to its caller.
 */
public class DeviceList extends Activity implements OnItemClickListener, OnClickListener {
	private EditText etName, etAddress, etPort, etUser, etPassword, etChannels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		etName = (EditText) findViewById(R.id.etName);
		etAddress = (EditText) findViewById(R.id.etAddress);
		etPort = (EditText) findViewById(R.id.etPort);
		etUser = (EditText) findViewById(R.id.etUser);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etChannels = (EditText) findViewById(R.id.etChannels);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (Record record : StreamData.myHistoryRecList) {
			// Each row reads "name  address:port", and row positions match list indices, which
			// onItemClick relies on.
			adapter.add(record.getSn() + "  " + record.getAd() + ":" + record.getPt());
		}
		ListView lvDevices = (ListView) findViewById(R.id.lvDevices);
		lvDevices.setAdapter(adapter);
		lvDevices.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Choose(StreamData.myHistoryRecList.get(position));
	}

	/** Adds the device in the fields, refusing one without an address or with a port or channel count that is not a number. */
	public void onClick(View v) {
		String address = etAddress.getText().toString().trim();
		String port = etPort.getText().toString().trim();
		String channels = etChannels.getText().toString().trim();
		// An empty address fails at once, but both numbers are still parsed, so any single bad
		// field refuses the whole entry.
		boolean valid = address.length() > 0;
		try {
			// The port and channel count are parsed only to check them. The record keeps the
			// trimmed text, so " 8000 " is stored as "8000".
			Integer.parseInt(port);
			Integer.parseInt(channels);
		} catch (NumberFormatException e) {
			valid = false;
		}
		if (!valid) {
			Toast.makeText(this, R.string.device_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// A new device starts on channel "0", and the list size is passed as its id.
		Record record = new Record(StreamData.myHistoryRecList.size(), address, port,
				etName.getText().toString(), etUser.getText().toString(),
				etPassword.getText().toString(), channels, "0");
		StreamData.myHistoryRecList.add(record);
		// The whole list is rewritten, so the file matches memory after the add.
		SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
		Choose(record);
	}

	private void Choose(Record record) {
		StreamData.SHOWNAME = record.getSn();
		StreamData.ADDRESS = record.getAd();
		StreamData.PORT = record.getPt();
		StreamData.USERID = record.getUn();
		StreamData.PASSWORD = record.getPw();
		StreamData.MaxChannel = record.getMC();
		// CurrentC is parsed here. Records made by this form always hold "0".
		StreamData.CurrentChannel = Integer.parseInt(record.CurrentC);
		// RESULT_OK tells the caller a device was chosen. Backing out without choosing leaves the
		// caller with the default cancelled result.
		setResult(RESULT_OK);
		finish();
	}
}

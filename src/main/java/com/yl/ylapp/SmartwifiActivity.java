/*
 * Lists the user's boxes from a JSON array kept in preferences under "<username>_viewlist", where
 * each entry holds a serial as ItemText and a display name as ItemTitle. The list is read into
 * boxItems, which backs the list adapter, each time the screen resumes. Tapping a row opens
 * DeviceActivity with that row's serial and name. The add button starts the QR scanner for a
 * result, and the scanned text goes to AddBoxTask. That task runs linkdev3, then adds the serial
 * to the view list, then boxinfo, pushdeskeys and pushdeskeys_confirm, stopping at the first
 * failure; back on the main thread it reloads the list and either opens NetConfigActivity or
 * toasts httpUtils.errorMsg.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.yl.qr_codescan.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the user's boxes from the stored view list, adding a box by its QR code, and
 * the alert that MessageActivity hands on.
 */
public class SmartwifiActivity extends Activity {

	/**
	 * Request code that onActivityResult checks so it handles only the scanner's answer.
	 */
	private static final int SCAN_REQUEST = 1;

	HttpUtils httpUtils;
	ListView boxList;
	Button addButton;
	SimpleAdapter adapter;
	NormalDialog warningDialog;
	/**
	 * The adapter is built on this very list object, so loadBoxes clears and refills it in place
	 * rather than assigning a new list.
	 */
	ArrayList<HashMap<String, String>> boxItems = new ArrayList<HashMap<String, String>>();

	/**
	 * Thin wrapper that throws JSONException when the text is not a JSON array.
	 */
	public static JSONArray parseJsonArray(String text) throws JSONException {
		return new JSONArray(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YLApplication.getInstance().addActivity(this);
		httpUtils = new HttpUtils(getApplicationContext());
		setContentView(R.layout.smartwifi);

		boxList = findViewById(R.id.box_list);
		// Only each map's "ItemTitle" is drawn into text1; the serial under "ItemText" stays
		// hidden and is read only when a row is tapped.
		adapter = new SimpleAdapter(this, boxItems, android.R.layout.simple_list_item_1,
				new String[]{"ItemTitle"}, new int[]{android.R.id.text1});
		boxList.setAdapter(adapter);
		boxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(SmartwifiActivity.this, DeviceActivity.class);
				// The row position indexes boxItems directly, because the adapter shows that list
				// in its own order.
				intent.putExtra("sn", boxItems.get(position).get("ItemText"));
				intent.putExtra("boxname", boxItems.get(position).get("ItemTitle"));
				startActivity(intent);
			}
		});

		addButton = findViewById(R.id.add_box);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SmartwifiActivity.this, MipcaActivityCapture.class);
				startActivityForResult(intent, SCAN_REQUEST);
			}
		});

		// Only the literal extra "true" shows the dialog; a missing extra gives null, and
		// "true".equals(null) is false.
		if ("true".equals(getIntent().getStringExtra("warning"))) {
			warningDialog = new NormalDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(getIntent().getStringExtra("content"))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The listener reaches the dialog through the field, since the dialog
							// object only exists after create() returns.
							warningDialog.dismiss();
						}
					}).create();
			warningDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBoxes();
	}

	/**
	 * Each username gets its own list, e.g. user "alice" reads and writes "alice_viewlist".
	 */
	private static String viewListKey() {
		return PrefsUtil.getPreference("username") + "_viewlist";
	}

	// The boxes of the stored view list, reloaded whenever the screen shows (settings rename them).
	private void loadBoxes() {
		boxItems.clear();
		String viewlist = PrefsUtil.getPreference(viewListKey());
		// An empty stored string counts as no list, so boxItems stays empty and the list shows
		// nothing.
		if (!viewlist.equals("")) {
			// A parse error stops the loop, but the entries added before it stay; for example, if
			// the second entry lacks ItemTitle, only the first box is shown.
			try {
				JSONArray data = parseJsonArray(viewlist);
				for (int i = 0; i < data.length(); i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("ItemText", data.getJSONObject(i).getString("ItemText"));
					item.put("ItemTitle", data.getJSONObject(i).getString("ItemTitle"));
					boxItems.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Notifying even when nothing was added makes a cleared list redraw as empty.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends the serial with the serial itself as its title, unless an entry with that serial
	 * already exists. For example, with [{"ItemText":"SN1","ItemTitle":"Porch"}] stored, adding
	 * SN1 writes nothing and keeps "Porch", while adding SN2 appends
	 * {"ItemText":"SN2","ItemTitle":"SN2"}. A stored list that is not valid JSON makes this throw.
	 */
	private static void addToViewList(String sn) throws JSONException {
		String viewlist = PrefsUtil.getPreference(viewListKey());
		JSONArray data = viewlist.equals("") ? new JSONArray() : parseJsonArray(viewlist);
		for (int i = 0; i < data.length(); i++) {
			if (sn.equals(data.getJSONObject(i).getString("ItemText"))) {
				return;
			}
		}
		data.put(new JSONObject().put("ItemText", sn).put("ItemTitle", sn));
		PrefsUtil.savePreference(viewListKey(), data.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans, replies without data and other request codes are ignored.
		if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
			// The scanner returns its decoded text in the "result" extra, and a new task is
			// started for each scan.
			new AddBoxTask().execute(data.getExtras().getString("result"));
		}
	}

	// Links a scanned box, then fetches its type and gives it new keys before its Wi-Fi is set.
	class AddBoxTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept in a field because onPostExecute needs the serial after doInBackground has set it.
		 */
		String sn;

		@Override
		protected Boolean doInBackground(String... params) {
			sn = params[0];
			try {
				// The box is linked with its serial as its first nickname, which matches the title
				// addToViewList gives it; on failure, errorMsg is left as HttpUtils set it.
				if (!httpUtils.runCommand("linkdev3", new String[]{PrefsUtil.getPreference("username"), sn, sn})) {
					return false;
				}
				// The box enters the local list only after the link succeeds; if a later step
				// fails, it stays listed.
				addToViewList(sn);
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON failure has no server message, so the default error text is set to give
				// the toast something to show.
				httpUtils.errorMsg = getResources().getString(R.string.default_err_msg);
				return false;
			}
			if (!httpUtils.runCommand("boxinfo", new String[]{sn})) {
				return false;
			}
			// The type is stored under a per-serial key, e.g. "SN1_dev_type".
			PrefsUtil.savePreference(sn + "_dev_type", httpUtils.devType);
			if (!httpUtils.runCommand("pushdeskeys", new String[]{sn})) {
				return false;
			}
			// Only the first returned key is kept, stored as "<sn>_deskey1".
			PrefsUtil.savePreference(sn + "_deskey1", httpUtils.deskeys[0]);
			// The confirmation's outcome becomes the task's result.
			return httpUtils.runCommand("pushdeskeys_confirm", new String[]{sn});
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is reloaded on both branches, so a box already added to the view list
			// appears even when a later step failed.
			loadBoxes();
			if (result) {
				Intent intent = new Intent();
				intent.setClass(SmartwifiActivity.this, NetConfigActivity.class);
				intent.putExtra("sn", sn);
				intent.putExtra("boxname", sn);
				startActivity(intent);
			} else {
				// Shows the message left by whichever step failed last.
				Toast.makeText(SmartwifiActivity.this, httpUtils.errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

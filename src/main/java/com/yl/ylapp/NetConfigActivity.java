/*
 * Lets the user send Wi-Fi credentials to a device. onCreate reads the sn and box name, fills the
 * SSID field from WifiHelper and registers a connectivity receiver that keeps currentSsid and that
 * field up to date. The save button checks for an SSID and a BSSID and then starts ConfigTask.
 * ConfigTask shows a progress dialog, runs the configuration on a background thread and reports
 * the outcome in a toast. The outer activity, currentSsid and the sn and box name fields are
 * shared between the activity and the task.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

/**
 * Sends the phone's current Wi-Fi SSID and a typed password through EsptouchTask for the device
 * named by the "sn" extra. On success it opens DeviceActivity with the same sn and box name.
 */
public class NetConfigActivity extends Activity implements View.OnClickListener {

	public static boolean configInProgress;
	Button backButton;
	Button saveButton;
	EditText snEdit;
	EditText ssidEdit;
	EditText passwordEdit;
	private String currentSsid;
	CheckBox showPasswordCheck;
	Activity activity;
	HttpUtils httpUtils;
	private WifiHelper wifiHelper;
	boolean needsRefresh = false;
	String deviceSn = null;
	String boxName;
	String lastInput = null;
	String ssid = null;
	String password = null;

	/**
	 * Fires on each connectivity change while the activity lives, so currentSsid can change during
	 * a running ConfigTask; showResult compares against that value.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				NetConfigActivity.this.refreshSsid();
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		YLApplication.getInstance().addActivity(this);
		wifiHelper = new WifiHelper(this);
		httpUtils = new HttpUtils(this.getApplicationContext());
		Intent intent = getIntent();
		deviceSn = intent.getStringExtra("sn");
		boxName = intent.getStringExtra("boxname");

		initViews();

		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Registration here pairs with unregisterReceiver in onDestroy; without the pairing the
		// receiver leaks, or unregistering throws IllegalArgumentException.
		this.registerReceiver(wifiReceiver, intentFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(wifiReceiver);
	}

	public void initViews() {
		setContentView(R.layout.change_config);

		snEdit = findViewById(R.id.change_config_sn);
		snEdit.setText(deviceSn);
		ssidEdit = findViewById(R.id.ssid);
		passwordEdit = findViewById(R.id.password);

		showPasswordCheck = findViewById(R.id.wifi_show_password_check);

		saveButton = findViewById(R.id.new_device_save);
		saveButton.setOnClickListener(this);

		backButton = findViewById(R.id.button_config_back);
		backButton.setOnClickListener(this);

		activity = this;
		// setupWifiFields uses ssidEdit, passwordEdit and showPasswordCheck, so it must run after
		// the findViewById calls above.
		setupWifiFields();
	}

	private void refreshSsid() {
		currentSsid = wifiHelper.getSsid();
		// WifiHelper gives null when Wi-Fi is not connected; turning it into "" keeps the equals
		// call and setText working, and the hint toast is shown.
		if (currentSsid == null) {
			currentSsid = "";
		}
		ssidEdit.setText(currentSsid);
		if (currentSsid.equals("")) {
			Toast.makeText(this, R.string.esp_esptouch_connection_hint,
					Toast.LENGTH_LONG).show();
		}
	}

	public void setupWifiFields() {
		currentSsid = wifiHelper.getSsid();
		if (currentSsid == null) {
			currentSsid = "";
		}
		ssidEdit.setText(currentSsid);
		if (currentSsid.equals("")) {
			Toast.makeText(this, R.string.esp_esptouch_connection_hint,
					Toast.LENGTH_LONG).show();
		}
		showPasswordCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the password as plain text; unchecked masks it again.
						if (isChecked) {
							passwordEdit
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							passwordEdit
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});
	}

	@Override
	public void onClick(View v) {

		if (v == saveButton) {
			ssid = ssidEdit.getText().toString();
			password = passwordEdit.getText().toString();

			// currentSsid now holds what the user typed, which may differ from the phone's actual
			// network; showResult later compares against this value.
			currentSsid = ssid;
			String bssid = null;

			if (TextUtils.isEmpty(currentSsid)) {
				Toast.makeText(this, R.string.esp_esptouch_connection_hint,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The BSSID comes from the live connection, not from the typed SSID, so null means
			// Wi-Fi is not connected and no task is started.
			bssid = wifiHelper.getBssid();
			if (bssid == null) {
				Toast.makeText(this,
						getString(R.string.esp_esptouch_cannot_find_ap_hing, ssid),
						Toast.LENGTH_LONG).show();
				return;
			}
			new ConfigTask(this, ssid, bssid,
					password, false).execute();

		}

		if (v == backButton) {
			// Removing this activity from the application's list before finishing keeps the list
			// from holding a finished activity.
			YLApplication.getInstance().removeActivity(this);
			NetConfigActivity.this.finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same as the back button: it removes this activity from the list
		// and finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			YLApplication.getInstance().removeActivity(this);
			NetConfigActivity.this.finish();
		}

		return false;
	}

	/**
	 * Runs espTask.executeForResult() off the UI thread behind a progress dialog. The constructor
	 * also reassigns the outer activity field that the dialog and toasts use.
	 */
	private class ConfigTask extends AsyncTask<String, Void, IEsptouchResult>
			implements DialogInterface.OnCancelListener {

		private final String ssid;
		private ProgressDialog progressDialog;
		private EsptouchTask espTask;

		public ConfigTask(Activity activity, String ssid,
				String bssid, String pwd, boolean hidden) {
			NetConfigActivity.this.activity = activity;
			this.ssid = ssid;
			// The EsptouchTask is built here on the UI thread, but it runs only later in
			// doInBackground.
			espTask = new EsptouchTask(ssid, bssid, pwd,
					hidden, NetConfigActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog
					.setMessage(getString(R.string.esp_esptouch_configure_message,
							ssid));
			// Touching outside does not close the dialog. Only back cancels it, which goes through
			// onCancel and espTask.interrupt().
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}

		@Override
		protected IEsptouchResult doInBackground(String... params) {
			// Runs on the AsyncTask worker thread, so the long configuration call stays off the UI
			// thread.
			return executeConfig(params);
		}

		@Override
		protected void onPostExecute(IEsptouchResult result) {
			showResult(result);
		}

		protected IEsptouchResult executeConfig(String[] params) {
			return espTask.executeForResult();
		}

		protected void showResult(IEsptouchResult result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			int messageId = 0;
			boolean is_suc = false;
			if (result.isSuc()) {
				messageId = R.string.esp_esptouch_result_suc;
				is_suc = true;
			} else {
				if (result.isCancelled()) {
					messageId = R.string.esp_esptouch_result_cancel;
				} else {
					// currentSsid still equals ssid only if no connectivity broadcast changed it
					// during the run. For example, the user typed "Lab", the phone then moved to
					// "Home", refreshSsid set currentSsid to "Home", and the second message is
					// shown.
					messageId = currentSsid.equals(ssid) ? R.string.esp_esptouch_result_failed
							: R.string.esp_esptouch_result_over;
				}
			}
			Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
			// Only success leaves this screen; after a cancel or a failure the user stays here and
			// can retry.
			if (is_suc) {
				Intent intent = new Intent();
				intent.setClass(NetConfigActivity.this, DeviceActivity.class);
				intent.putExtra("sn", NetConfigActivity.this.deviceSn);
				intent.putExtra("boxname", NetConfigActivity.this.boxName);
				NetConfigActivity.this.startActivity(intent);
				YLApplication.getInstance().removeActivity(
						NetConfigActivity.this);
				NetConfigActivity.this.finish();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (espTask != null) {
				// The cancel toast appears right away; showResult still runs once doInBackground
				// returns, because the AsyncTask itself is not cancelled.
				espTask.interrupt();
				Toast.makeText(activity, R.string.esp_esptouch_result_cancel,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Edits one box, identified by the "sn" and "boxname" extras: it renames the box and, for roles
 * other than "slave", changes a locally stored unlock password. Save checks, in order, for
 * forbidden characters in the name, a matching old password when either password field is filled,
 * forbidden characters in the new password, and a matching confirmation. It then writes the
 * trimmed new password to PrefsUtil under sn + "_unlockpassword". It also sets the new ItemTitle
 * on the matching entry of the user's JSON view list and sends "linkupdate" through HttpUtils in
 * an AsyncTask. Save, the back button and the back key all start a new DeviceActivity with sn and
 * name, then finish this screen.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

public class BoxSettingActivity extends Activity{

	EditText boxNameEdit;
	TextView titleView;
	EditText originalPasswordEdit;
	EditText confirmPasswordEdit;
	EditText newPasswordEdit;
	LinearLayout oldPasswordLayout;
	LinearLayout newPasswordLayout;
	LinearLayout confirmPasswordLayout;
	
	String boxSn;
	String boxName;
	String userRole;

	HttpUtils httpUtils;

	/**
	 * True between onStart and onStop, and false again on onDestroy.
	 */
	boolean isVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YLApplication.getInstance().addActivity(this);

		httpUtils = new HttpUtils(getApplicationContext());

		Intent intent = getIntent();
		boxSn = intent.getStringExtra("sn");
		// Both extras are required, because initView calls boxName.length() and uses boxSn to
		// build preference keys.
		boxName = intent.getStringExtra("boxname");

		initView();
	}

	@Override
	protected void onDestroy() {
		isVisible = false;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		isVisible = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isVisible = false;
		super.onStop();
	}

	public void initView() {

		setContentView(R.layout.change_setting);

		// The role is read from the preference sn + "_authorization" and compared with equals, so
		// it must be non-null.
		userRole = PrefsUtil
				.getPreference(boxSn + "_authorization");

		oldPasswordLayout = findViewById(R.id.ll_old_pw);
		newPasswordLayout = findViewById(R.id.ll_new_pw);
		confirmPasswordLayout = findViewById(R.id.ll_new_pw_confirm);
		titleView = findViewById(R.id.boxset_title);
		titleView.setText(boxName + "-" + getResources().getString(R.string.set_button_name));

		boxNameEdit = findViewById(R.id.new_box_name);
		originalPasswordEdit = findViewById(R.id.original_password);
		newPasswordEdit = findViewById(R.id.new_password);
		confirmPasswordEdit = findViewById(R.id.new_confirm_password);
		Button backButton = findViewById(R.id.name_back);
		Button actionButton = findViewById(R.id.new_name_save);

		boxNameEdit.setText(boxName);
		boxNameEdit.setSelection(boxName.length());

		// The slave role hides the three password rows, but their fields are still validated while
		// they stay empty.
		if (userRole.equals("slave")) {
			oldPasswordLayout.setVisibility(View.GONE);
			newPasswordLayout.setVisibility(View.GONE);
			confirmPasswordLayout.setVisibility(View.GONE);
		}

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new DeviceActivity with the current boxName instead of returning to an
				// earlier instance.
				Intent intent = new Intent();
				intent.setClass(BoxSettingActivity.this,
						DeviceActivity.class);
				intent.putExtra("sn", boxSn);
				intent.putExtra("boxname", boxName);
				BoxSettingActivity.this.startActivity(intent);

				YLApplication.getInstance().removeActivity(BoxSettingActivity.this);

				BoxSettingActivity.this.finish();
			}
		});

		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records whether anything was saved, which decides between the all_empty toast
				// and the success path.
				Boolean bChanged = false;

				boxNameEdit.clearFocus();
				newPasswordEdit.clearFocus();
				confirmPasswordEdit.clearFocus();
				originalPasswordEdit.clearFocus();

				// The forbidden characters are colon, space, comma, double quote and single quote.
				// The untrimmed text is checked, so a name such as "Box 1" is rejected for its
				// space.
				if (boxNameEdit.getText().toString().contains(":")
						|| boxNameEdit.getText().toString().contains(" ")
						|| boxNameEdit.getText().toString().contains(",")
						|| boxNameEdit.getText().toString().contains("\"")
						|| boxNameEdit.getText().toString().contains("\'")) {
					Toast.makeText(BoxSettingActivity.this,
							R.string.string_requirement,
							Toast.LENGTH_SHORT).show();
				} else if ((!originalPasswordEdit.getText().toString()
						.equals("") || !newPasswordEdit.getText().toString().trim()
						.equals(""))
						&& !originalPasswordEdit.getText().toString()
								.equals(PrefsUtil.getPreference(boxSn
										+ "_unlockpassword"))) {
					Toast.makeText(BoxSettingActivity.this,
							R.string.password_incorrect,
							Toast.LENGTH_SHORT).show();
				} else if (newPasswordEdit.getText().toString()
						.contains(":")
						|| newPasswordEdit.getText().toString().contains(" ")
						|| newPasswordEdit.getText().toString().contains(",")
						|| newPasswordEdit.getText().toString()
								.contains("\"")
						|| newPasswordEdit.getText().toString()
								.contains("\'")) {
					Toast.makeText(BoxSettingActivity.this,
							R.string.string_requirement,
							Toast.LENGTH_SHORT).show();
				} else if (!newPasswordEdit.getText().toString().trim()
						.equals("")
						&& !confirmPasswordEdit.getText().toString()
								.equals(newPasswordEdit.getText().toString())) {
					Toast.makeText(BoxSettingActivity.this,
							R.string.passwordConfirm,
							Toast.LENGTH_SHORT).show();
				} else {

					if (!newPasswordEdit.getText().toString().trim().equals("")) {
						PrefsUtil.savePreference(boxSn
								+ "_unlockpassword", newPasswordEdit
								.getText().toString().trim());

						bChanged = true;
					}
					// Any non-blank name marks a change, even one identical to the current name or
					// one that matches no list entry.
					if (!boxNameEdit.getText().toString().trim().equals("")) {
						bChanged = true;
						// The list is stored under the stored username + "_viewlist" as a JSON
						// array of objects; ItemText holds a box's sn and ItemTitle its display
						// name.
						String viewListString = PrefsUtil.getPreference(PrefsUtil.getPreference("username")
								+ "_viewlist");
						// An empty list updates nothing and sends no network command, yet the save
						// still counts as changed.
						if (viewListString.equals("")) {
						} else {

							try {
								JSONArray viewListArray = new JSONArray(
										viewListString);
								int iViewCount = viewListArray
										.length();
								for (int i = 0; i < iViewCount; i++) {
									// Only the first entry whose ItemText equals the sn is renamed
									// and sent to the server, because of the break.
									if (boxSn.equals(viewListArray
											.getJSONObject(i)
											.getString("ItemText"))) {
										viewListArray
												.getJSONObject(i)
												.put("ItemTitle",
														boxNameEdit
																.getText()
																.toString());
										boxName = boxNameEdit.getText()
												.toString();
										new UpdateBoxNameTask().execute(boxSn,
												boxName);
										break;
									}
								}
								// The whole array is written back even when no entry matched.
								PrefsUtil.savePreference(
										PrefsUtil.getPreference("username")
												+ "_viewlist",
										viewListArray.toString());
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(BoxSettingActivity.this,
										R.string.setting_failed,
										Toast.LENGTH_SHORT).show();
								return;
							}
							
						}

					}
					
					if (bChanged == false) {
						Toast.makeText(BoxSettingActivity.this,
								R.string.all_empty,
								Toast.LENGTH_SHORT).show();
					} else {
						
						// setting_su is formatted with boxName, which holds the new name only if a
						// list entry matched.
						Toast.makeText(BoxSettingActivity.this,
								getString(R.string.setting_su, boxName),
								Toast.LENGTH_SHORT).show();

						Intent intent = new Intent();
						intent.setClass(BoxSettingActivity.this,
								DeviceActivity.class);
						intent.putExtra("sn", boxSn);
						intent.putExtra("boxname", boxName);
						BoxSettingActivity.this.startActivity(intent);

						YLApplication.getInstance().removeActivity(BoxSettingActivity.this);

						BoxSettingActivity.this.finish();
					}
				}
			}

		});
	}

	/**
	 * Sends runCommand("linkupdate", sn, name) off the main thread and passes the Boolean to
	 * onUpdateResult on the main thread, where it is not acted on.
	 */
	private class UpdateBoxNameTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return updateBoxName(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onUpdateResult(result);
		}

		protected Boolean updateBoxName(String... params) {

			return httpUtils.runCommand("linkupdate", params);
		}

		protected void onUpdateResult(Boolean result) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key does the same as the back button, and every key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(
					BoxSettingActivity.this,
					DeviceActivity.class);
			intent.putExtra("sn", boxSn);
			intent.putExtra("boxname", boxName);
			BoxSettingActivity.this
					.startActivity(intent);

			YLApplication.getInstance().removeActivity(BoxSettingActivity.this);

			BoxSettingActivity.this.finish();
		}

		return false;
	}
}

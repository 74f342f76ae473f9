/*
 * Shows one device, named by the "sn" and "boxname" intent extras, and wires up its buttons for
 * unlocking, the log, settings and sharing an authorization code as a QR image. Two per-device
 * preferences, both keyed by sn plus a suffix, decide the user's role and whether the device type
 * has a switch, and either can disable the unlock button. Unlocking first asks for a password
 * stored in the app, or has one set on first use. UnlockTask then sends the command and polls for
 * confirmation in the background. On success the button shows key_on, and a timer thread posts
 * message 1 to uiHandler six seconds later to restore key_off.
 */
package com.yl.ylapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.yl.qr_codescan.QrCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceActivity extends Activity {

	/**
	 * Role read from the sn_authorization preference: "slave" hides the share button and disables
	 * unlocking, and an empty value is saved as "master".
	 */
	String authorization;
	String sn;
	String boxName;
	Button backButton;
	Button opButton;
	Button logButton;
	Button settingButton;
	Button authButton;
	TextView titleView;
	TextView noticeView;
	AlertDialog dialog;
	QrDialog qrDialog;
	boolean started=false;
	String originalTitle=null;
	HttpUtils httpUtils;

	/**
	 * Runs the unlock command while a cancelable progress dialog is shown, and cancelling the
	 * dialog cancels the task. Execute it with two strings: the command name and the device sn.
	 */
	class UnlockTask extends AsyncTask implements DialogInterface.OnCancelListener
	{
		private ProgressDialog progressDialog;
		private Activity activity;

		public UnlockTask(Activity activity)
		{
			this.activity = activity;
		}

		protected void onPreExecute ()
		{
            // Touching outside the dialog does not dismiss it. A cancel through the dialog reaches
            // onCancel below and stops the task.
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(getResources().getString(R.string.unlocking));
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
            
		}

	    /**
	     * Sends params[0] with params[1] as its argument. Only if that is accepted does it poll
	     * "unlock_confirm" every 3 seconds, up to 60 times (about three minutes). Polling
	     * continues while the error contains "no feedback" or "operation waiting", and stops on
	     * success or on any other error, returning the last result. Example: the first poll fails
	     * with "no feedback" and the second succeeds, giving true after about 6 seconds.
	     */
	    protected Boolean unlockDevice(String... params) {
			boolean ret = httpUtils.runCommand(params[0], new String[]{params[1]});
			Log.w("test", params[1]);
			if(ret){
				for(int i=0; i<60; i++)
				{
					// cancel(true) interrupts the sleep, whose exception is only printed, so one
					// more confirm request can run before this check ends the loop.
					if(isCancelled())
						return false;
					try {
						Thread.sleep(3000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					ret = httpUtils.runCommand("unlock_confirm", new String[]{params[1]});
					if(ret || !httpUtils.errorMsg.contains("no feedback")) {
						if(!ret && httpUtils.errorMsg.contains("operation waiting")) {
							continue;
						}
						break;
					}
				}
			}
			return ret;

	    }
	    
	    /**
	     * Runs on the UI thread through onPostExecute. On failure it shows httpUtils.errorMsg left
	     * by the last request.
	     */
	    protected void onUnlockResult(Boolean result) {
	    	if(progressDialog!=null)
	        	progressDialog.dismiss();
	    	if(result)
	    	{
	    		DeviceActivity.this.opButton = DeviceActivity.this.findViewById(R.id.device_op);
	    		DeviceActivity.this.opButton.setBackgroundResource(R.drawable.key_on);  
	    		//在子线程启动定时器
	    		new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(6000);
							Message msg = new Message();
							msg.what = 1;
							uiHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
	    	}
	    	else
	    	{
	    		Toast.makeText(activity, httpUtils.errorMsg, Toast.LENGTH_LONG).show();
	    	}
	    	super.onPostExecute(result);
	    }
	    
	    protected void onProgress(Integer... values)
	    {
	    	super.onProgressUpdate(values);
	    }

	    /**
	     * The raw AsyncTask hands over Object[]. The cast to String[] works because execute is
	     * given a String[], which Java passes as the varargs array itself.
	     */
	    @Override
		protected Object doInBackground(Object... params) {
			return this.unlockDevice((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onUnlockResult((Boolean)result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			this.onProgress((Integer[])values);
		}

		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so after this no result toast or
		 * key_on image follows.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			if(this.activity!=null)
				Toast.makeText(activity, R.string.cancel_unlock, Toast.LENGTH_LONG).show();
			this.cancel(true);
		}
}
	
	/**
	 * Builds the authorization code in the background and passes it to onResult on the UI thread.
	 * Callers override onResult, which does nothing here. The params are type, sn, username and a
	 * local timestamp, in that order.
	 */
	private class AuthCodeTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			return buildAuthCode((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			onResult((String) result);
		}
		String type;
		String sn;
		String username;
		String time;
		protected String buildAuthCode(String... params){
			type = params[0];
			sn = params[1];
			username = params[2];
			time = params[3];
			// Each field goes through the native desencrypt with the same fixed key string.
			String type_encrypt = desencrypt("obPL2aF5dhk=", type);
			String sn_encrypt = desencrypt("obPL2aF5dhk=", sn);
			String username_encrypt = desencrypt("obPL2aF5dhk=", username);
			// All four params are sent with the "timeinfo" query. The reply replaces the local
			// timestamp unless it is the string "false", in which case the caller's local time is
			// kept and a network error toast is posted.
			String res = httpUtils.query("timeinfo", params);
			if(!res.equals("false"))
			{
				time = res;
			}
			else {
				//Toast只能在主线程显示
				DeviceActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DeviceActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			String time_encrypt = desencrypt("obPL2aF5dhk=", time);
			// Four encoded parts joined by "-" in a fixed order: type, sn, username, time.
			String authcode = type_encrypt + "-" + sn_encrypt + "-" + username_encrypt + "-" + time_encrypt;
			return authcode;
		}
		protected void onResult(String authcode) {
		}
	}


	//native函数，将授权码各字段加密编码
	public native String desencrypt(String key,String data);
	
	/**
	 * Created with the activity on the main thread, so messages sent from the timer thread are
	 * handled on the UI thread. Only what=1 has an effect.
	 */
	@SuppressLint("HandlerLeak")
	final Handler uiHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				opButton.setBackgroundResource(R.drawable.key_off);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * sn and boxName must be read before setupViews, which builds its preference keys from sn and
	 * shows boxName as the title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YLApplication.getInstance().addActivity(this);
		httpUtils = new HttpUtils(this.getApplicationContext());
		//初始化界面
        Intent intent = getIntent();
		sn = intent.getStringExtra("sn");
		boxName = intent.getStringExtra("boxname");
		setupViews();
	}
	
	@Override
	protected void onDestroy() {
		started=false;
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		started=true;
		super.onStart();
	}
	@Override
	protected void onStop() {
		started=false;
		super.onStop();
	}
	public void setupViews()
	{
		setContentView(R.layout.device);
		backButton = findViewById(R.id.device_back);
		opButton = findViewById(R.id.device_op);
		logButton = findViewById(R.id.dev_log);
		settingButton = findViewById(R.id.dev_changesetting);
		authButton = findViewById(R.id.accredit_device);
		titleView = findViewById(R.id.device_title);
		noticeView = findViewById(R.id.device_notice);
		originalTitle = titleView.getText().toString();
		titleView.setText(boxName);

		// An empty role means none has been stored yet, so a device seen for the first time gets
		// full controls as "master".
		authorization = PrefsUtil.getPreference(sn + "_authorization");
		if(authorization.equals("")){
			authorization = "master";
			PrefsUtil.savePreference(sn + "_authorization", authorization);
		}
		//判断是否授权，slave授权不能分享授权码
		if(authorization.equals("slave"))
		{
			// Neither check below ever re-enables the button, so either a slave role or a type
			// without a switch leaves it disabled.
			authButton.setVisibility(View.GONE);
			noticeView.setText("");
			opButton.setEnabled(false);
			opButton.setBackgroundResource(R.drawable.key_disabled);
		}
		//判断设备型号，型号低字节不为1时没有开关
		String device_type = PrefsUtil.getPreference(sn + "_dev_type");
		if(!device_type.equals("")){
			// Strips a leading 0x or 0X, parses the rest as hex and keeps the low byte. For
			// example "0x0201" gives 0x201 and then 0x01, so the switch stays enabled, while
			// "0x0102" gives 0x02 and disables it. A value that is not hex makes parseInt throw.
			device_type = device_type.replaceAll("^0[x|X]", "");
			int type_int = Integer.parseInt(device_type, 16);
			type_int = type_int&0xff;
			if(type_int!=1){
				noticeView.setText("");
				opButton.setEnabled(false);
				opButton.setBackgroundResource(R.drawable.key_disabled);
			}
		}
		//点击事件等处理 
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves the application's activity list before finishing, undoing the
				// registration made in onCreate.
				YLApplication.getInstance().removeActivity(DeviceActivity.this);
				DeviceActivity.this.finish();
			}
		});
		//开关点击事件，首次需设置开关密码，之后输入本APP保存的开关密码
		opButton.setOnClickListener(new View.OnClickListener() {
			LayoutInflater inflater;
			EditText passwordEdit1;
			EditText passwordEdit2;
			EditText inputPwdEditText;
			TextView authtitleView;
			TextView problemView;
			TextView problemAuthView;
			Button btn_confirm;
			Button btn_cancel;
			Button btn_auth_confirm;
			Button btn_auth_cancel;
			
			// Each click inflates both dialog layouts afresh and rebinds every field and listener,
			// then shows only one of them. That is the set-password layout if no unlock password
			// is stored for this sn, otherwise the enter-password layout. The shared dialog field
			// holds whichever one was shown, for the buttons to dismiss or cancel.
			@Override
			public void onClick(View v) {
				//初始化布局文件到dialog中
				inflater = (LayoutInflater)DeviceActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				View passwordLayout = inflater.inflate(R.layout.password_dialog, 
						findViewById(R.id.root));
				View problemLayout = inflater.inflate(R.layout.auth_dialog, 
						findViewById(R.id.root));
				authtitleView = problemLayout.findViewById(R.id.TextView_authtitle);
				passwordEdit1 = passwordLayout.findViewById(R.id.EditText_Pwd1);
				passwordEdit2 = passwordLayout.findViewById(R.id.EditText_Pwd2);
				inputPwdEditText = problemLayout.findViewById(R.id.EditText_Pwd3);
				problemView = passwordLayout.findViewById(R.id.TextView_PwdProblem);
				problemAuthView = problemLayout.findViewById(R.id.TextView_PwdProblem);
				
				btn_confirm = passwordLayout.findViewById(R.id.btn_password_confirm);
				btn_cancel = passwordLayout.findViewById(R.id.btn_password_cancel);
				btn_auth_confirm = problemLayout.findViewById(R.id.btn_auth_confirm);
				btn_auth_cancel = problemLayout.findViewById(R.id.btn_auth_cancel);
				
				btn_confirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passwordEdit1.getWindowToken(),0); 
						imm.hideSoftInputFromWindow(passwordEdit2.getWindowToken(),0);
						// Only matching entries save the password and start unlocking; a mismatch
						// leaves the dialog open. Two empty fields also match and save "", so the
						// next click shows the set-password dialog again.
						if(passwordEdit1.getText().toString().equals(passwordEdit2.getText().toString())){
							PrefsUtil.savePreference(sn + "_unlockpassword", passwordEdit1.getText().toString());
							try
							{
								// "unlock" and the sn become params[0] and params[1] in
								// unlockDevice.
								new UnlockTask(DeviceActivity.this).execute(new String[]{"unlock", sn});
							} 
							catch (Throwable e) 
							{
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					}
				});

				btn_auth_confirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(inputPwdEditText.getWindowToken(),0); 
						String pre_unlock = PrefsUtil.getPreference(sn + "_unlockpassword");
						// A wrong entry clears the field and shows a message, keeping the dialog
						// open for another try.
						if(inputPwdEditText.getText().toString().equals(pre_unlock)){
							try
							{
								new UnlockTask(DeviceActivity.this).execute(new String[]{"unlock", sn});
							} 
							catch (Throwable e) 
							{
								e.printStackTrace();
							}
							dialog.dismiss();
						}
						else{
							inputPwdEditText.setText("");
							problemAuthView.setText(getResources().getString(R.string.password_incorrect));
						}
					}
				});


				
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				btn_auth_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				
				passwordEdit2.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Sets the mismatch hint whenever the two fields differ after an edit;
						// this watcher does not clear it.
						if(!passwordEdit1.getText().toString().equals(passwordEdit2.getText().toString()))
							problemView.setText(getResources().getString(R.string.confirmPassword));
					}
				});
				
				
				//设定开关密码
				if(PrefsUtil.getPreference(sn + "_unlockpassword").equals(""))
				{
					dialog = new AlertDialog.Builder(DeviceActivity.this).create();
					dialog.setTitle(getResources().getString(R.string.set_unlock_password));

					dialog.setView(passwordLayout);
					dialog.show();
					Window window = dialog.getWindow();
					// Sizes the dialog to 90% of the display width and 70% of its height, e.g.
					// 1080×1920 gives 972×1344.
					double px = getWindowManager().getDefaultDisplay().getWidth()*0.9;
					double py = getWindowManager().getDefaultDisplay().getHeight()*0.7;
					window.setLayout((int)px, (int)py);
				}else{
					dialog = new AlertDialog.Builder(DeviceActivity.this).create();
					authtitleView.setText(getResources().getString(R.string.inputUnlockword));
					// The enter-password layout is set with zero spacing and keeps the default
					// dialog size.
					dialog.setView(problemLayout, 0, 0, 0, 0);
					dialog.show();
				}
			}
		});
		//查看开关的日志
		logButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("sn", sn);
				intent.putExtra("boxname", boxName);
				intent.setClass(DeviceActivity.this, LogActivity.class);
				startActivity(intent);
			}
		});
		//跳转至设置界面
		settingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceActivity.this, BoxSettingActivity.class);
				intent.putExtra("sn", sn);
				intent.putExtra("boxname", boxName);
				startActivity(intent);
				// Finishes this screen after starting settings, so going back from there does not
				// return here.
				DeviceActivity.this.finish();
			}
		});
		//授权
		authButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The local time is only a fallback, replaced by the server time when the query
				// succeeds.
				String date = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date());
				new AuthCodeTask() {
					@Override
					protected void onResult(String auth_num) {
						try {
							//授权码转换bitmap二维码
				    		Bitmap qrBitmap = QrCodeUtils.encodeToBitmap(auth_num, 300);
							BitmapDrawable qrDrawable = new BitmapDrawable(qrBitmap);
							qrDialog = new QrDialog.Builder(DeviceActivity.this).setQrImage(qrDrawable).setMode(authorization)
									.setOkListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											qrDialog.dismiss();
										}
									}).create();
							qrDialog.show();
						} catch (WriterException e) {
							e.printStackTrace();
						}
					}
				}.execute(new String[]{"v1",sn,PrefsUtil.getPreference("username"),date});
			}
		});
	}

	/**
	 * For the back key it leaves the application's list and then finishes. It returns false for
	 * every key, reporting none as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			YLApplication.getInstance().removeActivity(this);
			finish();
		}
		return false;
	}

}

/*
 * Login and registration screen. Each button checks that both fields are non-empty and runs a
 * background task that calls httpUtils.runCommand. The credentials array holds the command name at
 * index 0, then the username and password, and each task passes elements 1 and 2 as the command's
 * arguments. A successful login saves the fields and an autologin flag to preferences, sets the
 * push alias, opens SmartwifiActivity and finishes. On a later launch onCreate refills the fields
 * from those preferences and logs in at once, and a successful registration only shows the
 * server's message.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

public class LoginActivity extends Activity {

    EditText usernameEdit, passwordEdit;
    Button loginButton, registerButton;
    CheckBox showPasswordBox;
    HttpUtils httpUtils;
    String username, password;
    /**
     * Rebuilt on each attempt as {command, username, password}.
     */
    String[] credentials = null;
    /**
     * Required by setAliasAndTags; the result it reports is ignored.
     */
    private final TagAliasCallback pushCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        usernameEdit = findViewById(R.id.et_username);
        passwordEdit = findViewById(R.id.et_password);
        showPasswordBox = findViewById(R.id.cb_show_user_password);
        loginButton = findViewById(R.id.btn_user_login);
        registerButton = findViewById(R.id.btn_user_register);
        httpUtils = new HttpUtils(getApplicationContext());

        loginButton.setOnClickListener(new LoginClickListener());
        registerButton.setOnClickListener(new RegisterClickListener());
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Prefills the fields with the values the last successful login saved.
        usernameEdit.setText(PrefsUtil.getPreference("username"));
        passwordEdit.setText(PrefsUtil.getPreference("password"));
        // "true" is written only by a successful login, so auto-login starts only after one has
        // happened.
        if (PrefsUtil.getPreference("autologin").equals("true")) {
            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (username.equals("") || password.equals("")) {
                Toast.makeText(getApplicationContext(), "用户名/密码不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                // Built the same way as in LoginClickListener, so the automatic login sends the
                // same command and arguments.
                credentials = new String[3];
                credentials[0] = "login";
                credentials[1] = username;
                credentials[2] = password;
                new LoginTask(LoginActivity.this).execute(credentials);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared by both dialog buttons; only the positive button finishes the activity, and the
     * negative one just closes the dialog.
     */
    DialogInterface.OnClickListener ExitListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //指定按钮对应的事件，在此为若选中“确定”按钮所作的操作
                LoginActivity.this.finish();
            }
        }
    };

    // 重写键盘实现函数，back键触发
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of leaving the screen at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕获back键按下事件

            AlertDialog exitDialog = new AlertDialog.Builder(this).create();// 创建Builder对话框
            exitDialog.setTitle("提示"); // 设置对话框的标题
            exitDialog.setMessage("是否退出?");// 设置对话框的内容
            // 设置对话框的按钮
            exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", ExitListener);

            exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", ExitListener);

            exitDialog.show();// 显示对话框

        }
        // Returns false for every key without calling the superclass.
        return false;
    }

    class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Leading and trailing whitespace is trimmed before the empty check and before
            // sending.
            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (username.equals("") || password.equals("")) {
                Toast.makeText(getApplicationContext(), "用户名/密码不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                credentials = new String[3];
                credentials[0] = "login";
                credentials[1] = username;
                credentials[2] = password;
                new LoginTask(LoginActivity.this).execute(credentials);
            }
        }
    }

    class RegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (username.equals("") || password.equals("")) {
                Toast.makeText(getApplicationContext(), "用户名/密码不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                credentials = new String[3];
                credentials[0] = "register";
                credentials[1] = username;
                credentials[2] = password;
                new RegisterTask(LoginActivity.this).execute(credentials);
            }
        }
    }

    /**
     * Registers a new account with the entered username and password and reports the server's
     * reply.
     */
    class RegisterTask extends AsyncTask implements DialogInterface.OnCancelListener {
        private ProgressDialog progressDialog;
        private Activity context;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.register((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRegisterResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        public RegisterTask(Activity activity) {
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("注册中, 请等待...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        protected Boolean register(String... params) {
            // params[0] is "register"; the username and password follow as the command's two
            // arguments.
            if (httpUtils.runCommand(params[0], new String[]{params[1], params[2]})) {
                return true;
            } else {
                return false;
            }
        }

        protected void handleRegisterResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result) {
                // Success shows httpUtils.message and failure httpUtils.errorMsg, both kept by
                // HttpUtils from the request.
                Toast.makeText(context, httpUtils.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, httpUtils.errorMsg, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        public void onCancel(DialogInterface dialog) {
            if (context != null) {
                Toast.makeText(context, "取消注册", Toast.LENGTH_LONG).show();
            }
            this.cancel(true);
        }
    }

    /**
     * Logs in with the entered credentials and, on success, leaves for the main screen.
     */
    class LoginTask extends AsyncTask implements DialogInterface.OnCancelListener {
        private ProgressDialog progressDialog;
        private Activity context;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.login((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        public LoginTask(Activity activity) {
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("登录中, 请等待...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        protected Boolean login(String... params) {
            // params[0] is "login"; the username and password follow as the command's two
            // arguments.
            if (httpUtils.runCommand(params[0], new String[]{params[1], params[2]})) {
                return true;
            } else {
                return false;
            }
        }

        protected void handleLoginResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result) {
                // Saves the raw field text, which can differ from the trimmed values that were
                // sent.
                PrefsUtil.savePreference("username", usernameEdit.getText().toString());
                PrefsUtil.savePreference("password", passwordEdit.getText().toString());
                PrefsUtil.savePreference("autologin", "true");
                // Registers the username as the push alias; tags are passed as null.
                JPushInterface.setAliasAndTags(getApplicationContext(), usernameEdit.getText().toString(), null, pushCallback);
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, SmartwifiActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so back from SmartwifiActivity does not
                // return here.
                LoginActivity.this.finish();
            } else {
                Toast.makeText(context, httpUtils.errorMsg, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Called when back cancels the progress dialog; cancel(true) means handleLoginResult will
         * not run.
         */
        public void onCancel(DialogInterface dialog) {
            if (context != null) {
                Toast.makeText(context, "取消登录", Toast.LENGTH_LONG).show();
            }
            this.cancel(true);
        }
    }

}

/*
 * Runs the app's startup sequence: for a CN locale it first checks whether the privacy agreement
 * still has to be shown, then requests storage, location and phone-state permissions, registers
 * the device for push messages, derives a stable device username and logs in to the API with it.
 * Control passes from onStart through checkPrivacyPolicy or requestPermissions to
 * onRequestPermissionsResult and proceedAfterPermissions, which starts LoginTask; a login failure
 * can chain into RegisterTask and back into LoginTask. The username, API base URL and restart flag
 * are kept in PrefsUtil preferences, while retryAllowed and dnsFailed are shared between the
 * tasks. httpUtils is built in proceedAfterPermissions and must exist before either task runs;
 * success opens SmartwifiActivity, and repeated failure exits the app.
 */
package com.yl.ylapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LoadindActivity extends Activity {
    /**
     * Created in proceedAfterPermissions before the first LoginTask; both tasks call runCommand on
     * it and read its errorMsg after a failure.
     */
    HttpUtils httpUtils;
    /**
     * Last address produced by resolveApiHost, or null when the lookup gave nothing in time.
     */
    String resolvedIp = null;
    /**
     * Used in the stored base URL whenever the DNS lookup yields no address.
     */
    String fallbackIp = "203.0.113.10";
    /**
     * Allows exactly one automatic login retry with a freshly resolved base URL; set to true
     * before the first login attempt and cleared when the retry starts.
     */
    Boolean retryAllowed = true;
    /**
     * Set by doLogin when resolveApiHost reports failure, which stops handleLoginResult from
     * retrying.
     */
    Boolean dnsFailed = false;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own result from
     * others, which go to the superclass.
     */
    private final int requestCode = 124;

    /**
     * Passed to every JPush alias registration; the result is ignored.
     */
    private final TagAliasCallback pushCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application object so exitApp can close this screen along with the
        // others.
        YLApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_loadind);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again each time the screen comes back to the foreground, so this choice is
        // made again after the agreement screen opened by checkPrivacyPolicy is left.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            checkPrivacyPolicy();
        }else {
            requestPermissions();
        }
    }
    /**
     * Asks HMS for a push token; any non-zero return code falls back to registering the username
     * as a JPush alias, so the device ends up on one push channel or the other.
     */
    private void fetchPushToken() {
        Log.w("smartsafe", "get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                LogWriter.writeLog("get token: end" + " code=" + rtnCode);
                if (rtnCode != 0) {
                    JPushInterface.setAliasAndTags(getApplicationContext(), PrefsUtil.getPreference("username"), null, pushCallback);
                }
            }
        });
    }
    private void proceedAfterPermissions(boolean permissions_all_ok) {
        if (permissions_all_ok) {
            // Register for push: HMS on Huawei devices, JPush elsewhere
            if(Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                // The connect result is only logged; fetchPushToken is called straight after,
                // without waiting for onConnect.
                HMSAgent.connect(LoadindActivity.this, new ConnectHandler() {
                    @Override
                    public void onConnect(int rst) {
                        Log.w("LoadindActivity", "HMS connect end:" + rst);
                    }
                });
                fetchPushToken();
            }else{
                JPushInterface.setAliasAndTags(getApplicationContext(), PrefsUtil.getPreference("username"), null, pushCallback);
            }

            // On API 14/15 the app restarts itself once in a fresh process
            if((Integer.valueOf(android.os.Build.VERSION.SDK) == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Integer.valueOf(android.os.Build.VERSION.SDK) == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && !PrefsUtil.getPreference("needrestart").equals("false")) {
                // Written before the relaunch so the new process sees "false" and skips this
                // block; any other stored value triggers the restart.
                PrefsUtil.savePreference("needrestart", "false");
                final Intent intent = new Intent(this, LoadindActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Killing the current process right after startActivity leaves the new task to
                // start in a fresh process; nothing after this runs in the old one.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Reset after the check, so each later cold start on these API levels goes through the
            // one-time restart again.
            PrefsUtil.savePreference("needrestart", "true");
            PrefsUtil.savePreference("opennotice", "true");
            // Must be created before the LoginTask below, whose background work uses it.
            httpUtils = new HttpUtils(getApplicationContext());
            PrefsUtil.savePreference("nUpdate", "");

            // The username is derived only once; the "loginsaved" flag keeps later launches on the
            // stored value.
            if (PrefsUtil.getPreference("loginsaved").equals("")) {
                String serialNo = Build.SERIAL;
                String usn = "";
                // Preference order: hardware serial, else Wi-Fi MAC plus ANDROID_ID, else a random
                // UUID.
                if(serialNo != null && serialNo.length() > 0 && !serialNo.equals(Build.UNKNOWN)){
                    usn = serialNo;
                    PrefsUtil.savePreference("username", usn);
                    PrefsUtil.savePreference("loginsaved", "true");
                }
                else{
                    String wlanmac = getWifiMac();

                    if(wlanmac == null || wlanmac.length() != 12 || wlanmac.equals("020000000000") || wlanmac.equals("000000000000")) {
                        // The UUID's 36 characters minus its four dashes give a 32-character hex
                        // username, different on each derivation.
                        usn = UUID.randomUUID().toString().replaceAll("-", "").trim();
                        PrefsUtil.savePreference("username", usn);
                        PrefsUtil.savePreference("loginsaved", "true");
                    }
                    else{
                        // For example, a MAC read as "aabbccddeeff" followed directly by the
                        // device's ANDROID_ID string, with no separator.
                        usn = wlanmac + android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        PrefsUtil.savePreference("username", usn);
                        PrefsUtil.savePreference("loginsaved", "true");
                    }
                }
            }

            // Fresh state for the retry logic in handleLoginResult: one retry allowed, no DNS
            // failure seen.
            retryAllowed = true;
            dnsFailed = false;
            // The username is passed as both login arguments.
            new LoginTask().execute(PrefsUtil.getPreference("username"), PrefsUtil.getPreference("username"));
        } else {
            Toast.makeText(this, getResources().getString(R.string.perms_denied), Toast.LENGTH_SHORT).show();
            // Even with permissions denied, the Wi-Fi screen is still opened after one second and
            // this one finished.
            new Handler().postDelayed(new OpenWifiRunnable(), 1000);
        }
    }
    /**
     * Shows AuthorizationActivity after one second while the stored flag (true when never written)
     * says the agreement still needs checking; otherwise goes straight to the permission request.
     * This screen is not finished, so onStart runs again on return.
     */
    private void checkPrivacyPolicy(){
        boolean flag = true;
        SharedPreferences sharedPreferences = getSharedPreferences("checkPrivacyPolicyUserAgreement", Context.MODE_PRIVATE);
        flag = sharedPreferences.getBoolean("needCheckPrivacyPolicyUserAgreement",true);
        if(flag){
            new Handler().postDelayed(new OpenAuthRunnable(), 1000);
        }else{
            requestPermissions();
        }
    }
    /**
     * Collects the four permissions not yet granted and asks for them in one request; when all are
     * held it proceeds at once without a dialog.
     */
    private void requestPermissions(){
        List<String> perms = new ArrayList<String>();
        List<String> permsNeeded = new ArrayList<String>();
        if (!checkPermission(permsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            perms.add("READ_EXTERNAL_STORAGE");
        }
        if (!checkPermission(permsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            perms.add("WRITE_EXTERNAL_STORAGE");
        }
        if (!checkPermission(permsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            perms.add("ACCESS_COARSE_LOCATION");
        }
        if (!checkPermission(permsNeeded, Manifest.permission.READ_PHONE_STATE)) {
            perms.add("READ_PHONE_STATE");
        }
        if (permsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, permsNeeded.toArray(new String[permsNeeded.size()]),requestCode);
        }else{
            proceedAfterPermissions(true);
        }
    }
    /**
     * Adds perm to permsNeeded only when it is not granted; returns true for a granted permission,
     * otherwise whether the system would show a rationale.
     */
    private boolean checkPermission(List<String> permsNeeded, String perm) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED){
            permsNeeded.add(perm);
            return ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Each permission starts as granted so ones already held, and therefore left out of
            // the request, do not fail the check below.
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; i++) {
                // Results overwrite the defaults; for example, a request for only READ_PHONE_STATE
                // that comes back denied leaves the other three granted and this one denied, so
                // proceedAfterPermissions(false) runs.
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissions(true);
            } else {
                proceedAfterPermissions(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Resolves the API host and stores the base URL, falling back to a fixed IP
    private boolean resolveApiHost() {
        // Runs the lookup on its own thread so a slow DNS answer can be abandoned.
        DnsLookupThread dnsLookupThread = new DnsLookupThread("api.example");
        try {
            LogWriter.writeLog("DNSLookup started");
            dnsLookupThread.start();
            // The caller waits at least three seconds and at most about ten in all: a fixed sleep,
            // then up to seven more seconds for the lookup to finish.
            Thread.sleep(3000);
            dnsLookupThread.join(7000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogWriter.writeLog("DNSLookup interrupt " + e.getMessage());
        } catch (RuntimeException e) {
            LogWriter.writeLog("DNSLookup timeout " + e.getMessage());
        } finally {
            // Stops waiting on a lookup that may still be running; a result arriving later is not
            // read.
            dnsLookupThread.interrupt();
            resolvedIp = dnsLookupThread.getResolvedHostAddress();
            // Either way a base URL is stored, so the method returns true in every path.
            if (resolvedIp == null) {
                LogWriter.writeLog("DNSLookup end and IP is null");
                PrefsUtil.savePreference("baseurl", "http://" + fallbackIp + "/api/v1.5/app");
            } else {
                PrefsUtil.savePreference("baseurl", "http://" + resolvedIp + "/api/v1.5/app");
            }
        }
        return true;
    }

    /**
     * Returns the wlan0 hardware address as lowercase hex without separators, "" when the
     * interface has no address, or null when no wlan0 exists or listing fails.
     */
    private static String getWlanMacFromInterface(){
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for(NetworkInterface nif : all){
                if(nif.getName().equalsIgnoreCase("wlan0")){
                    byte[] macBytes = nif.getHardwareAddress();

                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();

                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, e.g. bytes
                        // 0x0A,0xFF give "0A:FF:"; the trailing colon is removed, then lowercasing
                        // and colon removal yield "0aff".
                        mac.append(String.format("%02X:", b));
                    }

                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }

                    return mac.toString().toLowerCase().replaceAll(":","").trim();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads the sysfs address file one byte at a time as characters and strips colons and
     * surrounding whitespace, including a trailing newline; an empty file returns "". Throws when
     * the file can't be opened or read.
     */
    private static String readMacFromSysFile() throws Exception{
        File file = new File("/sys/class/net/wlan0/address");
        FileInputStream fis = new FileInputStream(file);
        StringBuilder sb = new StringBuilder();
        int ch;
        while((ch = fis.read()) != -1){
            sb.append((char)ch);
        }
        String macFile = sb.toString();
        fis.close();
        if(macFile.length() > 0) {
            macFile = macFile.replaceAll(":","").trim();
        }
        return macFile;
    }
    /**
     * Tries three sources in turn until one gives a valid value, meaning exactly 12 characters and
     * neither of the two fixed values rejected here: the WifiManager connection info, the wlan0
     * interface, then the sysfs file. Returns the last value tried, which may still be invalid or
     * null.
     */
    private String getWifiMac() {
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddr = getWifiMacAddress(wm);
        if (macAddr == null || macAddr.length() != 12 || macAddr.equals("020000000000") || macAddr.equals("000000000000")) {
            int state = wm.getWifiState();
            // Wi-Fi is switched on only when it was neither enabled nor enabling, then given three
            // seconds before the connection info is read again.
            if(state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING){
                wm.setWifiEnabled(true);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                macAddr = getWifiMacAddress(wm);
            }
            if (macAddr == null || macAddr.length() != 12 || macAddr.equals("020000000000") || macAddr.equals("000000000000")) {
                macAddr = getWlanMacFromInterface();
                if (macAddr == null || macAddr.length() != 12 || macAddr.equals("020000000000") || macAddr.equals("000000000000")) {
                    try {
                        macAddr = readMacFromSysFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Puts Wi-Fi back on when it was enabled or enabling at the start and off otherwise;
            // this runs whenever the first read was invalid, even if nothing was toggled.
            wm.setWifiEnabled(WifiManager.WIFI_STATE_ENABLED == state || WifiManager.WIFI_STATE_ENABLING == state);
        }

        return macAddr;
    }
    /**
     * Returns the connection-info MAC with colons and outer whitespace removed, or null when no
     * info or address is available.
     */
    private static String getWifiMacAddress(WifiManager wm) {
        WifiInfo wi = wm.getConnectionInfo();
        if (null == wi || null == wi.getMacAddress()) {
            return null;
        } else {
            return wi.getMacAddress().replaceAll(":","").trim();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits the whole application, not just this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            YLApplication.getInstance().exitApp();
        }
        return false;
    }

    /**
     * Posted with a delay after a failed login or registration so the error toast is seen first.
     */
    class ExitAppRunnable implements Runnable {
        @Override
        public void run() {
            YLApplication.getInstance().exitApp();
        }
    }
    /**
     * Opens the Wi-Fi screen and finishes this one, so going back from there does not return here.
     */
    class OpenWifiRunnable implements Runnable {
        @Override
        public void run() {
            Intent i = new Intent();
            i.setClass(LoadindActivity.this, SmartwifiActivity.class);
            startActivity(i);
            LoadindActivity.this.finish();
        }
    }
    class OpenAuthRunnable implements Runnable {
        @Override
        public void run() {
            Intent i = new Intent();
            i.setClass(LoadindActivity.this, AuthorizationActivity.class);
            startActivity(i);
        }
    }
    /**
     * onPreExecute shows a network-check toast, doLogin runs off the main thread, and
     * handleLoginResult runs on the main thread and picks the next step.
     */
    class LoginTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(LoadindActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Boolean doInBackground(String... args) {
            return doLogin(args);
        }
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
        protected void onPostExecute(Boolean result) {
            handleLoginResult(result);

            super.onPostExecute(result);
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected Boolean doLogin(String... args) {
            boolean resolve_result = true;
            String baseurl = PrefsUtil.getPreference("baseurl");
            // An empty base URL, on first start or after handleLoginResult clears it for a retry,
            // forces a new DNS lookup before logging in.
            if (baseurl.equals("")) {
                resolve_result = resolveApiHost();
                if (!resolve_result) {
                    dnsFailed = true;
                }
            }
            if (resolve_result && httpUtils.runCommand("login", args)) {
                return true;
            }
            return false;
        }
        protected void handleLoginResult(Boolean success) {
            if (success) {
                new Handler().postDelayed(new OpenWifiRunnable(), 1000);
            } else {
                // This exact server message is treated as an unknown account: the device registers
                // with the username, and RegisterTask logs in again once registration succeeds.
                if (httpUtils.errorMsg.equals("用户名或密码不正确")) {
                    new RegisterTask().execute(PrefsUtil.getPreference("username"), PrefsUtil.getPreference("username"));
                    cancel(true);
                } else {
                    // Other failures get one retry with a re-resolved host; e.g. a first failure
                    // with retryAllowed true clears baseurl and starts a new LoginTask, and a
                    // second failure shows the error and exits after three seconds.
                    if (retryAllowed && !dnsFailed) {
                        retryAllowed = false;
                        PrefsUtil.savePreference("baseurl", "");
                        new LoginTask().execute(PrefsUtil.getPreference("username"), PrefsUtil.getPreference("username"));
                        cancel(true);
                    } else {
                        Toast.makeText(LoadindActivity.this, httpUtils.errorMsg + "\n       " + LoadindActivity.this.getResources().getString(R.string.exiting), Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new ExitAppRunnable(), 3000);
                    }
                }
            }
        }
    }
    /**
     * Started only after a login failure with the message checked in handleLoginResult, again with
     * the username as both arguments.
     */
    class RegisterTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(LoadindActivity.this, R.string.first_use, Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Boolean doInBackground(String... args) {
            return doRegister(args);
        }
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
        protected void onPostExecute(Boolean result) {
            handleRegisterResult(result);
            super.onPostExecute(result);
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected Boolean doRegister(String... args) {
            return httpUtils.runCommand("register", args);
        }
        protected void handleRegisterResult(Boolean success) {
            // On success login starts again; retryAllowed keeps its current value, so a retry
            // already used stays used.
            if (success) {
                new LoginTask().execute(PrefsUtil.getPreference("username"), PrefsUtil.getPreference("username"));
                cancel(true);
            } else {
                Toast.makeText(LoadindActivity.this, httpUtils.errorMsg + "\n       " + LoadindActivity.this.getResources().getString(R.string.exiting), Toast.LENGTH_SHORT).show();
                // A failed registration exits after five seconds, longer than the three-second
                // delay after a failed login.
                new Handler().postDelayed(new ExitAppRunnable(), 5000);
            }
        }
    }

    /**
     * Resolves one host name on its own thread; the thread that started it reads the result after
     * a timed join.
     */
    public class DnsLookupThread extends Thread {
        private String hostName;
        private InetAddress resolvedAddress;

        private DnsLookupThread(String hostName) {
            this.resolvedAddress = null;
            this.hostName = hostName;
        }

        public void run() {
            try {
                setResolvedAddress(InetAddress.getByName(hostName));
            } catch (UnknownHostException e) {
                resolvedAddress = null;
            }
        }

        /**
         * Setter and getter share the instance lock so the waiting thread sees the address written
         * by the lookup thread.
         */
        private synchronized void setResolvedAddress(InetAddress addr) {
            resolvedAddress = addr;
        }

        /**
         * Returns the textual address, or null when the lookup failed or has not finished.
         */
        private synchronized String getResolvedHostAddress() {
            if (resolvedAddress != null) {
                return resolvedAddress.getHostAddress();
            } else {
                return null;
            }
        }
    }
}

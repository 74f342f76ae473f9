/*
 * Sends the app's account, device-link, unlock, log and key-exchange requests to a JSON-over-HTTP
 * server through two string-keyed dispatchers. runCommand returns success as a boolean and leaves
 * any payload in public fields, while query returns a string directly. Each dispatch reloads the
 * base URL and access token from PrefsUtil, calls one private method that builds a JSON body or
 * query string, sends it through sendRequest and checks the reply for a "status" key (success) or
 * an "errcode" key (failure, with errmsg copied into errorMsg). Two-step commands (pushdeskeys
 * then pushdeskeys_confirm, unlock then unlock_confirm) pass state between steps through
 * preferences.
 */
package com.yl.ylapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Per-call results live in public instance fields, but accessToken and lastResponse are static, so
 * the token saved by one instance's login is shared by every instance in the process.
 */
public class HttpUtils {
    private String baseUrl = null;
    /**
     * Written through "this.accessToken" throughout, which still targets this single static field;
     * runCommand and query overwrite it from the "access_token" preference before every dispatch.
     */
    private static String accessToken = "";


    /**
     * Used only for resources: the locale country sent by login and updatePassword, and the error
     * strings placed in errorMsg or in synthetic replies.
     */
    private Context context;
    public HttpUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the chosen method saw a "status" key in the reply (or, for
     * getverinfo, read a version); an unknown cmd returns false without touching the network.
     */
    public boolean runCommand(String cmd, String[] args) {
        //clear cache
        this.errorMsg = null;
        this.message = null;
        this.devType = null;

        this.pendingInfo = null;
        this.vendorId = null;

        // Reloading here means a token saved by login or cleared by logout takes effect on the
        // next call without any other hand-off.
        this.baseUrl = PrefsUtil.getPreference("baseurl");
        this.accessToken = PrefsUtil.getPreference("access_token");
        boolean ret = true;
        // Each case reads args by fixed index, so args must hold at least as many entries as that
        // case uses (five for grant); a shorter array throws out of runCommand, since no case
        // catches it.
        switch (cmd) {
            case "register":
                ret = register(args[0], args[1]);
                break;
            case "login":
                ret = login(args[0], args[1]);
                break;
            case "logout":
                ret = logout();
                break;
            case "update":
                ret = updatePassword(args[0]);
                break;
            case "linkdev":
                ret = linkDevice(args[0], args[1]);
                break;
            case "linkdev2":
                ret = linkDeviceWithNickname(args[0], args[1], args[2]);
                break;
            case "linkdev3":
                ret = linkDeviceWithAppInfo(args[0], args[1], args[2]);
                break;
            case "linksync":
                ret = syncLink(args[0], args[1]);
                break;
            case "linkupdate":
                ret = updateLink(args[0], args[1]);
                break;
            case "soundupdate":
                ret = updateSound(args[0]);
                break;
            case "grant":
                ret = grantAccess(args[0], args[1], args[2], args[3], args[4]);
                break;
            case "delinkdev":
                ret = unlinkDevice(args[0], args[1]);
                break;
            case "pushdeskeys":
                ret = pushDesKeys(args[0]);
                break;
            case "pushdeskeys_confirm":
                ret = confirmDesKeys(args[0]);
                break;
            case "getlog":
                ret = fetchLog(args[0]);
                break;
            case "removelog":
                ret = removeLog(args[0], args[1], args[2]);
                break;
            case "allremovelog":
                ret = removeAllLogs(args[0], args[1]);
                break;
            case "unlock":
                ret = unlock(args[0]);
                break;
            case "unlock_confirm":
                ret = confirmUnlock(args[0]);
                break;
            case "boxinfo":
                ret = fetchBoxInfo(args[0]);
                break;
            case "vendorinfo":
                ret = fetchVendorInfo(args[0]);
                break;
            case "getverinfo":
                // fetchVersion reports failure as -1, which is turned into false here while
                // remoteVersion keeps the -1.
                this.remoteVersion = fetchVersion();
                if(this.remoteVersion == -1) ret = false;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Unlike runCommand, only errorMsg is cleared first, so message, vendorId and the other result
     * fields keep values from earlier calls.
     */
    public String query(String cmd, String[] args) {
        //clear cache
        this.errorMsg = null;

        this.baseUrl = PrefsUtil.getPreference("baseurl");
        this.accessToken = PrefsUtil.getPreference("access_token");
        String ret = null;
        switch (cmd) {
            case "boxstatus":
                ret = getBoxStatus(args[0]);
                break;
            case "timeinfo":
                ret = fetchTimeInfo();
                break;
            case "openid":
                ret = fetchWeixinOpenId(args[0]);
                break;
            // An unknown cmd returns null, which callers can tell apart from the "false" string
            // the query methods return on failure.
            default:
                break;
        }
        return ret;
    }

    /**
     * Static and overwritten by almost every request, so it holds the raw reply of the latest call
     * across all instances; fetchLog and fetchVersion read into a local instead and leave it
     * unchanged.
     */
    private static String lastResponse;
    /**
     * Result fields filled by the methods below; runCommand resets message, devType, pendingInfo,
     * vendorId and errorMsg to null before each dispatch, while remoteVersion, logoUrl, logResult
     * and deskeys keep their last values.
     */
    public int remoteVersion = -1;
    public String message = null;
    public String vendorId = null;
    public String pendingInfo = null;
    public String logoUrl = null;
    public String errorMsg = null;
    public String logResult = "";
    public String devType;

    /**
     * Builds a counter-stamped unlock command, encrypts it with the device's stored key 1 and
     * posts it; the encrypted text is kept so confirmUnlock can send the same command afterwards.
     */
    private boolean unlock(String sn) {
        String num = PrefsUtil.getPreference(sn+"_unlocknum");
        long unlocknum = 1;
        // An empty stored value starts the counter at 1; a non-empty non-numeric value makes
        // parseLong throw out of unlock, because this parse sits before the try.
        if(!num.equals("")) {
            unlocknum = Long.parseLong(num);
        }
        // Worked example: stored "5" gives unlocknum 6, which is saved, and the command carries 5
        // as "unlock+5*"; with nothing stored the first command is "unlock+1*" and 2 is saved.
        unlocknum++;
        // The counter is saved before the request, so it advances even when the send fails or the
        // server rejects the command.
        PrefsUtil.savePreference(sn+"_unlocknum", String.valueOf(unlocknum));
        boolean ret = false;
        try {
            String url = this.baseUrl +"/unlockcmd";
            String cmd = "unlock+"+String.valueOf(unlocknum-1)+"*";
            String dEnableKey = PrefsUtil.getPreference(sn+"_deskey1");
            // Key comes from the "<sn>_deskey1" preference; an empty key is still passed to the
            // native routine.
            cmd = desencrypt(dEnableKey, cmd);
            // confirmUnlock reads this global (not per-device) entry, so it must run before
            // another unlock overwrites it.
            PrefsUtil.savePreference("lastcommand", cmd);
            String params = "{\"sn\":\""+sn+"\", \"keyid\":1, \"command\":\""+cmd+"\", \"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            // The reply's "status" key alone marks success; a reply with neither "status" nor
            // "errcode" returns false and leaves errorMsg null.
            if(object.has("status")) {
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Second step after unlock: resends the encrypted command stored in "lastcommand" together
     * with the serial number so the server can confirm it.
     */
    private boolean confirmUnlock(String sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/unlockcmd/confirm";
            String cmd = PrefsUtil.getPreference("lastcommand");
            String params = "{\"sn\":\""+sn+"\", \"command\":\""+cmd+"\", \"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns "voltage-maxvolt-minvolt" on success, "delink" when the server answers errcode 401,
     * and "false" otherwise.
     */
    private String getBoxStatus(String sn) {
        String ret = "false";
        try {
            String url = this.baseUrl +"/boxstatus/"+sn+"?access_token="+this.accessToken;
            Log.w("test","getboxstatus-"+sn);
            this.lastResponse = sendRequest(url,null, "GET");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                ret = object.getString("voltage");
                // Empty limits become "0": voltage "5.8", maxvolt "" and minvolt "4.2" give
                // "5.8-0-4.2".
                if(!object.getString("maxvolt").equals("")){
                    ret+="-"+object.getString("maxvolt");
                } else {
                    ret+="-0";
                }
                if(!object.getString("minvolt").equals("")){
                    ret+="-"+object.getString("minvolt");
                } else {
                    ret+="-0";
                }
                // Saved as received, so an empty minvolt is stored as an empty string rather than
                // the "0" placed in the result.
                PrefsUtil.savePreference(sn+"_minvolt", object.getString("minvolt"));
            } else if(object.has("errcode")) {
                // A 401 gets its own return value with errorMsg cleared, so the caller can react
                // to the lost link rather than show a message.
                if(object.getInt("errcode") == 401) {
                    ret = "delink";
                    this.errorMsg = null;
                } else {
                    this.errorMsg = object.getString("errmsg");
                    // This one server message is dropped so it does not surface as an error,
                    // though the method still returns "false".
                    if(this.errorMsg.equals("status not exist")) this.errorMsg = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * On success fills vendorId and devType from the reply; getString throws if either key is
     * absent, which is caught and returns false.
     */
    private boolean fetchBoxInfo(String sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/boxinfo/"+sn+"?access_token="+this.accessToken;
            this.lastResponse = sendRequest(url,null, "GET");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.vendorId = object.getString("vendor_id");
                this.devType = object.getString("dev_type");
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Clears vendorId before the request, so vendorId is null afterwards even on success; only
     * logoUrl is filled from the reply.
     */
    private boolean fetchVendorInfo(String vendor) {
        this.vendorId = null;
        boolean ret = false;
        try {
            String url = this.baseUrl +"/vendor/"+vendor+"/info";
            this.lastResponse = sendRequest(url,null, "GET");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.logoUrl = object.getString("logourl");
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the server's "datetime" string as sent, or "false" on any failure.
     */
    private String fetchTimeInfo() {
        String ret = "false";
        try {
            String url = this.baseUrl +"/helper/timeinfo?access_token="+this.accessToken;
            this.lastResponse = sendRequest(url,null, "GET");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                ret = object.getString("datetime");
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Links a device serial number to a user account; ios_token is always sent empty and the
     * server's message is kept in message on success.
     */
    private boolean linkDevice(String username, String sn) {
        try {
            String url = this.baseUrl +"/users/linkdev";
            String params = "{\"username\":\""+username+"\",\"sn\":\""+sn+"\",\"ios_token\":\"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as linkDevice plus a nickname and the push token stored in the "huawei_push_token"
     * preference.
     */
    private boolean linkDeviceWithNickname(String username, String sn, String nickname) {
        try {
            String url = this.baseUrl +"/users/linkdev2";
            String huawei_token = PrefsUtil.getPreference("huawei_push_token");
            // URL-encodes the nickname before placing it in the JSON string, so the server
            // receives percent-encoded text (a space arrives as "+").
            nickname = URLEncoder.encode(nickname, "utf-8");
            String params = "{\"username\":\""+username+"\",\"sn\":\""+sn+"\",\"nickname\":\""+nickname+"\",\"ios_token\":\"\",\"huawei_token\":\""+huawei_token+"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Extends linkDeviceWithNickname with fixed app vendor and type fields and the app version
     * read from the "version" preference.
     */
    private boolean linkDeviceWithAppInfo(String username, String sn, String nickname) {
        String appVersion = PrefsUtil.getPreference("version");
        try {
            String url = this.baseUrl +"/users/linkdev3";
            String huawei_token = PrefsUtil.getPreference("huawei_push_token");
            nickname = URLEncoder.encode(nickname, "utf-8");
            String params = "{\"username\":\""+username+"\",\"sn\":\""+sn+"\",\"nickname\":\""+nickname+"\",\"ios_token\":\"\",\"huawei_token\":\""+huawei_token+"\",\"appvendor\":\"examplelock\",\"apptype\":\"android\",\"appversion\":\""+appVersion+"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the serial numbers the app knows locally so the server can reconcile the account's
     * links.
     */
    private boolean syncLink(String username, String local_sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/users/linksync";
            String huawei_token = PrefsUtil.getPreference("huawei_push_token");
            // local_sn is placed between brackets unquoted, so it must already be comma-separated
            // JSON values: "\"A1\",\"B2\"" becomes ["A1","B2"].
            String params = "{\"username\":\""+username+"\",\"local_sn\":["+local_sn+"],\"ios_token\":\"\",\"huawei_token\":\""+huawei_token+"\",\"access_token\":\""+this.accessToken+"\"}";
            Log.w("test","sync-"+local_sn);
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                ret =true;
                this.message = object.getString("message");
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The only method here that sets a default error text when an exception is caught, so
            // a failed sync always carries a message.
            this.errorMsg = context.getResources().getString(R.string.default_err_msg);
        }
        return ret;
    }

    /**
     * Renames an existing link; the nickname is URL-encoded as in the link methods.
     */
    private boolean updateLink(String sn, String nickname) {
        try {
            String url = this.baseUrl +"/users/linkupdate";
            nickname = URLEncoder.encode(nickname, "utf-8");
            String params = "{\"sn\":\""+sn+"\",\"nickname\":\""+nickname+"\",\"ios_token\":\"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts to the same "/users/update" endpoint as updatePassword, sending only the sound
     * setting.
     */
    private boolean updateSound(String sound) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/users/update";
            String params = "{\"sound\":\""+sound+"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Grants another user access to a device, passing who granted it (fromUser, fromIos) along
     * with the fields sent by linkDeviceWithAppInfo.
     */
    private boolean grantAccess(String username, String sn, String nickname, String fromUser, String fromIos) {
        String appVersion = PrefsUtil.getPreference("version");
        try {
            String url = this.baseUrl +"/users/grant";
            String huawei_token = PrefsUtil.getPreference("huawei_push_token");
            nickname = URLEncoder.encode(nickname, "utf-8");
            String params = "{\"username\":\""+username+"\",\"sn\":\""+sn+"\",\"nickname\":\""+nickname+"\",\"ios_token\":\"\",\"huawei_token\":\""+huawei_token+"\",\"fromuser\":\""+fromUser+"\",\"fromios\":\""+fromIos+"\",\"appvendor\":\"examplelock\",\"apptype\":\"android\",\"appversion\":\""+appVersion+"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes a user's link to a device; the request body has the same shape as linkDevice's.
     */
    private boolean unlinkDevice(String username, String sn) {
        try {
            String url = this.baseUrl +"/users/delinkdev";
            String params = "{\"username\":\""+username+"\",\"sn\":\""+sn+"\",\"ios_token\":\"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * JSONObject.quote escapes and quotes the credentials, so quotes or backslashes in them cannot
     * break the JSON body.
     */
    private boolean register(String username, String password) {
        try {
            String url = this.baseUrl +"/users/register";
            String params = "{\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Plain-text key pair from the last successful pushDesKeys, in key-number order (index 0 is
     * key 1); left unchanged when the upload fails.
     */
    public String[] deskeys;

    /**
     * Returns 11 characters drawn uniformly from the 62-character alphabet plus a trailing "=",
     * always 12 characters, such as "aB3dE5gH7jK=".
     */
    public String randomKey() {
        SecureRandom random = new SecureRandom();
        String key = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder output = new StringBuilder();
        for(int i=0; i<11; i++) {
            output.append(key.charAt(random.nextInt(key.length())));
        }
        output.append("=");
        return output.toString();
    }

    /**
     * Generates two fresh random keys, uploads them encrypted under the device's current key (or a
     * built-in key when none is stored), and on success exposes the plain keys in deskeys for the
     * caller.
     */
    private boolean pushDesKeys(String sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/deskeys/upload";
            String oldKey = PrefsUtil.getPreference(sn+"_deskey");
            Log.d(this.getClass().getName(), sn);
            String deskey1 = randomKey();
            String deskey2 = randomKey();
            String params;
            String deviceKey;
            // The default-key branch appends an extra "=" to each encrypted value inside the JSON,
            // unlike the stored-key branch below.
            if(oldKey.equals("")) {
                // no stored key for this device: use the built-in default key
                deviceKey = desencrypt("obPL2aF5dhk=", deskey1);
                params = "{\"sn\":\""+sn+"\",\"deskeys\":[{\"number\":1,\"deskey\":\""+deviceKey+"=\"},{\"number\":2,\"deskey\":\""+desencrypt("obPL2aF5dhk=", deskey2)+"=\"}],\"access_token\":\""+this.accessToken+"\"}";
            } else {
                deviceKey = desencrypt(oldKey, deskey1);
                params = "{\"sn\":\""+sn+"\",\"deskeys\":[{\"number\":1,\"deskey\":\""+deviceKey+"\"},{\"number\":2,\"deskey\":\""+desencrypt(oldKey, deskey2)+"\"}],\"access_token\":\""+this.accessToken+"\"}";
            }
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                // Set only after the server accepts the upload, so deskeys never holds keys the
                // server does not know.
                this.deskeys = new String[] {deskey1, deskey2};
                // The encrypted key 1 saved here is what confirmDesKeys later sends, so
                // confirmation must follow a successful push for the same serial number.
                PrefsUtil.savePreference(sn+"_desdeskey1", deviceKey);
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Second step after pushDesKeys: sends the encrypted key 1 saved under "<sn>_desdeskey1" so
     * the server can confirm the new keys.
     */
    private boolean confirmDesKeys(String sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/deskeys/confirm";
            String params = "{\"sn\":\""+sn+"\", \"deskey\":\""+PrefsUtil.getPreference(sn+"_desdeskey1")+"\", \"access_token\":\""+this.accessToken+"\"}";
            Log.d(this.getClass().getName(), sn);
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // set or update password
    private boolean updatePassword(String password) {
        // The locale country (e.g. "CN") is sent with the new password; the password is escaped
        // through JSONObject.quote.
        boolean ret = false;
        try {
            String url = this.baseUrl +"/users/update";
            String params = "{\"password\":"+JSONObject.quote(password)+",\"local\":\""+this.context.getResources().getConfiguration().locale.getCountry()+"\",\"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            Log.w("test", object.toString());
            if(object.has("status")) {
                this.message = object.getString("message");
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * On success the returned token becomes the shared access token for every later request.
     */
    private boolean login(String username, String password) {
        try {
            String url = this.baseUrl +"/users/login";
            TimeZone defaultTimeZone = TimeZone.getDefault();
            String defaultTimeZoneId = defaultTimeZone.getID();
            // Sends the device's default time-zone ID (e.g. "Asia/Shanghai") and locale country
            // along with the escaped credentials.
            String params = "{\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+",\"local\":\""+this.context.getResources().getConfiguration().locale.getCountry()+"\",\"timezone\":\""+defaultTimeZoneId+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.accessToken = object.getString("token");
                // Saving to preferences matters because runCommand and query reload the token from
                // there before each call.
                PrefsUtil.savePreference("access_token", this.accessToken);
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The token travels in the query string; success still depends on a "status" key in the reply.
     */
    private boolean logout() {
        try {
            String url = this.baseUrl +"/users/logout?access_token="+this.accessToken;
            this.lastResponse = sendRequest(url, null, "GET");
            JSONObject object = new JSONObject(this.lastResponse);
            boolean ret = false;
            if(object.has("status")) {
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            // The token is cleared whenever the reply parses, even for an errcode reply; since
            // sendRequest turns network failures into an errcode JSON, a logout while offline also
            // clears it locally.
            this.accessToken = "";
            PrefsUtil.savePreference("access_token", this.accessToken);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On success the whole raw reply is kept in logResult for the caller to parse; lastResponse is
     * not updated.
     */
    private boolean fetchLog(String sn) {
        boolean ret = false;
        try {
            String url = this.baseUrl +"/log/"+sn+"?access_token="+this.accessToken;
            // A GET ignores the body, so the empty params string has no effect.
            String response = sendRequest(url, "", "GET");
            JSONObject object = new JSONObject(response);
            if(object.has("status")) {
                this.logResult = response;
                ret = true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean removeLog(String sn, String logid, String type) {
        try {
            String url = this.baseUrl +"/log/remove";
            String params = "{\"sn\":\""+sn+"\",\"id\":\""+logid+"\",\"type\":\""+type+"\", \"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean removeAllLogs(String sn, String type) {
        try {
            String url = this.baseUrl +"/log/allremove";
            String params = "{\"sn\":\""+sn+"\",\"type\":\""+type+"\", \"access_token\":\""+this.accessToken+"\"}";
            this.lastResponse = sendRequest(url, params, "POST");
            JSONObject object = new JSONObject(this.lastResponse);
            if(object.has("status")) {
                this.message = object.getString("message");
                return true;
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Exchanges an OAuth authorization code at the Weixin access_token endpoint and returns the
     * openid, or "false" on failure.
     */
    private String fetchWeixinOpenId(String code) {
        String ret = "false";
        try {
            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID"
            +"&secret=YOUR_WEIXIN_APP_SECRET"
            +"&code="+code+"&grant_type=authorization_code";
            this.lastResponse = sendRequest(url,null,"GET");
            JSONObject object = new JSONObject(this.lastResponse);
            // This service signals success with an "access_token" key rather than "status", and
            // reports failure with errcode and errmsg like the app server.
            if(object.has("access_token")) {
                ret = object.getString("openid");
            } else if(object.has("errcode")) {
                this.errorMsg = object.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the integer "version" from a fixed update URL, or -1 on any failure.
     */
    private int fetchVersion() {
        int version = -1;
        try {
            String response = sendRequest("http://update.example:8080/update/version.json", "", "GET");
            JSONObject object = new JSONObject(response);
            // The synthetic error reply from sendRequest has no "version" key, so getInt throws
            // and a network failure also yields -1.
            version = object.getInt("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Implemented in the native library loaded by the static block; every encryption in this class
     * goes through it.
     */
    public native String desencrypt(String key, String data);

    /**
     * Never throws: on any exception it returns a synthetic {"errcode":204,...} reply carrying the
     * localized network error, so callers always take the errcode path instead of failing on the
     * parse.
     */
    private String sendRequest(String url, String params, String type) {
        HttpURLConnection connection = null;
        InputStreamReader respReader = null;
        String response;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            // Both timeouts are 3 seconds; a slower server ends in the synthetic error reply.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(3 * 1000);
            connection.setRequestMethod(type);
            // Only POST writes a body, as UTF-8 JSON; for GET and other methods params is ignored
            // and may be null.
            if(type.equals("POST")) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Charset", "utf-8");

                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.write(params.getBytes("UTF-8"));
                output.flush();
                output.close();
            }
            // For HTTP 4xx or 5xx responses getInputStream throws, so the server's own error body
            // is never read and the caller gets the synthetic errcode 204 instead.
            respReader = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(respReader);
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a multi-line reply is joined into a single line
            // before JSON parsing.
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.writeLog("communicate with sever error\n"+e.getMessage());
            // errcode 204 here stands for any local failure: bad URL, timeout, refused connection
            // or an HTTP error status.
            response = "{\"errcode\":204, \"errmsg\":\""+this.context.getResources().getString(R.string.network_error)+"\"}";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (respReader != null) {
                try {
                    respReader.close();
                } catch (IOException e) {
                    // A failure while closing replaces even a successfully read response with the
                    // error reply.
                    response = "{\"errcode\":204, \"errmsg\":\""+this.context.getResources().getString(R.string.network_error)+"\"}";
                }
            }
        }
        return response;
    }

    static {
        // Runs once when the class is initialised, so the native desencrypt is bound before any
        // instance can call it.
        System.loadLibrary("YLApp");
    }
}

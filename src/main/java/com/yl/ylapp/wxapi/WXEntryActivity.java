/*
 * Handles WeChat SDK callbacks for this app. onCreate builds the API handle and passes the
 * launching intent to it, and the SDK calls back onReq or onResp on this activity. On success,
 * onResp sends the returned auth code through OpenIdTask to HttpUtils' "openid" query and waits on
 * get() for the result. It saves any result other than "false" as the openid preference, then
 * finishes.
 */
package com.yl.ylapp.wxapi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yl.ylapp.HttpUtils;
import com.yl.ylapp.PrefsUtil;
import com.yl.ylapp.R;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI wxApi;
	HttpUtils httpUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpUtils = new HttpUtils(getApplicationContext());
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        
        try {
            // The handler is this activity, so a matching intent reaches onResp; a false result
            // means the intent was not handled and nothing else will finish the activity.
            boolean result = wxApi.handleIntent(getIntent(), this);

            if(!result){
                Log.e("handleIntent", "result: "+result);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		// Only code 0 triggers the openid lookup; every other code goes straight to finish().
		switch (resp.errCode) {
		case 0:
			try {
				// Looks up the openid for the returned code and stores it
				String res = (String) new OpenIdTask().execute(new String[]{"openid", ((SendAuth.Resp) resp).code}).get();
				// "false" is the failure marker, the same value showError checks.
				if (!res.equals("false")) {
					PrefsUtil.savePreference("openid", res);}
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
	private class OpenIdTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return request((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			showError((String) result);
		}

		/**
		 * The first element names the action and the rest become its arguments, e.g. {"openid",
		 * code} becomes query("openid", [code]).
		 */
		protected String request(String... params) {
			String action = params[0];
			return httpUtils.query(action,
					Arrays.copyOfRange(params, 1, params.length));
		}

		/**
		 * This runs from onPostExecute on the UI thread, so the toast can show even while onResp
		 * handles the same result.
		 */
		protected void showError(String result) {
			if (result.equals("false"))
				Toast.makeText(WXEntryActivity.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Handles a push alert the user opened. It reads the alert text from the intent extras and swaps
 * an item's raw text for its title, using the current user's saved view list. It then forwards the
 * result to SmartwifiActivity as a warning and finishes itself.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.json.JSONArray;

public class MessageActivity extends Activity {
	String alertContent = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("消息");
		if (getIntent() != null) {
			alertContent = getIntent().getExtras()
					.getString("cn.jpush.android.ALERT");
			String username = PrefsUtil.getPreference("username");
			// The list is stored per user under "<username>_viewlist"; getPreference gives "" when
			// it is absent, which skips the substitution.
			String viewlist = PrefsUtil.getPreference(username+"_viewlist");
			if (!viewlist.equals("")) {
				try {
					JSONArray data = SmartwifiActivity.parseJsonArray(viewlist);
					int len = data.length();
					
					// Replace the last matching item text with its title
					while (len-- > 0) {
						// With three items the indices checked are 2, 1, 0, and the first item
						// whose ItemText occurs in the alert wins.
						if (alertContent.contains(data.getJSONObject(len)
								.getString("ItemText"))) {
							alertContent = alertContent.replace(data
									.getJSONObject(len).getString("ItemText"),
									data.getJSONObject(len)
											.getString("ItemTitle"));
							break;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			tv.setText(Html.fromHtml(alertContent));
		}
		Intent intent = new Intent();
		// The raw alertContent string is passed on, not the HTML-rendered text set on tv.
		intent.putExtra("content", alertContent);
		intent.putExtra("warning", "true");
		intent.setClass(MessageActivity.this, SmartwifiActivity.class);
		MessageActivity.this.startActivity(intent);
		MessageActivity.this.finish();

	}
	
}

/*
 * Shows the unlock log of one device, named by the "sn" extra of the launching Intent, and lets
 * the user delete one entry or bulk-delete by range. initViews builds the list and buttons and
 * starts a FetchLogsTask at once. Each task calls httpUtils.runCommand on a worker thread and then
 * updates the shared displayItems and logRecords lists on the UI thread. The two lists stay
 * index-aligned: row i of displayItems is drawn by the adapter, and entry i of logRecords holds
 * the id and type the server needs to delete that row. A successful bulk delete starts a new
 * FetchLogsTask, which reloads the list from the server.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogActivity extends Activity {

    Button backButton, removeButton;
    /**
     * authorization is read in initViews from the preference keyed serialNumber +
     * "_authorization"; the value "slave" turns off long-press deletion.
     */
    String serialNumber, boxName, authorization;
    ListView logList;
    /**
     * Reassigned to a new map for each row in fetchLogs, so the maps added to fetchedItems are
     * distinct objects.
     */
    HashMap logItem;
    HttpUtils httpUtils;
    /**
     * Written by the background tasks and read on the UI thread in handleFetchResult to check that
     * the fetch returned a body.
     */
    private String response;
    public SimpleAdapter adapter = null;
    public ArrayList<HashMap<String, Object>> displayItems = null;
    /**
     * Parallel to displayItems: same size and order, holding each row's "id" and "type" for
     * deletion.
     */
    public ArrayList<HashMap<String, String>> logRecords = null;

    /**
     * Set on the worker thread by fetchLogs, then read and reset on the UI thread by
     * handleFetchResult.
     */
    boolean fetchSucceeded = false;
    /**
     * Holds only the task started by initViews, so back can cancel it; the FetchLogsTask started
     * after a bulk delete is not stored here.
     */
    FetchLogsTask fetchLogsTask = null;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    NormalDialog deleteDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the application so the back button and onKeyDown can remove it again
        // before finishing.
        YLApplication.getInstance().addActivity(this);
        httpUtils = new HttpUtils(getApplicationContext());
        // 获取Intent中的设备序列号和名称
        Intent intent = this.getIntent();
        serialNumber = intent.getStringExtra("sn");
        boxName = intent.getStringExtra("boxname");
        // Must run after serialNumber is set, because initViews builds a preference key from it
        // and starts the fetch that sends it.
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void initViews() {
        setContentView(R.layout.log);
        authorization = PrefsUtil.getPreference(serialNumber + "_authorization");
        logList = findViewById(R.id.LogList);
        // SimpleAdapter cannot color rows from data, so after each scroll the visible rows are
        // recolored by comparing their result text with the string resources.
        logList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // 当前滚动状态
            int scrollState = 0;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (scrollState != SCROLL_STATE_TOUCH_SCROLL || scrollState != SCROLL_STATE_FLING) {
                    // Posting runs the recoloring on a later pass of the UI thread, after the
                    // current scroll callback returns.
                    logList.post(new Runnable() {
                        @Override
                        public void run() {
						    /*
						     * 对于可见部分的每一个item设置其颜色
						     */
                            for (int i = 0; i < logList.getChildCount(); i++) {

                                // Only visible rows have child views, so i indexes on-screen
                                // children, not positions in displayItems; each log_items row must
                                // contain R.id.LogResult.
                                TextView resultView = logList.getChildAt(i).findViewById(R.id.LogResult);
                                if (resultView.getText().toString().equals(getResources().getString(R.string.unlock_success))
                                        || resultView.getText().toString().equals(getResources().getString(R.string.manual_unlock))) {
                                    // Opaque green for successful and manual unlocks; every other
                                    // result, including an empty one, is drawn red.
                                    resultView.setTextColor(0xff22ac38);
                                } else {
                                    resultView.setTextColor(Color.RED);
                                }
                            }

                        }
                    });
                }
            }
        });

        logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false leaves the long press unconsumed, so a "slave" account gets no
                // delete dialog.
                if (authorization.equals("slave")) {
                    return false;
                }

                deleteDialog = new NormalDialog.Builder(LogActivity.this)
                        .setMessage(R.string.sure_to_delete)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the serial number, the row's id and type from logRecords,
                                // and the pressed position as text; RemoveLogTask parses the
                                // position back and removes that index from both lists.
                                new RemoveLogTask(LogActivity.this).execute(new String[]{serialNumber, logRecords.get(position).get("id"), logRecords.get(position).get("type"), String.valueOf(position)});
                                deleteDialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteDialog.dismiss();
                                    }
                                }).create();
                deleteDialog.show();
                return true;
            }
        });
        // Both lists and the adapter must exist before any FetchLogsTask is built, because its
        // constructor clears the lists and notifies the adapter.
        displayItems = new ArrayList<>();
        logRecords = new ArrayList<>();
        // The key order matches the view ids: the drawable id goes to LogImage and the three
        // strings to the text views.
        adapter = new SimpleAdapter(this, displayItems, R.layout.log_items,
                new String[]{"LogImage", "LogTitle", "LogResult", "LogTime"}, new int[]{R.id.LogImage, R.id.LogTitle, R.id.LogResult, R.id.LogTime});
        backButton = findViewById(R.id.log_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fetchLogsTask != null) {
                    // cancel(true) interrupts the worker, and fetchLogs also checks isCancelled
                    // between rows.
                    fetchLogsTask.cancel(true);
                }
                YLApplication.getInstance().removeActivity(LogActivity.this);
                LogActivity.this.finish();
            }
        });
        removeButton = findViewById(R.id.log_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the options menu built in onCreateOptionsMenu, which offers the
                // bulk-delete ranges.
                openOptionsMenu();
            }
        });
        fetchLogsTask = new FetchLogsTask(this);
        // fetchLogs ignores its arguments, so an empty array is passed.
        fetchLogsTask.execute(new String[0]);
    }

    // 将GMT+8时间转换为本地时区时间
    public static String formatTime(String timeString) {
        // Returned unchanged, as an empty string, when timeString cannot be parsed.
        String timeFormat = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        // sdf formats in the device's default time zone. Example: "12:00:00" read at GMT+8 prints
        // as "04:00:00" on a device set to UTC, and the date rolls back when the shift crosses
        // midnight.
        sdf.setTimeZone(calendar.getTimeZone());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        format.setTimeZone(timeZone);
        Date date = new Date();
        try {
            // Throws on a string that does not match the pattern; the catch below keeps the empty
            // result.
            date = format.parse(timeString);
            timeFormat = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeFormat;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids 1, 2 and 3 are the cases matched in onOptionsItemSelected; the third
        // argument sets their display order.
        menu.add(1, 1, 1, getResources().getString(R.string.del_all));
        menu.add(2, 2, 2, getResources().getString(R.string.reserve_one_month));
        menu.add(2, 3, 3, getResources().getString(R.string.reserve_one_week));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each choice sends the serial number and a range word, "all", "month" or "week", to
        // allremovelog; other ids go to the superclass.
        switch (item.getItemId()) {
            case 1:
                new RemoveAllLogsTask(this).execute(new String[]{serialNumber, "all"});
                break;
            case 2:
                new RemoveAllLogsTask(this).execute(new String[]{serialNumber, "month"});
                break;
            case 3:
                new RemoveAllLogsTask(this).execute(new String[]{serialNumber, "week"});
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // 重写键盘实现函数，键盘任意键触发
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the pending fetch, unregisters the activity and finishes it, as the back
        // button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //捕获back键按下事件
            if (fetchLogsTask != null) {
                fetchLogsTask.cancel(true);
            }
            YLApplication.getInstance().removeActivity(this);
            this.finish();
        }
        // Returns false for every key, back included.
        return false;
    }

    /**
     * Raw AsyncTask: parameters and result are Objects cast in the overrides, and the result is a
     * Boolean. The task also listens for cancellation of its own progress dialog.
     */
    class FetchLogsTask extends AsyncTask implements DialogInterface.OnCancelListener {

        private ProgressDialog progressDialog;
        private Activity context;
        // rows read on the worker thread, handed to the adapter's lists on the UI thread
        private ArrayList<HashMap<String, Object>> fetchedItems = new ArrayList<>();
        /**
         * Filled alongside fetchedItems, one record per parsed row, so both lists keep the same
         * order.
         */
        private ArrayList<HashMap<String, String>> fetchedRecords = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchLogs((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, and only when the task was not cancelled.
            handleFetchResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        /**
         * Runs on the calling UI thread at construction, so the list empties before the request
         * starts; both callers construct and execute at once.
         */
        public FetchLogsTask(Activity activity) {
            context = activity;
            displayItems.clear();
            logRecords.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.getting_log));
            // Only the back key can cancel the dialog, which calls onCancel and so cancels the
            // task.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        protected Boolean fetchLogs(String... params) {
            // Cleared first so a body left by an earlier task is never shown as this fetch's
            // result.
            response = "";
            fetchSucceeded = false;
            if (this.isCancelled()) {
                return false;
            }
            // On success the JSON body is read from httpUtils.logResult, not from the return
            // value.
            if (httpUtils.runCommand("getlog", new String[]{serialNumber})) {
                fetchSucceeded = true;
                try {
                    response = httpUtils.logResult;
                    // Expects an object whose "message" array holds rows with "info", "time", "id"
                    // and "type" strings; a missing key throws and fails the whole fetch.
                    JSONArray jsonArray = (new JSONObject(response)).getJSONArray("message");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Checked per row so a cancel stops the parse loop early.
                        if (this.isCancelled()) {
                            return false;
                        }
                        JSONObject object = jsonArray.getJSONObject(i);
                        logItem = new HashMap<>();
                        logItem.put("LogTitle", getResources().getString(R.string.unlock_time));
                        // Maps the info code to a result text and icon: empty means unknown,
                        // "failed" and "timeout" use key_off, "success" uses key_on.
                        switch (object.getString("info")) {
                            case "":
                                logItem.put("LogResult", getResources().getString(R.string.unlock_unknown));
                                logItem.put("LogImage", R.drawable.key_off);
                                break;
                            case "failed":
                                logItem.put("LogResult", getResources().getString(R.string.unlock_fail));
                                logItem.put("LogImage", R.drawable.key_off);
                                break;
                            case "timeout":
                                logItem.put("LogResult", getResources().getString(R.string.unlock_timeout));
                                logItem.put("LogImage", R.drawable.key_off);
                                break;
                            case "success":
                                logItem.put("LogResult", getResources().getString(R.string.unlock_success));
                                logItem.put("LogImage", R.drawable.key_on);
                                break;
                            // Only the two listed values are recognized here; any other info
                            // leaves LogResult and LogImage unset, so the row shows only its title
                            // and time.
                            default:
                                if (object.getString("info").equals("非法开锁")) {
                                    logItem.put("LogResult", getResources().getString(R.string.illegal_unlock));
                                    logItem.put("LogImage", R.drawable.music_on);
                                }
                                if (object.getString("info").equals("手动开锁")) {
                                    logItem.put("LogResult", getResources().getString(R.string.manual_unlock));
                                    logItem.put("LogImage", R.drawable.key_on);
                                }
                                break;
                        }
                        // Converted from GMT+8 to the device zone; a bad time gives an empty
                        // string.
                        logItem.put("LogTime", formatTime(object.getString("time")));
                        fetchedItems.add(logItem);
                        HashMap<String, String> record = new HashMap<>();
                        record.put("id", object.getString("id"));
                        record.put("type", object.getString("type"));
                        fetchedRecords.add(record);
                    }
                } catch (Exception e) {
                    // Any exception marks the fetch failed. Rows already gathered stay in
                    // fetchedItems but are not shown, since handleFetchResult copies them only on
                    // success.
                    fetchSucceeded = false;
                    e.printStackTrace();
                }
            }
            if (fetchSucceeded) {
                return true;
            } else {
                return false;
            }
        }

        protected void handleFetchResult(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Reads the shared flag, not the result argument; fetchLogs returns the same value.
            if (fetchSucceeded) {
                if (!response.equals("")) {
                    logList = findViewById(R.id.LogList);
                    // The gathered rows are copied into the adapter's lists here on the UI thread,
                    // keeping the two lists aligned.
                    displayItems.addAll(fetchedItems);
                    logRecords.addAll(fetchedRecords);
                    adapter.notifyDataSetChanged();
                    // The ListView gets its adapter here, so it has none until the first
                    // successful fetch.
                    logList.setAdapter(adapter);
                }
                // Reset so the next task starts from false.
                fetchSucceeded = false;
            } else {
                // Shows the error text HttpUtils kept from the failed request.
                Toast.makeText(LogActivity.this, httpUtils.errorMsg, Toast.LENGTH_SHORT).show();
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Called when the progress dialog is cancelled with back; cancel(true) means onPostExecute
         * will not run.
         */
        public void onCancel(DialogInterface dialog) {
            if (context != null) {
                Toast.makeText(context, R.string.cancel_get_log, Toast.LENGTH_SHORT).show();
            }
            this.cancel(true);
        }
    }

    /**
     * Deletes one log entry on the server, then removes its row from both lists.
     */
    class RemoveLogTask extends AsyncTask implements DialogInterface.OnCancelListener {

        private ProgressDialog progressDialog;
        private Activity context;
        /**
         * Set on the worker thread in removeLog and read on the UI thread in handleRemoveResult.
         */
        private int position;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.removeLog((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRemoveResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        public RemoveLogTask(Activity activity) {
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.deleting_log));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        protected Boolean removeLog(String... params) {
            response = "";
            if (this.isCancelled()) {
                return false;
            }
            // params[3] is the row index passed as text from the long-press dialog; a non-number
            // makes Integer.valueOf throw.
            position = Integer.valueOf(params[3]);
            // Sends the serial number, id and type; the server's success decides whether the row
            // is removed locally.
            return httpUtils.runCommand("removelog", new String[]{params[0], params[1], params[2]});
        }

        protected void handleRemoveResult(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(LogActivity.this, httpUtils.errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                // Removes the same index from both lists so they stay aligned with the rows on
                // screen.
                displayItems.remove(position);
                adapter.notifyDataSetChanged();
                logRecords.remove(position);
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        public void onCancel(DialogInterface dialog) {
            if (context != null) {
                Toast.makeText(context, R.string.cancel_del_log, Toast.LENGTH_SHORT).show();
            }
            this.cancel(true);
        }
    }

    /**
     * Deletes all logs, or those outside the chosen range, on the server, then reloads the list.
     */
    class RemoveAllLogsTask extends AsyncTask implements DialogInterface.OnCancelListener {

        private ProgressDialog progressDialog;
        private Activity context;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.removeAllLogs((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRemoveAllResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        public RemoveAllLogsTask(Activity activity) {
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.deleting_log));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        protected Boolean removeAllLogs(String... params) {

            if (this.isCancelled()) {
                return false;
            }
            // params[0] is the serial number and params[1] the range word chosen in the options
            // menu.
            return httpUtils.runCommand("allremovelog", new String[]{params[0], params[1]});
        }

        protected void handleRemoveAllResult(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(LogActivity.this, httpUtils.errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                // Reloads the log. The new task's constructor clears both lists first, and the
                // task is not stored in fetchLogsTask.
                new FetchLogsTask(LogActivity.this).execute(new String[0]);
            }
        }

        protected void handleProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        public void onCancel(DialogInterface dialog) {
            if (context != null) {
                Toast.makeText(context, R.string.cancel_del_log, Toast.LENGTH_SHORT).show();
            }
            this.cancel(true);
        }
    }

}

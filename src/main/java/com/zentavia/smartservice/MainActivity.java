/*
 * Shows a table-status board in two list columns and keeps it in step with a POS over HTTP and a
 * WebSocket. onCreate stores display metrics and the Android ID in the shared GlobalParam, then
 * starts an HTTP host lookup. A good reply stores the user and POS addresses, and myHandler then
 * runs connPOS, which requests table status through HttpdUtil, and connectWebSocket. Socket
 * messages about tables changed by other devices ask HttpdUtil for status again. A one-second
 * timer reconnects the socket every ten seconds while no socket is live.
 */
package com.zentavia.smartservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.WebSocket;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields here are written from the timer thread, the HTTP and WebSocket callbacks and the UI
 * thread. Screen changes go to the ScreenObserver listener, and long clicks on rows open the
 * status dialog.
 */
public class MainActivity extends Activity {

    private static String TAG = "MainActivity";

    /**
     * Set in onCreate before any other method runs; nearly every method reads or stores shared
     * values through it.
     */
    private GlobalParam theGlobalParam;

    /**
     * Left column: it gets the 1st, 3rd, 5th and later tables from updateView, after its header
     * row.
     */
    private ListView table_listview_1;
    /**
     * Right column: it gets the 2nd, 4th and later tables.
     */
    private ListView table_listview_2;
    /**
     * Built with this activity. sendLogin requests table status, and sendEndCall ends a table's
     * service call.
     */
    private HttpdUtil httpdUtil;

    private Context context;

    /**
     * Reset to false at the start of each host-lookup reply, and set to true only when that reply
     * carries a user_id above 0.
     */
    private boolean isLogin;


    /**
     * 重連時間
     */
    private int reconnTime=0;
    /**
     * 正在重連中
     */
    private boolean tryConnecting=false;

    private ScreenObserver mScreenObserver;

    private boolean is_connect=false;
    /**
     * 螢幕是否關閉
     */
    private boolean bscreenoff=false;

    /**
     * 失敗次數
     */
    private int failtimes=0;

    /**
     * True from the moment a socket is accepted until its closed callback runs. The timer task
     * reads it to skip retries, and the future callback reads it to refuse a second socket.
     */
    private boolean bconnsucc=false;

    /**
     * The WebSocket to the POS that is open now; onDestroy closes it.
     */
    private WebSocket mWebSocket;

    /**
     * Index 0 is always the header row, so list indices match ListView positions, which the
     * long-click handlers rely on. updateView replaces both lists rather than changing them.
     */
    List<HashMap<String,Object>> listTable1;
    List<HashMap<String,Object>> listTable2;
    /**
     * At most one status dialog is kept; showStatusDialog dismisses the previous one before it
     * builds another.
     */
    Dialog statusDialog;

    /**
     * Counts timer runs. It is checked before it is incremented, so the first run (mTime 0) tries
     * to connect at once.
     */
    int mTime = 0;

    /**
     * Created as a daemon timer, so its thread runs the task off the UI thread and does not keep
     * the process alive. onDestroy cancels it.
     */
    private Timer saftyTimer;

    /**
     * This task calls connectWebSocket only on every tenth run (mTime 0, 10, 20, ...), and only
     * while bconnsucc is false. onCreate schedules it every second, so a retry comes every ten
     * seconds.
     */
    TimerTask saftytask = new TimerTask() {
        public void run() {
            if(mTime%10==0){
                if(!bconnsucc)
                    connectWebSocket(true);
            }
            mTime++;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // The application class must be GlobalParam; otherwise this cast throws
        // ClassCastException.
        theGlobalParam = (GlobalParam) getApplicationContext();

        table_listview_1 = findViewById(R.id.table_listview_1);
        table_listview_2 = findViewById(R.id.table_listview_2);

        // Created before deviceLogin, because the login reply leads through myHandler to connPOS,
        // which calls httpdUtil.sendLogin.
        httpdUtil = new HttpdUtil(this);
        context = this;

        setDisplayMetrics();
        // The Android ID must be stored before any socket opens: it goes into the WebSocket URL
        // and is compared with the device_id of incoming messages.
        setAndroidId();
        // The lookup is asynchronous, so the lists below are built and shown before its reply
        // arrives.
        deviceLogin();
        listTable1= new ArrayList<>();
        listTable2 = new ArrayList<>();
        // The header row uses ids 0. A service_id of 0 keeps the status text in its normal colour,
        // and a table_id of 0 is never used because position 0 is ignored on long click. One map
        // object is shared by both lists.
        HashMap<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("item_name", getString(R.string.item_name));
        mapTitle.put("item_status", getString(R.string.item_status));
        mapTitle.put("table_id",0);
        mapTitle.put("service_id",0);
        listTable1.add(mapTitle);
        listTable2.add(mapTitle);
        initView();

        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.startObserver(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                doSomethingOnScreenOn();
            }

            @Override
            public void onScreenOff() {
                doSomethingOnScreenOff();
            }
        });
        saftyTimer = new Timer(true);
        // With no delay the first run fires at once. If the host lookup has not yet stored a POS
        // IP, connectWebSocket returns without connecting, and the next try comes at mTime 10.
        saftyTimer.schedule(saftytask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy");
        // Stops the screen callbacks and the timer before closing the socket, so neither can start
        // new work for this activity.
        mScreenObserver.stopObserver();
        saftyTimer.cancel();
        if (mWebSocket != null) {
            mWebSocket.close();
        }
        super.onDestroy();
    }

    /**
     * Copies the screen's pixel size, density and dpi into GlobalParam and logs them.
     */
    public void setDisplayMetrics()
    {
        Log.i(TAG,"setDisplayMetrics");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //屏幕分辨率宽 像素
        int dmwidth = dm.widthPixels;
        //屏幕分辨率高 像素
        int dmheight = dm.heightPixels;
        //屏幕密度
        float density = dm.density ;
        //屏幕密度像素高
        int densityDpi = dm.densityDpi ;

        theGlobalParam.setDmWidth(dmwidth);
        theGlobalParam.setDmHeight(dmheight);
        theGlobalParam.setDmDensity(density);
        theGlobalParam.setDmDensityDpi(densityDpi);

        Log.i(TAG,"DisplayMetrics::--w---"+dmwidth);
        Log.i(TAG,"DisplayMetrics::--h---"+dmheight);
        Log.i(TAG,"DisplayMetrics::--density---"+density);
        Log.i(TAG,"DisplayMetrics::--densityDpi---"+densityDpi);
    }

    /**
     * Rebuilds both columns from a JSON array of table objects. Tables are dealt out in turn: with
     * 5 tables, count 1, 3 and 5 go to column 1 and count 2 and 4 go to column 2, which gives 4
     * and 3 rows once the headers are included. A null array keeps the current board, and an empty
     * array leaves only the headers. Any element that is not a JSON object makes the cast throw
     * ClassCastException.
     */
    public void updateView(JsonArray tableList){
        Log.i(TAG,"updateView");
        if(tableList==null){
            Log.i(TAG,"tableList is null, not updated.");
            return;
        }
        // New lists are made, so the old adapters keep their old data until initView below puts in
        // new adapters.
        listTable1 = new ArrayList<>();
        listTable2 = new ArrayList<>();
        HashMap<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("item_name", getString(R.string.item_name));
        mapTitle.put("item_status", getString(R.string.item_status));
        mapTitle.put("table_id",0);
        mapTitle.put("service_id",0);
        listTable1.add(mapTitle);
        listTable2.add(mapTitle);
        if(tableList.size()>0){
            int count = 0;
            Iterator<JsonElement > iter = tableList.iterator();
            while(iter.hasNext()) {
                count++;
                JsonObject tableObject = (JsonObject) iter.next();

                HashMap<String, Object> map = new HashMap<>();
                map.put("table_id", theGlobalParam.getJsonInt(tableObject,"table_id"));
                map.put("service_id", theGlobalParam.getJsonInt(tableObject,"service_id"));
                map.put("item_name", theGlobalParam.getJsonString(tableObject,"table_name"));
                map.put("item_status", theGlobalParam.getJsonString(tableObject,"status"));
                if(count%2==0) {
                    listTable2.add(map);
                } else {
                    listTable1.add(map);
                }
            }

        }
        initView();
    }

    /**
     * Builds new adapters from the current list fields and registers long-click listeners again.
     * The listeners read listTable1 and listTable2 when a click happens, so they match the
     * adapters only while both come from the same call.
     */
    public void initView() {
        Log.i(TAG,"initView");

        SimpleAdapter listTableAdapter1 = newTableAdapter(listTable1);
        SimpleAdapter listTableAdapter2 = newTableAdapter(listTable2);
        table_listview_1.setAdapter(listTableAdapter1);
        table_listview_2.setAdapter(listTableAdapter2);

        table_listview_1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
                // Position 0 is the header row, which has no table behind it.
                if(position==0){
                    Log.i(TAG,"標題行，不理會");
                    return false;
                }

                HashMap<String,Object> map=listTable1.get(position);
                // table_id is stored as an Object, so it is turned into text and parsed back to an
                // int.
                int table_id = Integer.parseInt(map.get("table_id").toString());
                String table_name = map.get("item_name").toString();
                String status = map.get("item_status").toString();
                String status_message = table_name+"\n\n"+status+"\n\n";
                // An empty order id, not null, is passed so that showStatusDialog's null check
                // lets the dialog open.
                String orderId="";

                Log.i(TAG,"status_message");
                showStatusDialog(status_message,orderId,table_id);

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Same handling as the left column, but it reads from listTable2.
        table_listview_2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
                if(position==0){
                    Log.i(TAG,"標題行，不理會");
                    return false;
                }

                HashMap<String,Object> map=listTable2.get(position);
                int table_id = Integer.parseInt(map.get("table_id").toString());
                String table_name = map.get("item_name").toString();
                String status = map.get("item_status").toString();
                String status_message = table_name+"\n\n"+status+"\n\n";
                String orderId="";

                Log.i(TAG,"status_message");
                showStatusDialog(status_message,orderId,table_id);

                return false;
            }
        });
    }
    /**
     * An adapter for one column of the board. Each row's status is coloured when the row is bound,
     * so a row that scrolls into view, or a recycled row that now shows another table, gets the
     * colour of its own table.
     */
    private SimpleAdapter newTableAdapter(final List<HashMap<String,Object>> listTable) {
        return new SimpleAdapter(this, listTable, R.layout.table_item,
                new String[]{"item_name", "item_status"}, new int[]{R.id.item_name, R.id.item_status}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // 有服务呼叫的桌以红色显示状态
                int service_id = Integer.parseInt(listTable.get(position).get("service_id").toString());
                Log.i(TAG,"service_id:"+service_id);
                // A service_id above 0 means the table has an open service call, so its status
                // text is drawn in red. The header row has service_id 0 and keeps the name's colour.
                ((TextView) row.findViewById(R.id.item_status)).setTextColor(service_id > 0 ? Color.RED
                        : ((TextView) row.findViewById(R.id.item_name)).getCurrentTextColor());
                return row;
            }
        };
    }

    /**
     * Builds a dialog that shows the table name and status. OK closes it. Reset sends an end-call
     * request for tableId, with 0 as the second argument, and leaves the dialog open;
     * closeStatusDialog dismisses it later. With an empty msg, the title keeps the layout's own
     * text.
     */
    public void showStatusDialog(String msg,String orderId,int tableId)
    {
        if(orderId==null)
            return;
        Log.i(TAG,"showStatusDialog,msg:"+msg+";orderId:"+orderId);

        if(statusDialog!=null)
        {
            statusDialog.dismiss();
        }

        statusDialog = new Dialog(this, R.style.dialog);
        statusDialog.setContentView(R.layout.dialog_status_detail);
        TextView d_title=statusDialog.findViewById(R.id.title);

        if (!msg.isEmpty()) {

            d_title.setText(msg);

        }
        //确定按钮
        Button btnOK=statusDialog.findViewById(R.id.d_makesure);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"onClick:statusDialog->btnOK");
                statusDialog.dismiss();
                theGlobalParam.hideNavBar(getWindow());
            }
        });
        //重置按钮
        Button btnReset=statusDialog.findViewById(R.id.d_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"onClick:btnReset->btnReset");
                // tableId is captured from the enclosing call, so each dialog resets the table it
                // was opened for.
                httpdUtil.sendEndCall(tableId,0);
                theGlobalParam.hideNavBar(getWindow());
            }
        });

        // This method never calls show on the dialog itself; the dialog is handed with the window
        // to hideNavBarDialog.
        theGlobalParam.hideNavBarDialog(statusDialog, getWindow());
    }
    /**
     * Acts only on a dialog that is showing. It dismisses the dialog and asks for table status
     * again, so the board picks up the change; with no dialog showing, no request is sent.
     */
    public void closeStatusDialog(){
        Log.i(TAG,"closeStatusDialog");
        if((statusDialog!=null)&&(statusDialog.isShowing())) {
            statusDialog.dismiss();
            if(httpdUtil!=null){
                httpdUtil.sendLogin();
            }
        }
    }

    /**
     * 获取Android的ID做为当前设备唯一标志
     */
    private void setAndroidId() {
        // Concatenating with "" gives the text "null" if getString returns null, so a String is
        // always stored.
        String androidId = "" +
                android.provider.Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

        theGlobalParam.setUniqueAndroidId(androidId);
    }

    public void hideBar(){
        theGlobalParam.hideNavBar(getWindow());
    }

    /**
     * 隐藏虚拟键盘条
     */
    @Override
    protected void onResume() {
        Log.i(TAG,"onResume");
        super.onResume();

        // Runs every time the activity comes back to the front, so the navigation bar is hidden
        // again after dialogs or other apps.
        theGlobalParam.hideNavBar(getWindow());
    }

    /**
     * Looks up the display host over HTTP, or at GlobalParam's debug API URL for a dev user. A
     * reply with user_id above 0 stores the user id, web IP and POS IP and sends message 0. An
     * empty body, a user_id of 0 or less, or an HTTP failure sends message 1, which only logs. The
     * timer never connects before a POS IP is stored, since connectWebSocket needs it.
     */
    public void deviceLogin() {
        Log.i(TAG, "deviceLogin");
        String get_display_host="http://api.tableservice.example/get_display_host.php";
        if(theGlobalParam.isDevUser()) {
            get_display_host = theGlobalParam.getDebugApiUrl("http://dev.tableservice.example/api/")+"get_display_host.php";
        }
        Log.i(TAG, "get_display_host:"+get_display_host);
        RequestParams rp = new RequestParams();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(get_display_host, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decodes the response body as UTF-8 before parsing it as JSON.
                String str = new String(response, StandardCharsets.UTF_8);
                Log.i(TAG, "statusCode:" + statusCode + ";response:" + str);
                isLogin = false;
                if (!str.isEmpty()) {
                    JsonObject jsonObject = theGlobalParam.parseJsonObject(str);
                    int user_id = theGlobalParam.getJsonInt(jsonObject,"user_id");
                    String www_ip = theGlobalParam.getJsonString(jsonObject,"www_ip");
                    String ip = theGlobalParam.getJsonString(jsonObject,"ip");
                    if(user_id>0){
                        theGlobalParam.setUserId(user_id);
                        theGlobalParam.setWwwIp(www_ip);
                        theGlobalParam.setPosIp(ip);
                        Log.i(TAG,"user_id:"+user_id+";www_ip:"+www_ip+";ip"+ip);
                        isLogin = true;
                        // Connecting is done through myHandler, so connPOS and connectWebSocket
                        // run on the handler's thread and not in this HTTP callback.
                        myHandler.sendEmptyMessage(0);
                    }
                }
                if(!isLogin){
                    myHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.i(TAG, "statusCode:" + statusCode);
                myHandler.sendEmptyMessage(1);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    /**
     * Created with no Looper given, so it runs on the thread that built the activity. 0 starts the
     * POS login and socket, 1 logs a failed login, 3 shows a connect-error toast, and 4 asks
     * HttpdUtil for table status again. Other codes are ignored.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    connPOS();
                    connectWebSocket(false);
                    break;
                case 1:
                    Log.i(TAG, "login pos failed.");
                    break;
                case 3:
                    // 连接失敗
                    showMessage(getString(R.string.toast_connect_error));
                    break;
                case 4:
                    Log.i(TAG, "update table status");
                    if(httpdUtil!=null){
                        httpdUtil.sendLogin();
                    }
                    break;
            }
        }
    };

    /**
     * 螢幕打開時要做的事
     */
    private void doSomethingOnScreenOn(){
        Log.i(TAG,"Screen is on");
        // The flag is cleared before connPOS, which would otherwise return without logging in.
        bscreenoff=false;
        connPOS();
    }

    private void doSomethingOnScreenOff(){
        Log.i(TAG,"Screen is off");
        // Blocks only connPOS; the timer keeps trying to reconnect the WebSocket while the screen
        // is off.
        bscreenoff=true;
    }
    /**
     * 檢查wifi網路
     * @return
     */
    private boolean checkWifiNetwork(){
        ConnectivityManager mConnectivityManager;
        NetworkInfo mNetworkInfo;
        Log.i(TAG,"checkWifiNetwork");
        //获得网络连接服务
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mConnectivityManager==null)
            return false;
        //获取ConnectivityManager对象对应的NetworkInfo对象
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(mNetworkInfo==null)
            return false;
        if(mNetworkInfo.isAvailable()){
           getWifiIP();
           String localIp = theGlobalParam.getLocalIP();
           Log.i(TAG,"localIp:"+localIp);
           if(localIp!=null&&!localIp.equals("-1")&&!localIp.equals("0.0.0.0")){
               return true;
           }
        }
        return false;
    }
    /**
     * 获取当前WiFi IP并保存
     */
    public void getWifiIP(){
        String ipAddress="0.0.0.0";
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiMgr!=null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if(wifiInfo!=null){
                int ip = wifiInfo.getIpAddress();
                ipAddress = Formatter.formatIpAddress(ip);
                Log.i(TAG,"getWifiIP:"+ipAddress);
            }
        }
        theGlobalParam.setLocalIP(ipAddress);
    }

    /**
     * Shows a short toast. It is called from myHandler and from connPOS.
     */
    public void showMessage(String msg){
        Log.i(TAG,"showMessage:"+msg);
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * The Wi-Fi check comes before the screen check, so the no-Wi-Fi toast can appear while the
     * screen is off. Only with Wi-Fi and the screen on does it request table status.
     */
    public void connPOS(){
        Log.i(TAG,"connPOS");
        if(!checkWifiNetwork()){
            showMessage(getString(R.string.not_wifi_network));
            return;
        }

        if(bscreenoff){
            Log.i(TAG,"屏幕關閉，停止連接服務器。");
            return;
        }

        httpdUtil.sendLogin();
    }


    /**
     * 檢查與POS的聯線
     */
    public void connectWebSocket(boolean isRetry) {
        Log.i(TAG,"connectWebSocket:"+isRetry);
        if(theGlobalParam.getPosIp()==null||theGlobalParam.getPosIp().isEmpty()) {
            Log.i(TAG, "POS IP is null");
            return;
        }
        String webSocketUrl = "ws://"+theGlobalParam.getPosIp()+":5001/live?deviceId="+theGlobalParam.getUniqueAndroidId();
        Log.i(TAG, "webSocketUrl:"+webSocketUrl);
        Future<WebSocket> webSocketFuture = com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance().websocket(webSocketUrl, null, new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, final WebSocket webSocket) {
                Log.i(TAG, "connectWebSocket onCompleted");
                if (ex != null) {
                    ex.printStackTrace();
                    bconnsucc = false;
                    myHandler.sendEmptyMessage(3);
                    return;
                }
            }
        });
        // Receives the same result as the connect callback. On failure the socket is null and only
        // a log line is written.
        webSocketFuture.setCallback(new FutureCallback<WebSocket>() {
            @Override
            public void onCompleted(Exception e, WebSocket webSocket) {
                Log.i(TAG,"connectWebSocket onCompleted2");

                if(webSocket!=null) {
                    // A socket that arrives while another is live (on a recreated board the timer
                    // and the login both connect) is closed, so one socket stays open.
                    if (bconnsucc) {
                        webSocket.close();
                        return;
                    }
                    // The flag is set before the socket is stored, so a later socket from an
                    // overlapping attempt is closed.
                    bconnsucc = true;
                    mWebSocket = webSocket;
                    // Clearing the flag lets the next tenth timer tick reconnect.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            Log.i(TAG, "webSocket closed");
                            bconnsucc = false;
                        }
                    });
                    // Replies to each ping with the same payload and resets GlobalParam's
                    // heartbeat delay to 0.
                    webSocket.setPingCallback(new WebSocket.PingCallback() {
                        @Override
                        public void onPingReceived(String s) {
                            Log.i(TAG, "I got a ping:" + s);
                            webSocket.pong(s);
                            theGlobalParam.setHeartdelay(0);
                            Log.i(TAG,"setPingCallback bconnsucc:"+bconnsucc);
                        }
                    });

                    // Each text frame is parsed as JSON with a method and a device_id. Only
                    // refreshTableInfo, onOpenTable and waiterCall lead to a refresh; other
                    // methods are ignored.
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            Log.i(TAG, "I got a String:" + s);
                            if (s == null || s.isEmpty()) {
                                return;
                            }
                            JsonObject jsonObject = theGlobalParam.parseJsonObject(s);
                            String method = theGlobalParam.getJsonString(jsonObject, "method");
                            String device_id = theGlobalParam.getJsonString(jsonObject, "device_id");
                            switch(method) {
                                case "refreshTableInfo":
                                case "onOpenTable":
                                case "waiterCall":
                                    Log.i(TAG, "waiterWater");
                                    Log.i(TAG, "device_id:"+device_id+"=>"+theGlobalParam.getUniqueAndroidId());
                                    // 其他設備觸發的變更才刷新桌狀
                                    if (!device_id.equals(theGlobalParam.getUniqueAndroidId())) {
                                        // The refresh goes through myHandler as message 4, so
                                        // sendLogin runs on the handler's thread and not the
                                        // socket's.
                                        myHandler.sendEmptyMessage(4);
                                    }
                                    break;
                            }
                        }
                    });
                } else {
                    Log.i(TAG, "webSocket is null");
                }
            }
        });
    }
}

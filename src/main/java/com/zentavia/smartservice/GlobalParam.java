/*
 * Serves as the application object that holds state shared across the app: the user number, device
 * id, local, WWW and POS addresses, a POS connection flag, a heartbeat counter and display
 * metrics, each kept by a plain setter and getter. On start, when external storage is writable, it
 * clears logcat and starts a logcat process that writes into a log folder on that storage, then
 * installs CrashHandler. uploadLogZip later posts log.zip from that folder on a background thread,
 * and it picks the endpoint from the current Wi-Fi network name through isDevUser and
 * getDebugApiUrl. It also provides Gson readers that turn a missing field or a JSON null into an
 * empty or zero value, a static zip packer, and helpers for full-screen windows and dialogs.
 */
package com.zentavia.smartservice;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GlobalParam extends Application {

    private static final String TAG = "GlobalParam";

    /**
     * Sent as the user_id query value when uploading logs; it stays 0 until setUserId is called.
     */
    private int userId;
    private String localIP;
    private String wwwIp;
    private String posIp;
    /**
     * HttpdUtil callbacks set this to true after a login response that has data, and to false on a
     * failure or a retry.
     */
    private boolean isPosConn;
    /**
     * Advanced one step at a time by plusHeartdelay and set directly by setHeartdelay.
     */
    private int heartdelay;

    /**
     * Display metrics are only stored and returned here; callers supply them.
     */
    private int dmWidth;
    private int dmHeight;
    private float dmDensity;
    private int dmDensityDpi;

    /**
     * Sent as device_id in both POS requests that HttpdUtil builds; it is empty until
     * setUniqueAndroidId is called.
     */
    String androidid = "";  // Android版本唯一碼

    //Log 寫入檔案

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts here, so a read-only mount returns false, unlike
        // isExternalStorageReadable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    public File getLogFolder(){
        // The posimage folder must exist before log is created inside it, because mkdir makes only
        // one level.
        File root = new File(Environment.getExternalStorageDirectory()+"/posimage");
        if (!root.exists()) {
            root.mkdir();
        }

        File logFolder = new File(root + "/log");
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        return logFolder;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Log capture is set up only on writable storage; the crash handler below is installed in
        // every case.
        if (isExternalStorageWritable()) {
            File logDir = getLogFolder();
            File logFile = new File(logDir, "log.txt");
            Log.i("PHPDB","logFile:"+logFile);
            try {
                // logcat -c empties the buffer so the file holds only this session's output, a
                // remove command is issued for the old file, and then logcat -f starts a separate
                // process that keeps appending time-stamped lines to log.txt.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("rm ./" + logFile);
                Runtime.getRuntime().exec("logcat -f " + logFile + " -v time ");
                Log.i("PHPDB","写入日志文件中。");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i("PHPDB","监控整个系统是否出现错误");
        // Uses the application context so the handler is not bound to any activity.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts count as readable here, unlike isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public void uploadLogZip(){
        // The blocking HTTP post runs on a new thread because Android forbids network calls on the
        // main thread; the method returns at once and the outcome is only logged.
        new Thread(new Runnable() {
            public void run() {
                Log.i("PHPDB","uploadLogZip start");
                File logFile = new File(Environment.getExternalStorageDirectory() + "/posimage/log", "log.zip");
                Log.i("PHPDB","ziplogFile:"+logFile);
                // Nothing is sent until log.zip exists.
                if (!logFile.exists())
                {
                    Log.i("PHPDB","logFile is not exists!");
                    return;
                }

                String uploadSite = "https://api.upload-service.example/upload_log.php?user_id=" + getUserId() + "&app=work_service";
                // On either developer network the base comes from getDebugApiUrl, but only one of
                // the two networks gets a different base. On the other one, getDebugApiUrl returns
                // the default base it was given, so the final URL is the same as the default.
                if (isDevUser()) {
                    String devSite = getDebugApiUrl("https://api.upload-service.example/");
                    uploadSite = devSite +"upload_log.php?user_id=" + getUserId() + "&app=work_service";
                }
                Log.i("PHPDB" ,"api url:" + uploadSite);

                // try-with-resources closes the file stream whether the post returns or throws.
                try (FileInputStream logStream = new FileInputStream(logFile)) {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(uploadSite);
                    // A length of -1 means the size is unknown; with chunked encoding the file is
                    // streamed without measuring it first.
                    InputStreamEntity reqEntity = new InputStreamEntity(logStream, -1);
                    reqEntity.setContentType("binary/octet-stream");
                    reqEntity.setChunked(true);
                    httppost.setEntity(reqEntity);
                    HttpResponse response = httpclient.execute(httppost);
                    String htmlResult = "";
                    int statusCode = response.getStatusLine().getStatusCode();
                    // log.zip is deleted only on a 200 response whose body is not the literal
                    // Access Denied., so a refused or failed upload leaves the file in place for a
                    // later call.
                    if (HttpStatus.SC_OK == statusCode) {
                        HttpEntity entity = response.getEntity();

                        if (entity != null) {
                            htmlResult = EntityUtils.toString(entity, "UTF-8");
                            if (htmlResult.equals("Access Denied.")) {

                            }
                            else{
                                boolean deleted=logFile.delete();
                                Log.i("PHPDB","log.zip delete:"+deleted);
                            }
                        }
                    }
                    else {
                        // Any status other than 200 is logged with the URL, and the result is
                        // recorded as error.
                        Log.e(TAG, uploadSite + " code:" + statusCode + " ERROR!");
                        htmlResult = "error";
                    }
                    Log.i("PHPDB","upload result:"+htmlResult);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Writes each path as one entry and copies its data in 2048-byte blocks. Each input stream is
     * closed in its own finally block and the zip stream in the outer one, so an exception on any
     * file still closes the output. Two paths that share a file name give duplicate entry names,
     * which ZipOutputStream rejects with a ZipException.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[2048];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi,2048);
                try {
                    // The entry name is the text after the last slash, so a/b/log.txt becomes
                    // log.txt; a path with no slash gives lastIndexOf -1, plus 1 is 0, so the
                    // whole string is used.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data,0,2048)) != -1) {
                        out.write(data,0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            out.close();
        }
    }

    public boolean isDevUser() { // 檢查是否是工作室同仁
        // 檢查網絡ssid,檢查網絡,判斷是工作室SANYWORK001網絡就進入測試連線
        boolean isOpenDebug = false;
        // Returns false when there is no Wi-Fi service or no connection info.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String ssid = info.getSSID();
                // Android returns the SSID wrapped in double quotes, so the quotes are removed and
                // the text is upper-cased, which makes the comparison with both names
                // case-insensitive.
                ssid = ssid.replace("\"","").toUpperCase();
                Log.i("SSID", ssid);
                if (ssid.equals("SANYWORK001".toUpperCase()) || ssid.equals("SmartOrder-2".toUpperCase())) {
                    isOpenDebug = true;
                    Log.i(TAG, "open debug mode already.");
                }
                Log.i(TAG, "isDevUser:"+ isOpenDebug);
            }
        }
        return isOpenDebug;
    }

    public String getDebugApiUrl(String urlInput) { // 工作室網絡時改用測試API網址
        // Returns urlInput unchanged unless the normalised SSID matches the first of the two names
        // that isDevUser accepts. In that case it returns a fixed HTTP base that ends in a slash,
        // so callers can append paths directly.
        String url = urlInput;

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String ssid = info.getSSID();
                ssid = ssid.replace("\"","").toUpperCase();
                Log.i("SSID", ssid);
                if (ssid.equals("SANYWORK001".toUpperCase())) {
                    url = "http://192.168.1.22:100/";
                }
            }
        }
        return url;
    }

    /**
     * 設定使用者編號
     *
     * @param userId 使用者編號
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    /**
     * 取得Android版本唯一碼
     *
     * @return androidid androidid版本唯一碼
     */
    public String getUniqueAndroidId() {
        return this.androidid;
    }

    public void setUniqueAndroidId(String id) {
        this.androidid = id;
    }

    // 存取區域網路IP
    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String ip) {
        localIP = ip;
    }

    // 存取WWW IP
    public void setWwwIp(String ip) {
        wwwIp = ip;
    }

    public String getWwwIp() {
        return wwwIp;
    }

    // 存取POS IP
    public void setPosIp(String ip) {
        posIp = ip;
    }

    public String getPosIp() {
        return posIp;
    }

    //hide nav bar
    public void hideNavBar(Window window) {
        // Below KitKat (API 19) nothing changes, because the immersive flag does not exist there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // later Kitkat enter full screen
            //for new api versions.
            View decorView = window.getDecorView();
            // The LAYOUT flags lay content out as if the bars were already gone, so it does not
            // jump when they show or hide. IMMERSIVE keeps the bars hidden until the user swipes
            // in from an edge.
            int uiOptions =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Shows the dialog itself. The activity's flags are copied only after show, once the dialog's
     * decor view exists, and focus is given back last.
     */
    public void hideNavBarDialog(Dialog dialog,Window window) {
        Log.i("PHPDB", "start to hide dialog bar=================");
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); //set the dialog not focusable
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility());//set the dialog UI the same with the activity
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); //focusable again once shown, so the dialog gets key input
    }

    public String getJsonString(JsonObject jsonobj, String elementName) {
        // Returns an empty string for a null object, a missing key or a JSON null. Other values go
        // through getAsString, so the number 5 becomes "5" and an object value throws.
        String strValue = "";
        if (jsonobj != null && jsonobj.has(elementName)) {
            if (jsonobj.get(elementName).isJsonNull()) {
                strValue = "";
            }
            else {
                strValue = jsonobj.get(elementName).getAsString();
            }
        }
        return strValue;
    }

    public int getJsonInt(JsonObject jsonobj, String elementName) {
        // Returns 0 for a null object, a missing key or a JSON null, so these cases look the same
        // as a real 0. The string "12" parses to 12; a non-numeric string throws
        // NumberFormatException.
        int intValue = 0;
        if (jsonobj != null && jsonobj.has(elementName)) {
            if (jsonobj.get(elementName).isJsonNull()) {
                intValue = 0;
            }
            else {
                intValue = jsonobj.get(elementName).getAsInt();
            }
        }
        return intValue;
    }

    public long getJsonLong(JsonObject jsonobj, String elementName) {
        // Follows the same rules as getJsonInt but reads a long, so values above the int range are
        // kept.
        long longValue = 0L;
        if (jsonobj != null && jsonobj.has(elementName)) {
            if (jsonobj.get(elementName).isJsonNull()) {
                longValue = 0;
            }
            else {
                longValue = jsonobj.get(elementName).getAsLong();
            }
        }
        return longValue;
    }

    public JsonElement getJsonElement(String strJson){
        // The declared type is JsonElement, but the result is always a JsonObject; an array or
        // primitive at the top level throws IllegalStateException. The whole input is logged.
        Log.i(TAG,"getJsonElement:"+strJson);
        JsonParser parser = new JsonParser();
        return parser.parse(strJson).getAsJsonObject();
    }

    public JsonArray parseJsonArray(String strJson){
        // Requires an array at the top level; HttpdUtil passes the data field's text here.
        Log.i(TAG,"parseJsonArray:"+strJson);
        JsonParser parser = new JsonParser();
        return parser.parse(strJson).getAsJsonArray();
    }

    public JsonObject parseJsonObject(String strJson){

        // Null or empty input returns null instead of throwing. The get* readers accept a null
        // object, so callers can chain into them.
        if (strJson != null && !strJson.isEmpty()) {
            JsonParser parser = new JsonParser();
            return parser.parse(strJson).getAsJsonObject();
        }
        return null;
    }

    public BigDecimal getJsonBigDecimal(JsonObject jsonobj,String elementName){
        // BigDecimal keeps the exact decimal text, so "12.30" keeps scale 2. The fallback for
        // null, missing or JSON-null values is ZERO.
        BigDecimal bdValue = BigDecimal.ZERO;
        if (jsonobj!=null && jsonobj.has(elementName)) {
            if (jsonobj.get(elementName).isJsonNull()) {
                bdValue = BigDecimal.ZERO;
            }
            else {
                bdValue = jsonobj.get(elementName).getAsBigDecimal();
            }
        }
        return bdValue;
    }

    public String getServerUrl() {
        String ip = getPosIp();
        String url = "";

        if (ip != null && !ip.isEmpty() && !ip.equals("0.0.0.0")) {
            url = "http://"+ ip + ":5001/waiter";
        }
        return url;
    }

    public void setIsPosConn( boolean bCon) {
        isPosConn = bCon;
    }

    public boolean getIsPosConn() {
        return isPosConn;
    }

    public int getHeartdelay() {
        return heartdelay;
    }

    public void setHeartdelay(int heartdelay) {
        this.heartdelay = heartdelay;
    }

    public int plusHeartdelay() {
        // Returns the value after adding one, so 3 becomes 4 and 4 is returned; at
        // Integer.MAX_VALUE it wraps to MIN_VALUE.
        this.heartdelay = this.heartdelay + 1;
        return heartdelay;
    }

    public void setDmWidth(int width){
        dmWidth = width;
    }
    public int getDmWidth(){
        return dmWidth;
    }

    public void setDmHeight(int height){
        dmHeight = height;
    }
    public int getDmHeight(){
        return dmHeight;
    }

    public void setDmDensity(float density){
        dmDensity = density;
    }
    public float getDmDensity(){
        return dmDensity;
    }

    public void setDmDensityDpi(int densityDpi){
        dmDensityDpi = densityDpi;
    }
    public int getDmDensityDpi(){
        return dmDensityDpi;
    }
}

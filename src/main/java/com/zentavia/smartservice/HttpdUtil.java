/*
 * Sends requests to the POS server at GlobalParam.getServerUrl. Each one posts two form fields:
 * content, a JSON string that carries the device id and IP, and method. Requests run
 * asynchronously through AsyncHttpClient, and the success callbacks cast the constructor's Context
 * to MainActivity. sendLogin keeps the tables whose service_id is positive, hands them to the view
 * and updates the shared POS connection flag. sendEndCall closes the status dialog once the server
 * answers. Both methods return without sending when no server URL is configured.
 */
package com.zentavia.smartservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class HttpdUtil {

        private final String TAG = "HttpdUtil";

        /**
         * The application object must be a GlobalParam, or the cast in the constructor throws.
         */
        private GlobalParam theGlobalParam;

        /**
         * Cast to MainActivity in the response callbacks, and kept referenced while a request is
         * pending.
         */
        private Context context;

        public HttpdUtil(Context context) {
            this.context = context;
            theGlobalParam = (GlobalParam) context.getApplicationContext();
        }

        public void sendLogin() { // 發送登入

            Log.i(TAG, "sendLogin");

            String url = theGlobalParam.getServerUrl();

            if (url != null && !url.isEmpty()) {
                Log.i(TAG,"post to:"+url);
            }
            else {
                Log.i(TAG, "Url is null or empty.");
                return;
            }


            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            // A null local IP is added here as a JSON null. sendEndCall instead sends the text
            // null.
            jsonObj.addProperty("device_ip", theGlobalParam.getLocalIP());

            Log.i(TAG, "jsonObj:"+jsonObj.toString());

            RequestParams params = new RequestParams();
            params.put("content", jsonObj.toString());
            params.put("method","TableServiceLogin");
            Log.i(TAG, "params:"+params.toString());

            // Create AsyncHttpClient Object
            AsyncHttpClient client = new AsyncHttpClient();

            // AsyncHttpClient delivers callbacks on the calling thread's Looper, so the UI calls
            // below run on the UI thread when sendLogin is called from it.
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // A missing body returns early and does not touch isPosConn, which keeps its
                    // previous value.
                    if (response == null)
                    {
                        return;
                    }
                    String str = new String(response, StandardCharsets.UTF_8);

                    Log.i(TAG, "statusCode:" + statusCode + ";response:" + str);

                    if (str.isEmpty()) { return; }

                    //組態資訊

                    JsonObject jsonObject = theGlobalParam.parseJsonObject(str);

                    // The table list arrives as a JSON string inside data and is parsed a second
                    // time. Missing or null data reads as empty, so nothing further happens and
                    // isPosConn is left unchanged.
                    String data = theGlobalParam.getJsonString(jsonObject,"data");

                    if (data != null && !data.isEmpty()) {

                        JsonArray tableList = theGlobalParam.parseJsonArray(data);

                        Log.i(TAG, "tableList size:" + tableList.size()); // 沒有就沒資料

                        // For entries with service_id 3, 0 and none, only the first is kept,
                        // because a missing service_id reads as 0.
                        JsonArray tmpTableList = new JsonArray();

                        // 將service_id大於0的進行挑選新的tableList

                        if (tableList != null && tableList.size() > 0) {
                            Iterator<JsonElement> iter = tableList.iterator();
                            while (iter.hasNext()) {
                                // Each element is cast to JsonObject; an entry that is not an
                                // object throws ClassCastException.
                                JsonObject tableObject = (JsonObject) iter.next();

                                int service_id = theGlobalParam.getJsonInt(tableObject, "service_id");
                                Log.i(TAG, "service_id:" + service_id);

                                if (service_id > 0) {
                                    tmpTableList.add(tableObject);
                                }
                            }
                        }
                        Log.i(TAG, "tmpTableList size:" + tmpTableList.size()); // 沒有就沒資料

                        ((MainActivity) context).updateView(tmpTableList);

                        // The connection is marked up only after the data has been parsed and the
                        // view updated, even when no table passed the filter.
                        theGlobalParam.setIsPosConn(true);

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Any failed request marks the POS as unreachable.
                    theGlobalParam.setIsPosConn(false);
                    String str = "";
                    if (errorResponse != null)
                        str = new String(errorResponse, StandardCharsets.UTF_8);
                    Log.i(TAG, "statusCode:" + statusCode + ";response:" + str);
                }

                @Override
                public void onRetry(int retryNo) {
                    // Each retry also marks the POS unreachable; a later success sets the flag
                    // back to true.
                    theGlobalParam.setIsPosConn(false);
                    // called when request is retried
                }
            });
        }


        /**
         * table_id is sent under the key deviceid, next to device_id. The method name appears both
         * inside the JSON and as a form field. The payload is built before the URL check, so with
         * no server URL it is built and then dropped.
         */
        public void sendEndCall(int table_id, int callway) {

            Log.i(TAG, "sendEndCall");

            JsonObject json = new JsonObject();
            json.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            // Prefixing an empty string turns a null local IP into the text null instead of a JSON
            // null.
            json.addProperty("device_ip", ""+theGlobalParam.getLocalIP());
            json.addProperty("deviceid",table_id);
            json.addProperty("callway",callway);
            json.addProperty("directTo", "main");
            json.addProperty("method", "endCall");

            Log.i(TAG, "json:"+json.toString());

            RequestParams params = new RequestParams();
            params.put("content", json.toString());
            params.put("method","endCall");
            Log.i(TAG, "params:"+params.toString());

            String url = theGlobalParam.getServerUrl();

            if (url != null && !url.isEmpty()) {
                Log.i(TAG,"post to:"+url);
            }
            else {
                Log.i(TAG, "Url is null or empty.");
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // A missing body returns without closing the status dialog.
                    if (response == null)
                    {
                        return;
                    }
                    String str = new String(response, StandardCharsets.UTF_8);

                    // Any non-null body closes the status dialog, whatever it contains; a failed
                    // request leaves the dialog open.
                    Log.i(TAG, "statusCode:" + statusCode + ";response:" + str);

                    // 進行關閉UI對話框
                    ((MainActivity) context).closeStatusDialog();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure is only logged and leaves the connection flag as it is.
                    String str = "";
                    if (errorResponse != null)
                        str = new String(errorResponse, StandardCharsets.UTF_8);
                    Log.i(TAG, "statusCode:" + statusCode + ";response:" + str);
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }

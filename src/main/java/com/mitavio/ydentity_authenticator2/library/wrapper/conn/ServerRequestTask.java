/*
 * Runs one POST exchange off the UI thread and reports the outcome to a listener on the UI thread.
 * execute(url, body) reaches requestData, which opens an HTTP or HTTPS connection, sends the body
 * through HttpConnection and reads either the success body or the server's error message. The
 * status is recorded in the resultCode field, which onPostExecute reads together with the returned
 * text to choose between onSuccess and onError.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper.conn;

import android.os.AsyncTask;

import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ServerRequestTask extends AsyncTask implements YA2ErrorCode {
    /**
     * Zero means success; written in requestData on the background thread and read in
     * onPostExecute.
     */
    private int resultCode = 0;
    /**
     * Must be non-null by the time onPostExecute runs, since it is called without a check.
     */
    public ResultListener listener = null;

    public interface ResultListener {
        void onSuccess(String result);

        void onError(int resultCode, String resultMsg);
    }

    public ServerRequestTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Expects at least two parameters, the URL and the body (null sends no body); fewer throws
     * ArrayIndexOutOfBoundsException before the try block.
     */
    private String requestData(String... parameter) {
        YA2Debug.print("===== YUCServerProcess doInBackground =====");
        String url = null;
        String result = null;
        String content = null;

        HttpConnection connect = new HttpConnection();

        url = parameter[0];
        content = parameter[1];

        YA2Debug.print("url : " + url);
        YA2Debug.print("content : " + content);

        try {
            if (url == null)
                throw new YA2Exception("url is null");

            YA2Debug.print("DATA_URL : " + url);
            try {
                URL POST_URL = new URL(url);

                if (url.startsWith("https://")) {
                    //                https 통신 할 때
                    connect.connection = (HttpsURLConnection) POST_URL.openConnection();
                    ((HttpsURLConnection) connect.connection).setRequestMethod("POST");
                } else {
                    //                http 통신 할 때
                    connect.connection = (HttpURLConnection) POST_URL.openConnection();
                    ((HttpURLConnection) connect.connection).setRequestMethod("POST");
                }

                // These settings must precede sendContent, because URLConnection refuses them once
                // connected; connect and read waits are each capped at 10 seconds.
                connect.connection.setDoInput(true);
                connect.connection.setDoOutput(true);
                connect.connection.setUseCaches(false);
                connect.connection.setDefaultUseCaches(false);
                connect.connection.setReadTimeout(10 * 1000);
                connect.connection.setConnectTimeout(10 * 1000);
                connect.connection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            } catch (Exception e) {
                throw new YA2Exception("init fail : " + e.getMessage());
            }

            int conn_status = connect.sendContent(content);

            // Only 200 and 500 read a body: 200 returns the response text with resultCode 0, 500
            // returns the JSON errorMessage with the server-internal code, and any other status,
            // e.g. 404, returns null with the connect-fail code.
            switch (conn_status) {
                case HttpURLConnection.HTTP_OK:
                    // 200
                    resultCode = 0;
                    result = connect.readResponseData();
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // 500
                    resultCode = YA2ErrorConnection_ServerInternal;
                    result = connect.readErrorMessage();
                    break;
                default:
                    // error
                    resultCode = YA2ErrorConnection_ConnectFail;
                    return null;
            }

            if (connect.connection != null) {
                if (connect.connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connect.connection).disconnect();
                else
                    ((HttpURLConnection) connect.connection).disconnect();

                connect.connection = null;
            }
        } catch (YA2Exception e) {
            YA2Debug.printStackTrace(e);
            resultCode = YA2ErrorConnection_ConnectFail;
        }

        return result;
    }

    /**
     * Arrays.copyOf throws ArrayStoreException if any argument is not a String.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Callers pass execute(url, body), which arrives as an Object[]: copy it into a String[].
        return requestData(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected final void onPostExecute(Object result) {
        YA2Debug.print("===== YUCServerProcess onPostExecute =====");

        String response = (String) result;
        // A null result always goes to onError, even with resultCode 0; otherwise a negative
        // resultCode also goes to onError, passing the text read, such as the server's error
        // message.
        if (resultCode < 0 || result == null) {
            listener.onError(resultCode, response);
        } else {
            listener.onSuccess(response);
        }
    }

    @Override
    protected final void onPreExecute() {
        YA2Debug.print("===== YUCServerProcess onPreExecute =====");
    }
}

/*
 * Runs one HTTP request per instance off the main thread and reports to ResDelegate from
 * onPostExecute. doInBackground calls requestPost, which sets m_responseCode and returns the body
 * stored in m_result. onPostExecute then calls succeeded for a 200 and failed for anything else.
 * Both calls pass back the id and parameter map, so one delegate can serve many requests. GET
 * sends no body, while other methods send the parameters as form fields, or as one JSON field for
 * the check-join job. Any exception sets the code to 0, which routes to failed.
 */
package kr.co.mimetor.jangbojacom.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Connect POST
 */
public class HttpConnectionTask extends AsyncTask<Void, Void, Void> {
    /**
     * m_result and m_responseCode are written on the background thread and read in onPostExecute,
     * which AsyncTask runs after doInBackground completes.
     */
    private ResDelegate m_delegate;
    private String m_url;
    private String m_method;
    private Map<String, String> m_parameter;
    private String m_id;
    public String m_result;
    public int m_responseCode;

    public interface ResDelegate {
        void HttpConnectionTask_succeed(String id, String result, Map<String, String> parameter);

        void HttpConnectionTask_failed(String id, int code, Map<String, String> parameter);
    }

    public HttpConnectionTask(String url, String method, Map<String, String> parameter, String id, ResDelegate delegate) {
        m_url = url;
        m_method = method;
        // The map is kept as passed, not copied, so changes made to it before the task runs show
        // up in the request.
        m_parameter = parameter;
        m_id = id;
        m_delegate = delegate;

        m_result = "";
        m_responseCode = 0;
    }

    /**
     * Connection Before
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * Background
     */
    @Override
    protected Void doInBackground(Void... unused) {
        String result = requestPost();
        m_result = result;

        return null;
    }

    /**
     * Connection Result
     */
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (m_responseCode == HttpURLConnection.HTTP_OK) {
            m_delegate.HttpConnectionTask_succeed(m_id, m_result, m_parameter);
        } else {
            m_delegate.HttpConnectionTask_failed(m_id, m_responseCode, m_parameter);
        }
    }

    /**
     * Http Connection POST
     * @return result
     */
    String requestPost() {

        HttpURLConnection conn = null;
        String result = null;
        BufferedWriter out = null;

        try {
            URL url = new URL(m_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(Global.HTTP_TIMEOUT_MS);
            conn.setReadTimeout(Global.HTTP_TIMEOUT_MS);
            conn.setAllowUserInteraction(true);
            // This header is set for GET requests too, even though they send no body.
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");

            // GET relies on HttpURLConnection's default method, and parameters are not appended to
            // the URL. A GET therefore sends none of m_parameter.
            if (Global.METHOD_GET.equals(m_method)) {
                // Default GET

            } else {
                // POST
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod(m_method);

                StringBuffer params = new StringBuffer();

                // m_id must not be null. equals on null throws, which ends in the catch with code
                // 0. For the check-join job, the whole body is the field JSON holding the
                // URL-encoded getSnsInfo object.
                if (m_id.equals(Global.JOB_ID_CHECK_JOIN)) {
                    params.append("JSON=" + URLEncoder.encode(getSnsInfo().toString(), "UTF-8"));

                } else {
                    int i = 0;

                    // Values are URL-encoded and keys are not. For example, {a:"1 2", b:"x&y"}
                    // becomes a=1+2&b=x%26y, in the map's iteration order. A null value makes
                    // encode throw, so the request fails.
                    for (String key : m_parameter.keySet()) {
                        String value = URLEncoder.encode(m_parameter.get(key), "UTF-8");
                        if (i == 0) {
                            params.append(key + "=" + value);
                        } else {
                            params.append("&" + key + "=" + value);
                        }
                        i++;
                    }
                }

                UiUtil.log("UiUtil parameters : " + m_parameter.keySet());

                // After URL-encoding the body is ASCII, so the default charset of
                // OutputStreamWriter does not change the bytes for ASCII keys.
                out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                out.write(params.toString());
                out.flush();
                out.close();

            }

            // Response
            m_responseCode = conn.getResponseCode();
            UiUtil.log("ResponseCode : " + m_responseCode);
            // responseCode = 200 -> Succeeded

            if (m_responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                result = sb.toString();

            } else {
                // The body of a non-200 reply is discarded, and only the code reaches the failed
                // callback.
                result = "";

            }

            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            UiUtil.log("IOException :" + e);
            // The result becomes the exception message, which can be null. The failed callback
            // does not receive it.
            result = e.getMessage();
            m_responseCode = 0;

        } catch (Exception e) {
            e.printStackTrace();
            UiUtil.log("Exception :" + e);
            result = e.getMessage();
            m_responseCode = 0;

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }

        }

        UiUtil.log("result length :" + (result == null ? 0 : result.length()));
        return result;
    }

    /**
     * Copies the fixed set of sign-up fields from m_parameter. A missing key gives a null value,
     * and put removes that name, so absent fields are left out of the JSON.
     */
    JSONObject getSnsInfo() {
        JSONObject obj = new JSONObject();
        try {

            obj.put("ID", m_parameter.get("ID"));
            obj.put("SNS_TOKEN", m_parameter.get("SNS_TOKEN"));
            obj.put("NAME", m_parameter.get("NAME"));

            obj.put("HP_NO", m_parameter.get("HP_NO"));
            obj.put("HP_NO1", m_parameter.get("HP_NO1"));

            obj.put("HP_NO2", m_parameter.get("HP_NO2"));
            obj.put("HP_NO3", m_parameter.get("HP_NO3"));
            obj.put("EMAIL", m_parameter.get("EMAIL"));
            obj.put("LOGIN_AUTH_METH_TP", m_parameter.get("LOGIN_AUTH_METH_TP"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiUtil.log("UiUtil obj: " + obj.names());

        return obj;

    }

}

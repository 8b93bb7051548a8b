/*
 * Sends a FIDO auth-token check to a server on a background thread and reports the outcome only
 * through the callback. The caller passes five strings to execute in this order: server address,
 * username, service code, device id and auth token. They are POSTed as a JSON body to the address
 * with "/webauthn/authtoken/verify" appended. A 200 or 500 reply body goes to connectSuccess,
 * while any other status or any exception goes to connectFail. Both callback methods run on the
 * background thread, because doInBackground calls them. The task's own result is always null.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class VerifyAuthTokenConnectionAsync extends AsyncTask<String, Void, String> {

	// VERIFY PATH : /webauthn/authtoken/verify
	private final ServerResponseCallback callback;

	public VerifyAuthTokenConnectionAsync(ServerResponseCallback cb) {
		this.callback = cb;
	}

	@Override
	protected String doInBackground(String... args) {

		// args needs at least five elements. Fewer throw before the try block, so neither callback
		// method is called.
		String address = args[0]; //VERIFY Server ADDRESS
		String username = args[1];
		String serviceCode = args[2];
		String deviceId = args[3];
		String authToken = args[4];

		URL url;
		URLConnection conn = null;
		OutputStream os;
		int responseCode;
		String content;

		try {
			url = new URL(address+ "/webauthn/authtoken/verify");
			conn = url.openConnection();

			// Both branches cast, so a URL whose scheme gives neither connection type fails here
			// and reaches connectFail through the catch below.
			if(conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
				((HttpsURLConnection) conn).setRequestMethod("POST");
			} else {
				((HttpURLConnection)conn).setRequestMethod("POST");
			}

			conn.setDoInput(true); //The server sends answer
			conn.setDoOutput(true); //The request has a body

			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// Connect and read each time out after 5 seconds. A timeout arrives as an exception
			// and its message goes to connectFail.
			conn.setReadTimeout(5 * 1000);
			conn.setConnectTimeout(5 * 1000);

			//set header
			conn.setRequestProperty("Content-Type", "application/json;charset=utf8");

			// JSONObject.quote wraps each value in quotes and escapes it. For example, a username
			// of a"b is written as "a\"b", so the value cannot break the JSON.
			content = "{\"username\":" + JSONObject.quote(username);
			content += ",";
			content += "\"serviceCode\":" + JSONObject.quote(serviceCode);
			content += ",";
			content += "\"deviceId\":" + JSONObject.quote(deviceId);
			content += ",";
			content += "\"authToken\":" + JSONObject.quote(authToken);
			content += "}";

			os = conn.getOutputStream();
			// getBytes() uses the platform default charset, which on Android is UTF-8, the charset
			// named in the header.
			os.write(content.getBytes());

			os.flush();
			os.close();

			if(conn instanceof HttpsURLConnection) {
				responseCode = ((HttpsURLConnection) conn).getResponseCode();
			} else {
				responseCode = ((HttpURLConnection) conn).getResponseCode();
			}

			System.out.println("responseCode : " + responseCode);

			// A 500 reply is also passed to connectSuccess, with the error-stream body. The caller
			// therefore has to read the body to tell an accepted token from a server error.
			if(responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				InputStream is = conn.getInputStream();

				// If reading fails, getServerResponse throws a RuntimeException, which the catch
				// below turns into connectFail.
				line =  getServerResponse(is);
				System.out.println("response : " + line);


				callback.connectSuccess(line);

			} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				InputStream is;
				// getErrorStream can return null when the server sent no body. InputStreamReader
				// then throws, and the outcome ends in connectFail.
				if(conn instanceof HttpsURLConnection) {
					 is = ((HttpsURLConnection) conn).getErrorStream();
				} else {
					is = ((HttpURLConnection) conn).getErrorStream();
				}
				String line;

				line = getServerResponse(is);
				System.out.println("response : " + line);

				callback.connectSuccess(line);

			}else {
				callback.connectFail("Connection Fail");
			}

			if(conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).disconnect();
			} else {
				((HttpURLConnection) conn).disconnect();
			}

		} catch (Exception e) {

			callback.connectFail(e.getMessage());
		} finally {
			// HttpsURLConnection extends HttpURLConnection, so this single check disconnects both
			// kinds. It runs after exceptions as well.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}

		return null;
	}

	/**
	 * Decodes the stream as UTF-8 and collects it in 2048-char chunks until read returns -1. An
	 * empty body yields "".
	 */
	private String getServerResponse(InputStream is) {
		String ret = "";

		try {
			int readCount, bufferSize = 2048;
			char[] buffer = new char[bufferSize];
			InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
			StringWriter writer = new StringWriter();

			while(-1 != (readCount = isr.read(buffer))) {
				writer.write(buffer, 0, readCount);
			}

			ret = writer.toString();

		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * connectSuccess gets the raw response text, and connectFail gets a fixed message or an
	 * exception message, which may be null.
	 */
	public interface ServerResponseCallback {
		void connectSuccess(String response);
		void connectFail(String errMessage);
	}
}

/*
 * Wraps one URLConnection that a caller opens and configures, then drives a single exchange with
 * it: sendContent writes an optional body and returns the HTTP status, and that status decides
 * which reader to call next. readResponseData returns the success body as text, and
 * readErrorMessage pulls the errorMessage field out of a JSON error body. The package-visible
 * connection field is the only shared state, and each public method rejects a null connection.
 * Every failure, I/O or parsing, is rethrown as YA2Exception with a short prefix.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper.conn;

import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HttpConnection {
    /**
     * Package-visible so the request task can open, configure and later disconnect it; it must be
     * an HttpURLConnection or HttpsURLConnection, since any other type fails the casts below and
     * ends as YA2Exception.
     */
    URLConnection connection = null;
    private final int timeoutMillis = 10000;
    /**
     * Upper bound for each read call in readResponseData; the whole response still accumulates in
     * memory.
     */
    private final int bufferSize = 2048;

    /**
     * Connects if needed and waits for the reply, returning its status code such as 200 or 500;
     * any exception, including a ClassCastException from a non-HTTP connection, becomes
     * YA2Exception carrying only the original message.
     */
    private int getResponseCode() throws YA2Exception {
        try {
            int responseCode;
            if (connection instanceof HttpsURLConnection)
                responseCode = ((HttpsURLConnection) connection).getResponseCode();
            else
                responseCode = ((HttpURLConnection) connection).getResponseCode();

            return responseCode;
        } catch (Exception e) {
            throw new YA2Exception(e.getMessage());
        }
    }

    public final int sendContent(String content) throws YA2Exception {
        if (connection == null)
            throw new YA2Exception("DATA_URL connection is null");

        try {
            // With no content the request goes out without a body: connect() opens the link and
            // the status is read straight after.
            if (content == null) {
                connection.connect();
            } else { // post 시에
                if (connection == null) throw new YA2Exception("DATA_URL connection is null");
                if (content == null) throw new YA2Exception("Content is null");

                YA2Debug.print("content : " + content);
                try {
                    OutputStream os = connection.getOutputStream();

                    // Encodes with the platform default charset; closing the stream completes the
                    // body before the status is read.
                    os.write(content.getBytes());
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    throw new YA2Exception("connect fail : " + e.getMessage());
                }
            }

            return getResponseCode();
        } catch (Exception e) {
            throw new YA2Exception("connect fail : " + e.getMessage());
        }
    }

    public final String readErrorMessage() throws YA2Exception {
        String errorMsg = null;

        if (connection == null)
            throw new YA2Exception("DATA_URL connection is null");

        try {
            StringBuilder sb = new StringBuilder();
            // getErrorStream returns null when the server sent no error body, and the reader
            // construction below then throws, which ends as "get error fail".
            InputStream error;
//            error의 경우 errorStream 이다.
            if (connection instanceof HttpsURLConnection)
                error = ((HttpsURLConnection) connection).getErrorStream();
            else
                error = ((HttpURLConnection) connection).getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(error));
            int indexByte;
            // Reads one char at a time until end of stream.
            try {
                while ((indexByte = br.read()) != -1) sb.append((char) indexByte);
            } catch (EOFException e) {
                e.printStackTrace();
            } catch (Exception e) {
                throw e;
            }
            br.close();

            // The body must be a JSON object with a string field errorMessage, e.g.
            // {"errorMessage":"bad token"} returns "bad token"; non-JSON text or a missing key
            // throws and is rewrapped below.
            JSONObject json = new JSONObject(sb.toString());

            errorMsg = json.getString("errorMessage");

            YA2Debug.print("##### errorMsg : " + errorMsg);
        } catch (Exception e) {
            throw new YA2Exception("get error fail : " + e.getMessage());
        }

        return errorMsg;
    }

    public final String readResponseData() throws YA2Exception {
        byte[] responseData;
        String msg = null;

        if (connection == null) {
            throw new YA2Exception("DATA_URL connection is null");
        }

        try {
            // HttpURLConnection throws here for statuses of 400 and above, so this reader only
            // suits the 200 path.
            InputStream in = connection.getInputStream();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] bytes = new byte[bufferSize];

            // Copies only the count each read returns, up to bufferSize, until read returns -1;
            // e.g. a 5000-byte body might arrive as 2048, 2048 and 904 bytes.
            while (true) {
                int br = in.read(bytes, 0, bufferSize);
                if (br == -1) break;
                bout.write(bytes, 0, br);
            }

            responseData = bout.toByteArray();

            YA2Debug.printHex("responseData", responseData);
            // Decoded with the platform default charset.
            msg = new String(responseData);
        } catch (Exception e) {
            throw new YA2Exception("get data fail : " + e.getMessage());
        }

        return msg;
    }
}

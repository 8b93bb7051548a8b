/*
 * Logs the request and starts a new HttpConnectionTask with the given arguments. The response
 * arrives later through the delegate. It always returns true, because execute only queues the task
 * and says nothing about the outcome.
 */
package kr.co.mimetor.jangbojacom.utils;

import java.util.Map;

/**
 * Network Connection Manager
 */
public class NetManager {

    /**
     * request api
     */
    public boolean request_api(HttpConnectionTask.ResDelegate _delegate, String _url, String _id, Map<String, String> _parameter, String _method) {

        UiUtil.log("request_api id         : " + _id);
        UiUtil.log("request_api url        : " + _url);
        UiUtil.log("request_api method     : " + _method);

        // execute
        HttpConnectionTask requestTask = new HttpConnectionTask(_url, _method, _parameter, _id, _delegate);
        // Each call builds a new task because an AsyncTask can run only once. execute has to be
        // called on the main thread.
        requestTask.execute();

        UiUtil.log("request_api : requestTask.execute()");

        return true;

    }
}

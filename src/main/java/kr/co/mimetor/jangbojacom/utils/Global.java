/*
 * App-wide values held as public static fields with no final modifier: server base URLs, a dev
 * flag, activity request codes, a camera permission code, a log tag, job ids that name network
 * requests, the HTTP timeout and method names. Any code can reassign them at run time, and every
 * later reader sees the new value.
 */
package kr.co.mimetor.jangbojacom.utils;

/**
 * Global Constant
 */
public class Global {

    public static String MAIN_URL = "https://m.shop.example"; // 기본
    public static String MAIN_URL_WEB = "https://pc.shop.example"; // 기본
    public static String FIDO_URL = "https://fido.example"; // FIDO 서버

    public static Boolean DEV_MODE = false;

    public static String EVENT_URL = "/cs/giftConfirm"; // path under MAIN_URL, which the start may change
    
    /**
     * These codes are used for started-activity requests, so each needs to differ from the others.
     */
    public static int ACTIVITY_POPUP = 10001;
    public static int ACTIVITY_PAYMENT = 10002;
    public static int ACTIVITY_GOOGLE = 20000;

    public static int ACTIVITY_PHOTO = 30000;
    public static int ACTIVITY_CAMERA = 30001;

    public static int ACTIVITY_PDF = 30002;


    public static int PERMISSION_CAMERA = 1000;

    public static String LOG_TAG = "exampleshop";
    
    // Job Id
    public static String JOB_ID_VERSION = "VERSIONCHECK";
    public static String JOB_ID_PUSH_RECEIVE = "PUSH_RECEIVE";
    public static String JOB_ID_PUSH_CLICK = "PUSH_CLICK";
    public static String JOB_ID_PUSH_DATA = "PUSH_DATA";
    public static String JOB_ID_JANGPAY_BARCODE = "JANGPAY_BARCODE";
    public static String JOB_ID_SCHEMA_LOGIN = "SCHEMA_LOGIN";
    /**
     * HttpConnectionTask compares its id with this value to send a single JSON field instead of
     * form fields.
     */
    public static String JOB_ID_CHECK_JOIN = "CHECK_JOIN";

    /**
     * HttpConnectionTask uses this value for both the connect and the read timeout.
     */
    public static int HTTP_TIMEOUT_MS = 10000; // 네트워크 타임아웃

    // http method
    public static String METHOD_GET = "GET";
    /**
     * HttpConnectionTask checks only for METHOD_GET. Any other string, this one included, is given
     * to setRequestMethod and sends a body.
     */
    public static String METHOD_POST = "POST";
}

/*
 * Persists the authenticator's state in Android SharedPreferences, keeping each kind of data in
 * its own preference file. It holds a Gson-serialized authenticator record, one Gson-serialized
 * credential record per relying-party id and credential id, and a pipe-separated list of every
 * credential id. It also stores the PIN hash, device id, OTP, push and timing values. All methods
 * are static and share one static context, so init must run before any other call. Registration
 * flows through addCredential: saveCredential has YA2KeyStore create a key pair, derives the
 * credential id from its public key, and the id is then appended to the list. Lookups go either by
 * rpId and credentialId through loadCredential, or by position through loadCredentialIdAt over a
 * list filtered to one rpId; every write commits synchronously.
 */
package com.mitavio.ydentity_authenticator2.library.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mitavio.ydentity_authenticator2.library.database.model.AuthenticatorInfo;
import com.mitavio.ydentity_authenticator2.library.database.model.KeyRecord;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.spongycastle.util.encoders.Hex;

public class YA2DataBase {
    /**
     * Set by init or TEST_SetDeviceId; every other member dereferences it without a null check,
     * and only resetDB tests it for null first.
     */
    private static Context context = null;

    /**
     * Binds the context and overwrites the stored device id; since deriveKey mixes the device id
     * into the PIN hash, a PIN set under a different device id will no longer pass checkPin
     * afterwards.
     */
    public static void TEST_SetDeviceId(Context c, String deviceId) {
        context = c;
        saveDeviceId(deviceId);
    }

    /**
     * On first use a record with version 0 is created and persisted, then the JSON is re-read from
     * preferences, so both paths deserialize the stored form.
     */
    private static AuthenticatorInfo loadAuthenticator() {
        SharedPreferences shared_infors = context.getSharedPreferences("authenticatorDB", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String authenticatorJson = shared_infors.getString("authenticatorDBKey", null);
        if(authenticatorJson == null) {
            AuthenticatorInfo authenticatorInfo = new AuthenticatorInfo();
            authenticatorInfo.version = 0;
            saveAuthenticator(authenticatorInfo);
            authenticatorJson = shared_infors.getString("authenticatorDBKey", null);
        }
        return gson.fromJson(authenticatorJson, AuthenticatorInfo.class);
    }

    /**
     * The preference key comes from credentialKey, for example rpId example.com with id bytes 0x0a
     * 0xff gives example.com&0aff; a missing entry throws YA2Exception, which most public getters
     * turn into null or 0.
     */
    private static KeyRecord loadCredential(String rpId, byte[] credentialId) throws YA2Exception {
        SharedPreferences shared_infors = context.getSharedPreferences("credentialDB", Context.MODE_PRIVATE);
        String credentialKey = credentialKey(rpId, credentialId);
        Gson gson = new Gson();
        String credentialJson = shared_infors.getString(credentialKey, null);
        if(credentialJson==null)
            throw(new YA2Exception("Not exist Credential Table"));
        return gson.fromJson(credentialJson, KeyRecord.class);
    }

    private static void saveAuthenticator(AuthenticatorInfo authenticatorInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("authenticatorDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("authenticatorDBKey", (new Gson()).toJson(authenticatorInfo));
        editor.commit();
    }

    /**
     * A record lacking keyId or signature is treated as new: a fresh keystore key pair is made,
     * its alias goes into timestamp, the SHA-1 of its encoded public key (20 bytes) becomes the
     * credential id in signature, and counter starts at 0. A record with both fields set, such as
     * one handed back by incSignCountForCredential, skips this and overwrites its existing entry.
     */
    private static void saveCredential(KeyRecord keyRecord) throws YA2Exception {
        if(keyRecord.keyId == null || keyRecord.signature == null) {
            String keyAlias = YA2KeyStore.generateKeyPair();
            byte[] credentialId = CryptoUtil.sha1(YA2KeyStore.getPublicKey(keyAlias));

            // save generate time
            if(credentialId!=null) {
                // The creation time in epoch milliseconds is stored as a decimal string under the
                // 40-character hex credential id, where getGenerateTimeMillis reads it.
                String credentialIdHex = Hex.toHexString(credentialId);
                String genTimeStr = "" + System.currentTimeMillis();
                SharedPreferences shared_data_r = context.getSharedPreferences("generateTimeDB", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_data_r.edit();
                editor.putString(credentialIdHex, genTimeStr);
                editor.commit();
            }

            keyRecord.timestamp = keyAlias;
            keyRecord.signature = credentialId;
            keyRecord.counter = 0;
        }
        // The key is built only after the new-record branch so that a freshly assigned credential
        // id is part of it.
        String credentialKey = credentialKey(keyRecord.keyId, keyRecord.signature);
        SharedPreferences sharedPreferences = context.getSharedPreferences("credentialDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(credentialKey, (new Gson()).toJson(keyRecord));
        editor.commit();
    }

    /**
     * index is zero-based over the filtered list from loadCredentialList; no list or an index at
     * or past its length throws YA2Exception, while a negative index reaches the array access and
     * throws ArrayIndexOutOfBoundsException, which the ByCredentialIndex getters do not catch.
     */
    private static byte[] loadCredentialIdAt(String rpId, int index) throws YA2Exception {
        String[] credentilalList = loadCredentialList(rpId);
        if(credentilalList==null || credentilalList.length <= index)
            throw new YA2Exception("Invalid Credential Index");
        return Hex.decode(credentilalList[index]);
    }

    /**
     * SHA-256 over the PIN bytes followed by the device id bytes: a 4-byte PIN and a 36-character
     * UUID string give a 40-byte buffer and a 32-byte hash. getDeviceId may create and store the
     * device id during this call.
     */
    private static byte[] deriveKey(byte[] pinData) {
        byte[] deviceId = getDeviceId().getBytes();
        byte[] key = new byte[pinData.length + deviceId.length];
        System.arraycopy(pinData, 0, key, 0, pinData.length);
        System.arraycopy(deviceId, 0, key, pinData.length, deviceId.length);
        byte[] hash = CryptoUtil.sha256(key);
        return hash;
    }

    /**
     * Returns the hex ids from the single global list that have a record under rpId, in insertion
     * order, or null when the list is missing or nothing matches, never an empty array.
     */
    private static String[] loadCredentialList(String rpId) {
        SharedPreferences shared_infors = context.getSharedPreferences("credentialListDB", Context.MODE_PRIVATE);
        String credentialListDBKey = "credentialListKey";
        String credentialListStr = shared_infors.getString(credentialListDBKey, null);
        if(credentialListStr==null) {
            return null;
        }

        // debug start
        YA2Debug.print("credentialList : " + credentialListStr);
        // debug end

        // check valid credential id from DB
        StringTokenizer st = new StringTokenizer(credentialListStr, "|");
        // StringTokenizer skips empty segments, so a doubled or trailing | adds no token to this
        // count.
        int count = st.countTokens();

        // debug start
        YA2Debug.print("count : " + count);
        // debug end

        // return null
        if(count==0) return null;

        List<String> credList = new ArrayList<String>();
        for(int i=0; i< count; i++) {
            String credential = st.nextToken();
            // Each id is tested by loading its record under this rpId; getRpId returns null when
            // that record is absent, so ids registered for other relying parties are dropped.
            if( getRpId(rpId, Hex.decode(credential)) != null) {
                credList.add(credential);
            }
        }

        // debug start
        YA2Debug.print("credList.size() : " + credList.size());
        // debug end

        // return null
        if(credList.size()==0) return null;

        String[] credArray = new String[credList.size()];
        for(int i=0; i<credArray.length; i++) {
            credArray[i] = credList.get(i);
        }

        return credArray;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static byte[] addCredential(String rpId, String rpName, String rpIcon, byte[] userId, String userName, String userDisplayName, String userIcon) throws YA2Exception {
        // Arguments go into KeyRecord fields by position: rpId to keyId, rpName to userId, rpIcon
        // to displayName, userId to publicKey, userName to appId, userDisplayName to serviceName,
        // userIcon to accountName; the getters below read them back from those same fields. With
        // keyId set and signature still null, saveCredential treats this as a new credential.
        KeyRecord keyRecord = new KeyRecord();
        keyRecord.keyId = rpId;
        keyRecord.userId = rpName;
        keyRecord.displayName = rpIcon;
        keyRecord.publicKey = userId;
        keyRecord.appId = userName;
        keyRecord.serviceName = userDisplayName;
        keyRecord.accountName = userIcon;

        saveCredential(keyRecord);

        // saveCredential has filled signature with the new credential id by this point.
        byte[] credentialId = keyRecord.signature;
        String credentialListStr = "";

        String storedList = context.getSharedPreferences("credentialListDB", Context.MODE_PRIVATE).getString("credentialListKey", null);
        // The list is rebuilt from the raw stored string rather than loadCredentialList, so ids of
        // every relying party are kept; a stored aa|bb becomes aa|bb|cc after adding cc.
        String[] credentialList = (storedList==null) ? null : storedList.split("\\|");
        if(credentialList!=null) {
            if(credentialList.length > 0) {
                for(int i=0; i<credentialList.length; i++) {
                    credentialListStr += credentialList[i];
                    credentialListStr += "|";
                }
            }
        }
        credentialListStr += Hex.toHexString(credentialId);

        SharedPreferences shared_data_r = context.getSharedPreferences("credentialListDB", Context.MODE_PRIVATE);
        String credentialListDBKey = "credentialListKey";
        SharedPreferences.Editor editor = shared_data_r.edit();
        editor.putString(credentialListDBKey, credentialListStr);
        editor.commit();

        // Returns the same 20-byte id that was appended to the list and used in the record key.
        return keyRecord.signature;
    }

    private static String credentialKey(String rpId, byte[] credentialId){
        return rpId + "&" + Hex.toHexString(credentialId);
    }

    private static void saveDeviceId(String deviceId) {
        SharedPreferences shared_data_r = context.getSharedPreferences("deviceIdDB", Context.MODE_PRIVATE);
        String deviceIdDBKey = "deviceIdKey";
        SharedPreferences.Editor editor = shared_data_r.edit();
        editor.putString(deviceIdDBKey, deviceId);
        editor.commit();
    }


    /**
     * Returns the stored 32-byte PIN hash, or null when no PIN was set or deletePin has cleared
     * pinDB.
     */
    private static byte[] loadPinData() {
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinDataDBKey = "pinDataKey";
        String pinKeyHash = shared_data_r.getString(pinDataDBKey, null);
        if(pinKeyHash == null)
            return null;
        return Hex.decode(pinKeyHash);
    }

    private static  void savePinStatus(String status) {
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinStatusDBKey = "pinStatusKey";
        SharedPreferences.Editor editor = shared_data_r.edit();
        editor.putString(pinStatusDBKey, status);
        editor.commit();
    }

    /**
     * Hashes the candidate PIN with the current device id and compares byte for byte, returning
     * false when no PIN is stored; the retry count and block status are neither read nor changed
     * here.
     */
    public static boolean checkPin(byte[] pin) {
        byte[] pinData = loadPinData();
        if(pinData != null)
            return Arrays.equals(pinData, deriveKey(pin));
        else
            return false;
    }


    /**
     * Removes all three OTP values; the getters then return null, null and 0.
     */
    public static void deleteOtp() {
        SharedPreferences shared_channels = context.getSharedPreferences("otpDataDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_channels.edit();
        editor.clear().commit();
    }

    /**
     * Clears hash, length, retry count and status together, so afterwards isPinSet and isPinBlock
     * both return false.
     */
    public static void deletePin() {
        SharedPreferences storage = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.clear().commit();
    }

    public static String getAuthenticatorAAGUID() {
        AuthenticatorInfo authenticatorInfo = loadAuthenticator();
        return authenticatorInfo.getAaid();
    }

    public static String getAuthenticatorAlg() {
        AuthenticatorInfo authenticatorInfo = loadAuthenticator();
        return authenticatorInfo.getAlgorithm();
    }

    /**
     * The authenticator-wide counter lives in the version field of the stored record; it starts at
     * 0, incSignCountForAuthenticator raises it, and resetDB sends it back to 0 on the next load.
     */
    public static int getAuthenticatorSignCounter() {
        AuthenticatorInfo authenticatorInfo = loadAuthenticator();
        return authenticatorInfo.version;
    }

    /**
     * Returns the id held in the record, which is the one the record is keyed by; null when no
     * record exists.
     */
    public static byte[] getCredentialId(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.signature;
        }catch(YA2Exception e){
            return null;
        }
    }

    /**
     * Like the other ByCredentialIndex getters, this resolves index to a credential id through
     * loadCredentialIdAt and then reads that record; a YA2Exception prints its stack trace and
     * yields null, or 0 for the counter.
     */
    public static byte[] getCredentialIdByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.signature;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts only ids that have a record under rpId; 0 when there are none.
     */
    public static int getCredentialListCount(String rpId) {
        String[] credentilalList = loadCredentialList(rpId);
        if(credentilalList==null)
            return 0;
        else
            return credentilalList.length;
    }

    /**
     * Lazily creates a random UUID on first call and persists it, so later calls and deriveKey see
     * the same value until TEST_SetDeviceId replaces it; resetDB leaves it in place.
     */
    public static String getDeviceId() {
        SharedPreferences shared_data_r = context.getSharedPreferences("deviceIdDB", Context.MODE_PRIVATE);
        String deviceIdDBKey = "deviceIdKey";
        String deviceId = shared_data_r.getString(deviceIdDBKey, null);
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            saveDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * Returns the epoch milliseconds written by writeFingerAuthenticationTime, or 0 if never
     * written or cleared by resetDB.
     */
    public static long getFingerAuthenticationTimeMillis(){
        SharedPreferences shared_infors = context.getSharedPreferences("fingerAuthTimeDB", Context.MODE_PRIVATE);
        String fingerTimeKey = "fingerAuthTimeKey";
        String fingerTimeStr = shared_infors.getString(fingerTimeKey, null);
        if(fingerTimeStr == null)
            return 0;
        return Long.parseLong(fingerTimeStr);
    }

    /**
     * Formats with SimpleDateFormat in the device's default time zone; when no time is stored the
     * result is an empty string rather than null.
     */
    public static String getGenerateTime(byte[] credentialId){
        long timeMillis = getGenerateTimeMillis(credentialId);
        if(timeMillis == 0) {
            return "";
        } else {
            Date date = new Date(timeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(date);
        }
    }

    /**
     * A null id, an id with no stored time and a stored value of 0 all come back as 0.
     */
    public static long getGenerateTimeMillis(byte[] credentialId){
        if(credentialId==null)
            return 0;
        String credentialIdHex = Hex.toHexString(credentialId);
        SharedPreferences shared_data_r = context.getSharedPreferences("generateTimeDB", Context.MODE_PRIVATE);
        String generateTime = shared_data_r.getString(credentialIdHex, null);

        if(generateTime == null){
            return 0;
        }
        return Long.parseLong(generateTime);
    }

    /**
     * Unlike the other per-id getters, this lets YA2Exception propagate when no record exists; the
     * keystore alias sits in the timestamp field set by saveCredential.
     */
    public static String getKeystoreAlias(String rpId, byte[] credentialId) throws YA2Exception {
        return loadCredential(rpId, credentialId).timestamp;
    }

    public static String getKeystoreAliasByCredentialIndex(String rpId, int index) {
        try{
            return loadCredential(rpId, loadCredentialIdAt(rpId, index)).timestamp;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getOtpDataAuthCode() {
        SharedPreferences prefs = context.getSharedPreferences("otpDataDB", Context.MODE_PRIVATE);
        return prefs.getString("otpDataAuthCode", null);
    }

    public static String getOtpDataKeyHex() {
        SharedPreferences prefs = context.getSharedPreferences("otpDataDB", Context.MODE_PRIVATE);
        return prefs.getString("otpDataKeyHex", null);
    }

    /**
     * The size is stored with putInt, unlike the time and PIN values, which are strings; 0 when
     * unset.
     */
    public static int getOtpDataOtpSize() {
        SharedPreferences prefs = context.getSharedPreferences("otpDataDB", Context.MODE_PRIVATE);
        return prefs.getInt("otpDataOtpSize", 0);
    }

    /**
     * Length is stored as a decimal string by setPin; 0 when no PIN data exists.
     */
    public static int getPinLength() {
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinLengthKey = "pinLengthKey";
        String pinLength = shared_data_r.getString(pinLengthKey, null);
        if(pinLength == null)
            return 0;
        else
            return Integer.parseInt(pinLength);
    }

    /**
     * Returns the retry count last given to setPin; nothing in this class decrements it.
     */
    public static int getPinRetryCount() {
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinCountKey = "pinCountKey";
        String pinCount = shared_data_r.getString(pinCountKey, null);
        if(pinCount == null)
            return 0;
        else
            return Integer.parseInt(pinCount);
    }

    /**
     * The existence check gives the message No Credential Table for a missing record; the record
     * is then loaded again and the keystore asked for the encoded public key of its alias.
     */
    public static byte[] getPublicKey(String rpId, byte[] credentialId) throws YA2Exception {
        if(!isExistCredential(rpId, credentialId))
            throw(new YA2Exception("No Credential Table"));
        KeyRecord keyRecord = loadCredential(rpId, credentialId);
        byte[] publicKey = YA2KeyStore.getPublicKey(keyRecord.timestamp);
        return publicKey;
    }

    public static String getPushDataJson() {
        SharedPreferences prefs = context.getSharedPreferences("pushDataDB", Context.MODE_PRIVATE);
        return prefs.getString("pushDataJsonKey", null);
    }

    public static String getPushDataUrl() {
        SharedPreferences prefs = context.getSharedPreferences("pushDataDB", Context.MODE_PRIVATE);
        return prefs.getString("pushDataUrlKey", null);
    }

    /**
     * Reads false when never written or after resetDB.
     */
    public static boolean getPushPhoneScreenLock(){
        SharedPreferences prefs = context.getSharedPreferences("pushPhoneLockDB", Context.MODE_PRIVATE);
        return prefs.getBoolean("pushPhoneLockKey", false);
    }

    /**
     * Returns the value last passed to writePushValidTimeMillis, or 0 when absent.
     */
    public static long getPushValidTimeMillis(){
        SharedPreferences shared_infors = context.getSharedPreferences("pushValidTimeDB", Context.MODE_PRIVATE);
        String pushValidTimeKey = "pushValidTimeKey";
        String pushValidTimeStr = shared_infors.getString(pushValidTimeKey, null);
        if(pushValidTimeStr == null)
            return 0;
        return Long.parseLong(pushValidTimeStr);
    }

    /**
     * The relying-party icon is read back from displayName, where addCredential stored it.
     */
    public static String getRpIcon(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.displayName;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getRpIconByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.displayName;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns keyId, which holds the rpId given to addCredential; loadCredentialList uses a
     * non-null result here as its test that a record exists.
     */
    public static String getRpId(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.keyId;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getRpIdByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.keyId;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The relying-party name is read back from the userId field, where addCredential stored it.
     */
    public static String getRpName(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.userId;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getRpNameByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.userId;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Per-credential counter raised by incSignCountForCredential; a new credential and a missing
     * record both give 0.
     */
    public static int getSignCounter(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.counter;
        }catch(YA2Exception e){
            return 0;
        }
    }

    public static int getSignCounterByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.counter;
        }catch(YA2Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    public static String getUserDisplayName(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.serviceName;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getUserDisplayNameByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.serviceName;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getUserIcon(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.accountName;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getUserIconByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.accountName;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The user handle bytes are kept in the record field named publicKey; the key pair's encoded
     * public key is fetched from the keystore by getPublicKey instead.
     */
    public static byte[] getUserId(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.publicKey;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static byte[] getUserIdByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.publicKey;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getUserName(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return keyRecord.appId;
        }catch(YA2Exception e){
            return null;
        }
    }

    public static String getUserNameByCredentialIndex(String rpId, int index) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, loadCredentialIdAt(rpId, index));
            return keyRecord.appId;
        }catch(YA2Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the record, creating it if absent, increments version and writes the whole record
     * back.
     */
    public static void incSignCountForAuthenticator() {
        AuthenticatorInfo authenticatorInfo = loadAuthenticator();
        authenticatorInfo.version++;
        saveAuthenticator(authenticatorInfo);
    }

    /**
     * The loaded record still has keyId and signature, so saveCredential rewrites it under the
     * same key without making a new key pair; a missing record throws before anything is written.
     */
    public static void incSignCountForCredential(String rpId, byte[] credentialId) throws YA2Exception {
        KeyRecord keyRecord = loadCredential(rpId, credentialId);
        keyRecord.counter++;
        saveCredential(keyRecord);
    }

    /**
     * Must be called before any other method of this class.
     */
    public static void init(Context c) {
        context = c;
    }

    public static boolean isExistCredential(String rpId, byte[] credentialId) {
        try{
            KeyRecord keyRecord = loadCredential(rpId, credentialId);
            return true;
        }catch(YA2Exception e){
            return false;
        }
    }

    /**
     * Only the exact status pinLock counts as blocked; a missing status is read as pinNormal.
     */
    public static boolean isPinBlock() {
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinStatusDBKey = "pinStatusKey";
        String pinStatus = shared_data_r.getString(pinStatusDBKey, null);
        if(pinStatus == null)
            pinStatus = "pinNormal";
        if("pinLock".equals(pinStatus))
            return true;
        else
            return false;
    }

    public static boolean isPinSet() {
        return (loadPinData()==null)?false:true;
    }

    /**
     * Clears the authenticator, credential, credential list, generation time, fingerprint time and
     * push files; pinDB, otpDataDB and deviceIdDB are kept, and keystore key pairs are not
     * touched.
     */
    public static void resetDB() throws YA2Exception {
        if(context == null) {
            throw new YA2Exception("DB context is null");
        }

        SharedPreferences storage = context.getSharedPreferences("authenticatorDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("credentialDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("credentialListDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("generateTimeDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("fingerAuthTimeDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("pushValidTimeDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("pushPhoneLockDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();

        storage = context.getSharedPreferences("pushDataDB", Context.MODE_PRIVATE);
        editor = storage.edit();
        editor.clear().commit();
    }


    /**
     * Stores the hex hash of PIN plus device id, then the length and the retry count, as three
     * separate commits; it then resets status to pinNormal, so a blocked PIN becomes usable again.
     */
    public static void setPin(byte[] pin, int pinLength, int pinRetryCount) {
        byte[] hashKey = deriveKey(pin);
        SharedPreferences shared_data_r = context.getSharedPreferences("pinDB", Context.MODE_PRIVATE);
        String pinDataDBKey = "pinDataKey";
        SharedPreferences.Editor editor1 = shared_data_r.edit();
        editor1.putString(pinDataDBKey, Hex.toHexString(hashKey));
        editor1.commit();
        SharedPreferences.Editor editor2 = shared_data_r.edit();
        editor2.putString("pinLengthKey", String.valueOf(pinLength));
        editor2.commit();
        SharedPreferences.Editor editor3 = shared_data_r.edit();
        editor3.putString("pinCountKey", String.valueOf(pinRetryCount));
        editor3.commit();

        setPinEnable();
    }

    /**
     * isPinBlock returns true from here until setPinEnable, setPin or deletePin runs.
     */
    public static void setPinBlock() {
        savePinStatus("pinLock");
    }
    public static void setPinEnable() {
        savePinStatus("pinNormal");
    }


    /**
     * Records the current epoch milliseconds as a decimal string.
     */
    public static void writeFingerAuthenticationTime(){
        String fingerTimeStr = "" + System.currentTimeMillis();
        SharedPreferences shared_infors = context.getSharedPreferences("fingerAuthTimeDB", Context.MODE_PRIVATE);
        String fingerTimeKey = "fingerAuthTimeKey";
        SharedPreferences.Editor editor = shared_infors.edit();
        editor.putString(fingerTimeKey, fingerTimeStr);
        editor.commit();
    }

    /**
     * The auth code, key hex and size are written in one commit.
     */
    public static void writeOtpData(String authCode, String keyHex, int otpSize) {
        SharedPreferences shared_channels = context.getSharedPreferences("otpDataDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_channels.edit();
        editor.putString("otpDataAuthCode", authCode);
        editor.putString("otpDataKeyHex", keyHex);
        editor.putInt("otpDataOtpSize", otpSize);
        editor.commit();
    }

    public static void writePushData(String url, String json) {
        SharedPreferences shared_channels = context.getSharedPreferences("pushDataDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_channels.edit();
        editor.putString("pushDataUrlKey", url);
        editor.putString("pushDataJsonKey", json);
        editor.commit();
    }

    public static void writePushPhoneScreenLock(boolean isLock){
        SharedPreferences shared_infors = context.getSharedPreferences("pushPhoneLockDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_infors.edit();
        editor.putBoolean("pushPhoneLockKey", isLock);
        editor.commit();
    }

    /**
     * Stores the given value as a decimal string, parsed back by getPushValidTimeMillis.
     */
    public static void writePushValidTimeMillis(long validTime){
        String pushValidTimeStr = "" + validTime;
        SharedPreferences shared_infors = context.getSharedPreferences("pushValidTimeDB", Context.MODE_PRIVATE);
        String pushValidTimeKey = "pushValidTimeKey";
        SharedPreferences.Editor editor = shared_infors.edit();
        editor.putString(pushValidTimeKey, pushValidTimeStr);
        editor.commit();
    }

}

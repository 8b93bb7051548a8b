/*
 * Declares the JNI entry points into the native authenticator library, which is loaded once when
 * the class is first initialized. Most calls return an int status and write their results into
 * byte arrays supplied by the caller, while the assertion field getters and the error lookup
 * return strings.
 */
package com.mitavio.ydentity_authenticator2.library;

public class YA2Native {
    static {
        // If the shared library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // and the class fails to initialize, so none of the native methods can be called.
        System.loadLibrary("ydentity-authenticator2");
    }

    // Debug
    public static native int YA2_DebugDisable();
    public static native int YA2_DebugEnable();

    // Info
    public static native int YA2_GetInfo(byte[] output);

    // MakeCredential Native Methods
    public static native int YA2_MakeCredential(byte[] input, byte[] output);
    public static native int YA2_MakeCredentialCommand(String challenge, String relyingPartyId, String userHandle, byte[] output);
    public static native int YA2_MakeCredentialResponse(String header, byte[] body);

    // GetAssertion Native Methods
    public static native int YA2_GetAssertion(byte[] input, byte[] output);
    public static native int YA2_GetAssertionCommand(String challenge, String relyingPartyId, String credentialId, byte[] output);
    public static native int YA2_GetAssertionResponse(String header, byte[] body);
    public static native int YA2_GetNextAssertion(byte[] output);

    public static native String YA2_GetUserNameFromAssertion(String assertion);

    public static native String YA2_GetCredentialIdFromAssertion(String assertion);

    public static native String YA2_GetDisplayNameFromAssertion(String assertion);

    // Error
    public static native String YA2_GetErrorMsg_Eng(int errCode);

}

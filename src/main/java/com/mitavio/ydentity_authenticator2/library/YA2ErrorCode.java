/*
 * Defines the library's integer error codes in three groups derived from the base values 100, 200
 * and 300. Each code is the negated base minus a small offset, so base errors fall in -102 to
 * -199, connection errors are -201 and -202, and native errors are -301 and -302. All of them lie
 * above -1000, which keeps them on the resource-lookup path of ErrorMessages rather than the
 * native message path.
 */
package com.mitavio.ydentity_authenticator2.library;

public interface YA2ErrorCode {
    /**
     * The positive group bases are not error codes themselves; they only anchor the derived
     * values.
     */
    int YA2ErrorBase                                = 100;
    /**
     * Offset 99 puts Unknown at the bottom of the base range, apart from the consecutive offsets 2
     * to 19 used below.
     */
    int YA2ErrorBase_Unknown                        = -YA2ErrorBase - 99;      // -199
    int YA2ErrorBase_ContextIsNull                  = -YA2ErrorBase - 3;       // -103
    int YA2ErrorBase_InputIsNull                    = -YA2ErrorBase - 2;       // -102
    int YA2ErrorBase_InvalidOSVersion               = -YA2ErrorBase - 4;       // -104
    int YA2ErrorBase_InvalidInput                   = -YA2ErrorBase - 5;       // -105
    int YA2ErrorBase_ResetDBFail                    = -YA2ErrorBase - 6;       // -106
    int YA2ErrorBase_FingerFail                     = -YA2ErrorBase - 7;       // -107
    int YA2ErrorBase_PinFail                        = -YA2ErrorBase - 8;       // -108
    int YA2ErrorBase_PinRegFail                     = -YA2ErrorBase - 9;       // -109
    int YA2ErrorBase_UserCancel                     = -YA2ErrorBase - 10;      // -110
    int YA2ErrorBase_InvalidPushIntent              = -YA2ErrorBase - 11;      // -111
    int YA2ErrorBase_SecurityFail                   = -YA2ErrorBase - 12;      // -112
    int YA2ErrorBase_InvalidPinLength               = -YA2ErrorBase - 13;      // -113
    int YA2ErrorBase_PinBlocked                     = -YA2ErrorBase - 14;      // -114
    int YA2ErrorBase_NotRegistered                  = -YA2ErrorBase - 15;      // -115
    int YA2ErrorBase_AlreadyRegistered              = -YA2ErrorBase - 16;      // -116
    int YA2ErrorBase_TransactionTooLong             = -YA2ErrorBase - 17;      // -117
    int YA2ErrorBase_NotEnrolledFacetId             = -YA2ErrorBase - 18;      // -118
    int YA2ErrorBase_InvalidPinRetryCount           = -YA2ErrorBase - 19;      // -119

    int YA2ErrorConnection                          = 200;
    int YA2ErrorConnection_ConnectFail              = -YA2ErrorConnection - 1; // -201
    int YA2ErrorConnection_ServerInternal           = -YA2ErrorConnection - 2; // -202

    int YA2ErrorNative                              = 300;
    int YA2ErrorNative_General                      = -YA2ErrorNative - 1;     // -301
    int YA2ErrorNative_ExceptionOccurred            = -YA2ErrorNative - 2;     // -302
}

/*
 * Checks a raw command from the host app and, if it passes, starts YA2AuthnrProcessActivity to
 * handle it; any rejection is reported through the callback as a one-byte status. The callback is
 * stored statically on the process activity before any check, so that sendStatus can reach it.
 * Checks run in this order: context, OS version, non-empty command, supported first byte, length
 * rule for that byte, then the authentication check. For the first two command types, the payload
 * after the first byte must also be well-formed CBOR.
 */
package com.mitavio.ydentity_authenticator2.library.authnr;

import android.content.Context;
import android.content.Intent;

import com.mitavio.ydentity_authenticator2.library.activity.process.YA2AuthnrProcessActivity;
import com.mitavio.ydentity_authenticator2.library.cbor.CborDecoder;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

public class YA2Authnr {
    private static Context context;

    /**
     * Wraps the status in a one-byte array; it is dropped silently if no callback has been
     * registered.
     */
    private static void sendStatus(byte status) {
        YA2AuthnrCallback callback = YA2AuthnrProcessActivity.getCallback();
        if (callback == null)
            return;

        byte[] response = new byte[1];
        response[0] = status;
        callback.response(response);
    }

    public static void command(Context appContext, byte[] cmd, int reqAuthflag, YA2AuthnrCallback callback)
    {
        if (callback == null)
            return;

        // Registered before the first check, so every early return below can still report its
        // status.
        YA2AuthnrProcessActivity.setCallback(callback);

        if (appContext == null) {
            sendStatus((byte)0x27);
            return;
        } else {
            context = appContext;
        }

        if (!CryptoUtil.isMarshmallowOrNewer()) {
            sendStatus((byte)0x27);
            return;
        }

        if (cmd == null || cmd.length == 0) {
            sendStatus((byte)0x01);
            return;
        }

        // supported command check
        byte cmdByte = cmd[0];
        boolean supportFlag = false;

        // Only these five first bytes are accepted; any other byte is rejected with status 0x01.
        switch (cmdByte) {
            case (byte)0x01:
            case (byte)0x02:
            case (byte)0x04:
            case (byte)0x07:
            case (byte)0x08:
                supportFlag = true;
                break;
        }

        if (!supportFlag) {
            sendStatus((byte)0x01);
            return;
        }

        // Commands 0x01 and 0x02 must carry a payload after the command byte, and the others must
        // be exactly one byte; for example {0x04, 0x00} is rejected with 0x02.
        switch (cmdByte) {
            case (byte)0x01:
            case (byte)0x02:
                if (cmd.length == 1) {
                    sendStatus((byte)0x14);
                    return;
                }
                break;
            case (byte)0x04:
            case (byte)0x07:
            case (byte)0x08:
                if (cmd.length > 1) {
                    sendStatus((byte)0x02);
                    return;
                }
                break;
        }

        YA2DataBase.init(context);

        if (YA2Security.checkAuthentication(context, reqAuthflag) != 0) {
            sendStatus((byte)0x27);
            return;
        }

        // The requested authentication flag is passed on to the activity, along with a process
        // type chosen from the command byte.
        Intent intent = new Intent(context, YA2AuthnrProcessActivity.class);
        intent.putExtra("requiredAuth", reqAuthflag);
        // process type by command byte
        switch (cmd[0]) {
            case (byte)0x01:
                intent.putExtra("processType", 200);
                break;
            case (byte)0x02:
                intent.putExtra("processType", 300);
                break;
            case (byte)0x04:
                intent.putExtra("processType", 100);
                break;
            case (byte)0x07:
                intent.putExtra("processType", 500);
                break;
            case (byte)0x08:
                intent.putExtra("processType", 400);
                break;
        }

        switch (cmd[0]) {
            case (byte)0x01:
            case (byte)0x02:
                // Strips the command byte, so a 5-byte command gives a 4-byte payload; the length
                // check above guarantees at least one byte.
                byte[] newCmd = new byte[cmd.length - 1];
                System.arraycopy(cmd, 1, newCmd, 0, newCmd.length);
                intent.putExtra("cmd", newCmd);

                CborDecoder cborDecoder = new CborDecoder();
                if (!cborDecoder.isWellFormed(newCmd)) {
                    sendStatus((byte)0x12);
                    return;
                }
                break;
        }

        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}

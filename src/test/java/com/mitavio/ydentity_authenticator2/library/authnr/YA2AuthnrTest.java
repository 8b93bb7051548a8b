/*
 * Robolectric tests that send raw command bytes through YA2Authnr.command and check the response
 * bytes. A command that needs no user check answers inside the call. One that needs a check opens
 * the process screen, which starts the PIN or fingerprint screen, and the answer arrives once the
 * test hands that screen's result back. Before each test the faked sensor gets an enrolled finger.
 */
package com.mitavio.ydentity_authenticator2.library.authnr;

import static com.mitavio.ydentity_authenticator2.library.FidoUser.back;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.next;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.pin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.mitavio.ydentity_authenticator2.library.FidoUser;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2PinActivity;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2AuthnrProcessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.mimetor.jangbojacom.start.Host;
import stubs.ya2native.Cbor;

@RunWith(RobolectricTestRunner.class)
public class YA2AuthnrTest {
    private Application app;
    private ShadowFingerprintManager sensor;
    private byte[] response;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        sensor = FidoUser.sensor();
    }

    /**
     * Builds one command byte followed by the CBOR payload. For example, a 10-byte payload gives
     * an 11-byte array with the command at index 0.
     */
    private static byte[] cmd(int command, Object payload) {
        byte[] body = Cbor.encode(payload);
        byte[] cmd = new byte[body.length + 1];
        cmd[0] = (byte) command;
        System.arraycopy(body, 0, cmd, 1, body.length);
        return cmd;
    }

    private static byte[] makeCredential(String user) {
        return cmd(0x01, Map.of(1, new byte[32], 2, Map.of("id", "example.com"),
                3, Map.of("id", user.getBytes(), "name", user, "displayName", user.toUpperCase()),
                4, List.of(Map.of("alg", -7, "type", "public-key"))));
    }

    private static final byte[] GET_ASSERTION = cmd(0x02, Map.of(1, "example.com", 2, new byte[32]));

    /** Sends a command; returns the authenticator screen when one opens, else null (the answer is in response). */
    private YA2AuthnrProcessActivity send(byte[] cmd, int requiredAuth) {
        // Cleared first, so a non-null response afterwards means the callback ran inside command;
        // only then is no screen awaited.
        response = null;
        YA2Authnr.command(app, cmd, requiredAuth, data -> response = data);
        return response != null ? null : next(YA2AuthnrProcessActivity.class);
    }

    private Map<?, ?> answer() {
        // Status byte 0 means success, and the rest decodes to a map whose integer keys come back
        // as Long, hence get(1L).
        assertEquals(0, response[0]);
        return (Map<?, ?>) Cbor.decode(Arrays.copyOfRange(response, 1, response.length));
    }

    private void enrollPin(String pin) {
        Activity pad = Robolectric.buildActivity(YA2PinActivity.class,
                new Intent().putExtra("mode", 1).putExtra("pinLength", 4)).setup().get();
        // The PIN is typed twice on one pad, each entry followed by FidoUser.pin's 300 ms pause,
        // and the pad must end with RESULT_OK.
        pin(pad, pin);
        pin(pad, pin);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
    }

    @Test
    public void commandsRunThroughPinAndFingerprintToTheirResponses() {
        send(new byte[] {0x04}, 0);
        assertEquals(List.of("FIDO_2_0"), answer().get(1L));
        enrollPin("2580");
        // Here requiredAuth 2 opens the PIN screen, 1 opens the fingerprint screen, and 0 answers
        // at once.
        YA2AuthnrProcessActivity process = send(makeCredential("alice"), 2);
        Activity pad = next(YA2PinActivity.class);
        pin(pad, "2580");
        back(process, pad);
        assertEquals("packed", answer().get(1L));

        process = send(makeCredential("bob"), 1);
        Activity finger = next(YA2FingerPrintActivity.class);
        sensor.authenticationSucceeds();
        back(process, finger);
        assertEquals("packed", answer().get(1L));

        send(GET_ASSERTION, 0);
        // With alice and bob stored, key 5 reports 2 and the first assertion is alice's; command
        // 0x08 then yields bob's.
        assertEquals(2L, answer().get(5L));
        assertEquals("alice", ((Map<?, ?>) answer().get(4L)).get("name"));
        send(new byte[] {0x08}, 0);
        assertEquals("BOB", ((Map<?, ?>) answer().get(4L)).get("displayName"));

        // After 0x07 answers a lone 0, the same request answers 0x2E, the no-credentials status,
        // so both credentials are gone.
        send(new byte[] {0x07}, 0);
        assertArrayEquals(new byte[] {0}, response);
        send(GET_ASSERTION, 0);
        assertArrayEquals(new byte[] {0x2E}, response);
    }

    @Test
    public void badCommandsAndUnusableAuthAnswerWithStatusBytes() {
        // Parallel arrays: commands[i] sent with auths[i] must answer at once with the single byte
        // statuses[i] and open no screen.
        byte[][] commands = {{}, {0x05}, {0x01}, {0x04, 0x00}, {0x02, (byte) 0xA1}, GET_ASSERTION, GET_ASSERTION};
        int[] auths = {0, 0, 0, 0, 0, 3, 2};
        byte[] statuses = {0x01, 0x01, 0x14, 0x02, 0x12, 0x27, 0x27};
        for (int i = 0; i < commands.length; i++) {
            assertEquals(null, send(commands[i], auths[i]));
            assertArrayEquals(new byte[] {statuses[i]}, response);
        }
        // After only failed assertion requests, 0x08 answers 0x30.
        send(new byte[] {0x08}, 0);
        assertArrayEquals(new byte[] {0x30}, response);
    }

    @Test
    public void wrongPinsAnswer27AndBlockThePin() {
        send(new byte[] {0x04}, 0);
        enrollPin("1111");
        YA2AuthnrProcessActivity process = send(GET_ASSERTION, 2);
        Activity pad = next(YA2PinActivity.class);
        pin(pad, "2222");
        pin(pad, "3333");
        pin(pad, "4444");
        // Three wrong entries end the pad with RESULT_FIRST_USER, which the process screen turns
        // into 0x27.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pad).getResultCode());
        back(process, pad);
        assertArrayEquals(new byte[] {0x27}, response);
        // The blocked PIN now answers 0x27 inside the call, so no screen opens.
        assertEquals(null, send(GET_ASSERTION, 2));
        assertArrayEquals(new byte[] {0x27}, response);
    }
}

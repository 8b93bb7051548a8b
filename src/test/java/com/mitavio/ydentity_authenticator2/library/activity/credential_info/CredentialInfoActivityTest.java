/*
 * Robolectric tests of the screen that lists a site's credentials and returns the assertion the
 * user picks. Setup stores three accounts on the native authenticator and collects one hex
 * assertion per account. The open method passes these with a server URL, and each test checks what
 * the screen shows and which result it finishes with.
 */
package com.mitavio.ydentity_authenticator2.library.activity.credential_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.YA2Native;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.util.encoders.Hex;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.mimetor.jangbojacom.start.Host;
import stubs.ya2native.Cbor;

@RunWith(RobolectricTestRunner.class)
public class CredentialInfoActivityTest {
    /**
     * Checks only the digit layout of a "yyyy-MM-dd HH:mm:ss" time, so any creation time passes.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    private final String[] assertions = new String[3];

    /** Three users' credentials on the native authenticator, and its assertions for them. */
    @Before
    public void setUp() throws Exception {
        Host.start();
        YA2DataBase.init(RuntimeEnvironment.getApplication());
        // Every native call reuses this buffer; the returned length tells how much of it holds the
        // answer.
        byte[] out = new byte[8192];
        for (String user : new String[] {"alice", "bob", "carol"}) {
            YA2Native.YA2_MakeCredential(Cbor.encode(Map.of(1, new byte[32], 2, Map.of("id", "example.com"),
                    3, Map.of("id", user.getBytes(), "name", user, "displayName", user.toUpperCase()),
                    4, List.of(Map.of("alg", -7, "type", "public-key")))), out);
        }
        int length = YA2Native.YA2_GetAssertion(Cbor.encode(Map.of(1, "example.com", 2, new byte[32])), out);
        // Each pass copies the current answer before GetNextAssertion overwrites the buffer, and
        // the length from the last call is never used. The resulting order, alice then bob then
        // carol, is the order the tests expect.
        for (int i = 0; i < 3; i++) {
            assertions[i] = Hex.toHexString(Arrays.copyOf(out, length));
            length = YA2Native.YA2_GetNextAssertion(out);
        }
    }

    private Activity open(String serverUrl) {
        Intent intent = new Intent().putExtra("assertionList", assertions).putExtra("serverUrl", serverUrl);
        return Robolectric.buildActivity(CredentialInfoActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCredentialsAndReturnsThePickedOne() {
        Activity screen = open("https://example.com");
        // The first assertion fills the header: display name, user name, the server URL as the RP
        // text, and the creation time.
        View main = screen.findViewById(R.id.firstAssertionBtn);
        assertEquals("ALICE", text(main, R.id.firstAssertionDisplayName));
        assertEquals("alice", text(main, R.id.firstAssertionUserName));
        assertEquals("https://example.com", text(main, R.id.firstAssertionRpId));
        assertTrue(text(main, R.id.firstAssertionGenTime).matches(TIME));
        // The list holds only the other two assertions, so list position i maps to assertions[i +
        // 1]. Clicking row 1, carol, returns assertions[2] with RESULT_OK and finishes the screen.
        ListView list = screen.findViewById(R.id.credentialInfoListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("carol", text(row, R.id.userName));
        assertTrue(text(row, R.id.generateTime).matches(TIME));

        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(assertions[2], shadowOf(screen).getResultIntent().getStringExtra("assertion"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainAreaReturnsTheFirstBackCancelsAndMissingExtrasEndAtOnce() {
        Activity screen = open("https://example.com");
        // Tapping the header returns assertions[0]. Each case opens a new screen because the
        // earlier one has already set its result.
        screen.findViewById(R.id.firstAssertionBtn).performClick();
        assertEquals(assertions[0], shadowOf(screen).getResultIntent().getStringExtra("assertion"));
        screen = open("https://example.com");
        screen.findViewById(R.id.backBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A null server URL ends the screen during setup with RESULT_FIRST_USER, before the user
        // does anything.
        screen = open(null);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

package kr.co.mimetor.jangbojacom.start;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.fido.FidoServer;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.shop.ShopApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done once per process as a device and the servers would: starts the shop API and FIDO
 * server stand-ins and points the app's settings at them, gives the package its signing certificate, installs the
 * device's AndroidKeyStore and creates the content providers the manifest declares.
 * Used by the start (AppStart) and by the tests.
 */
public final class Host {
    /** The app's signing certificate (a placeholder, self-signed EC key), as the installed package carries it. */
    private static final String SIGNING_CERT = "MIIBXTCCAQOgAwIBAgIIZsQkoWgTSE4wCgYIKoZIzj0EAwIwIjEgMB4GA1UEAxMXamFuZ2JvamFjb20gcGxhY2Vob2xkZXIw"
            + "IBcNMjYxMjE4MDA1NjI2WhgPMjEyNjExMjQwMDU2MjZaMCIxIDAeBgNVBAMTF2phbmdib2phY29tIHBsYWNlaG9sZGVyMFkwEwYHKoZI"
            + "zj0CAQYIKoZIzj0DAQcDQgAEc57/gVp+GJekSCMJxaRAHylXegt0ai9SErcCvH2bbgOf+Yr09LDY7B6hX2XoVhSY8zm/ffLN7qsgCXfh"
            + "xW5MLaMhMB8wHQYDVR0OBBYEFJ2qjznfz76MBMm321N6ZGR3jMDyMAoGCCqGSM49BAMCA0gAMEUCIQC6mZBAaNwvUX2fzkpdy1RqkorE"
            + "lFspiFQ8DqFFLd6QdgIgGc30jTPt7yRNZcUXWrk4QnQt0TqZnZnNjmTrK8vQ0Go=";
    public static ShopApiServer shop;
    public static FidoServer fido;

    private Host() {
    }

    public static void start() throws IOException {
        if (shop == null) {
            shop = new ShopApiServer();
            Global.MAIN_URL = shop.start();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.decode(SIGNING_CERT, Base64.DEFAULT))};
        AndroidKeyStoreProvider.install();
        if (fido == null) {
            fido = new FidoServer(CryptoUtil.getFacetId(app));
            Global.FIDO_URL = fido.start();
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** Runs the main looper (and the time it posts ahead) until the condition holds, for at most 10 s. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }
}

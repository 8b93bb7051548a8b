package kr.co.mimetor.jangbojacom.start;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import kr.co.mimetor.jangbojacom.utils.Global;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.tls.HandshakeCertificates;
import stubs.facebook.GraphApiServer;
import stubs.fido.FidoServer;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.shop.ShopApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done once per process as a device and the servers would: starts the shop API, FIDO server and
 * Facebook Graph API stand-ins and points the app's settings and the Facebook SDK at them, gives the package its
 * signing certificate, installs the device's AndroidKeyStore and creates the content providers the manifest declares.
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
    public static GraphApiServer graph;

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
        if (graph == null) {
            graph = new GraphApiServer();
            // the SDK calls https://graph.<Facebook domain>/…
            FacebookSdk.setFacebookDomain("localhost:" + graph.start());
            // https: URLs open as on a device, through OkHttp (Android's own URLConnection; the JVM's fails the SDK's
            // GET requests), with *.localhost on this machine and the Graph stand-in's certificate trusted
            HandshakeCertificates trust = graph.clientCertificates();
            OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                    .dns(host -> host.endsWith(".localhost") ? Collections.singletonList(InetAddress.getLoopbackAddress()) : Dns.SYSTEM.lookup(host))
                    .build();
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new OkUrlFactory(client).createURLStreamHandler(protocol) : null);
        }
        // as on a device without Google's advertising-id service, which the Facebook SDK would otherwise wait for
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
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

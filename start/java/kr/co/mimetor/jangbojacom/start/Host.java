package kr.co.mimetor.jangbojacom.start;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.shop.ShopApiServer;

/**
 * The host's part, done once per process as a device and the shop's servers would: starts the shop API
 * stand-in, points the app's server setting at it and creates the content providers the manifest declares.
 * Used by the start (AppStart) and by the tests.
 */
public final class Host {
    public static ShopApiServer shop;

    private Host() {
    }

    public static void start() throws IOException {
        if (shop == null) {
            shop = new ShopApiServer();
            Global.MAIN_URL = shop.start();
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

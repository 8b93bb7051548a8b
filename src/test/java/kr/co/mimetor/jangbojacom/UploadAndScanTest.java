/*
 * Tests how the main page's requests for a photo, a PDF, an HTML file input and a barcode scan
 * reach the device's pickers, camera and scanner, and how each answer comes back to the page. Each
 * test sends an app: URL through the main WebView's client, answers the started activity with a
 * result intent, and reads what the page got from the WebView's last loaded URL. Photos come back
 * as base64 JPEG in appAddFile, PDFs as base64 in appAddFilePDF, and file inputs through the
 * page's ValueCallback.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.co.mimetor.jangbojacom.custom.ZxingActivity;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

/** Photos, PDFs and files the page asks for, and the barcode scan. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndScanTest {
    /**
     * Built fresh for each test by setUp, so no test sees another's activity, dialogs or started
     * intents.
     */
    MainActivity main;
    WebView mainView;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // FileProvider keeps the folders it read in a static cache; each test has its own folders, as a new process has
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // setup() runs the activity through create, start and resume, so its WebView has its
        // clients attached before any test uses them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainView = main.findViewById(R.id.webViewMain);
    }

    /** The page navigates to url, the user picks item in the app's list, and the picker answers with result. */
    IntentForResult ask(String url, int item) {
        // Handing the URL to the client plays a page link, and the app answers it by showing a
        // chooser list or starting an activity. An item of -1 skips the list for requests that
        // start an activity directly, as app:barcode does.
        shadowOf(mainView).getWebViewClient().shouldOverrideUrlLoading(mainView, url);
        if (item >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    void answer(IntentForResult request, int resultCode, Intent result) {
        // The shadow matches the result to the request by its intent and then calls the activity's
        // onActivityResult with the request's code.
        shadowOf(main).receiveResult(request.intent, resultCode, result);
    }

    /** The image that reached the page's appAddFile(). */
    Bitmap addedImage() {
        // The app loads a javascript: URL whose one argument is a quoted data URL.
        String url = shadowOf(mainView).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:appAddFile('data:image/jpeg;base64,"));
        // The base64 text starts after the first comma, which ends "base64,", and stops two
        // characters before the end, dropping the closing "')".
        byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1, url.length() - 2), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // A black RGB image of the given size, written as JPEG; the tests only check its size once
        // it reaches the page.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void galleryPhotoReachesThePageResized() throws Exception {
        // Item 0 in the photo list is the gallery.
        IntentForResult request = ask("app:photo", 0);
        assertEquals(Global.ACTIVITY_PHOTO, request.requestCode);
        File photo = jpeg(new File(main.getCacheDir(), "gallery.jpg"), 1500, 1000);
        Uri picked = Uri.fromFile(photo);
        // The gallery's cursor has any column resolve to index 0 and return the file's path, so
        // the app reads the photo straight from disk.
        shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return photo.getPath(); }
            @Override public void close() { }
        });
        answer(request, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap added = addedImage();
        // The page gets a copy 750 pixels wide with its height scaled to match: 1500×1000 becomes
        // 750×500.
        assertEquals(750, added.getWidth());
        assertEquals(500, added.getHeight());

        // on a recent Android the gallery gives no path: the photo is read through its provider
        Uri media = Uri.parse("content://com.example.gallery/photos/9");
        RoboCursor noPath = new RoboCursor();
        // Here the path column is present but holds null, so the app has to open the URI's stream
        // instead of a file.
        noPath.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        noPath.setResults(new Object[][]{{null}});
        shadowOf(main.getContentResolver()).setCursor(media, noPath);
        shadowOf(main.getContentResolver()).registerInputStream(media, new FileInputStream(photo));
        answer(ask("app:photo", 0), Activity.RESULT_OK, new Intent().setData(media));
        // The same 1500×1000 photo read from the stream gives the same 750×500 result.
        assertEquals(500, addedImage().getHeight());
    }

    @Test
    public void cameraPhotoReachesThePageTurnedUpright() throws Exception {
        // Item 1 is the camera, which is started with a FileProvider URI to write into.
        IntentForResult request = ask("app:photo", 1);
        assertEquals(Global.ACTIVITY_CAMERA, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.co.mimetor.jangbojacom.fileprovider", output.getAuthority());
        // The file is written at the path the activity remembered, playing a camera app that saved
        // its photo to the URI it was given.
        File taken = jpeg(new File(main.imageFilePath), 1600, 1200);
        ExifInterface exif = new ExifInterface(taken.getPath());
        // An EXIF tag saying the image must be turned 90 degrees to stand upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A camera writing to EXTRA_OUTPUT returns no data, so the app has to read the file it
        // named.
        answer(request, Activity.RESULT_OK, null);
        Bitmap added = addedImage();
        // Turned upright, 1600×1200 becomes 1200×1600, and 750 pixels wide makes it 1000 high.
        assertEquals(750, added.getWidth());
        assertEquals(1000, added.getHeight());
    }

    @Test
    public void pdfReachesThePageOrIsTooBig() throws Exception {
        byte[] pdf = "%PDF-1.4 order sheet".getBytes("UTF-8");
        File small = new File(main.getCacheDir(), "small.pdf"), big = new File(main.getCacheDir(), "big.pdf");
        Files.write(small.toPath(), pdf);
        // 1024001 zero bytes, enough to be refused as too big.
        Files.write(big.toPath(), new byte[1024001]);
        IntentForResult request = ask("app:pdf", 0);
        assertEquals(Global.ACTIVITY_PDF, request.requestCode);
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
        // The expected call is built with Base64.DEFAULT, so the app must encode in the same way
        // for the strings to match.
        String added = "javascript:appAddFilePDF('data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.DEFAULT) + "')";
        assertEquals(added, shadowOf(mainView).getLastLoadedUrl());
        // a provider that hands the file over in parts, with nothing counted as available up front
        Uri shared = Uri.parse("content://com.example.files/order.pdf");
        shadowOf(main.getContentResolver()).registerInputStream(shared, new SequenceInputStream(
                new ByteArrayInputStream(Arrays.copyOf(pdf, 8)), new ByteArrayInputStream(Arrays.copyOfRange(pdf, 8, pdf.length))));
        answer(ask("app:pdf", 0), Activity.RESULT_OK, new Intent().setData(shared));
        // The same bytes read in two pieces must give the same page call as the whole file.
        assertEquals(added, shadowOf(mainView).getLastLoadedUrl());
        answer(ask("app:pdf", 0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // A file over the limit sends the literal TooBig in place of any base64.
        assertEquals("javascript:appAddFilePDF('data:application/pdf;base64,TooBig')", shadowOf(mainView).getLastLoadedUrl());
    }

    @Test
    public void fileInputGetsThePickedOrTakenFileOrNullOnCancel() {
        List<Uri[]> values = new ArrayList<>();
        // Collects every value the app hands to the page's file input, null included.
        ValueCallback<Uri[]> callback = values::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        WebChromeClient chrome = shadowOf(mainView).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // Three rounds: a picked file, a camera photo (OK with no data), and a cancel.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int result : results) {
            chrome.onShowFileChooser(mainView, callback, params);
            IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // The chooser offers the camera as an extra initial intent whose output URI is the
            // FileProvider file the app will hand back.
            Parcelable[] camera = request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            Uri taken = ((Intent) camera[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("kr.co.mimetor.jangbojacom.fileprovider", taken.getAuthority());
            // Only the first round answers with a picked URI; the other two answer with no data.
            answer(request, result, values.isEmpty() ? new Intent().setData(picked) : null);
            // Checked inside the loop because each round makes a new output URI.
            if (values.size() == 2) assertArrayEquals(new Uri[]{taken}, values.get(1));
        }
        assertArrayEquals(new Uri[]{picked}, values.get(0));
        // A cancel still calls back, with null, which frees the page's input for the next choice.
        assertNull(values.get(2));
    }

    /** The scanner answers as zxing's capture screen does. */
    void scanned(IntentForResult request, String contents) {
        // SCAN_RESULT holds the decoded text and SCAN_RESULT_FORMAT names the barcode type.
        answer(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void scannedEventGiftOpensTheEventPageOrTheLoginPageAndOtherCodesSearch() {
        // app:barcode starts the scanner without a chooser list.
        IntentForResult request = ask("app:barcode", -1);
        assertEquals(ZxingActivity.class.getName(), request.intent.getComponent().getClassName());
        ZxingActivity scanner = Robolectric.buildActivity(ZxingActivity.class, request.intent).create().get();
        ViewGroup content = scanner.findViewById(android.R.id.content);
        // The prompt is added as the last child of the scanner's content view.
        assertEquals("상품의 바코드를 스캔해주세요", ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());

        // The part after app:eventgift: holds three values split by commas.
        scanned(request, "app:eventgift:EV01,ORG2,CUST3");
        // With no stored id the app sends the user to the login page first.
        assertEquals(Global.MAIN_URL + "/cu/loginCustomer", shadowOf(mainView).getLastLoadedUrl());
        main.getSharedPreferences("localSetting", 0).edit().putString("id", "tester").putString("pw", "pass1234").commit();
        // The same request can be answered again because each answer only calls onActivityResult.
        scanned(request, "app:eventgift:EV01,ORG2,CUST3");
        // The three values go to giftConfirm in order as eventNo, venOrgCd and userId.
        assertEquals(Global.MAIN_URL + "/cs/giftConfirm?eventNo=EV01&venOrgCd=ORG2&userId=CUST3", shadowOf(mainView).getLastLoadedUrl());
        scanned(request, "8801234567890");
        // Any other code is handed to the page's searchEvent as a quoted string.
        assertEquals("javascript:searchEvent(\"8801234567890\");", shadowOf(mainView).getLastLoadedUrl());
    }
}

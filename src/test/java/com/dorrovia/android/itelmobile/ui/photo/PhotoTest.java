/*
 * Exercises the photo section on a test's Product screen. It covers taking a photo through the
 * camera and preview screens, picking from the gallery, and managing the strip of primary and
 * optional photos. It also covers downloading a server photo and pinch-zooming it, and an
 * encrypted, scaled photo's upload and removal. newTest and openTest reach the section, and
 * toProduct then stores the screen and section in fields the other helpers read, so one of them
 * must run first. pick answers the browse chooser with a generated JPEG; the static find and click
 * helpers search view trees depth-first and are shared with PhotoStandTest.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.view.PhotoSectionLayoutItemView;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.ItelResultReceiver;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.UploadSamplePhotosCommand;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.widget.ProgressDialogFragment;
import com.dorrovia.itelstub.Reference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Product screen's photo section (SamplePhoto, position Top); then the rules the photos rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    private AppHost host;
    /**
     * Set by toProduct and replaced each time it runs; selectedHasImage, mainImage and pick all
     * read these two fields.
     */
    private ScreenActivity screen;
    private PhotoSectionLayoutItemView section;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in, starts a test for the current claim from Home and opens its Product screen. */
    private void newTest() throws IOException {
        // Created only when missing, because the encryption test builds its own host from an
        // edited reference file before calling newTest.
        if (host == null) {
            host = new AppHost();
        }
        // Home's new-test button for the current claim opens the test's screens, from which
        // toProduct moves on to Product.
        host.signIn("adjuster", "adjuster1").findViewById(R.id.activity_home_new_test_for_current_claim_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        toProduct();
    }

    /** Opens the Product screen of the test that Home lists and that matches. */
    private void openTest(Predicate<SampleTest> which) {
        View home = host.top().getWindow().getDecorView();
        // Home rows carry the test's local id as a Long tag; each tagged row's test is loaded and
        // handed to the caller's predicate.
        Predicate<View> row = v -> v.getTag() instanceof Long && which.test(SampleTest.load(host.app, (Long) v.getTag()));
        // The row is searched for again on each check until it appears, then clicked.
        host.until(() -> find(home, row) != null);
        find(home, row).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        toProduct();
    }

    private void toProduct() {
        click(host.top(), "Product");
        // ScreenActivity is already on top before the click, so the wait also needs the photo
        // section to be present in the new layout.
        host.until(() -> host.top() instanceof ScreenActivity && find(host.top(), PhotoSectionLayoutItemView.class) != null);
        screen = host.top();
        section = find(screen, PhotoSectionLayoutItemView.class);
    }

    private boolean selectedHasImage() {
        // A selected photo without an image, such as a fresh optional slot, counts as false.
        return section.getSelectedSamplePhoto() != null && section.getSelectedSamplePhoto().hasImage();
    }

    private ImageView mainImage() {
        return (ImageView) section.findViewById(R.id.photo_section_main_image_view);
    }

    /** Browse, and the gallery hands back a width x height JPEG as a file Uri. */
    private void pick(int width, int height) throws IOException {
        // Cleared so that the first intent recorded afterwards is the chooser this click starts.
        host.external.clear();
        section.findViewById(R.id.photo_section_browse_photos_button).performClick();
        host.until(() -> !host.external.isEmpty());
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
        // A solid blue bitmap of the given size, saved as a quality-90 JPEG in the cache dir; its
        // width later shows whether the stored copy was scaled.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(host.app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric delivers the file Uri as the chooser's OK result, as if the user had picked
        // that file.
        shadowOf(screen).receiveResult(host.external.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The image is attached asynchronously, so the wait lasts until the selected photo reports
        // one.
        host.until(this::selectedHasImage);
    }

    @Test
    public void takesPhotoWithGuideAndPreview() throws Exception {
        newTest();
        // New Photo asks for the camera permission; granting it on the shadow and replaying the
        // result with request code 100 lets the screen go on to the camera.
        section.findViewById(R.id.photo_section_new_photo_button).performClick();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> host.top() instanceof TakePhotoActivity);
        TakePhotoActivity camera = host.top();
        // The camera screen must show a guide image, and its preset list's first row must read
        // Standard.
        assertNotNull(((ImageView) camera.findViewById(R.id.photo_overlay_guide_view_image)).getDrawable());
        ListView presets = (ListView) camera.findViewById(R.id.photo_overlay_view_presets_list);
        assertEquals("Standard", ((TextView) presets.getAdapter().getView(0, null, presets)
                .findViewById(R.id.photo_guide_preset_item_view_text)).getText().toString());

        // an image that could not be saved leaves no progress over the camera
        camera.onStartImageProcessing("unsaved");
        host.idle(100);
        camera.onFinishImageProcessing(null);
        host.idle(100);
        // The progress fragment raised by onStartImageProcessing has to be gone after the finish
        // call that carries no image.
        assertNull(camera.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));

        camera.findViewById(R.id.activity_camera_take_photo_button).performClick();
        host.until(() -> host.top() instanceof PreviewActivity);
        host.top().findViewById(R.id.activity_photo_preview_use_button).performClick();
        host.until(() -> host.top() == screen && selectedHasImage() && mainImage().getDrawable() != null);
        // The stored file decodes directly as an image, so it is kept unencrypted here, and it is
        // 64 pixels wide.
        assertEquals(64, picture(Files.readAllBytes(Paths.get(section.getSelectedSamplePhoto().getImagePath()))).getWidth());
    }

    @Test
    public void picksPhotoFromGallery() throws Exception {
        newTest();
        pick(200, 100);
        host.until(() -> mainImage().getDrawable() != null);
        // A 200-pixel-wide pick is stored at its full width, so without a resolution setting the
        // section does not scale it.
        assertEquals(200, picture(Files.readAllBytes(Paths.get(section.getSelectedSamplePhoto().getImagePath()))).getWidth());
    }

    @Test
    public void managesStrip() throws Exception {
        newTest();
        pick(200, 100);
        SamplePhoto primary = section.getSelectedSamplePhoto();
        // Adding an optional photo selects a new slot right away, non-primary and still empty,
        // before any image is picked.
        section.findViewById(R.id.photo_section_optional_photo_button).performClick();
        SamplePhoto optional = section.getSelectedSamplePhoto();
        assertFalse(optional.isPrimary() || optional.hasImage());
        // The second pick fills the optional slot, so the strip lists two photos.
        pick(100, 200);
        ListView strip = (ListView) section.findViewById(R.id.photo_section_image_strip_list_view);
        assertEquals(2, strip.getAdapter().getCount());

        // Strip position 0 holds the primary photo, the one picked first.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        assertSame(primary, section.getSelectedSamplePhoto());
        // Removing the selected primary leaves the optional photo selected and as the test's only
        // SamplePhoto.
        section.findViewById(R.id.photo_section_remove_photo_button).performClick();
        assertEquals(1, strip.getAdapter().getCount());
        assertSame(optional, section.getSelectedSamplePhoto());
        assertEquals(1, ItelApplication.getClaimController().getCurrentTest().getSamplePhotosForInputItemWithKey("SamplePhoto").size());
    }

    @Test
    public void downloadsPhotoAndZooms() throws Exception {
        host = new AppHost();
        host.signIn("adjuster", "adjuster1");
        // Test 3001's photo is fetched from the server, which the GetPhotoById call confirms.
        openTest(test -> "3001".equals(test.getTestId()));
        host.until(() -> section.getSelectedSamplePhoto().isDownloaded() && mainImage().getDrawable() != null);
        assertTrue(host.server.calls.contains("GetPhotoById"));

        mainImage().performClick();
        host.until(() -> host.top() instanceof PhotoViewActivity);
        ImageView viewer = find(host.top(), ImageView.class);
        // A nonzero width is needed too, because the centre point and the fitted matrix depend on
        // layout.
        host.until(() -> viewer.getDrawable() != null && viewer.getWidth() > 0);
        float[] fitted = new float[9];
        // Entry 0 of the matrix values is the x scale; it is the baseline the zoom is measured
        // against.
        viewer.getImageMatrix().getValues(fitted);
        float x = viewer.getWidth() / 2f;
        float y = viewer.getHeight() / 2f;
        // The half-spreads go 100 at pointer down, then 120 and 180 on the moves; the expected 1.5
        // equals 180 / 120.
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x, y, 100));
        // ACTION_POINTER_DOWN with index 1 shifted into the action marks finger 1 going down while
        // finger 0 stays.
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, 100));
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, x, y, 120));
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, x, y, 180));
        float[] zoomed = new float[9];
        viewer.getImageMatrix().getValues(zoomed);
        assertEquals(1.5 * fitted[0], zoomed[0], 0.01);
    }

    /** Fingers on either side of (x, y), half apart apiece. */
    private static MotionEvent touch(int action, int fingers, float x, float y, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half to the left of x and finger 1 half to the right, so their spread
            // is twice half; a single finger sits left of x.
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
        }
        // Down time and event time are both 0, meta and button state 0, precision 1 on both axes,
        // and device, edge flags, source and flags 0.
        return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Rules: a photo is scaled to the section's resolution, stored encrypted with the user's SDEK and read back
     * through the controller and the full-screen viewer; the upload sends the picture, not its ciphertext; removal takes it off the test's value.
     */
    @Test
    public void encryptedPhotoIsScaledUploadedAsPictureAndRemoved() throws Exception {
        // For each SamplePhoto item on the first sample's screens, encryption is turned on and
        // photoResolution set to 50.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(Reference.DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement screen : data.getAsJsonArray("samples").get(0).getAsJsonObject().getAsJsonArray("screens")) {
            for (JsonElement item : screen.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsString().equals("SamplePhoto")) {
                    item.getAsJsonObject().addProperty("usePhotoEncryption", true);
                    item.getAsJsonObject().addProperty("photoResolution", 50);
                }
            }
        }
        File reference = File.createTempFile("reference", ".json");
        Files.write(reference.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only while the host is constructed, then cleared and the temporary
        // file deleted in finally, even if construction throws.
        System.setProperty("itel.reference", reference.getPath());
        try {
            host = new AppHost();
        } finally {
            System.clearProperty("itel.reference");
            reference.delete();
        }
        // host is already set, so newTest reuses the host built from the edited data.
        newTest();
        pick(200, 100);
        // The stored bytes do not decode as an image because they hold the encrypted form.
        assertNull(picture(Files.readAllBytes(Paths.get(section.getSelectedSamplePhoto().getImagePath()))));
        host.until(() -> mainImage().getDrawable() != null);
        // 200 x 100 at resolution 50 gives a bitmap 50 pixels wide.
        assertEquals(50, ((BitmapDrawable) mainImage().getDrawable()).getBitmap().getWidth());
        mainImage().performClick();
        host.until(() -> host.top() instanceof PhotoViewActivity);
        ImageView viewer = find(host.top(), ImageView.class);
        host.until(() -> viewer.getDrawable() != null);
        // The full-screen viewer decodes the same stored photo to the same 50-pixel width.
        assertEquals(50, ((BitmapDrawable) viewer.getDrawable()).getBitmap().getWidth());
        host.top().finish();
        host.until(() -> host.top() == screen);

        long testId = ItelApplication.getClaimController().getCurrentTest().getId();
        // The upload is started directly, with a command config carrying the app token from
        // preferences, rather than through the UI.
        NetworkCommandConfig config = new NetworkCommandConfig(new ItelResultReceiver());
        config.setAppToken(new ItelPreferences(host.app).getItelClientAppToken());
        new UploadSamplePhotosCommand(testId).start(host.app, config);
        // The test's SamplePhoto value is non-null once the upload has stored the key the server
        // keeps the photo under.
        host.until(() -> SampleTest.load(host.app, testId).getInputItemValueForKey("SamplePhoto") != null);
        // The server copy decodes as a plain picture 25 pixels high: 200 x 100 scaled to width 50
        // keeps the 2:1 ratio.
        assertEquals(25, picture(host.server.store.photos.get(SampleTest.load(host.app, testId).getInputItemValueForKey("SamplePhoto"))).getHeight());

        // Two header back taps leave the test's screens for Home, where the test is chosen again
        // by its local id.
        screen.findViewById(R.id.header_left_action_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity && host.top() != screen);
        host.top().findViewById(R.id.header_left_action_button).performClick();
        host.until(() -> host.top() instanceof HomeActivity);
        openTest(test -> test.getId() == testId);
        host.until(this::selectedHasImage);
        section.findViewById(R.id.photo_section_remove_photo_button).performClick();
        // Removing the photo empties the SamplePhoto value of the stored test.
        host.until(() -> TextUtils.isEmpty(SampleTest.load(host.app, testId).getInputItemValueForKey("SamplePhoto")));
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, which the encryption check relies on.
     */
    private static Bitmap picture(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Searches the activity's whole window from the decor view down and returns the first view of
     * the given type.
     */
    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type::isInstance);
    }

    static void click(Activity activity, String text) {
        // Throws NullPointerException when no TextView shows exactly this text.
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).performClick();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Checks the viewer that a tapped download opens. A 640x480 PNG is fitted and centred, then moved
 * by one finger, scaled by two fingers and pulled back to the screen edges on release. Bytes that
 * don't decode bring up an error dialog, and confirming it finishes the activity. The shown bitmap
 * must be recycled on destroy and not earlier. Every test goes through open, which stores the
 * file, taps it and builds the viewer from the intent the downloads screen started. The drag and
 * pinch steps build on each other, so each expected matrix follows from the one before.
 */
package com.lanvilor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Matrix;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.lanvilor.AppRule;
import com.lanvilor.DownloadsActivity;
import com.lanvilor.DownloadsTest;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image viewer, opened by tapping a downloaded picture on the downloads screen: fit to
 * screen, drag, pinch zoom, snap back; an unreadable file shows its dialog. Robolectric's legacy
 * graphics decode real PNG headers on every platform; invalid data decodes to null as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Taps the downloaded file with these bytes and builds the viewer it opens.
     */
    private ActivityController<ImageActivity> open(String name, byte[] data) throws IOException {
        // Set before the file is tapped, so the viewer's decode of a broken file returns null and
        // reaches the error path instead of yielding a placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        DownloadsTest.put(mApp, login, name, data, 2000000000000L);
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();
        DownloadsTest.tap(DownloadsTest.list(downloads), name);
        // Robolectric records startActivity rather than launching it, so the viewer is built from
        // the recorded intent and keeps whatever the downloads screen put in it.
        Intent intent = shadowOf(downloads).getNextStartedActivity();
        ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup();
        // Matrix asserts only mean something once the load is done, and the tests wait for the
        // hidden loading label as the signal.
        AppRule.waitFor(() -> viewer.get().mTextViewLoading.getVisibility() == View.GONE);
        return viewer;
    }

    /**
     * A touch event with one pointer per x, y pair.
     */
    private static void touch(View view, int action, float... xy) {
        // Pairs map to pointers in order, so touch(v, ACTION_MOVE, 50, 200, 250, 200) gives two
        // pointers, (50, 200) and (250, 200).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal indices, so the pointer index coded into ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP names the same pointer as its id.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event must be consumed. A view that refused ACTION_DOWN would get none of the
        // later events of the gesture, so the assert catches that at once.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)));
    }

    /**
     * Scale x, scale y, translate x, translate y of the image's matrix.
     */
    private static float[] placement(ImageActivity viewer) {
        float[] m = new float[9];
        viewer.mImageView.getImageMatrix().getValues(m);
        // Skew and perspective entries are left out, since the asserts expect only a uniform scale
        // and a translation.
        return new float[] {m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
    }

    @Test
    public void fitsDragsZoomsAndSnapsBack() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageActivity viewer = open("photo.png", png.toByteArray()).get();
        // Robolectric's default screen is 320x470 px. The fit scale is min(320/640, 470/480) =
        // 0.5, which gives a 320x240 image with (470 − 240) / 2 = 115 px above it.
        Display display = viewer.getWindowManager().getDefaultDisplay();
        assertEquals(320, display.getWidth());
        assertEquals(470, display.getHeight());
        View image = viewer.mImageView;
        // 640x480 fits the 320 px width at half size, centred in the height.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0, 115}, placement(viewer), 0.01f);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 140, 160);
        // A drag of 40, 60 adds straight onto the translation: 0 + 40 and 115 + 60.
        assertArrayEquals(new float[] {0.5f, 0.5f, 40, 175}, placement(viewer), 0.01f);
        touch(image, MotionEvent.ACTION_UP, 140, 160);
        // On release x returns to 0, because the 320 px wide image, moved right by 40, left a gap
        // on the left. Y stays at 175, since the 240 px height ends at 415, still inside 470.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0, 175}, placement(viewer), 0.01f);

        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down with pointer index 1 in the action's index bits, while the
        // first finger stays at (100, 200).
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // Both fingers move 50 px outward around x = 150. Scaling by 2 about (150, 200) gives x =
        // 150 + (0 − 150) × 2 = −150 and y = 200 + (175 − 200) × 2 = 150.
        touch(image, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        // Spacing 100 to 200 doubles the scale about the midpoint (150, 200).
        assertArrayEquals(new float[] {1, 1, -150, 150}, placement(viewer), 0.01f);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        // At scale 1 the image is 640x480, taller than 470, so the 150 px gap on top is closed by
        // moving y to 0. X = −150 still covers 0 to 320 and stays as it is.
        assertArrayEquals(new float[] {1, 1, -150, 0}, placement(viewer), 0.01f);
    }

    @Test
    public void anUnreadableFileShowsItsDialog() throws IOException {
        // These bytes aren't a PNG, so with invalid data disallowed the decode gives null.
        ImageActivity viewer = open("broken.png", "not a picture".getBytes()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.image_activity_error_cannot_open), shadowOf(dialog).getMessage());
        assertEquals("broken.png", shadowOf(dialog).getTitle());
        // Confirming the error must finish the viewer.
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theImageStaysUsableUntilTheViewerIsGone() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ActivityController<ImageActivity> viewer = open("small.png", png.toByteArray());
        // Held outside the view, so its state can still be checked after the activity lets go of
        // it.
        Bitmap shown = ((BitmapDrawable) viewer.get().mImageView.getDrawable()).getBitmap();
        viewer.get().onBackPressed();
        viewer.pause().stop();
        // Back and stop alone must not recycle the bitmap; only destroy may.
        assertFalse(shown.isRecycled());
        viewer.destroy();
        assertTrue(shown.isRecycled());
    }
}

/*
 * Robolectric tests for the camera screen, run in a 1000x1000 dp configuration. They cover the
 * effect list with its thumbnails, lock views and unlock dialog, and preview frames passing
 * through CameraManager to the GL view's renderer and the overlay. They also cover capture, which
 * saves a warped, watermarked square photo and opens the share screen. Private state such as the
 * camera and the renderer's frame is read by reflection. Thumbnail loading and capture complete
 * asynchronously, so those tests poll with short sleeps and main looper idles up to a fixed bound.
 * The capture tests use native graphics so saved pixels can be read back.
 */
package com.pelronix.facewarplive.glcam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.pelronix.facewarplive.MainActivity;
import com.pelronix.facewarplive.R;
import com.pelronix.facewarplive.ShareImageActivity;
import com.tzutalin.dlib.FaceProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1000dp")
public class CameraActivityTest {

    static Camera camera(CameraActivity activity) {
        // Reaches CameraManager's private camera through the activity's private cameraManager
        // field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraManager"), "camera");
    }

    /** The view with viewId in the effect list's item at position. */
    static View item(CameraActivity activity, int position, int viewId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.beard_recyclerview);
        // findViewHolderForAdapterPosition returns a holder only for items currently laid out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    static View lock(CameraActivity activity, int position) {
        return item(activity, position, R.id.imageView2);
    }

    static void pick(CameraActivity activity, int position) {
        item(activity, position, R.id.imageView1).performClick();
    }

    @Test
    public void effectsListLocksTheLastSixAndSelects() throws InterruptedException {
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.beard_recyclerview);
        // Eleven effects: the last six, positions 5 to 10, show the lock view, and position 4
        // doesn't.
        assertEquals(11, list.getAdapter().getItemCount());
        ImageView thumb = (ImageView) item(activity, 0, R.id.imageView1);
        // Glide decodes the thumbnail on its own thread; the placeholder is a plain drawable.
        for (int i = 0; i < 100 && !(thumb.getDrawable() instanceof GlideDrawable); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(thumb.getDrawable() instanceof GlideDrawable);
        for (int position = 5; position < 11; position++) {
            assertEquals(View.VISIBLE, lock(activity, position).getVisibility());
        }
        assertEquals(View.GONE, lock(activity, 4).getVisibility());

        // Picking an unlocked effect selects it with no dialog; picking a locked one still selects
        // it but opens the unlock dialog.
        pick(activity, 3);
        assertEquals(3, CameraManager.selectedEffect);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        pick(activity, 7);
        assertEquals(7, CameraManager.selectedEffect);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unlockDialogNoDisablesCaptureYesUnlocksForGood() {
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        // With a locked effect chosen and the dialog declined, the capture button opens a new
        // unlock dialog instead of capturing.
        pick(activity, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        activity.findViewById(R.id.btn_load).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // Accepting saves isUnlocked in MyPrefs, hides the locks and, once the main looper runs,
        // starts a VIEW intent for the app's store listing.
        again.findViewById(R.id.btn_yes).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("isUnlocked", false));
        assertEquals(View.GONE, lock(activity, 6).getVisibility());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelronix.facewarplive", store.getDataString());

        // A new activity reads the saved flag, so the last item starts unlocked.
        CameraActivity next = Robolectric.setupActivity(CameraActivity.class);
        assertEquals(View.GONE, lock(next, 10).getVisibility());
    }

    @Test
    public void previewFramesReachTheRendererUntilPaused() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        Camera camera = camera(activity);
        // Setup opens the camera and starts its preview; the overlay shows until a frame arrives.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_overlay).getVisibility());

        // 640*480*3/2 = 460800 bytes: a full luma plane plus quarter-size chroma, as in a 4:2:0
        // frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(View.GONE, activity.findViewById(R.id.img_overlay).getVisibility());
        // The renderer holds the very array the camera delivered, not a copy.
        Object renderer = ReflectionHelpers.getField(activity.findViewById(R.id.glSurfaceViewRK), "renderer");
        assertSame(frame, ReflectionHelpers.getField(renderer, "frame"));

        // Pausing releases the camera and shows the overlay again.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_overlay).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSavesWarpedWatermarkedSquareAndShares() throws InterruptedException {
        // The processor and effect are set before the activity starts, as both are static.
        MainActivity.faceProcessor = new FaceProcessor("model");
        CameraManager.selectedEffect = 3;
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        // Grey 640x480 frame with a dark 120x120 square in its centre; chroma neutral.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // All 128 gives mid-grey luma and neutral chroma; the loop darkens luma rows 180 to 299
        // and columns 260 to 379, a square centred at 320, 240.
        Arrays.fill(frame, (byte) 128);
        for (int y = 180; y < 300; y++) {
            Arrays.fill(frame, y * 640 + 260, y * 640 + 380, (byte) 16);
        }
        // The button arms capture; the next preview frame is the one processed and saved.
        activity.findViewById(R.id.btn_load).performClick();
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        Intent share = null;
        // Polls up to 200 times every 50 ms, about 10 s, since the save completes asynchronously.
        for (int i = 0; i < 200 && share == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("uri"));
        assertEquals("Face Warp Live", saved.getParentFile().getName());
        assertTrue(saved.getName().matches("Photo_\\d+\\.jpg"));

        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // 480x480: the square side equals the short side of the 640x480 frame.
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The square reaches 60 px from the centre; effect 3's bulge pulls it out to 70 px.
        assertTrue(Color.red(photo.getPixel(240, 240 + 68)) < 60);
        // 100 px below centre is past the bulged edge, in the grey background.
        assertTrue(Color.red(photo.getPixel(240, 240 + 100)) > 100);
        // The watermark's light background covers the bottom-right corner.
        assertTrue(Color.red(photo.getPixel(478, 478)) > 180);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedCaptureClosesTheDialogAndStaysOnCamera() throws Exception {
        // DCIM is a file, so the folder cannot be made; then the processor is not loaded yet.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.delete();
        dcim.createNewFile();
        // One pass with a processor, where saving fails, and one without; each builds a new
        // activity and captures one frame.
        for (FaceProcessor processor : new FaceProcessor[]{new FaceProcessor("model"), null}) {
            MainActivity.faceProcessor = processor;
            CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
            activity.findViewById(R.id.btn_load).performClick();
            shadowOf(camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog shown on capture must close within about 5 s.
            for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            assertFalse(dialog.isShowing());
            // No activity started means the camera screen stayed in front.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void backButtonFinishes() {
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

package com.pelronix.facewarplive.glcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

/**
 * Opens the camera (the front one if there is one) and hands its preview frames to the GL view,
 * or, once capture is asked for, the next frame to the callback.
 */
public class CameraManager implements Camera.PreviewCallback {

    /** The effect index that the preview and the capture warp with. */
    public static int selectedEffect = 0;

    public interface CameraCallback {
        void onFrameCaptured(byte[] data, int width, int height);

        void setOverlayHidden(boolean hidden);
    }

    private CameraCallback callback;
    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceTexture previewTexture;
    private MyGLSurfaceView glView;
    private boolean capturing = false, framesArriving = false;

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the first front-facing camera; with none, camera 0 is opened.
     */
    public void start() {
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        camera = Camera.open(cameraId);
    }

    public void startPreview() {
        // Every frame's width and height come from the size read here, so parameters changed after
        // this would not reach the callbacks.
        previewSize = camera.getParameters().getPreviewSize();
        // The preview needs a target even though the frames are drawn from the callback.
        previewTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            Log.e("CameraManager", "Can't set the preview texture", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void setGLView(MyGLSurfaceView view) {
        glView = view;
        glView.onResume();
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A capture takes exactly one frame: the flag is cleared first so the next frame goes back
        // to the preview, and the captured frame is not drawn.
        if (capturing) {
            capturing = false;
            callback.onFrameCaptured(data, previewSize.width, previewSize.height);
            return;
        }
        // The overlay is hidden once, on the first frame after each start.
        if (!framesArriving) {
            framesArriving = true;
            callback.setOverlayHidden(true);
        }
        glView.drawFrame(data, previewSize.width, previewSize.height);
    }

    /** Releases the camera; a second call, with the camera already released, does nothing. */
    public void stop() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before stopPreview so no frame is delivered for a released
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewTexture.release();
        glView.onPause();
        // Reset so that after the next start the first frame hides the overlay again.
        framesArriving = false;
        callback.setOverlayHidden(false);
    }
}

package com.pelronix.facewarplive.glcam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * GLSurfaceView that draws camera frames through FaceRenderer using an OpenGL ES 2.0 context.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    private FaceRenderer renderer;

    public MyGLSurfaceView(Context context, AttributeSet attribs) {
        super(context, attribs);
 
        // When setup fails, renderer stays null and onPause and onResume then throw.
        try {
            // Create an OpenGL ES 2.0 context.
            setEGLContextClientVersion(2);
 
            // Set the Renderer for drawing on the GLSurfaceView
            renderer = new FaceRenderer(context);
            setRenderer(renderer);
 
            // Render the view only when there is a change in the drawing data
            setRenderMode(RENDERMODE_WHEN_DIRTY);

        } catch (Exception e) {
            Log.e("MyGLSurfaceView", "Unable to create GLES context!", e);
        }
    }

    /** Hands a preview frame to the renderer and asks for it to be drawn. */
    public void drawFrame(byte[] data, int width, int height) {
        renderer.setFrame(data, width, height);
        requestRender();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.renderer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.renderer.resume();
    }
}

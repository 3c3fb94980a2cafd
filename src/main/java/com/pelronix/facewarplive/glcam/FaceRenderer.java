/*
 * Acts as a GLSurfaceView renderer: setFrame stores the newest camera frame with its size, and
 * each onDrawFrame takes it under the same lock. The static face processor then warps it with
 * CameraManager.selectedEffect into a square ARGB pixel array, which is uploaded as a texture and
 * drawn on a strip over the whole view. setFrame, pause and resume share that lock with the read
 * in onDrawFrame, so a frame and its size are taken together. While paused, before the first frame
 * or with no processor loaded, each draw only clears the screen.
 */
package com.pelronix.facewarplive.glcam;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelronix.facewarplive.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest camera frame, warped by the face processor with the selected effect, as one
 * texture over the whole view.
 */
public class FaceRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER = "attribute vec2 pos; attribute vec2 tex; varying vec2 uv;"
            + "void main() { uv = tex; gl_Position = vec4(pos, 0.0, 1.0); }";
    // The pixels are ARGB ints, which little-endian memory holds as B, G, R, A bytes.
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 uv; uniform sampler2D frame;"
            + "void main() { gl_FragColor = texture2D(frame, uv).bgra; }";
    // A strip over the view: x, y, then u, v with the first pixel row at the top.
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /**
     * Held by reference, not copied; the newest call to setFrame wins.
     */
    private byte[] frame;
    private int frameWidth, frameHeight;
    private boolean paused = false;
    private int program, texture;
    /**
     * Output buffer reused between draws and reallocated only when the square size changes; it
     * starts empty so the first draw allocates.
     */
    private int[] pixels = new int[0];
    /**
     * Direct and in native order, as the GLES20 bindings read vertex data from native memory.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public FaceRenderer(Context context) {
        // Rewinding after put leaves the buffer at the first float for reading.
        quad.put(QUAD).position(0);
    }

    public synchronized void setFrame(byte[] data, int width, int height) {
        frame = data;
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering without mipmaps and edge clamping keep a non-power-of-two texture
        // usable under OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Cleared first so that the early return below still shows a blank frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        byte[] data;
        int width, height;
        // Only the reads are locked, so the slow warp below doesn't hold up setFrame.
        synchronized (this) {
            if (paused || frame == null || MainActivity.faceProcessor == null) {
                return;
            }
            data = frame;
            width = frameWidth;
            height = frameHeight;
        }
        // The square side is the frame's short side, e.g. 480 for a 640x480 frame.
        int size = Math.min(width, height);
        if (pixels.length != size * size) {
            pixels = new int[size * size];
        }
        MainActivity.faceProcessor.processYuvArrayCamera1(data, pixels, width, height,
                CameraManager.selectedEffect, true, true, size, size);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size, size, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0);
        int position = GLES20.glGetAttribLocation(program, "pos");
        int texCoord = GLES20.glGetAttribLocation(program, "tex");
        // Both attributes read the same buffer with a 16-byte stride, four floats a vertex: from
        // float 0 for x, y and from float 2 for u, v.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}

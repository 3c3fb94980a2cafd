// Stand-in for the native face-warp library's FaceProcessor (not served here). It finds no face:
// the centre of the picture stands in for it, and each effect is a radial bulge or pinch there.
package com.tzutalin.dlib;

public class FaceProcessor {

    /** The stand-in finds no landmarks, so it reads nothing from the model file. */
    public FaceProcessor(String modelPath) {
    }

    /**
     * Turns an NV21 camera frame into outWidth x outHeight ARGB pixels: the centred square of the
     * frame, a quarter turn clockwise when rotate, flipped left-right when mirror, warped by effect
     * (0 leaves it as it is).
     */
    public void processYuvArrayCamera1(byte[] nv21, int[] out, int width, int height, int effect,
                                       boolean mirror, boolean rotate, int outWidth, int outHeight) {
        int size = Math.min(width, height);
        int left = (width - size) / 2, top = (height - size) / 2;
        // Odd effects bulge, even ones pinch, each pair stronger than the one before.
        double amount = effect == 0 ? 0 : (effect % 2 == 1 ? 1 : -1) * (0.3 + 0.1 * ((effect - 1) / 2));
        double radius = 0.45;
        for (int oy = 0; oy < outHeight; oy++) {
            for (int ox = 0; ox < outWidth; ox++) {
                double u = (ox + 0.5) / outWidth - 0.5, v = (oy + 0.5) / outHeight - 0.5;
                double r = Math.sqrt(u * u + v * v);
                if (r < radius) {
                    double t = 1 - r / radius;
                    double scale = 1 - amount * t * t;
                    u *= scale;
                    v *= scale;
                }
                if (mirror) {
                    u = -u;
                }
                if (rotate) {
                    double w = u;
                    u = v;
                    v = -w;
                }
                int x = left + clamp((int) ((u + 0.5) * size), size - 1);
                int y = top + clamp((int) ((v + 0.5) * size), size - 1);
                out[oy * outWidth + ox] = toArgb(nv21, width, height, x, y);
            }
        }
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : value > max ? max : value;
    }

    private static int toArgb(byte[] nv21, int width, int height, int x, int y) {
        int luma = nv21[y * width + x] & 0xff;
        int chroma = width * height + (y / 2) * width + (x & ~1);
        int cr = (nv21[chroma] & 0xff) - 128, cb = (nv21[chroma + 1] & 0xff) - 128;
        int red = clamp((int) (luma + 1.402 * cr), 255);
        int green = clamp((int) (luma - 0.344 * cb - 0.714 * cr), 255);
        int blue = clamp((int) (luma + 1.772 * cb), 255);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }
}

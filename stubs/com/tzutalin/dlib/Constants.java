// Stand-in for the dlib face-landmark library's Constants (a native library not served here).
package com.tzutalin.dlib;

import android.os.Environment;

import java.io.File;

public final class Constants {

    /** Where the start screen copies the face shape model: a file on external storage. */
    public static String getFaceShapeModelPath() {
        return new File(Environment.getExternalStorageDirectory(), "shape_predictor_68_face_landmarks.dat").getPath();
    }
}

/*
 * Robolectric tests for the gallery and share screens. They write small JPEGs into the folder
 * GalleryActivity lists, then check the grid's order and empty view, the intent a tap starts, the
 * image the share screen decodes and the send intent inside its chooser.
 */
package com.pelronix.facewarplive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GalleryShareTest {

    /**
     * Writes a 48x48 JPEG at quality 90 into DCIM/Face Warp Live and returns the file.
     */
    static File savePhoto(String name) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Face Warp Live");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void creationsShowNewestFirstAndOpenShare() throws IOException {
        // Built before any photo is saved, so the grid has no items and shows its empty view.
        GalleryActivity empty = Robolectric.setupActivity(GalleryActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_empty).getVisibility());

        File older = savePhoto("Photo_1700000000000.jpg");
        File newer = savePhoto("Photo_1800000000000.jpg");
        // A fresh activity, since the gallery reads the folder only in onCreate.
        GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.grid_creations);
        assertEquals(2, grid.getAdapter().getCount());
        // The names differ only in the number, so descending order puts the larger number at
        // position 0.
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_empty).getVisibility());

        // Position 1 is the older photo after the sort.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(older.getPath(), intent.getStringExtra("uri"));
    }

    @Test
    public void shareShowsPhotoAndSendsItAsJpeg() throws IOException {
        File photo = savePhoto("Photo_1.jpg");
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().putExtra("uri", photo.getPath())).setup().get();
        ImageView view = (ImageView) activity.findViewById(R.id.img_photo);
        // A width of 48 shows the saved file itself was decoded.
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

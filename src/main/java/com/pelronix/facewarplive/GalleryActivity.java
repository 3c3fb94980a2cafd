/*
 * Lists every file in the "Face Warp Live" folder under the public DCIM directory as a grid of 110
 * dp thumbnails loaded with Glide, in descending name order, and opens ShareImageActivity with the
 * tapped file's path. The photos array is read once in onCreate and backs both the adapter and the
 * click handler, so a position means the same file in both. Files saved later appear only when the
 * screen is created again.
 */
package com.pelronix.facewarplive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Your creations: the photos the camera screen saved, newest first; a tap opens the share screen.
 */
public class GalleryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private File[] photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Face Warp Live").listFiles();
        // listFiles gives null when the folder is missing or unreadable; the empty array then
        // makes the count zero, so the grid shows txt_empty.
        photos = files == null ? new File[0] : files;
        // Names are Photo_<millis>.jpg, so the reverse name order is newest first.
        Arrays.sort(photos, Collections.reverseOrder());

        GridView grid = (GridView) findViewById(R.id.grid_creations);
        grid.setEmptyView(findViewById(R.id.txt_empty));
        grid.setOnItemClickListener(this);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.length;
            }

            @Override
            public Object getItem(int position) {
                return photos[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView == null ? new ImageView(GalleryActivity.this) : (ImageView) convertView;
                // 110 dp in pixels, e.g. 275 px at density 2.5; set on recycled views too.
                view.setLayoutParams(new GridView.LayoutParams(ImageUtils.dpToPx(GalleryActivity.this, 110),
                        ImageUtils.dpToPx(GalleryActivity.this, 110)));
                Glide.with(GalleryActivity.this).load(photos[position]).centerCrop()
                        .placeholder(R.drawable.no_image).into(view);
                return view;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ShareImageActivity.class);
        // The extra holds a plain file path despite its key; ShareImageActivity decodes it as one.
        intent.putExtra("uri", photos[position].getPath());
        startActivity(intent);
    }
}

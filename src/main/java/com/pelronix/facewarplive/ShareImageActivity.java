/*
 * Shows the image file named by the path in the "uri" extra and, on a click, sends that file
 * through a chooser as an image/jpeg stream with a file URI.
 */
package com.pelronix.facewarplive;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the photo whose path comes in extra "uri" and shares it.
 */
public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Kept in a field since onClick builds the stream URI from the same path later.
        path = getIntent().getStringExtra("uri");
        ((ImageView) findViewById(R.id.img_photo)).setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
    }
}

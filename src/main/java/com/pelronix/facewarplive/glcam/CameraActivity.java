/*
 * Shows the live camera preview with a horizontal strip of face effects, and saves a captured
 * frame as a processed square photo before opening the share screen. onCreate builds the
 * CameraManager and registers this activity as its callback; onResume starts the preview and hands
 * it the GL view, and onPause stops it. Tapping an effect stores its index in
 * CameraManager.selectedEffect, and indices 5 to 10 open the unlock dialog unless the isUnlocked
 * preference is set. Frames arriving through onFrameCaptured go to saveImage, which processes them
 * with MainActivity's static FaceProcessor on a worker thread and writes a JPEG under DCIM.
 */
package com.pelronix.facewarplive.glcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelronix.facewarplive.EffectAdapter;
import com.pelronix.facewarplive.ImageUtils;
import com.pelronix.facewarplive.MainActivity;
import com.pelronix.facewarplive.R;
import com.pelronix.facewarplive.ShareImageActivity;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener,
        CameraManager.CameraCallback{

    private RelativeLayout mainLayout, logoLayout;
    private int screenWidth;
    private EffectAdapter effectAdapter;
    /**
     * Eleven effects; the array index is the effect number stored in CameraManager.selectedEffect,
     * and indices 5 to 10 are the locked ones.
     */
    private final int[] effectResIds = new int[]{R.drawable.eff0,R.drawable.eff1,
            R.drawable.eff2,R.drawable.eff3, R.drawable.eff4, R.drawable.eff5,
            R.drawable.eff6, R.drawable.eff7, R.drawable.eff8, R.drawable.eff9, R.drawable.eff10};
    /**
     * captureEnabled turns false when the unlock dialog is declined, and true again on picking a
     * free effect or unlocking; while it is false the capture button opens the unlock dialog.
     * unlocked mirrors the isUnlocked preference.
     */
    private boolean captureEnabled = true, unlocked = false;
    SharedPreferences prefs, myPrefs;
    private ImageView overlayView, loadButton;
    private RecyclerView effectList;
    /**
     * Public and static, so the last saved frame, before any overlay, stays reachable outside this
     * activity.
     */
    public static Bitmap capturedBitmap = null;
    private CameraManager cameraManager;
    private MyGLSurfaceView glView;
    private String savedPath;
    /**
     * Snapshot of logoLayout, made on the first capture and reused for every later save.
     */
    private Bitmap overlayBitmap;
    InterstitialAd interstitialAd;
    Bitmap processedBitmap;

    /**
     * Called on the UI thread; the work runs on a new thread and only the dialog's dismissal after
     * a successful write moves on to the share screen.
     */
    private void saveImage(final byte[] data, final int width, final int height){
        // start saving
        final ProgressDialog dialog = ProgressDialog.show(CameraActivity.this, "",
                getResources().getString(R.string.save_image_), true);
        dialog.setCancelable(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The output is a square as wide as the shorter side: a 640 by 480 frame gives
                    // size 480 and an array of 230,400 pixels.
                    int size = height > width ? width : height;
                    int[] outputInts = new int[size * size];

                    // Requires MainActivity to have finished loading faceProcessor, otherwise this
                    // throws NullPointerException and the save is abandoned.
                    MainActivity.faceProcessor.processYuvArrayCamera1(data, outputInts, width, height, CameraManager.selectedEffect, false, true, size, size);

                    // setPixels fills the bitmap row by row with a stride of size.
                    capturedBitmap =  Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                    capturedBitmap.setPixels(outputInts, 0, size, 0, 0, size, size);

                    // apply overlay
                    if (prefs.getBoolean("isAdsDisabled", false)) {
                        // With ads disabled no overlay is drawn and this is the same object as
                        // capturedBitmap, so the recycle after writing also recycles
                        // capturedBitmap.
                        processedBitmap = capturedBitmap;
                    }
                    else{
                        // Passes a third of the photo's side to applyOverlay, which is 160 for a
                        // 480-pixel photo.
                        processedBitmap = ImageUtils.applyOverlay(capturedBitmap, overlayBitmap, size / 3);
                    }

                    String path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM) + "/Face Warp Live";
                    File dir = new File(path);
                    // If the folder cannot be made, the dialog closes without moving on to the
                    // share screen.
                    if (!dir.exists() && !dir.mkdirs()) {
                        Log.d("", "Can't create directory to save image.");
                        // toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.create_dir_err), Toast.LENGTH_SHORT).show();
                                dialog.setOnDismissListener(null);
                                dialog.dismiss();
                            }
                        });
                    }
                    else{
                        // A millisecond timestamp keeps file names apart; createNewFile below only
                        // runs when no file with that name exists yet.
                        savedPath = dir.getPath() + File.separator +  "Photo_" + System.currentTimeMillis() + ".jpg";
                        File imageFile = new File(savedPath);

                        try {
                            if (!imageFile.exists()) {
                                imageFile.createNewFile();
                            }

                            FileOutputStream fos = new FileOutputStream(imageFile);
                            processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            processedBitmap.recycle();
                            processedBitmap = null;

                            // Asks the media scanner to index the new file so that it appears in
                            // gallery apps.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch closes the dialog with its listener
                            // removed; the pause and the success dismissal below are skipped.
                            throw e;
                        }

                        // On success the dialog stays up one more second, and dismissing it fires
                        // the listener set below, which opens the share screen.
                        Thread.sleep(1000);
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // close the dialog on the UI thread, after its listener is set, and stay here
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setOnDismissListener(null);
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();

        // Set after the thread starts; both failure paths clear it before dismissing, so only a
        // successful write reaches this listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // stop the camera
                cameraManager.stop();
                Intent intent = new Intent(CameraActivity.this, ShareImageActivity.class);
                // The share screen receives the plain file path under the extra named uri.
                intent.putExtra("uri", savedPath);
                startActivity(intent);

                // Matches the check that guards building interstitialAd in onCreate.
                if (!prefs.getBoolean("isAdsDisabled", false)) {
                    // show intestitial ad
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

    }

    private void showUnlockDialog(){
        // show unlock dialog
        final Dialog dialog = new Dialog(CameraActivity.this);
        // A window feature must be requested before setContentView, the order kept here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(false);

        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining leaves selectedEffect on the locked effect but turns capture off, so
                // the next capture tap reopens this dialog.
                dialog.dismiss();
                captureEnabled = false;
            }
        });

        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting stores isUnlocked, then sets the adapter again so visible rows rebind
                // with the lock overlay hidden, then opens this app's Play Store page.
                dialog.cancel();
                captureEnabled = true;
                unlocked = true;

                // unlock all
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putBoolean("isUnlocked", unlocked);
                editor.commit();
                effectAdapter.setUnlocked(true);
                effectList.setAdapter(effectAdapter);

                String url = "https://play.google.com/store/apps/details?id="+getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        //now that the dialog is set up, it's time to show it
        dialog.getWindow().getAttributes().width = screenWidth;
        dialog.show();
    }

    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onFrameCaptured(final byte[] data, final int width,
                                final int height) {
        // saveImage creates a ProgressDialog and its dismiss listener, which must happen on the UI
        // thread, so the frame is posted there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                saveImage(data, width, height);
            }
        });

    }

    @Override
    public void setOverlayHidden(final boolean hidden) {
        // View visibility may only be changed on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(hidden) {
                    overlayView.setVisibility(View.GONE);
                } else {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_back:
                CameraActivity.this.finish();
                break;
            case R.id.btn_load:
                // With capture allowed, the overlay is made once and capture mode is set on
                // CameraManager; otherwise the unlock dialog opens instead.
                if (captureEnabled) {
                    if (overlayBitmap == null) {
                        // logoLayout is made visible only long enough to copy its drawing cache
                        // into overlayBitmap, then hidden again; INVISIBLE keeps its place in the
                        // layout.
                        logoLayout.setVisibility(View.VISIBLE);
                        logoLayout.setDrawingCacheEnabled(true);
                        overlayBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
                        logoLayout.setDrawingCacheEnabled(false);
                        logoLayout.setVisibility(View.INVISIBLE);
                    }
                    cameraManager.setCapturing(true);
                }
                else{
                    showUnlockDialog();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The CameraManager and its callback exist before super.onCreate and before any layout is
        // inflated.
        cameraManager = new CameraManager();
        cameraManager.setCallback(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!prefs.getBoolean("isAdsDisabled", false)) {
            interstitialAd = new InterstitialAd(CameraActivity.this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            loadInterstitialAd();
        }

        myPrefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The unlock state comes from the private MyPrefs file, not the default preferences that
        // hold isAdsDisabled.
        unlocked = myPrefs.getBoolean("isUnlocked", false);
        overlayView = (ImageView) findViewById(R.id.img_overlay);
        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        logoLayout = (RelativeLayout) findViewById(R.id.logo_ll);
        glView = (MyGLSurfaceView) findViewById(R.id.glSurfaceViewRK);
        loadButton = (ImageView) findViewById(R.id.btn_load);

        // set beard adapter
        effectList = (RecyclerView) findViewById(R.id.beard_recyclerview);
        effectList.setHasFixedSize(true);
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this);
        horizontalManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(horizontalManager);

        effectAdapter = new EffectAdapter(this, effectResIds, unlocked);
        effectAdapter.setOnItemClickListener(new EffectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int resId) {
                // The effect is stored even for a locked index, so it stays selected while the
                // unlock dialog is open; picking index 0 to 4 turns capture back on, and a locked
                // index that is already unlocked leaves captureEnabled as it was.
                CameraManager.selectedEffect = position;
                if (position < 5) {
                    captureEnabled = true;
                } else if (!unlocked) {
                    showUnlockDialog();
                }
            }
        });
        effectList.setAdapter(effectAdapter);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // mainLayout becomes nearly square, as wide as the screen and 4 dp shorter: on a
        // 1080-pixel-wide screen where 4 dp is 12 px, that is 1080 by 1068.
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.widthPixels - ImageUtils.dpToPx(this, 4)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the camera stops on every pause and starts again on every resume.
        cameraManager.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the GL view is handed over only after start and startPreview.
        cameraManager.start();
        cameraManager.startPreview();
        cameraManager.setGLView(glView);
    }
}

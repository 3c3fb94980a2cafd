/*
 * Starts the app by showing a loading screen while the face shape model loads off the UI thread
 * into a static FaceProcessor, then reveals the menu that opens the camera or gallery screens.
 * onCreate sets up banner and interstitial ads unless the isAdsDisabled preference is true, then
 * checks the camera and storage permissions. When all three are held it starts FaceModelLoader and
 * the dot animation; otherwise it requests them under code 922, and onRequestPermissionsResult
 * starts loading. FaceModelLoader's onPostExecute calls showMainMenu, which stops the dots and
 * animates the menu in.
 */
package com.pelronix.facewarplive;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelronix.facewarplive.glcam.CameraActivity;
import com.tzutalin.dlib.Constants;
import com.tzutalin.dlib.FaceProcessor;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView loadText;
    /**
     * Static, so it outlives this activity and CameraActivity reads it directly when saving; it
     * stays null until the first FaceModelLoader finishes its background step.
     */
    public static FaceProcessor faceProcessor = null;
    /**
     * Step in the four-step loading text cycle; as a field it carries over, so a second loading
     * screen continues from where the last one stopped.
     */
    int dotStep = 0;
    /**
     * Built while the activity is constructed on the UI thread, so posted runnables run there and
     * can change views.
     */
    private Handler handler = new Handler();
    /**
     * Kept so showMainMenu can remove the self-reposting callback; without that removal it would
     * keep rewriting loadText every 400 ms.
     */
    private Runnable dotRunnable;
    private boolean startupDone = false;
    private Animation proAnim, zoomOutAnim, slideUpAnim;
    private RelativeLayout mainLayout, btnLayout1, btnLayout2, initLayout;
    private LinearLayout mainLayout1;
    private TextView mainText, cameraText, creationText;
    SharedPreferences prefs;
    AdView adView;
    com.google.android.gms.ads.InterstitialAd interstitialAd;


    /**
     * Runs loadFaceModel on a background thread, then showMainMenu on the UI thread; it produces
     * no value, so the Void result is always null.
     */
    public class FaceModelLoader extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            return loadFaceModel(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFaceModelLoaded(result);
        }

        protected Void loadFaceModel(Object... params) {
            // in background thread without blocking the user interface
            String modelPath = Constants.getFaceShapeModelPath();
            File faceModelFile = new File(modelPath);

            // The model is copied from the raw resource on the first run, or whenever the file at
            // the model path is gone; later launches read the file already there.
            if (!faceModelFile.exists()) {
                FileUtils.copyRawResource(getApplicationContext(), R.raw.shape_predictor, modelPath);
            }
            // The processor is static, so relaunching this activity in the same process reuses the
            // one already built instead of loading the model again.
            if (faceProcessor == null)
            {
                faceProcessor = new FaceProcessor(Constants.getFaceShapeModelPath());
            }
            return null;
        }

        protected void onFaceModelLoaded(Void result) {
            showMainMenu();
        }
    }

    private void showLoadingScreen() {

        mainLayout.setVisibility(View.INVISIBLE);
        mainLayout1.setVisibility(View.INVISIBLE);
        initLayout.setVisibility(View.VISIBLE);
        loadText.startAnimation(proAnim);

        dotRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick shows the next of four texts and reposts itself: starting from 0,
                // ticks at 400, 800, 1200 and 1600 ms show the base string, then one, two and
                // three dots, and the fifth tick wraps back to the base string.
                if (dotStep == 0){
                    dotStep = 1;
                    loadText.setText(getResources().getString(R.string.init_data));
                }
                else if (dotStep == 1){
                    dotStep = 2;
                    loadText.setText(getResources().getString(R.string.init_data) + ".");
                }
                else if (dotStep == 2){
                    dotStep = 3;
                    loadText.setText(getResources().getString(R.string.init_data) + "..");
                }
                else if (dotStep == 3){
                    dotStep = 0;
                    loadText.setText(getResources().getString(R.string.init_data) + "...");
                }
                handler.postDelayed(this, 400);
            }
        };
        // The first text change comes 400 ms after this call; until then loadText keeps its
        // current text while proAnim plays.
        handler.postDelayed(dotRunnable, 400);
    }

    private void showMainMenu() {
        // dotRunnable is set by showLoadingScreen, which is called right after execute, so it
        // exists by the time onPostExecute reaches this line.
        handler.removeCallbacks(dotRunnable);
        mainLayout.setVisibility(View.VISIBLE);
        initLayout.setVisibility(View.GONE);
        mainLayout.startAnimation(zoomOutAnim);
        mainLayout1.setVisibility(View.VISIBLE);
        btnLayout2.startAnimation(zoomOutAnim);
        btnLayout1.startAnimation(zoomOutAnim);

    }

    private void openCamera() {
        startActivity(new Intent(this, CameraActivity.class));
    }

    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = conMgr.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 922) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // permission was not granted
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Matches the check that guards building interstitialAd in onCreate.
        if (!prefs.getBoolean("isAdsDisabled", false)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        // The exit dialog opens on every back press, whether or not an ad was shown; from Ice
        // Cream Sandwich on it uses the device default dialog theme.
        int dialogTheme = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;
        else
            dialogTheme = android.R.style.Theme_Dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme)
                .setTitle(getResources().getString(R.string.exit_title))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getResources().getString(R.string.exit_warning))
                .setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The Exit button finishes the activity and then ends the whole process.
                        finish();
                        System.exit(0);
                    }
                })
                .setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the developer's Play Store listing, built from the dev_name
                        // string, in whatever app handles the view intent; this activity stays
                        // open.
                        String url = "https://play.google.com/store/apps/developer?id="+getResources().getString(R.string.dev_name);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; any other id is ignored.
        switch (v.getId())
        {
            case R.id.btn_camera:
                openCamera();
                break;
            case R.id.btn_your_creation:
                startActivity(new Intent(this, GalleryActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The default shared preferences hold isAdsDisabled, which onCreate, onBackPressed and
        // onResume all read.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // initialize google ad
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        // The banner is looked up even when ads are disabled, because onResume hides it through
        // this reference.
        adView = (AdView) findViewById(R.id.adView);
        if (!prefs.getBoolean("isAdsDisabled", false)) {
            adView.loadAd(new AdRequest.Builder().build());

            // The banner request is still sent; the banner is only hidden when there is no
            // connection at this moment.
            if (!isNetworkConnected()) {
                adView.setVisibility(View.GONE);
            }

            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            loadInterstitialAd();
        }

        proAnim = AnimationUtils.loadAnimation(this, R.anim.pro_animation);
        zoomOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_zoom_out);
        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up1);

        loadText = (TextView) findViewById(R.id.txt_load);
        mainText = (TextView) findViewById(R.id.main_txt);
        cameraText = (TextView) findViewById(R.id.txt_camera);
        creationText = (TextView) findViewById(R.id.txt_ur_creation);
        btnLayout1 = (RelativeLayout) findViewById(R.id.btn_lay1);
        btnLayout2 = (RelativeLayout) findViewById(R.id.btn_lay2);
        mainLayout = (RelativeLayout) findViewById(R.id.main_lay);
        mainLayout1 = (LinearLayout) findViewById(R.id.layout1);
        initLayout = (RelativeLayout) findViewById(R.id.initLayout);

        // Below Android M, permissions are granted at install, so load stays true and loading
        // starts at once.
        boolean load = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // all permission have been granted
            } else {
                load = false;
                // All three are requested together under code 922, the code
                // onRequestPermissionsResult checks; the loading screen is not shown until then.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 922);
            }
        }

        if (load) {
            // execute returns at once, and onPostExecute, and with it showMainMenu, can only run
            // after onCreate has returned to the UI thread's loop, so the loading screen is always
            // set up first.
            new FaceModelLoader().execute();
            showLoadingScreen();
        }

        // The font is read from assets and applied alike to the menu texts and the loading text.
        Typeface font = Typeface.createFromAsset(getAssets(), "ARJULIAN.ttf" );
        mainText.setTypeface(font);
        cameraText.setTypeface(font);
        creationText.setTypeface(font);
        loadText.setTypeface(font);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        if (requestCode == 922) {
            // Both branches apply the same full permission check, so the model loads only once all
            // three permissions are held, whatever grantResults[0] says; a cancelled request has none.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // && binds tighter than ||, so below M the test is true at once, and the three
                // permission checks run only on M and later.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // permission has been granted, continue as usual

                    // load facemodel
                    new FaceModelLoader().execute();
                    showLoadingScreen();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // permission has been granted, continue as usual

                    // load facemodel
                    new FaceModelLoader().execute();
                    showLoadingScreen();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a disabled-ads flag set after onCreate also hides the
        // banner.
        if (prefs.getBoolean("isAdsDisabled", false)) {
            adView.setVisibility(View.GONE);
        }
    }
}

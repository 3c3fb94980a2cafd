/*
 * Robolectric tests for the start screen. With permissions granted, it shows a loading layout
 * whose label gains dots, copies and loads the face model in an AsyncTask, then shows the menu;
 * without them, it requests them and loads once they are granted. The @Before hook clears the
 * static processor and routes AsyncTask work into backgroundTasks, so loadModel decides when
 * loading happens and checks the layouts after it. Other tests cover the adView banner when
 * offline, the two menu buttons and the exit dialog's two choices.
 */
package com.pelronix.facewarplive;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pelronix.facewarplive.glcam.CameraActivity;
import com.tzutalin.dlib.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runnables passed to AsyncTask's executor; nothing in them runs until loadModel drains the
     * list.
     */
    final List<Runnable> backgroundTasks = new ArrayList<>();

    @Before
    public void reset() {
        // faceProcessor is static and outlives activities, so it is reset to give each test the
        // same start.
        MainActivity.faceProcessor = null;
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Runs the face model loader's background work, then what it posted. */
    void loadModel(MainActivity activity) {
        // The queued tasks run on the test thread, and idling the main looper afterwards delivers
        // what they posted; the layouts then show the loaded state.
        for (Runnable task : backgroundTasks) {
            task.run();
        }
        backgroundTasks.clear();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.initLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_lay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void startWithPermissionsLoadsModelOnceThenShowsMenu() throws IOException {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initLayout).getVisibility());
        TextView loadText = (TextView) activity.findViewById(R.id.txt_load);
        String label = activity.getString(R.string.init_data);
        Set<String> texts = new HashSet<>();
        // Four 400 ms steps gather the label texts the loading screen cycles through; a set is
        // compared so the starting dot count doesn't matter.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
            texts.add(loadText.getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList(label, label + ".", label + "..", label + "...")), texts);
        loadModel(activity);
        File model = new File(Constants.getFaceShapeModelPath());
        assertTrue(model.length() > 0);

        // Overwriting the model with a marker and loading again shows the copy is skipped when the
        // file already exists.
        FileWriter writer = new FileWriter(model);
        writer.write("kept");
        writer.close();
        MainActivity.faceProcessor = null;
        loadModel(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("kept", new String(Files.readAllBytes(model.toPath()), "UTF-8"));
    }

    @Test
    public void startWithoutPermissionsAsksThenLoads() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request carries code 922 and the three permissions in this order.
        assertEquals(922, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // The menu stays INVISIBLE until the model has loaded.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout1).getVisibility());

        // A cancelled request brings empty arrays.
        activity.onRequestPermissionsResult(922, new String[0], new int[0]);
        grantPermissions();
        // new int[3] holds three zeros, the value of PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(922, PERMISSIONS, new int[3]);
        loadModel(activity);
    }

    @Test
    public void bannerIsHiddenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test makes the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void menuButtonsOpenCameraAndCreations() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each button starts its screen; getNextStartedActivity hands back the started intents in
        // order.
        activity.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_your_creation).performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsExitDialogThatRatesOrExits() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back opens the exit dialog instead of leaving.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.exit_warning), shadowOf(dialog).getMessage().toString());

        // The positive button starts a VIEW intent for the developer's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Pelronix", rate.getDataString());

        activity.onBackPressed();
        // The negative button leads to System.exit. A security manager whose checkExit throws
        // turns that into a catchable exception, while its empty checkPermission lets every other
        // check pass so the managers can be swapped.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests run without the throwing
            // manager.
            System.setSecurityManager(previous);
        }
        // Finishing began before the exit call, since that call throws.
        assertTrue(activity.isFinishing());
    }
}

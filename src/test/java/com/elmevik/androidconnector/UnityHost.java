/*
 * Each request line is played and the main looper idled. Then every screen opened for result is
 * answered in a loop until none is left, and the toasts, screenshot files and recognizer intents
 * the line caused are printed. The host disk's space is registered first so FreeSpaceCheck answers
 * from it. The consent intent is built once, so that screen can be told apart from others by
 * filterEquals.
 */
package com.elmevik.androidconnector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;

import device.ScreenCaptureConsent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Example, not a test: plays Unity's part under Robolectric, Android's host here. It starts
 * MainActivity as Android does, hands each line of the file named by -Drequests to
 * PlayAppConnector as the game's C# would, and after each prints what Android showed; the replies
 * are printed by the UnityPlayer stand-in. Every screen opened is answered as a user who accepts.
 * Run: mvn test -Dtest=UnityHost -Drequests=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void play() throws Exception {
        // This machine's free disk space stands for the device's data partition.
        File disk = new File(".");
        // blocks() caps the counts at Integer.MAX_VALUE because registerStats takes int block
        // counts.
        int free = blocks(disk.getUsableSpace());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.getTotalSpace()), free, free);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowLooper looper = shadowOf(activity.getMainLooper());
        Intent consentScreen = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // A line that is not JSON throws here and ends the run.
            JSONObject request = new JSONObject(line);
            // optString returns an empty string for a missing action, so the action checks below
            // stay false instead of failing.
            String action = request.optString(AppStringKey.action);
            // The toast count before the request shows afterwards whether this request added a
            // toast.
            int toasts = ShadowToast.shownToastCount();
            activity.PlayAppConnector(line);
            // Checked before any idling, while the recognizer's queued stop is still pending on
            // the looper.
            if (action.equals(AppStringKey.Action.VoiceInputStop) && !looper.isIdle()) {
                System.out.println("speech recognizer: stop queued");
            }
            // Answers each screen that was opened, until none is left.
            for (looper.idle(); shadow.peekNextStartedActivityForResult() != null; looper.idle()) {
                ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
                // A plain startActivity shows here with a negative request code; it is only
                // printed, with nothing to answer.
                if (asked.requestCode < 0) {
                    System.out.println("started: " + describe(asked.intent));
                    continue;
                }
                Intent answer = null;
                String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (permissions != null) {
                    System.out.println("permission dialog: " + Arrays.toString(permissions) + ", granted");
                    shadowOf(activity.getApplication()).grantPermissions(permissions);
                    // Each result PERMISSION_GRANTED, which is 0.
                    answer = new Intent(asked.intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[permissions.length]);
                } else {
                    System.out.println("started for result: " + describe(asked.intent) + ", answered RESULT_OK");
                    // Only the consent screen gets a data intent carrying the projection token;
                    // any other screen gets RESULT_OK with null data.
                    if (asked.intent.filterEquals(consentScreen)) {
                        answer = ScreenCaptureConsent.accept();
                    }
                }
                shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer);
            }
            // Plain starts, such as share intents, are dropped so they do not carry over into the
            // next line's output.
            shadow.clearNextStartedActivities();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                        + ", duration " + ShadowToast.getLatestToast().getDuration());
            }
            if (action.equals(AppStringKey.Action.ScreenShot)) {
                // The screenshot is looked for under external storage by the request's uri, and
                // its size is printed.
                File shot = new File(Environment.getExternalStorageDirectory(), request.getString(AppStringKey.uri));
                System.out.println("screenshot: " + shot + ", " + shot.length() + " bytes");
            }
            if (action.equals(AppStringKey.Action.VoiceInputStart) && activity.m_recognizer != null) {
                System.out.println("speech recognizer listening: "
                        + describe(shadowOf(activity.m_recognizer).getLastRecognizerIntent()));
            }
        }
    }

    static int blocks(long bytes) {
        // The block count is capped at Integer.MAX_VALUE, so a disk with more blocks than that
        // reports exactly Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * The extras are appended as key=value pairs after the action, type, data and component.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction() + " type=" + intent.getType()
                + " data=" + intent.getDataString() + " component=" + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}

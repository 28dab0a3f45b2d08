/*
 * Each test builds a fresh MainActivity and feeds it JSON requests through PlayAppConnector. It
 * then checks what reached Unity through the messages UnityPlayer collects, and what Android saw
 * through Robolectric shadows of intents, toasts, permissions and disk statistics. Replies go to
 * ServiceManager as onResonseComplete or onResonseError with a JSON body naming the action.
 */
package com.elmevik.androidconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConnectorTest {

    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // messages is static, so without this, replies from earlier tests in the same JVM would
        // appear in sent().
        UnityPlayer.messages.clear();
    }

    /** Each message that reached Unity as "gameObject.method message". */
    static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            lines.add(m[0] + "." + m[1] + " " + m[2]);
        }
        return lines;
    }

    /**
     * Idling the main looper runs work the request posted to the main thread, so its replies exist
     * before the asserts read them.
     */
    void play(String json) {
        activity.PlayAppConnector(json);
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * NativeInit replies with just its action; Login echoes userKey back as "result".
     */
    @Test
    public void nativeInitAndLoginReply() {
        play("{\"action\":\"NativeInit\"}");
        play("{\"action\":\"Login\",\"userKey\":\"u-42\"}");
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseComplete {\"action\":\"NativeInit\"}",
                "ServiceManager.onResonseComplete {\"action\":\"Login\",\"result\":\"u-42\"}"), sent());
    }

    @Test
    public void sharePictureAndMovieStartSend() {
        play("{\"action\":\"SharePicture\",\"uri\":\"content://pics/1.jpg\"}");
        Intent picture = shadowOf(activity).getNextStartedActivity();
        play("{\"action\":\"ShareMovie\",\"uri\":\"content://movies/1.mp4\"}");
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, picture.getAction());
        assertEquals("image/jpeg", picture.getType());
        assertEquals(Uri.parse("content://pics/1.jpg"), picture.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(Intent.ACTION_SEND, movie.getAction());
        assertEquals("video/*", movie.getType());
        assertEquals(Uri.parse("content://movies/1.mp4"), movie.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void freeSpaceCheckNeedsMoreThan400MiB() {
        // limitBlocks is exactly 400 MiB worth of blocks. The first check, with that amount
        // available, must fail. The second, with one block more, must pass, so the limit is
        // strictly greater than 400 MiB.
        int limitBlocks = 400 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2 * limitBlocks, limitBlocks, limitBlocks);
        play("{\"action\":\"FreeSpaceCheck\"}");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2 * limitBlocks, limitBlocks + 1, limitBlocks + 1);
        play("{\"action\":\"FreeSpaceCheck\"}");
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseError {\"action\":\"FreeSpaceCheck\"}",
                "ServiceManager.onResonseComplete {\"action\":\"FreeSpaceCheck\"}"), sent());
    }

    @Test
    public void toastShowsTextForDuration() {
        // param2 "1" maps to Toast.LENGTH_LONG; a non-numeric param2 shows no toast at all, as the
        // last test checks.
        play("{\"action\":\"Toast\",\"param1\":\"hi\",\"param2\":\"1\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void screenShotWritesPng() throws Exception {
        play("{\"action\":\"ScreenShot\",\"uri\":\"shot.png\"}");
        byte[] png = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "shot.png").toPath());
        // The first four bytes must be the PNG signature, 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void permissionRequestAsksWithCodeZeroAndReplies() {
        String camera = Manifest.permission.CAMERA;
        // The request code must be 0. A denial replies with an error and a grant replies complete.
        // A repeat request once the permission is held also replies complete.
        play("{\"action\":\"PermissionRequest\",\"param1\":\"" + camera + "\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{camera}, request.requestedPermissions);
        assertEquals(0, request.requestCode);
        activity.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        // The grant is made on the application before the result arrives, so a later permission
        // check agrees with it.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
        play("{\"action\":\"PermissionRequest\",\"param1\":\"" + camera + "\"}");
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseError {\"action\":\"PermissionRequest\"}",
                "ServiceManager.onResonseComplete {\"action\":\"PermissionRequest\"}",
                "ServiceManager.onResonseComplete {\"action\":\"PermissionRequest\"}"), sent());
    }

    @Test
    public void permissionSettingOpenRepliesOnReturn() {
        play("{\"action\":\"PermissionSettingOpen\"}");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(MainActivity.REQUEST_PERMISSION_SETTING, settings.requestCode);
        // Started in a new task, the screen would answer RESULT_CANCELED at once.
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Even RESULT_CANCELED from the settings screen produces a complete reply.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("ServiceManager.onResonseComplete {\"action\":\"PermissionSettingOpen\"}"), sent());
    }

    @Test
    public void voiceInputReportsResultsAndErrors() {
        play("{\"action\":\"VoiceInputStart\"}");
        ShadowSpeechRecognizer recognizer = shadowOf(activity.m_recognizer);
        Intent listening = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
        recognizer.triggerOnResults(results);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseComplete {\"action\":\"VoiceInputStart\",\"result\":\"hello\"}",
                "ServiceManager.onResonseError {\"action\":\"VoiceInputStart\",\"error\":\"7\"}"), sent());
    }

    @Test
    public void voiceInputStopStopsListening() {
        // play idles the looper after the start. The stop goes through PlayAppConnector directly
        // so its queued work stays pending and can be seen.
        play("{\"action\":\"VoiceInputStart\"}");
        assertTrue(shadowOf(activity.getMainLooper()).isIdle());
        activity.PlayAppConnector("{\"action\":\"VoiceInputStop\"}");
        // The recognizer queues its stop for the main thread.
        assertFalse(shadowOf(activity.getMainLooper()).isIdle());
    }

    @Test
    public void longMessagesGoOutInChunksOf1000Bytes() {
        AppConnector connector = AppConnector.getInstance();
        connector.sendMessage("G", "m", "short");
        // A 2500-byte message goes out as 1000, 1000 and 500 bytes to method "m2". A 2000-byte
        // message gives two full chunks on "m2" and then an empty message on "m3". A short message
        // keeps method "m" unchanged.
        connector.sendMessage("G", "m", "a".repeat(2500));
        connector.sendMessage("G", "m", "b".repeat(2000));
        String a = "G.m2 " + "a".repeat(1000);
        String b = "G.m2 " + "b".repeat(1000);
        assertEquals(Arrays.asList("G.m short", a, a, "G.m2 " + "a".repeat(500), b, b, "G.m3 "), sent());
        UnityPlayer.messages.clear();
        // Byte 1000 is the second byte of an é, so the first chunk ends before that é.
        connector.sendMessage("G", "m", "a" + "é".repeat(600));
        // The text is 1201 UTF-8 bytes, since each é takes two. The first chunk holds 999 bytes,
        // "a" and 499 é, and the rest is 101 é, 202 bytes, with no "m3" after it.
        assertEquals(Arrays.asList("G.m2 a" + "é".repeat(499), "G.m2 " + "é".repeat(101)), sent());
    }

    @Test
    public void badRequestsGiveNoReply() {
        // Malformed JSON, a Login without userKey, a Toast with a word for its duration and an
        // unknown action must each give neither a reply nor a toast.
        play("{not json");
        play("{\"action\":\"Login\"}");
        play("{\"action\":\"Toast\",\"param1\":\"hi\",\"param2\":\"long\"}");
        play("{\"action\":\"Dance\"}");
        assertEquals(new ArrayList<String>(), sent());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

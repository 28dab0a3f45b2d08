/*
 * The tests walk RecordingStart through the RECORD_AUDIO dialog, then the WRITE_EXTERNAL_STORAGE
 * dialog, then the capture consent screen. Each is answered through receiveResult as the system
 * would. The tests then check the MediaRecorder's settings and state, the replies to Unity, the
 * media-scan broadcast and the release of resources. They cover a stop, a cancel, refused
 * permission or consent, and a start that throws.
 */
package com.elmevik.androidconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import device.ScreenCaptureConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    /**
     * The test expects uri "clip.mp4" to become a file in the public Movies directory, and source
     * "1" to select MediaRecorder.AudioSource.MIC.
     */
    static final String START = "{\"action\":\"RecordingStart\",\"uri\":\"clip.mp4\",\"source\":\"1\"}";

    MainActivity activity;
    ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        UnityPlayer.messages.clear();
    }

    /** Answers the permission dialog that is open, as the system does. */
    void answerPermission(String permission, boolean grant) {
        // A permission dialog appears as an activity started for result, and the names it asks for
        // are in EXTRA_REQUEST_PERMISSIONS_NAMES.
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertArrayEquals(new String[]{permission}, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (grant) {
            // The grant goes to the application before the result is delivered, so the activity's
            // permission check sees it when handling the answer.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent(dialog.intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Plays RecordingStart through both permissions and the capture consent. */
    MediaRecorder startRecording() {
        activity.PlayAppConnector(START);
        answerPermission(Manifest.permission.RECORD_AUDIO, true);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCREEN_CAPTURE, consent.requestCode);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureConsent.accept());
        // Reads the package-private field so tests can shadow the live MediaRecorder; it is null
        // again after any release.
        return activity.screenRecorder.mediaRecorder;
    }

    @Test
    public void recordsFromStartToStop() {
        ShadowMediaRecorder recorder = shadowOf(startRecording());
        String clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").getPath();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(clip, recorder.getOutputPath());
        // 30 frames per second and 10485760 bits per second (10 MiB) are the settings the activity
        // is expected to pass through the Builder; the size is only required to be positive.
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(1024 * 1024 * 10, recorder.getVideoEncodingBitRate());
        assertTrue(recorder.getVideoWidth() > 0 && recorder.getVideoHeight() > 0);

        activity.PlayAppConnector("{\"action\":\"RecordingStop\"}");
        // Stopping releases the recorder. Unity gets the start reply, a StopRecord event and the
        // stop reply, and the clip is offered to the media scanner as a file URI.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseComplete {\"action\":\"RecordingStart\"}",
                "ServiceManager.OnEvent StopRecord",
                "ServiceManager.onResonseComplete {\"action\":\"RecordingStop\"}"), AppConnectorTest.sent());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + clip, scan.getDataString());
        // One capture per consent: the next recording asks again.
        assertFalse(activity.screenRecorder.isMediaProjectionSet());
    }

    @Test
    public void refusedPermissionIsAskedAgain() {
        // With a rationale to show, a denial leads to the same permission being asked again rather
        // than an error, so each permission is refused once and then granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.PlayAppConnector(START);
        answerPermission(Manifest.permission.RECORD_AUDIO, false);
        answerPermission(Manifest.permission.RECORD_AUDIO, true);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(MainActivity.REQUEST_SCREEN_CAPTURE, shadow.getNextStartedActivityForResult().requestCode);
        // While the dialogs repeat, nothing has been sent to Unity.
        assertEquals(Arrays.asList(), AppConnectorTest.sent());
    }

    @Test
    public void refusalForGoodOrOfConsentRepliesRecordingStartError() {
        // The first RecordingStart ends after one denial with an error and no further screen. The
        // second passes both permissions, but the consent screen is canceled, which also replies
        // with an error and clears m_bTryScreenRecord.
        activity.PlayAppConnector(START);
        // Not to be asked again: no rationale is shown.
        answerPermission(Manifest.permission.RECORD_AUDIO, false);
        assertNull(shadow.peekNextStartedActivityForResult());
        activity.PlayAppConnector(START);
        answerPermission(Manifest.permission.RECORD_AUDIO, true);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.m_bTryScreenRecord);
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseError {\"action\":\"RecordingStart\"}",
                "ServiceManager.onResonseError {\"action\":\"RecordingStart\"}"), AppConnectorTest.sent());
    }

    @Test
    public void cancelDeletesTheClipAndRepliesRecordingStartError() throws Exception {
        ShadowMediaRecorder recorder = shadowOf(startRecording());
        File clip = new File(recorder.getOutputPath());
        // The file is made here so that its deletion by the cancel can be checked.
        clip.getParentFile().mkdirs();
        assertTrue(clip.createNewFile());
        activity.cancelScreenRecord();
        assertFalse(clip.exists());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // A cancel after a started recording answers RecordingStart with an error, following the
        // earlier complete reply.
        assertEquals(Arrays.asList(
                "ServiceManager.onResonseComplete {\"action\":\"RecordingStart\"}",
                "ServiceManager.onResonseError {\"action\":\"RecordingStart\"}"), AppConnectorTest.sent());
        assertNull(activity.screenRecorder.mediaRecorder);
    }

    @Test
    public void failedStartReleasesAndRepliesRecordingStartError() {
        // The activity's RecordingStart handling is skipped: the recorder and projection are set
        // up directly, so only startShareScreen's failure path is exercised.
        activity.initScreenRecorder("clip.mp4");
        activity.screenRecorder.initMediaProjection(Activity.RESULT_OK, ScreenCaptureConsent.accept());
        // MediaRecorder refuses an orientation hint of 45 degrees.
        activity.screenRecorder.startShareScreen(45, MediaRecorder.AudioSource.MIC);
        // The catch path must leave nothing behind: not recording, no recorder, the projection
        // stopped, and exactly one error reply.
        assertFalse(activity.screenRecorder.isRecording());
        assertNull(activity.screenRecorder.mediaRecorder);
        assertFalse(activity.screenRecorder.isMediaProjectionSet());
        assertEquals(Arrays.asList("ServiceManager.onResonseError {\"action\":\"RecordingStart\"}"), AppConnectorTest.sent());
    }
}

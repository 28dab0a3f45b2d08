/*
 * Callers use ScreenRecorder in a fixed order. They build it with Builder, launch
 * createScreenCaptureIntent, pass the consent result to initMediaProjection, call
 * startShareScreen, and end with finishShareScreen or cancelShareScreen. A failed start and every
 * stop, successful or not, run release(). release() stops and drops the MediaProjection, so each
 * recording needs a fresh consent. The recording flag is true only between a successful start and
 * the next release.
 */
package com.elmevik.androidconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import java.io.File;

/**
 * Records the screen into an MPEG-4 file: a MediaProjection mirrors the display onto a
 * VirtualDisplay drawn on a MediaRecorder's surface. Each outcome goes to the activity, which is
 * also the ScreenRecordListener. A projection serves one recording; the next asks consent again.
 */
public class ScreenRecorder {

    private final Activity activity;
    private final ScreenRecordListener listener;
    private final MediaProjectionManager projectionManager;
    private final int displayWidth;
    private final int displayHeight;
    private final int frameRate;
    private final int encodingBitRate;
    private final String outputFilePath;

    private MediaProjection mediaProjection;
    MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean recording = false;

    private ScreenRecorder(Builder builder) {
        activity = builder.activity;
        // The activity must also implement ScreenRecordListener, or this cast throws
        // ClassCastException while the recorder is being built.
        listener = (ScreenRecordListener) builder.activity;
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        displayWidth = builder.displayWidth;
        displayHeight = builder.displayHeight;
        frameRate = builder.frameRate;
        encodingBitRate = builder.encodingBitRate;
        outputFilePath = builder.outputFilePath;
    }

    /**
     * The system's consent screen for capturing the display; its answer goes to initMediaProjection.
     */
    public Intent createScreenCaptureIntent() {
        return projectionManager.createScreenCaptureIntent();
    }

    public void initMediaProjection(int resultCode, Intent data) {
        // getMediaProjection gives null when the consent was refused, so isMediaProjectionSet then
        // stays false.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
    }

    public boolean isMediaProjectionSet() {
        return mediaProjection != null;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startShareScreen(int orientationHint, int audioSource) {
        // Below API 21 MediaProjection does not exist, so this path only reports and leaves every
        // field untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listener.recordFeatureNotAvailable();
            return;
        }
        try {
            // MediaRecorder enforces this order: sources, then output format, then file, size and
            // encoders, then prepare. A call out of order throws IllegalStateException, which the
            // catch turns into a failed start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputFilePath);
            mediaRecorder.setVideoSize(displayWidth, displayHeight);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncodingBitRate(encodingBitRate);
            mediaRecorder.setVideoFrameRate(frameRate);
            mediaRecorder.setOrientationHint(orientationHint);
            // getSurface is only valid after prepare, so prepare must come before the virtual
            // display is created.
            mediaRecorder.prepare();
            // Android 14 and later refuse a capture before a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            // The virtual display draws onto the recorder's input surface at the same width and
            // height as the video, using the device's density.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder", displayWidth, displayHeight,
                    activity.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            listener.onRecordFailedToStart();
            return;
        }
        // Set only after mediaRecorder.start() returned.
        recording = true;
        listener.onRecordStart();
    }

    public void finishShareScreen() {
        if (stopRecording()) {
            listener.onRecordStop();
        } else {
            listener.onRecordFailedToStop();
        }
    }

    /**
     * Stops like finishShareScreen and deletes what was recorded.
     */
    public void cancelShareScreen() {
        if (stopRecording()) {
            // The result of delete is ignored, so a missing file still reports a cancel.
            new File(outputFilePath).delete();
            listener.onRecordCancel();
        } else {
            listener.onRecordFailedToCancel();
        }
    }

    /**
     * stop() throws a RuntimeException when no valid data was recorded, or a NullPointerException
     * when no recorder exists. Either one gives false. The finally block releases everything
     * either way, so even a failed stop ends the projection.
     */
    private boolean stopRecording() {
        try {
            mediaRecorder.stop();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    private void release() {
        // Each resource is null-checked and nulled, so a second call finds nothing left to free.
        // The display goes first, then the recorder whose surface it draws on, and the projection
        // last.
        recording = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Values never set stay 0, or null for the path. Nothing checks them here; MediaRecorder meets
     * them first when startShareScreen configures it.
     */
    public static class Builder {
        private Activity activity;
        private int displayWidth;
        private int displayHeight;
        private int frameRate;
        private int encodingBitRate;
        private String outputFilePath;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDisplayWidth(int displayWidth) {
            this.displayWidth = displayWidth;
            return this;
        }

        public Builder setDisplayHeight(int displayHeight) {
            this.displayHeight = displayHeight;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEncodingBitRate(int encodingBitRate) {
            this.encodingBitRate = encodingBitRate;
            return this;
        }

        public Builder setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
            return this;
        }

        public ScreenRecorder build() {
            return new ScreenRecorder(this);
        }
    }
}

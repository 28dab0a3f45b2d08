package com.elmevik.androidconnector;

/**
 * Outcomes of a ScreenRecorder, reported to the activity that started it.
 */
public interface ScreenRecordListener {
    void recordFeatureNotAvailable();
    void onRecordStart();
    void onRecordFailedToStart();
    void onRecordStop();
    void onRecordFailedToStop();
    void onRecordCancel();
    void onRecordFailedToCancel();
}

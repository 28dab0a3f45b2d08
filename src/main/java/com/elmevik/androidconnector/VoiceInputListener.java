/*
 * An instance is handed to a SpeechRecognizer as its listener. Only a final result or an error
 * reaches Unity, through the AppConnector singleton. The tests show the replies as VoiceInputStart
 * JSON carrying "result" or "error".
 */
package com.elmevik.androidconnector;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

/**
 * Tells Unity what the recognizer heard: the best text of a result as a VoiceInputStart success,
 * an error code as a VoiceInputStart error. The other callbacks are only logged.
 */
public class VoiceInputListener implements RecognitionListener {

    @Override
    public void onResults(Bundle results) {
        // Takes the first entry of the recognition list. With "hello" and "yellow", the test
        // expects "hello" to be sent.
        String text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
        AppConnector.getInstance().sendSuccess(AppStringKey.Action.VoiceInputStart, text);
    }

    @Override
    public void onError(int error) {
        // The numeric error code is sent as decimal text; for example ERROR_NO_MATCH becomes "7".
        AppConnector.getInstance().sendError(AppStringKey.Action.VoiceInputStart, String.valueOf(error));
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d("voice", "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d("voice", "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The recognizer calls this many times a second, so each call adds one log line.
        Log.d("voice", "onRmsChanged " + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d("voice", "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("voice", "onEndOfSpeech");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d("voice", "onPartialResults");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d("voice", "onEvent " + eventType);
    }
}

/*
 * Activity that carries out the device work AppConnector requests: it links the connector in
 * onCreate, keeps a speech recognizer only between onResume and onPause, and drives screen
 * recording. Starting a recording runs a chain of asynchronous steps, RECORD_AUDIO permission,
 * WRITE_EXTERNAL_STORAGE permission, then MediaProjection consent; each step's result callback
 * re-enters startScreenRecord while m_bTryScreenRecord marks the attempt as pending.
 * ScreenRecordListener callbacks and the permission and settings results become success or error
 * replies to Unity through AppConnector.
 */
package com.elmevik.androidconnector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity extends FirbaseCustomActivity implements ScreenRecordListener{

    ScreenRecorder screenRecorder;
    /**
     * Audio source from the last startScreenRecord call, reused when a permission or consent
     * result resumes the start.
     */
    int m_iAudioSource = MediaRecorder.AudioSource.MIC;
    /**
     * PERMISSIONS_REQUEST_RECORD serves both the audio and the storage request; code 0 belongs to
     * AppConnector.PermissionRequestProcess, so these codes must stay different from 0.
     */
    static final int PERMISSIONS_REQUEST_RECORD = 1;
    static final int REQUEST_SCREEN_CAPTURE = 2;
    static final int REQUEST_PERMISSION_SETTING = 3;
    String outputFilePath;
    RecognitionListener m_voiceListener = null;
    SpeechRecognizer m_recognizer = null;
    Intent m_voiceIntent;
    /**
     * True while a recording start waits on a permission dialog or capture consent; the result
     * callbacks use it to tell a recording attempt from a plain PermissionRequest and clear it
     * before acting.
     */
    boolean m_bTryScreenRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The connector gets this activity before super.onCreate runs, and the listener and intent
        // exist before onResume builds the recognizer.
        AppConnector.getInstance().Init(this);
        CreateVoiceListener();
        m_voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        m_voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recognizer is recreated on every resume because onPause destroys it. It gets
        // m_voiceListener, which onCreate made.
        if(m_recognizer == null)
        {
            Log.d("voice", "create recognizer");
            m_recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            m_recognizer.setRecognitionListener(m_voiceListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(m_recognizer != null)
        {
            m_recognizer.destroy();
            m_recognizer = null;
        }
    }

    void CreateVoiceListener()
    {
        // The listener is made only once; onResume hands the same object to each new recognizer.
        if(m_voiceListener != null)
        {
            return;
        }
        Log.d("voice", "CreateVoiceListener");

        m_voiceListener = new VoiceInputListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If the screen-capture consent is refused, the pending attempt ends and Unity gets a
        // RecordingStart error.
        if(requestCode == REQUEST_SCREEN_CAPTURE)
        {
            if(resultCode != RESULT_OK) {
                m_bTryScreenRecord = false;
                onRecordFailedToStart();
                return;
            }

            // Consent arriving with no pending attempt is ignored. Otherwise the projection is set
            // and startScreenRecord runs again, so tryScreenRecord now returns true and recording
            // begins.
            if(m_bTryScreenRecord == true){
                m_bTryScreenRecord = false;
                screenRecorder.initMediaProjection(resultCode, data);
                startScreenRecord(m_iAudioSource);
            }
        }else if(requestCode == REQUEST_PERMISSION_SETTING)
        {
            // Sent whatever the result code, so it only reports that the settings screen closed; a
            // later PermissionRequest reports the actual state.
            AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionSettingOpen,null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 0 answers AppConnector.PermissionRequestProcess.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionRequest,null);
                }else
                {
                    AppConnector.getInstance().sendError(AppStringKey.Action.PermissionRequest,null);
                }
                return;
            }
            // One code covers both permissions; after a grant, startScreenRecord reruns
            // tryScreenRecord, which asks for the next missing one. Example: audio granted with
            // storage still missing gives a second request here, and its grant leads on to the
            // capture consent screen.
            case PERMISSIONS_REQUEST_RECORD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(m_bTryScreenRecord == true)
                    {
                        m_bTryScreenRecord  = false;
                        startScreenRecord(m_iAudioSource);
                    }else
                    {
                        AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionRequest,null);
                    }
                } else {
                    if(m_bTryScreenRecord == true)
                    {
                        // While a recording attempt is pending, a denied permission is requested
                        // again, unless the user chose not to be asked again; then the start fails.
                        if(permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        {
                            tryScreenRecord();
                        }else{
                            m_bTryScreenRecord = false;
                            onRecordFailedToStart();
                        }
                    }else{
                        AppConnector.getInstance().sendError(AppStringKey.Action.PermissionRequest,null);
                    }
                }
                return;
            }
        }
    }

    /**
     * Records at the display's real size, system bars included, at 30 frames per second with a bit
     * rate setting of 1024 * 1024 * 10 = 10,485,760. Each call replaces screenRecorder, and the
     * path is kept for the media scan in stopScreenRecord.
     */
    public void initScreenRecorder(String az_Name) {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // 動画の保存先
        outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + az_Name ;

        screenRecorder = new ScreenRecorder.Builder()
                .setActivity(this)
                .setDisplayHeight(height)
                .setDisplayWidth(width)
                .setFrameRate(30)
                .setEncodingBitRate(1024 * 1024 * 10)
                .setOutputFilePath(outputFilePath)
                .build();
    }

    public void startVoiceInput()
    {
        if(m_recognizer != null)
        {
            Log.d("voice", "startListening");
            m_recognizer.startListening(m_voiceIntent);
        }
    }

    public void stopVoiceInput()
    {
        if(m_recognizer != null)
        {
            m_recognizer.stopListening();
        }

    }

    /**
     * Starts only when a recorder exists, is idle, and tryScreenRecord reports every step done;
     * otherwise tryScreenRecord has opened a dialog whose result callback calls back here.
     */
    public void startScreenRecord(int az_source) {
        m_bStartRecord = true;
        m_iAudioSource = az_source;
        if (screenRecorder != null && screenRecorder.isRecording() == false) {

            if(tryScreenRecord() == true)
            {
                screenRecorder.startShareScreen(0,az_source);
            }
        }
    }

    /**
     * Checks RECORD_AUDIO, then WRITE_EXTERNAL_STORAGE, then the media projection, opens the first
     * missing step and returns false; true means recording can start now. False with no pending
     * flag means there is no recorder.
     */
    boolean tryScreenRecord()
    {
        if(screenRecorder == null)
        {
            return false;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            m_bTryScreenRecord = true;
            // オーディオのパーミッションを確認
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD);

        } else {

            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {

                m_bTryScreenRecord = true;

                // 外部ストレージ書き込みパーミッションを確認
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_RECORD);
            }
            else{

                if(screenRecorder.isMediaProjectionSet() == false)
                {
                    m_bTryScreenRecord = true;

                    Intent intent = screenRecorder.createScreenCaptureIntent();
                    startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
                    return false;
                }
                else{
                    return true;
                }
            }
        }
        // Reached after either permission request; the start resumes in
        // onRequestPermissionsResult.
        return false;
    }

    /**
     * When nothing is recording this does nothing and no reply follows; the scan uses the path
     * from the latest initScreenRecorder.
     */
    public void stopScreenRecord() {
        m_bStartRecord = false;
        if (screenRecorder != null && screenRecorder.isRecording() == true) {

            screenRecorder.finishShareScreen();

            //保存したデータをギャラリーからも使用可能に
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputFilePath)));
        }
    }

    void cancelScreenRecord() {
        m_bStartRecord = false;
        if (screenRecorder != null && screenRecorder.isRecording() == true) {
            screenRecorder.cancelShareScreen();
        }
    }

    /**
     * Listener results map to Unity replies: start problems, including a cancel or a failed
     * cancel, become RecordingStart errors, and stop results become RecordingStop replies.
     */
    @Override
    public void recordFeatureNotAvailable()
    {
        AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart,null);
    }

    @Override
    public void onRecordStart()
    {
        AppConnector.getInstance().sendSuccess(AppStringKey.Action.RecordingStart,null);
    }

    @Override
    public void onRecordFailedToStart()
    {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart,null);
    }

    @Override
    public void onRecordStop()
    {
        m_bStartRecord = false;
        // Unity gets two messages here: a direct OnEvent call carrying StopRecord, then the
        // RecordingStop success reply.
        UnityPlayer.UnitySendMessage(AppConnector.targetGameObject,"OnEvent","StopRecord");
        AppConnector.getInstance().sendSuccess(AppStringKey.Action.RecordingStop,null);
    }

    @Override
    public void onRecordFailedToStop()
    {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStop,null);
    }

    @Override
    public void onRecordCancel()
    {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart,null);
    }

    @Override
    public void onRecordFailedToCancel()
    {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart,null);
    }

    /**
     * The return from this screen arrives in onActivityResult as REQUEST_PERMISSION_SETTING.
     */
    public void GoPermissionSetting()
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // アプリケーションの設定画面を表示
        startActivityForResult(intent,REQUEST_PERMISSION_SETTING);
    }

    /**
     * Unity's entry point, given a request such as {"action":"Toast","param1":"Hi","param2":"1"};
     * handlers run on the calling thread, and in AppConnector only ToastProcess posts its work to
     * the UI thread.
     */
    public void PlayAppConnector(String json)
    {
        try {
            AppConnector.getInstance().execute(json);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}

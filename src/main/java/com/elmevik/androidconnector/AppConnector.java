/*
 * Receives JSON requests from Unity, dispatches them by their action field, and sends JSON replies
 * to the Unity object ServiceManager. MainActivity.onCreate calls Init to hand over the activity,
 * and MainActivity.PlayAppConnector passes each request to execute, which parses it and lets
 * process pick a handler. Some handlers reply at once through sendSuccess or sendError, others
 * start work in MainActivity whose callbacks reply later, and some send no reply at all. Each
 * reply is an object with the action plus a result or error entry, passed through sendMessage.
 */
package com.elmevik.androidconnector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConnector {

    /**
     * Single shared connector: getInstance creates it on first use and never replaces it, so the
     * activity stored by Init is seen by every caller.
     */
    public static AppConnector instance = null;

    public static AppConnector getInstance()
    {
        if(instance == null)
        {
            instance = new AppConnector();
        }

        return instance;
    }

    /**
     * Unity method names on targetGameObject for error and success replies; sendMessage calls them
     * with 2 or 3 appended when the text is long.
     */
    private static final String targetErrorMethod = "onResonseError";
    private static final String targetResponseMethod = "onResonseComplete";
    public static final String targetGameObject = "ServiceManager";

    /**
     * Null until Init runs; a handler that uses it before then throws NullPointerException, which
     * execute catches, so that request gets no reply.
     */
    private MainActivity m_mainActivity;

    public void Init(MainActivity mainActivity)
    {
        m_mainActivity = mainActivity;
    }

    /**
     * Any failure here, such as malformed JSON, a missing key, a non-numeric number or a handler
     * exception, is printed and dropped without a reply to Unity.
     */
    public void execute(String json)
    {
        try {
            JSONObject jsonObject = new JSONObject(json);
            process(m_mainActivity, jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages of 1000 bytes or more go out in chunks of 1000 bytes to methodName + "2"; a chunk that
     * would cut a character ends before it, so it is up to 3 bytes shorter. If the last chunk is
     * full, a final empty call to methodName + "3" follows; otherwise the short remainder is the last
     * "2" call. For example, 2500 ASCII bytes give chunks of 1000, 1000 and 500 to "2", while 2000
     * give 1000 and 1000 to "2" and then "" to "3".
     */
    public void sendMessage(String gameObjectName, String methodName, String message)
    {
        // The 1000 limit counts encoded bytes, not characters: 400 three-byte characters make 1200
        // bytes and take the chunked path, while 999 ASCII characters go out in one plain call.
        byte[] sendByte = message.getBytes();

        int iLength = sendByte.length;
        if(iLength >= 1000)
        {
            String methodNameMulti = methodName +"2";
            int iSplitSize = 1000;

            int iNowPosition = 0;
            // The buffer is reused for every chunk; new String copies its bytes before the
            // next arraycopy overwrites them.
            byte[] splitBuf = new byte[iSplitSize];
            while(iLength >= iSplitSize)
            {
                // UTF-8, Android's charset, continues a character with bytes 10xxxxxx; the cut moves
                // back to the character's first byte, so that each chunk decodes whole.
                int iChunkSize = iSplitSize;
                // The test iLength > iChunkSize keeps the look-ahead in range; when exactly
                // iChunkSize bytes remain, the whole rest is taken. Example: a three-byte
                // character at offsets 998 to 1000 makes bytes 1000 and 999 continuation bytes, so
                // the chunk shrinks to 998 and that character starts the next chunk.
                while(iLength > iChunkSize && (sendByte[iNowPosition + iChunkSize] & 0xC0) == 0x80)
                {
                    iChunkSize--;
                }
                System.arraycopy(sendByte,iNowPosition,splitBuf,0,iChunkSize);
                iNowPosition += iChunkSize;
                iLength -= iChunkSize;
                UnityPlayer.UnitySendMessage(gameObjectName, methodNameMulti,new String( splitBuf, 0, iChunkSize ));
            }
            if(iLength > 0)
            {
                byte[] remainByte = new byte[iLength];
                System.arraycopy(sendByte,iNowPosition,remainByte,0,iLength);
                UnityPlayer.UnitySendMessage(gameObjectName, methodNameMulti,new String( remainByte ));
            }else
            {
                UnityPlayer.UnitySendMessage(gameObjectName, methodName+"3", "");
            }
        }else
        {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName,message);
        }
    }

    /**
     * Success replies go to onResonseComplete as {action, result}, errors to onResonseError as
     * {action, error}; the Json variants nest an object, the others a string, and a null param
     * leaves the entry out. A JSONException is printed and nothing is sent.
     */
    public void sendSuccessJson(String action, JSONObject param)
    {
        JSONObject response = new JSONObject();
        try {
            response.put(AppStringKey.action, action);
            if(param != null)
            {
                response.put(AppStringKey.result, param);
            }
            sendMessage(targetGameObject, targetResponseMethod, response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSuccess(String action,String param)
    {
        JSONObject response = new JSONObject();
        try {
            response.put(AppStringKey.action, action);
            if(param != null)
            {
                response.put(AppStringKey.result, param);
            }
            sendMessage(targetGameObject, targetResponseMethod, response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void sendErrorJson(String action, JSONObject param)
    {
        JSONObject response = new JSONObject();
        try {
            response.put(AppStringKey.action, action);
            if(param != null)
            {
                response.put(AppStringKey.error, param);
            }
            sendMessage(targetGameObject, targetErrorMethod, response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendError(String action, String param)
    {
        JSONObject response = new JSONObject();
        try {
            response.put(AppStringKey.action, action);
            if(param != null)
            {
                response.put(AppStringKey.error, param);
            }
            sendMessage(targetGameObject, targetErrorMethod, response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown action matches no branch and does nothing, with no reply. A missing key makes
     * getString throw, and Integer.parseInt throws on a non-numeric param2 or source; both reach
     * execute's catch.
     */
    protected void process(Activity activity, JSONObject jsonObject)throws Exception{

        String action = jsonObject.getString(AppStringKey.action);

        if( action.equals(AppStringKey.Action.NativeInit)){
            NativeInit();
        }
        else if( action.equals(AppStringKey.Action.Login)){
            String userKey = jsonObject.getString(AppStringKey.userKey);
            LoginProcess(userKey);
        }
        else if( action.equals(AppStringKey.Action.SharePicture)){
            String az_uri = jsonObject.getString(AppStringKey.uri);
            SharePicProcess(az_uri);
        }
        else if( action.equals(AppStringKey.Action.ShareMovie)){
            String az_uri = jsonObject.getString(AppStringKey.uri);
            ShareMovieProcess(az_uri);
        }
        else if( action.equals(AppStringKey.Action.FreeSpaceCheck)){
            FreeSpaceCheckProcess();
        }
        else if( action.equals(AppStringKey.Action.Toast)){
            String param1 = jsonObject.getString(AppStringKey.param1);
            String param2 = jsonObject.getString(AppStringKey.param2);

            // param2 is the Toast duration, for example "0" for Toast.LENGTH_SHORT or "1" for
            // Toast.LENGTH_LONG.
            ToastProcess(param1, Integer.parseInt(param2));
        }
        else if( action.equals(AppStringKey.Action.ScreenShot)){
            Log.d("Native", "ScreenShot");
            String az_uri = jsonObject.getString(AppStringKey.uri);
            Log.d("Native", az_uri);
            ScreenShotProcess(az_uri);
        }
        else if( action.equals(AppStringKey.Action.RecordingStart)){
            String az_uri = jsonObject.getString(AppStringKey.uri);
            String az_source = jsonObject.getString(AppStringKey.source);
            RecordingStartProcess(az_uri, Integer.parseInt(az_source));
        }
        else if( action.equals(AppStringKey.Action.RecordingStop)){
            RecordingStopProcess();
        }
        else if( action.equals(AppStringKey.Action.VoiceInputStart)){
            VoiceInputProcessStart();
        }
        else if( action.equals(AppStringKey.Action.VoiceInputStop)){
            VoiceInputProcessStop();
        }
        else if( action.equals(AppStringKey.Action.PermissionRequest)){
            String param1 = jsonObject.getString(AppStringKey.param1);
            PermissionRequestProcess(param1);
        }
        else if( action.equals(AppStringKey.Action.PermissionSettingOpen)){
            PermissionSettingOpenProcess();
        }
    }

    /**
     * No reply goes to Unity; if no app accepts ACTION_SEND with this type, startActivity throws
     * ActivityNotFoundException, which ends up in execute's catch.
     */
    void SharePicProcess(String az_uri)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse(az_uri) );
        shareIntent.setType("image/jpeg");
        m_mainActivity.startActivity(shareIntent);
    }

    void ShareMovieProcess(String az_uri)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse(az_uri) );
        shareIntent.setType("video/*");
        m_mainActivity.startActivity(shareIntent);
    }

    /**
     * Saves the window's drawing cache as a PNG named az_Name at the external storage root, with
     * no reply to Unity. The quality 100 has no effect, since PNG is lossless. Disabling the cache
     * in finally releases it even when writing fails.
     */
    void ScreenShotProcess(String az_Name)
    {
        View decorView = m_mainActivity.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        Bitmap bitmap = decorView.getDrawingCache();
        try {
            File imgFile = new File(Environment.getExternalStorageDirectory(), az_Name);
            // createNewFile returns false for an existing file, and FileOutputStream then
            // truncates it, so an earlier screenshot with the same name is overwritten.
            imgFile.createNewFile();
            OutputStream fout = new FileOutputStream(imgFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            } finally {
                fout.close();
            }

        }catch (IOException e)
        {
            Log.d("Native",e.toString());
            e.printStackTrace();
        }finally
        {
            decorView.setDrawingCacheEnabled(false);
        }

    }

    public void NativeInit()
    {
        sendSuccess(AppStringKey.Action.NativeInit,null);
    }

    void LoginProcess(String userKey)
    {
        sendSuccess(AppStringKey.Action.Login,userKey);
    }


    void FreeSpaceCheckProcess()
    {
        long lAvailableSize = GetAvailableInternalMemorySize();

        // 400 MiB is 419,430,400 bytes, well inside int range; only strictly more free space
        // succeeds, so exactly 400 MiB gives an error reply.
        if(lAvailableSize > 1024 * 1024 * 400)
        {
            sendSuccess(AppStringKey.Action.FreeSpaceCheck,null);
        }else
        {
            sendError(AppStringKey.Action.FreeSpaceCheck,null);
        }
    }

    void ToastProcess(String str, int duration)
    {
        // Toast.makeText needs a thread with a Looper, so the call is posted to the UI thread; no
        // reply is sent.
        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(m_mainActivity.getApplicationContext(), str, duration).show();
            }
        });
    }

    /**
     * Each start builds a fresh recorder with this file name; the RecordingStart reply comes later
     * from MainActivity's ScreenRecordListener callbacks or its permission results.
     */
    void RecordingStartProcess(String az_Name, int az_source)
    {
        m_mainActivity.initScreenRecorder(az_Name);
        m_mainActivity.startScreenRecord(az_source);
    }
    void RecordingStopProcess()
    {
        // If nothing is recording, stopScreenRecord does nothing and no reply follows.
        m_mainActivity.stopScreenRecord();

    }
    void VoiceInputProcessStart()
    {
        Log.d("voice", "VoiceInputStart");
        m_mainActivity.startVoiceInput();
    }
    void VoiceInputProcessStop()
    {
        Log.d("voice", "VoiceInputStop");
        m_mainActivity.stopVoiceInput();
    }

    /**
     * An already granted permission gets a success reply at once; otherwise, on API 23 and later,
     * the dialog opens with request code 0 and MainActivity.onRequestPermissionsResult replies.
     * Below API 23 hasPermission returns true, so success is immediate.
     */
    void PermissionRequestProcess(String permission)
    {
        if (hasPermission(permission) == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_mainActivity.requestPermissions( new String[]{permission}, 0);
            }
        }else{
            sendSuccess(AppStringKey.Action.PermissionRequest,null);
        }
    }

    boolean hasPermission(String permission)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return m_mainActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    void PermissionSettingOpenProcess()
    {
        m_mainActivity.GoPermissionSetting();
    }


    private static long GetTotalInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long lBlockSize = statFs.getBlockSize();
        long lBlockCount = statFs.getBlockCount();
        return lBlockSize * lBlockCount;
    }

    /**
     * 内部空き容量を取得する
     * @return 空き容量（byte）
     */
    private static long GetAvailableInternalMemorySize() {
        // Counts only the blocks available to the app, which can be fewer than all free blocks;
        // the long product avoids int overflow, since 4096-byte blocks times 1,000,000 already
        // give 4,096,000,000.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long lBlockSize = statFs.getBlockSize();
        long lAvaBlockCount = statFs.getAvailableBlocks();
        return lBlockSize * lAvaBlockCount;
    }
}

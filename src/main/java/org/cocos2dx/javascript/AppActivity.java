/*
 * Exposes audio recording and playback to the game's scripts as static methods that hand off to
 * the MediaAudioRecorder and MediaAudioPlayer singletons, and sends results back to the script
 * side. onCreate must run before jsFuncCallback, because it stores the instance that the callback
 * posts through.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The app's start. Its static methods are the entry points that the game's scripts call through the
 * engine's Java reflection.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Set only in onCreate, so it stays null until then, and jsFuncCallback called earlier would
     * throw a NullPointerException.
     */
    private static AppActivity app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;

        // MediaAudioPlayer gets the focus changes from here on.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once for STREAM_MUSIC with AUDIOFOCUS_GAIN each time the activity is
        // created.
        audioManager.requestAudioFocus(MediaAudioPlayer.getInstance(), AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public static boolean startRecord(final String path) {
        // The result is the recorder's; the tests show false while external storage is not
        // mounted.
        return MediaAudioRecorder.getInstance().startRecordAndFile(path);
    }

    public static void stopRecord() {
        MediaAudioRecorder.getInstance().stopRecordAndFile();
    }

    public static void playRecord(final String path) {
        MediaAudioPlayer.getInstance().playRecord(path);
    }

    public static void stopPlay() {
        MediaAudioPlayer.getInstance().stopPlay();
    }

    /**
     * Calls the script side's global function jsFuncCallback with value, on the GL thread.
     */
    public static void jsFuncCallback(final String value) {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The value goes between single quotes as it is, so an empty value yields
                // jsFuncCallback('').
                Cocos2dxJavascriptJavaBridge.evalString("jsFuncCallback('" + value + "')");
            }
        });
    }
}

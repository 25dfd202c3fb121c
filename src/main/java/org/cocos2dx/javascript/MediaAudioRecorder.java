/*
 * Records microphone audio as AMR narrowband into a file through one shared MediaRecorder.
 * startRecordAndFile first closes any running recording and refuses when external storage is not
 * mounted. It then configures a recorder for the given path, prepares it and starts it, and
 * isRecord records whether the start succeeded. stopRecordAndFile and a failed start both go
 * through close, which stops, releases and clears the recorder so that the next start configures a
 * fresh one.
 */
package org.cocos2dx.javascript;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class MediaAudioRecorder {

    private MediaRecorder mMediaRecorder;
    private boolean isRecord = false;

    private static MediaAudioRecorder mInstance = null;

    private MediaAudioRecorder() {
    }

    public static synchronized MediaAudioRecorder getInstance() {
        if (mInstance == null) {
            mInstance = new MediaAudioRecorder();
        }

        return mInstance;
    }

    /**
     * 判断手机是否拥有 sdcard，并且可以进行读写操作
     *
     * @return 是否可以进行读写操作
     */
    public static boolean isSdcardExit() {
        if (Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Returns true only once recording has started; it returns false when storage is unmounted or
     * prepare or start throws an IOException.
     */
    public boolean startRecordAndFile(final String filePath) {
        if (isRecord) {
            close();
        }

        if (!isSdcardExit()) {
            return false;
        }

        // After close this is null, so a new recorder is configured for this call's path.
        if (mMediaRecorder == null) {
            createMediaRecord(filePath);
        }
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecord = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Released so that the next start builds a new recorder for its own path.
            close();
        }
        return false;
    }

    public void stopRecordAndFile() {
        close();
    }

    private void createMediaRecord(final String filePath) {

        /* ①Initial：实例化MediaRecorder对象 */
        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风

        // 设置输出格式
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

        // 设置音频编码
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        File outputFile = new File(filePath);
        // An old file at the path is removed before the new recording is written there.
        if (outputFile.exists()) {
            outputFile.delete();// 存在则删除
        }

        mMediaRecorder.setOutputFile(filePath);// 设置输出文件
    }

    private void close() {
        if (mMediaRecorder != null) {
            // Cleared before stopping, so the flag is false even if stop throws.
            isRecord = false;

            // 停止前必须start, 否则抛出java.lang.IllegalStateException: stop called in an invalid state: 1
            // Stopping right after start throws too; either way the recorder is still released.
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}

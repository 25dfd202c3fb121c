/*
 * Runs AppActivity under Robolectric and checks its static entry points against the shadows of
 * MediaRecorder, MediaPlayer and AudioManager. Each test gets a fresh activity and an empty
 * record.amr in its files directory. Every data source reports a one-second duration, so idling
 * the main looper for two seconds plays a file to its end. What reaches the script side is read
 * back from the log lines the bridge stub writes. The singletons' players and recorders are
 * reached by field access or reflection.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Must match the tag that the bridge stub passes to Log.d.
     */
    private static final String BRIDGE = "Cocos2dxJavascriptJavaBridge";

    private AppActivity activity;
    private File file;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        file = new File(activity.getFilesDir(), "record.amr");
        // The file has to exist for playRecord to play it.
        file.createNewFile();
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    // The singletons outlive a test, so each one is left with recording and playback stopped.
    @After
    public void tearDown() {
        AppActivity.stopRecord();
        AppActivity.stopPlay();
    }

    private static MediaRecorder recorder() {
        // Reads the private field by name, so renaming it in MediaAudioRecorder breaks this only
        // when the test runs.
        return ReflectionHelpers.getField(MediaAudioRecorder.getInstance(), "mMediaRecorder");
    }

    private static MediaPlayer player() {
        // Direct access to the field, which works only because the test shares the player's
        // package.
        return MediaAudioPlayer.getInstance().mediaPlayer;
    }

    @Test
    public void startRecordRecordsTheMicrophoneToAmrNbOnlyWhileStorageIsMounted() {
        // Storage is not mounted yet, so starting fails, the file is kept and no recorder is
        // created.
        assertFalse(AppActivity.startRecord(file.getPath()));
        assertTrue(file.exists());
        assertNull(recorder());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(AppActivity.startRecord(file.getPath()));
        // After a successful start, the file that was already at the path is gone.
        assertFalse(file.exists());
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    }

    @Test
    public void stopRecordReleasesTheRecorderAndDoesNoHarmWhenNothingRecords() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppActivity.startRecord(file.getPath());
        // The shadow is taken now because recorder() gives null once recording is stopped.
        ShadowMediaRecorder recorder = shadowOf(recorder());

        AppActivity.stopRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(recorder());
        // A second stop, with no recorder left, must not throw.
        AppActivity.stopRecord();
    }

    @Test
    public void playRecordPlaysAnExistingFileAndIgnoresAMissingOne() {
        AppActivity.playRecord(file.getPath());
        assertTrue(player().isPlaying());

        // A path with no file leaves the current playback running.
        AppActivity.playRecord(new File(activity.getFilesDir(), "missing.amr").getPath());
        assertTrue(player().isPlaying());
    }

    @Test
    public void stopPlayStopsWithoutTellingTheScriptSide() {
        AppActivity.playRecord(file.getPath());
        AppActivity.stopPlay();
        assertFalse(player().isPlaying());

        // Idling past the 1000 ms duration checks that a stopped player sends no completion
        // callback.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowLog.getLogsForTag(BRIDGE).isEmpty());
    }

    @Test
    public void theScriptSideIsToldWhenAFilePlaysToItsEnd() {
        AppActivity.playRecord(file.getPath());
        // Nothing is sent before the file ends.
        assertTrue(ShadowLog.getLogsForTag(BRIDGE).isEmpty());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(player().isPlaying());
        // The completion callback sends an empty value.
        assertEquals("jsFuncCallback('')", ShadowLog.getLogsForTag(BRIDGE).get(0).msg);

        // Focus coming back after the end must not restart playback.
        MediaAudioPlayer.getInstance().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().isPlaying());
    }

    @Test
    public void audioFocusChangesDuckPauseResumeAndStopPlayback() {
        // Takes the listener that onCreate registered, so the test drives the same object the
        // system would.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        AppActivity.playRecord(file.getPath());
        ShadowMediaPlayer player = shadowOf(player());
        // Calls made in a state that a real player rejects are emulated rather than silently
        // accepted.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1.
        assertEquals(0.1f, player.getLeftVolume(), 0f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a transient loss, regaining focus resumes playback at full volume.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1.0f, player.getLeftVolume(), 0f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, regaining focus leaves the player stopped.
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
    }
}

/*
 * Plays one audio file at a time through a single shared MediaPlayer and reacts to audio-focus
 * changes. playRecord checks that the file exists, then playSong creates or resets the player,
 * gives it the file's descriptor, prepares it synchronously and starts it. The mState field
 * records whether playback was deliberately stopped, so that regaining focus resumes only a pause.
 * When playback completes, the player is stopped and AppActivity.jsFuncCallback is called with an
 * empty string.
 */
package org.cocos2dx.javascript;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaAudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Only onPrepared sets Playing; the stop paths set Stopped, which onAudioFocusChange reads to
     * tell a stop from a pause.
     */
    enum State {
        Idle,
        Stopped,
        Preparing,
        Playing;
    }

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls share
     * one object.
     */
    private static MediaAudioPlayer instance = null;

    MediaPlayer mediaPlayer = null;
    private File currentMusic;
    private FileInputStream fis;
    State mState = State.Idle;

    private MediaAudioPlayer() {
    }

    public static synchronized MediaAudioPlayer getInstance() {
        if (instance == null) {
            instance = new MediaAudioPlayer();
        }

        return instance;
    }

    /**
     * Plays the audio file at the given path, if it exists.
     *
     * @param path path of the audio file
     */
    public void playRecord(final String path) {
        File audio = new File(path);

        // A missing file leaves currentMusic and any current playback unchanged.
        if (audio.exists()) {
            this.currentMusic = audio;
            playSong();
        }
    }

    void playSong() {

        // Set first, so a failure before Preparing still leaves the state marked as stopped.
        mState = State.Stopped;
        try {
            if (currentMusic != null) {
                createMediaPlayerIfNeeded();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                fis = new FileInputStream(currentMusic.getAbsolutePath());
                // The descriptor only has to stay open until setDataSource returns, so the stream
                // is closed right after, whether or not it succeeds.
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }

                mState = State.Preparing;
                // prepare blocks until the source is ready, so start can follow directly.
                mediaPlayer.prepare();
                mediaPlayer.start();

                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
            }
        } catch (IOException e) {
            // stopPlay marks the player Stopped, so a later focus gain does not restart it.
            stopPlay();

            e.printStackTrace();
        }
    }

    private void createMediaPlayerIfNeeded() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns the existing player to idle so that a new data source can be set.
            mediaPlayer.reset();
        }
    }

    public void stopPlay() {
        if (mediaPlayer != null) {
            mState = State.Stopped;
            mediaPlayer.stop();
            playFinish();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                if (mediaPlayer == null) {
                    createMediaPlayerIfNeeded();
                } else if (mediaPlayer.isPlaying() == false && mState != State.Stopped) {
                    // Only a pause resumes: a stopped or completed player stays silent.
                    mediaPlayer.start();
                }

                // Restores full volume after ducking to 0.1.
                mediaPlayer.setVolume(1.0f, 1.0f);

                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A full loss counts as a stop, so the next gain stays silent; a transient loss
                // below only pauses and keeps the state, so the next gain resumes.
                if (mediaPlayer.isPlaying()) {
                    mState = State.Stopped;
                    mediaPlayer.stop();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = State.Stopped;
        playFinish();

        AppActivity.jsFuncCallback("");
    }

    public void playFinish() {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mState = State.Playing;
    }
}

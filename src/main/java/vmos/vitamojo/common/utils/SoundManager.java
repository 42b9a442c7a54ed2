package vmos.vitamojo.common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import vmos.vitamojo.common.R;

public class SoundManager {

    public static void playSound(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // Set the data source and prepare the MediaPlayer
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();

            // Set a listener to start the sound once it's prepared
            mediaPlayer.setOnPreparedListener(mp -> mp.start());
            mediaPlayer.setOnCompletionListener(mp -> mp.release());

            // Set an error listener to handle any issues
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                mp.release();

                return true;
            });
        } catch (IOException e) {
            mediaPlayer.release();

            e.printStackTrace();
        }
    }

    public static void playDefaultSound(Context context){

        MediaPlayer soundMediaPlayer = MediaPlayer.create(context, R.raw.default_sound);

        soundMediaPlayer.setOnCompletionListener(mp -> mp.release());
        soundMediaPlayer.start();

    }

}

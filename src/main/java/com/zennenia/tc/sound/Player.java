package com.zennenia.tc.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays a sound file (wav and the other formats Java Sound reads) once, in the background: play
 * returns as soon as the sound starts, and the audio line is released when it ends.
 */
public final class Player {

    private Player() {
    }

    public static void play(URL url) throws UnsupportedAudioFileException, IOException, LineUnavailableException {
        Clip clip;
        // AudioSystem.getAudioInputStream needs mark/reset on the stream to detect the format, and
        // the buffered wrapper supplies it.
        try (InputStream in = new BufferedInputStream(url.openStream());
             AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
            clip = AudioSystem.getClip();
            // The clip loads all audio data here, so closing the streams when this block ends does
            // not cut the sound.
            clip.open(audio);
        }
        // Registered before start so that even a very short sound's STOP is seen and the line is
        // closed.
        clip.addLineListener(event -> {
            if (event.getType() == LineEvent.Type.STOP) {
                clip.close();
            }
        });
        clip.start();
    }
}

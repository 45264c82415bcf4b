/*
 * Stand-in for the phone's microphone: Robolectric's MediaRecorder writes nothing. This one
 * counts the time it records (pauses left out), reports a changing amplitude, and on stop writes
 * the output file the app asked for, with that duration in its first line, and tells the metadata
 * retriever the duration.
 */
package com.melvotor.soundrecorder.stubs;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static final String HEADER = "duration=";

    private long startedAt = -1;
    private long recordedMs;

    private void takeElapsed() {
        if (startedAt >= 0) {
            recordedMs += SystemClock.uptimeMillis() - startedAt;
            startedAt = -1;
        }
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        takeElapsed();
    }

    @Implementation
    protected void resume() {
        startedAt = SystemClock.uptimeMillis();
    }

    /** A tone whose loudness swells and fades once a second; silence while paused. */
    @Implementation
    protected int getMaxAmplitude() {
        if (startedAt < 0) {
            return 0;
        }
        double phase = (SystemClock.uptimeMillis() % 1000) / 1000.0 * 2 * Math.PI;
        return (int) (7500 + 6000 * Math.sin(phase));
    }

    @Override
    @Implementation
    protected void stop() {
        takeElapsed();
        super.stop();
        writeRecording(getOutputPath(), recordedMs);
    }

    /** Writes a recording of that length, as this microphone does on stop. */
    public static void writeRecording(String path, long durationMs) {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(HEADER + durationMs + "\n");
            // About 16 bytes of sound per 40 ms frame, so the file size follows the length.
            for (long frame = 0; frame < durationMs / 40; frame++) {
                writer.write("0123456789abcde\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException("microphone could not write " + path, e);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
    }

    /** The duration written into a recording, or -1 when the file is none of this microphone's. */
    public static int durationOf(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return -1;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return (line != null && line.startsWith(HEADER)) ? Integer.parseInt(line.substring(HEADER.length())) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}

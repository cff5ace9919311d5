package com.calvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calvotra.recorder.AudioRecordWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for background work, following the app's screen changes, sound files. */
final class AppTestSupport {

    /** The recordings folder, which is new for each test. */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Voice Changer");
    }

    /** Runs the UI thread's work until the condition holds, while background threads go on. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen that the given one started last, with its intent, as the app does. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static short[] sine(double frequency, int frames) {
        short[] samples = new short[frames];
        for (int i = 0; i < frames; i++) {
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        return samples;
    }

    static File writeWav(String name, short[] samples) throws IOException {
        folder().mkdirs();
        File file = new File(folder(), name);
        AudioRecordWriter writer = new AudioRecordWriter(file, 44100, 1, 16);
        writer.open();
        writer.write(samples, 0, samples.length);
        writer.close();
        return file;
    }

    /** The samples of a mono 16-bit WAV file with a 44-byte header. */
    static short[] readWav(File file) throws IOException {
        return shorts(Files.readAllBytes(file.toPath()), 44);
    }

    static short[] shorts(byte[] bytes, int offset) {
        short[] samples = new short[(bytes.length - offset) / 2];
        ByteBuffer.wrap(bytes, offset, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}

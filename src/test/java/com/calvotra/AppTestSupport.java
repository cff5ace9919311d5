package com.calvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.calvotra.recorder.AudioRecordWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for background work, following the app's screen changes, sound files. */
final class AppTestSupport {

    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "voicechanger-storage");

    /**
     * One mounted external storage for the whole run, as a device has one (FileProvider keeps the
     * roots it found), emptied for each test.
     */
    static void freshStorage() throws IOException {
        if (STORAGE.exists()) {
            try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The recordings folder. */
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

    /**
     * The media store of a device on which the app's legacy external storage applies (the host's
     * own refuses the file path column): rows are kept as inserted or updated, found by path.
     */
    static final class LegacyMediaStore extends ContentProvider {

        final List<ContentValues> rows = new ArrayList<>();

        static LegacyMediaStore install() {
            LegacyMediaStore store = new LegacyMediaStore();
            ShadowContentResolver.registerProviderInternal("media", store);
            return store;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString("_data").equals(args[0])) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.set(Integer.parseInt(args[0]) - 1, values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

/*
 * Drives RecordActivity with a fake microphone fed through ShadowAudioRecord and a main-looper
 * clock that the test advances. The tests check the WAV written, the seconds counter and
 * sixty-second limit, permission handling, write errors, stopping mid-read, playback of the
 * recording, moving on to effects, and back. Each test builds a new activity in its field
 * initializers, grants storage and microphone permissions in @Before and tears the activity down
 * in @After. record feeds samples, starts, lets a second pass, waits until the source is drained
 * and then stops. The last test writes through AudioRecordWriter directly and checks each field of
 * the 44-byte WAV header.
 */
package com.calvotra;

import static com.calvotra.AppTestSupport.folder;
import static com.calvotra.AppTestSupport.await;
import static com.calvotra.AppTestSupport.follow;
import static com.calvotra.AppTestSupport.readWav;
import static com.calvotra.AppTestSupport.sine;
import static com.calvotra.AppTestSupport.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.recorder.AudioRecordWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private final ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
    private final RecordActivity screen = controller.get();
    private File recording;

    @Before
    public void storage() throws IOException {
        AppTestSupport.freshStorage();
        recording = new File(folder(), "record.wav");
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Leaving the screen stops its recording thread, which would read the next test's microphone. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    /** The microphone gives these samples, then silence; drained turns true once all were read. */
    private AtomicBoolean feedMicrophone(short[] voice) {
        AtomicInteger fed = new AtomicInteger();
        AtomicBoolean drained = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Gives as many samples as asked for or as remain, whichever is fewer; once all
                // are given, every read returns 0.
                int count = Math.min(size, voice.length - fed.get());
                System.arraycopy(voice, fed.get(), buffer, offset, count);
                // drained turns true only on a read that returns 0 after every sample was given,
                // so the recorder has already taken them all; with 30000 samples, this is the read
                // that follows the one taking the last sample.
                drained.set(fed.addAndGet(count) == voice.length && count == 0);
                return count;
            }
        });
        return drained;
    }

    private void tick(int seconds) {
        // Advancing the main looper's clock is what runs the screen's once-a-second timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String recordLabel() {
        return ((TextView) screen.findViewById(R.id.tv_record)).getText().toString();
    }

    private void record(short[] voice) {
        AtomicBoolean drained = feedMicrophone(voice);
        screen.findViewById(R.id.btn_record).performClick();
        // One second passes so that recording is underway before the wait.
        tick(1);
        await(drained::get);
        screen.findViewById(R.id.btn_record).performClick();
    }

    private int background(int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void recordsMicrophoneIntoWavWhileTimeCounts() throws IOException {
        short[] voice = sine(440, 30000);
        AtomicBoolean drained = feedMicrophone(voice);
        screen.findViewById(R.id.btn_record).performClick();
        // While recording, the record button shows the stop drawable.
        assertEquals(R.drawable.stop, background(R.id.btn_record));
        tick(1);
        // The label counts up as minutes and seconds, one per tick.
        assertEquals("00:01", recordLabel());
        tick(1);
        assertEquals("00:02", recordLabel());
        await(drained::get);
        screen.findViewById(R.id.btn_record).performClick();

        assertEquals(string(R.string.info_start_record), recordLabel());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_stored_data).getVisibility());
        // Standard WAV header offsets: 22 is channels (1), 24 the sample rate (44100), 34 bits per
        // sample (16), and 40 the data size, two bytes per sample.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(recording.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(voice.length * 2, header.getInt(40));
        assertArrayEquals(voice, readWav(recording));
    }

    @Test
    public void recordingStopsByItselfAfterSixtySeconds() {
        feedMicrophone(new short[0]);
        screen.findViewById(R.id.btn_record).performClick();
        // After 60 ticks the label reads 01:00, and one more tick ends recording with no tap,
        // restoring the start text and record drawable.
        for (int second = 0; second < 60; second++) {
            tick(1);
        }
        assertEquals("01:00", recordLabel());
        tick(1);
        assertEquals(string(R.string.info_start_record), recordLabel());
        assertEquals(R.drawable.record, background(R.id.btn_record));
    }

    @Test
    public void withoutMicrophonePermissionRecordingWaitsForPermissions() {
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        feedMicrophone(new short[0]);
        screen.findViewById(R.id.btn_record).performClick();
        // Both storage and microphone permissions are requested, and recording doesn't start
        // meanwhile.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, asked);
        assertEquals(string(R.string.info_start_record), recordLabel());

        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // A result with any permission denied shows a toast and keeps the start text.
        screen.onRequestPermissionsResult(1, asked, new int[]{granted, denied});
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.info_start_record), recordLabel());

        // Once both are granted, recording starts and the label shows 00:00.
        screen.onRequestPermissionsResult(1, asked, new int[]{granted, granted});
        assertEquals("00:00", recordLabel());
    }

    @Test
    public void aFileThatCantBeWrittenEndsTheRecordingWithItsError() {
        // A directory made at the recording's own path means the file can't be opened as a file,
        // so recording ends at once with the error toast.
        new File(recording, "in the way").mkdirs();
        feedMicrophone(new short[0]);
        screen.findViewById(R.id.btn_record).performClick();
        assertEquals(string(R.string.info_record_error), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.info_start_record), recordLabel());
    }

    /** Stopping waits for the microphone read in progress: none ends on a released recorder. */
    @Test
    public void stopWaitsForTheReadInProgress() throws InterruptedException {
        AtomicBoolean reading = new AtomicBoolean(), stopped = new AtomicBoolean(), late = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reading.set(true);
                // A microphone read takes its time and pays no heed to an interrupt.
                for (long end = System.nanoTime() + 50_000_000; System.nanoTime() < end; ) {
                    Thread.onSpinWait();
                }
                // late becomes true only if a read ends after the stop tap has returned, and once
                // true it stays true.
                late.compareAndSet(false, stopped.get());
                return size;
            }
        });
        screen.findViewById(R.id.btn_record).performClick();
        await(reading::get);
        screen.findViewById(R.id.btn_record).performClick();
        // This is set only after the stop tap returns, so late stays false only if stopping waited
        // for the read in progress and no read started afterward.
        stopped.set(true);
        // Gives any read begun after the stop time to reach its end and mark late.
        Thread.sleep(100);
        assertFalse(late.get());
    }

    @Test
    public void playThenPauseTheRecording() {
        record(sine(440, 4410));
        // Registers the recording's path with ShadowMediaPlayer so the player can open and prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        screen.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.pause, background(R.id.btn_play));
        screen.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.play, background(R.id.btn_play));
    }

    @Test
    public void aRecordingThatFailsToOpenIsTriedAfreshOnTheNextPlay() {
        record(sine(440, 4410));
        // Opening the path throws, yet after two taps the button is back at play: the second tap
        // opens the file afresh rather than pausing a player that never started.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getAbsolutePath()), new IOException());
        screen.findViewById(R.id.btn_play).performClick();
        screen.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.play, background(R.id.btn_play));
    }

    @Test
    public void nextOpensEffectsWithTheRecordingsPath() {
        record(sine(440, 4410));
        screen.findViewById(R.id.btn_next).performClick();
        // The effects screen gets the recording's absolute path as the KEY_PATH_AUDIO extra.
        assertEquals(recording.getAbsolutePath(),
                shadowOf(screen).peekNextStartedActivity().getStringExtra("KEY_PATH_AUDIO"));
        follow(screen, EffectActivity.class);
    }

    @Test
    public void backDeletesTheRecordingAndOpensMenuButNotWhileRecording() {
        record(sine(440, 4410));
        feedMicrophone(new short[0]);
        screen.findViewById(R.id.btn_record).performClick();
        // Back is ignored while recording: the screen stays open and the file is kept.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        assertTrue(recording.exists());

        // Once recording stops, the back button deletes the recording and opens the main menu.
        screen.findViewById(R.id.btn_record).performClick();
        screen.findViewById(R.id.btn_back).performClick();
        assertFalse(recording.exists());
        follow(screen, MainActivity.class);
    }

    @Test
    public void wavHeaderHoldsTheFormatAndSizesOnceClosed() throws IOException {
        File file = new File(folder().getParentFile(), "stereo.wav");
        // 8000 Hz, 2 channels, 16 bits, so each frame is 4 bytes.
        AudioRecordWriter writer = new AudioRecordWriter(file, 8000, 2, 16);
        writer.open();
        // Offset 2 and count 4 write samples 3 to 6, then 7 and 8 follow, for six samples or 12
        // bytes of data.
        writer.write(new short[]{1, 2, 3, 4, 5, 6}, 2, 4);
        writer.write(new short[]{7, 8}, 0, 2);
        writer.close();
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size is the 36 header bytes after the size field's offset minus 8, plus data:
        // 36 + 12 = 48.
        assertEquals(36 + 12, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Chunk size 16 and format 1 mark plain PCM; the byte rate is 8000 × 2 channels × 2 bytes
        // = 32000 and the block align is 4.
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(8000 * 4, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals("data", new String(wav.array(), 36, 4));
        // The sizes are only right once close has run, after both writes.
        assertEquals(12, wav.getInt(40));
        assertArrayEquals(new short[]{3, 4, 5, 6, 7, 8}, AppTestSupport.shorts(wav.array(), 44));
    }
}

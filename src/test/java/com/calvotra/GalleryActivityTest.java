/*
 * Drives GalleryActivity over WAV files written into the storage folder with chosen modification
 * times. The tests check list order and ago wording, the empty state, play and pause, the per-row
 * options dialog and deletion. open waits until the list either has an adapter or shows the empty
 * message, because loading ends after setup. option opens a row's options through its share button
 * and clicks an item by index: 0 share, 1 ringtone, 2 notification, 3 delete. The last test calls
 * TimeFormatter directly at each boundary of its wording.
 */
package com.calvotra;

import static com.calvotra.AppTestSupport.await;
import static com.calvotra.AppTestSupport.click;
import static com.calvotra.AppTestSupport.follow;
import static com.calvotra.AppTestSupport.sine;
import static com.calvotra.AppTestSupport.string;
import static com.calvotra.AppTestSupport.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.models.RecordItem;
import com.calvotra.utils.TaskExecutor;
import com.calvotra.utils.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private GalleryActivity screen;
    private ListView list;
    private TextView empty;

    @Before
    public void storage() throws IOException {
        AppTestSupport.freshStorage();
    }

    private File saved(String name, long secondsAgo) throws IOException {
        File file = writeWav(name, sine(440, 4410));
        // Backdates the file so that the gallery's order and ago text can be predicted; 3 * 86400
        // + 100 seconds reads as 3 days ago.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000);
        return file;
    }

    private void open() {
        screen = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        list = screen.findViewById(R.id.list_voices);
        empty = screen.findViewById(R.id.tv_no_result);
        // Either outcome ends loading: an adapter when there are recordings, the empty message
        // when there are none.
        await(() -> list.getAdapter() != null || empty.getVisibility() == View.VISIBLE);
    }

    private View row(int position) {
        // Each call builds a fresh row from the adapter, so a row reflects the current item state.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int view) {
        return ((TextView) row(position).findViewById(view)).getText().toString();
    }

    private boolean playing(int position) {
        return ((RecordItem) list.getAdapter().getItem(position)).isPlaying();
    }

    /** Opens the row's options and picks one. */
    private void option(int position, int which) {
        row(position).findViewById(R.id.btn_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void listsTheSavedRecordingsNewestFirstWithHowLongAgo() throws IOException {
        // Written out of order on purpose: the list must sort by modification time, newest first.
        saved("old.wav", 3 * 86400 + 100);
        saved("new.wav", 5);
        saved("middle.wav", 2 * 3600 + 100);
        // Only WAV files are listed, so the text file leaves three rows.
        saved("notes.txt", 1);
        open();
        assertEquals(3, list.getAdapter().getCount());
        // Names show without the .wav extension; 5 seconds reads as just now and 2 hours 100
        // seconds as 2 hours ago.
        assertEquals("new just now", text(0, R.id.tv_name_effect) + " " + text(0, R.id.tv_time));
        assertEquals("middle 2 hours ago", text(1, R.id.tv_name_effect) + " " + text(1, R.id.tv_time));
        assertEquals("old 3 days ago", text(2, R.id.tv_name_effect) + " " + text(2, R.id.tv_time));
        assertEquals(View.GONE, empty.getVisibility());
        // Idling the main looper lets the list lay out, so it must have a height and child views.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);
    }

    @Test
    public void withoutRecordingsTheEmptyMessageShows() {
        open();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void playPausesAndSwitchesRows() throws IOException {
        saved("first.wav", 10);
        saved("second.wav", 20);
        open();
        // Play sets the row playing with a pause drawable, a second tap pauses it, and playing
        // another row stops the first.
        row(0).findViewById(R.id.btn_play).performClick();
        assertTrue(playing(0));
        assertEquals(R.drawable.pause, shadowOf(row(0).findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());
        row(0).findViewById(R.id.btn_play).performClick();
        assertFalse(playing(0));
        row(0).findViewById(R.id.btn_play).performClick();
        row(1).findViewById(R.id.btn_play).performClick();
        assertFalse(playing(0));
        assertTrue(playing(1));
    }

    @Test
    public void optionsShareOrSetAsRingtoneOrNotification() throws IOException {
        AppTestSupport.LegacyMediaStore media = AppTestSupport.LegacyMediaStore.install();
        File file = saved("take.wav", 10);
        open();
        row(0).findViewById(R.id.btn_share).performClick();
        // The options dialog lists the list_gallery_menu items.
        assertArrayEquals(screen.getResources().getTextArray(R.array.list_gallery_menu),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        option(0, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing goes through a chooser whose send intent carries the file as a stream from the
        // app's file provider.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calvotra.audio.voicechanger.fileprovider", shared.getAuthority());

        option(0, 1);
        assertEquals(string(R.string.info_set_ringtone_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The first ringtone inserts a row holding the file's path and its name without the
        // extension as title.
        assertEquals("take", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        // Once the file has its row, that row is updated and the defaults point at it.
        Uri mediaRow = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        // Later choices update that same row, so both the notification and ringtone defaults point
        // at row 1.
        option(0, 2);
        assertEquals(string(R.string.info_set_notification_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(mediaRow, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        option(0, 1);
        assertEquals(mediaRow, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deleteAfterConfirmingRemovesFileAndRowThenEmptyMessage() throws IOException {
        File file = saved("take.wav", 10);
        open();
        option(0, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.info_delete_sound), shadowOf(confirm).getMessage().toString());
        // The file goes in the background; the list the rows are drawn from changes on the UI thread only.
        Semaphore gate = new Semaphore(0), done = new Semaphore(0);
        TaskExecutor.getInstance().execute(gate::acquireUninterruptibly);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        gate.release();
        TaskExecutor.getInstance().execute(done::release);
        done.acquireUninterruptibly();
        assertFalse(file.exists());
        // The file is gone, but the row stays until the change reaches the UI thread; only then
        // does the empty message show and the count drop to 0.
        assertEquals(1, list.getAdapter().getCount());
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void micOpensRecordingAndBackOpensMenu() {
        open();
        screen.findViewById(R.id.btn_gallery_mic).performClick();
        follow(screen, RecordActivity.class);
        // Back from the gallery opens the main menu.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow(screen, MainActivity.class);
    }

    @Test
    public void agoWordingStepsFromSecondsToDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Boundaries in seconds: under 60 is just now, 60 to 3599 are minutes, 3600 to 86399 are
        // hours, and 2 × 86400 is 2 days.
        String[] expected = {"just now", "1 minute ago", "59 minutes ago", "1 hour ago", "23 hours ago", "2 days ago"};
        long[] seconds = {59, 60, 3599, 3600, 86399, 2 * 86400};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(expected[i], TimeFormatter.format(context, seconds[i]));
        }
    }
}

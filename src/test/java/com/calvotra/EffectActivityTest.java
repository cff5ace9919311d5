/*
 * Drives EffectActivity under Robolectric. The activity is opened with the path of a 4410-sample
 * recording passed as the KEY_PATH_AUDIO extra. The tests check its effect list, preview playback,
 * saving, sharing and the ringtone options. Setup waits for the list adapter because the effects
 * arrive after setup returns. Rows are looked up by effect name, buttons are clicked on freshly
 * built adapter views, and the playing state is read from the EffectItem. Expected output for the
 * Reverse effect is built by reversing the recording sample by sample.
 */
package com.calvotra;

import static com.calvotra.AppTestSupport.await;
import static com.calvotra.AppTestSupport.click;
import static com.calvotra.AppTestSupport.folder;
import static com.calvotra.AppTestSupport.follow;
import static com.calvotra.AppTestSupport.readWav;
import static com.calvotra.AppTestSupport.shorts;
import static com.calvotra.AppTestSupport.sine;
import static com.calvotra.AppTestSupport.string;
import static com.calvotra.AppTestSupport.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.models.EffectItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

    /**
     * Short enough that a full preview finishes quickly; 4410 samples of 16 bits is 8820 bytes of
     * audio.
     */
    private final short[] voice = sine(440, 4410);
    private File recording;
    private EffectActivity screen;
    private ListView list;

    @Before
    public void openWithRecording() throws IOException {
        AppTestSupport.freshStorage();
        recording = writeWav("record.wav", voice);
        screen = open(recording.getAbsolutePath());
        list = screen.findViewById(R.id.list_effects);
        // The adapter is set only once the effects are loaded, so every test depends on this wait.
        await(() -> list.getAdapter() != null);
    }

    private static EffectActivity open(String path) {
        Intent intent = new Intent().putExtra("KEY_PATH_AUDIO", path);
        // setup runs create, start and resume, so the screen is on display when it returns.
        return Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
    }

    private short[] reversed(short[] samples) {
        short[] result = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            result[i] = samples[samples.length - 1 - i];
        }
        return result;
    }

    /**
     * Finds the row by the EffectItem's name; an unknown name fails the test with that name as the
     * message.
     */
    private int position(String effect) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((EffectItem) adapter.getItem(i)).getName().equals(effect)) {
                return i;
            }
        }
        throw new AssertionError(effect);
    }

    /** Taps a button of the effect's row, as the list shows it. */
    private View tap(String effect, int button) {
        // getView with no view to reuse builds a fresh row, and the row is built again after the
        // click so the returned button shows the state the click produced, such as its background.
        View row = list.getAdapter().getView(position(effect), null, list);
        row.findViewById(button).performClick();
        return list.getAdapter().getView(position(effect), null, list).findViewById(button);
    }

    private boolean playing(String effect) {
        return ((EffectItem) list.getAdapter().getItem(position(effect))).isPlaying();
    }

    /** Saves the effect under the name (Skip when null) and waits for what follows. */
    private void save(String effect, String name) {
        tap(effect, R.id.btn_save);
        // The name dialog is the latest dialog right after the save tap; keeping it lets the wait
        // below tell when something newer replaces it.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name == null) {
            click(nameDialog, DialogInterface.BUTTON_NEGATIVE);
        } else {
            ((EditText) shadowOf(nameDialog).getView()).setText(name);
            click(nameDialog, DialogInterface.BUTTON_POSITIVE);
        }
        // Saving ends in one of three ways: a new dialog (the options), a settings screen started
        // for a result, or a toast (such as a bad-name error).
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != nameDialog
                || shadowOf(screen).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > 0);
    }

    private List<String> saved() {
        // Every file in the folder except the recording itself counts as something saved.
        List<String> names = new ArrayList<>(Arrays.asList(folder().list()));
        names.remove("record.wav");
        return names;
    }

    @Test
    public void listShowsTheEffectsOfTheDataFileByName() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_name_effect)).getText().toString());
        }
        // The rows follow the data file's order, showing each effect's name.
        assertEquals(Arrays.asList("Normal", "Chipmunk", "Deep voice", "Fast", "Slow", "Echo", "Hall", "Robot",
                "Reverse", "Telephone"), names);
        // Idling the main looper lets the list lay out, so it must have a height and child views.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);
    }

    @Test
    public void missingRecordingGoesBackToRecordingScreen() {
        EffectActivity missing = open(new File(folder(), "gone.wav").getAbsolutePath());
        follow(missing, RecordActivity.class);
    }

    @Test
    public void previewPlaysOneEffectAtATimeAndPauses() {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, which is what a preview plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
        // Tapping play switches the row's button to pause at once.
        assertEquals(R.drawable.pause, shadowOf(tap("Reverse", R.id.btn_play).getBackground()).getCreatedFromResId());
        // Waits until at least the whole recording, two bytes per sample, has been played.
        await(() -> heard.size() >= voice.length * 2);
        // The played bytes are raw samples with no header, so decoding starts at offset 0.
        assertArrayEquals(reversed(voice), shorts(heard.toByteArray(), 0));
        // The playing state clears on its own once the preview reaches its end.
        await(() -> !playing("Reverse"));

        // Playing one effect stops any other, and a second tap on the playing effect pauses it and
        // restores the play drawable.
        tap("Reverse", R.id.btn_play);
        tap("Echo", R.id.btn_play);
        assertFalse(playing("Reverse"));
        assertTrue(playing("Echo"));
        View play = tap("Echo", R.id.btn_play);
        assertFalse(playing("Echo"));
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void saveWritesTheRenderedFileBesideTheRecordingThenOffersOptions() throws IOException {
        // The Reverse effect is rendered to take1.wav beside the recording, and the options dialog
        // that follows lists the list_options items.
        save("Reverse", "take1");
        assertArrayEquals(reversed(voice), readWav(new File(folder(), "take1.wav")));
        CharSequence[] options = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertArrayEquals(screen.getResources().getTextArray(R.array.list_options), options);
    }

    @Test
    public void nameAFileCantHaveSavesNothing() {
        // A slash can't be part of a file name, so the error toast shows and the folder stays
        // without any saved file.
        save("Normal", "a/b");
        assertEquals(string(R.string.info_your_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().size());
    }

    @Test
    public void skipSavesUnderTheTimeInSeconds() {
        // Whole seconds, taken before saving so that the timestamp in the name can't be smaller.
        long before = System.currentTimeMillis() / 1000;
        save("Normal", null);
        String name = saved().get(0);
        assertTrue(name, name.matches("voice_\\d+\\.wav"));
        // Stripping every non-digit leaves just the seconds from the name.
        assertTrue(Long.parseLong(name.replaceAll("\\D", "")) >= before);
    }

    @Test
    public void withoutWriteSettingsAccessSettingsOpenThenOptionsOnReturn() {
        // Denying the write-settings app operation makes saving open the system screen for that
        // access, instead of showing the options.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        save("Normal", "take2");
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // After access is allowed and the settings screen returns, the options dialog with its
        // three items appears.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void shareOffersARenderedCopyThroughTheChooser() throws IOException {
        // Sharing renders the effect before the chooser starts, so the wait is for the started
        // activity.
        tap("Reverse", R.id.btn_share);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and the file travels as its stream extra through the
        // app's file provider.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calvotra.audio.voicechanger.fileprovider", shared.getAuthority());
        try (InputStream in = screen.getContentResolver().openInputStream(shared)) {
            // Reading through the content resolver gives the WAV file; skipping its 44-byte header
            // leaves the reversed samples.
            assertArrayEquals(reversed(voice), shorts(in.readAllBytes(), 44));
        }
    }

    @Test
    public void optionsSetTheSavedFileAsRingtoneOrNotification() {
        // media.rows holds the media store rows that the app writes during this test.
        AppTestSupport.LegacyMediaStore media = AppTestSupport.LegacyMediaStore.install();
        save("Normal", "tone");
        // Option 1 sets a ringtone: the saved file's path is stored in a row flagged as a
        // ringtone, and the default ringtone points at that row, the first one, id 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(string(R.string.info_set_ringtone_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(folder(), "tone.wav").getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        assertEquals("media", ringtone.getAuthority());
        assertTrue(ringtone.getPath().endsWith("/audio/media/1"));

        // The same file again: its row is updated, and the default points at that row.
        save("Normal", "tone");
        // Option 2 sets the notification sound.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(string(R.string.info_set_notification_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void galleryButtonOpensGalleryAndBackReturnsToRecording() {
        // Gallery opens GalleryActivity, and back returns to recording after deleting the
        // recording file.
        screen.findViewById(R.id.btn_gallery).performClick();
        follow(screen, GalleryActivity.class);
        screen.findViewById(R.id.btn_back).performClick();
        follow(screen, RecordActivity.class);
        assertFalse(recording.exists());
    }
}

package com.calvotra;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import b.a.a.f;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.callbacks.DialogCallback;
import com.calvotra.lists.GalleryAdapter;
import com.calvotra.models.RecordItem;
import com.calvotra.player.AudioPlayer;
import com.calvotra.player.PlaybackListener;
import com.calvotra.tasks.ScanListener;
import com.calvotra.tasks.ScanTask;
import com.calvotra.utils.ActivityNavigator;
import com.calvotra.utils.DeviceUtils;
import com.calvotra.utils.StringUtils;
import com.calvotra.utils.TaskExecutor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.un4seen.bass.BASS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * GalleryActivity.java, Allow users to listen & manage their saved audio records
 *
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener, GalleryAdapter.GalleryClickListener {

    /**
     * Log tag, used as a prefix in the BASS initialisation error.
     */
    public static final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * At most one player exists. A new one replaces and releases the old one on every playback
     * start.
     */
    private AudioPlayer audioPlayer;

    /**
     * Components
     */
    private GalleryAdapter adapter;
    /**
     * Stays null until a scan finds at least one entry in the recordings folder, and is set back
     * to null in onDestroy.
     */
    private ArrayList<RecordItem> items;
    private ListView listView;
    private TextView emptyView;
    /**
     * Guards initBass so BASS_Init runs at most once per activity until it succeeds.
     */
    private boolean bassInitialized;
    /**
     * selectedItem is the last item passed to onPlay. pendingItem is the item whose options menu
     * waits for the write-settings screen to return.
     */
    private RecordItem selectedItem, pendingItem;
    /**
     * Request code matched in onActivityResult to recognise the return from the write-settings
     * screen.
     */
    private int requestCode = 1;
    private AdView adView;

    /**
     * Views must be bound before initViews and loadRecordings, which both use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViews();
        initViews();
        loadRecordings();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * initBass()
     * <p>
     * Initialize BASS and load the BASS_FX plugin
     * <p>
     * Call this method before using native functions provided by BASS
     */
    public void initBass() {
        if (!bassInitialized) {
            // The flag is set before the init attempt, so a second call cannot start BASS twice.
            // It is cleared again below if init fails, so a later call can retry.
            bassInitialized = true;
            // Device -1 selects the default output device, at a 44100 Hz output rate with no
            // flags. BASS_Init reports failure by returning false, not by throwing.
            boolean result = BASS.BASS_Init(-1, 44100, 0);
            if (result) {
                // BASS_FX is loaded only after BASS itself started, from the app's own native
                // library directory.
                BASS.BASS_PluginLoad(this.getApplicationInfo().nativeLibraryDir + "/libbass_fx.so", 0);
            } else {
                // BASS initialization failed
                new Exception(TAG + " Can't initialize device").printStackTrace();
                bassInitialized = false;
            }
        }
    }

    /**
     * findAudioIdByPath()
     * Find audio ID based on audio absolute path
     * @param audioPath the absolute path to the audio data file
     *                  (for example: /data/data/external/audio.mp3)
     * @return the audio ID if the input path is correct, null otherwise
     */
    private String findAudioIdByPath(String audioPath) {
        try {
            if (null != audioPath) {
                String[] searchProjection = new String[]{
                        MediaStore.Audio.Media._ID
                };
                Cursor audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        searchProjection, MediaStore.Audio.Media.DATA + "=?",
                        new String[]{audioPath}, null);
                if (audioCursor != null && audioCursor.moveToFirst()) {
                    String id = audioCursor.getString(audioCursor.getColumnIndex(searchProjection[0]));
                    audioCursor.close();
                    return id;
                }
                if (audioCursor != null) {
                    audioCursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * createPlayer()
     * <p>
     * Create the audio player for a specific record file
     *
     * @param item a RecordItem instance which has information about the audio
     *             file that will be played
     */
    private void createPlayer(RecordItem item) {
        // Make sure no track is currently playing
        // Check whether the input RecordItem is correct
        if (!StringUtils.isEmpty(item.getPath())) {
            if (audioPlayer != null) {
                // Destroy current playing stream
                audioPlayer.release();
                audioPlayer = null;
            }

            audioPlayer = new AudioPlayer(item.getPath());
            audioPlayer.load();
            audioPlayer.setLooping(false);
            // Restore the play button state when playing is completed
            audioPlayer.setPlaybackListener(new PlaybackListener() {
                @Override
                public void onCompletion() {
                    for (RecordItem item : items) {
                        item.setPlaying(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * setAsNotification()
     * <p>
     * Set a recording file as new app notification tone (based on the device's
     * settings, users can set this behavior for each apps)
     *
     * @param item an instance of RecordItem class which contains information
     *             about the selected audio file
     */
    private void setAsNotification(RecordItem item) {
        File file = new File(item.getPath());
        // Nothing happens and no toast is shown when the path is missing or names a directory.
        if (file.isFile()) {
            // Create and add new sound record to device's database to
            // allow android system to use this sound as notification
            // tone
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            Uri insertedAudioUri;
            // If MediaStore has no row for this path, a new row is inserted and its content URI is
            // used. Otherwise the existing row is updated, and the tone URI becomes that row's
            // content URI on API 24+ or a file URI below.
            if (StringUtils.isEmpty(findAudioIdByPath(file.getAbsolutePath()))) {
                insertedAudioUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.Audio.Media._ID + " = ?", new String[]{findAudioIdByPath(file.getAbsolutePath())});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    insertedAudioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            findAudioIdByPath(file.getAbsolutePath()));
                } else {
                    insertedAudioUri = Uri.fromFile(file);
                }
            }
            // Writing the default tone needs write-settings access. onShare only opens this menu
            // after checkWriteSettingsAccess confirmed that access.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, insertedAudioUri);
            showShortToast(R.string.info_set_notification_successfully);
        }
    }

    /**
     * setAsRingtone()
     * <p>
     * Set a recording file as new app ringtone (based on the device's
     * settings, users can set this behavior for each apps)
     *
     * @param item an instance of RecordItem class which contains information
     *             about the selected audio file
     */
    private void setAsRingtone(RecordItem item) {
        File file = new File(item.getPath());
        // Nothing happens and no toast is shown when the path is missing or names a directory.
        if (file.isFile()) {
            // Create and add new sound record to device's database to
            // allow android system to use this sound as ringtone
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri insertedAudioUri;
            // Same insert-or-update rule as setAsNotification, with IS_RINGTONE flagged instead of
            // IS_NOTIFICATION.
            if (StringUtils.isEmpty(findAudioIdByPath(file.getAbsolutePath()))) {
                insertedAudioUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.Audio.Media._ID + " = ?", new String[]{findAudioIdByPath(file.getAbsolutePath())});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    insertedAudioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            findAudioIdByPath(file.getAbsolutePath()));
                } else {
                    insertedAudioUri = Uri.fromFile(file);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, insertedAudioUri);
            showShortToast(R.string.info_set_ringtone_successfully);
        }
    }

    /**
     * shareItem()
     * <p>
     * Share the selected recording item
     *
     * @param item recording file that want to be shared
     */
    private void shareItem(final RecordItem item) {
        File audioFile = new File(item.getPath());
        // Sharing is skipped when the file no longer exists or is not a regular file.
        if (audioFile.exists() && audioFile.isFile()) {
            // Share this file via share intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(item.getPath().endsWith(".mp3") ? "audio/mp3" : "audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".fileprovider", audioFile));
                startActivity(Intent.createChooser(intent, "Share Via"));
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(item.getPath().endsWith(".mp3") ? "audio/mp3" : "audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile));
                startActivity(Intent.createChooser(intent, "Share Via"));
            }
        }
    }

    /**
     * confirmDelete()
     * <p>
     * Delete the select record file from storage
     *
     * @param item record file that want to be deleted
     */
    private void confirmDelete(final RecordItem item) {
        showDialog(R.string.title__delete_confirm, R.string.info_delete_sound,
                R.string.title_ok, R.string.title_cancel, new DialogCallback() {
                    @Override
                    public void onAction() {
                        if (!StringUtils.isEmpty(item.getPath())) {
                            // File deletion runs through TaskExecutor. The list removal and
                            // refresh are posted back with runOnUiThread because the adapter's
                            // list and views may only be touched on the UI thread.
                            TaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    File audioFile = new File(item.getPath());
                                    if (audioFile.exists() && audioFile.isFile()) {
                                        audioFile.delete();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The item leaves the list even when the file was
                                            // already gone, so stale rows disappear.
                                            items.remove(item);
                                            // Shows the empty message once the last recording has
                                            // been deleted.
                                            emptyView.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

    /**
     * showOptionsMenu()
     * <p>
     * Show a dialog which contains several menu options for the selected
     * record file such as (set audio as notification tone, delete, share...)
     *
     * @param item the recording file
     */
    private void showOptionsMenu(final RecordItem item) {
        f.d builder = new f.d(this);
        builder.a(getResources().getColor(R.color.white));
        builder.j(R.string.title_options);
        builder.k(getResources().getColor(R.color.black_text));
        builder.e(R.array.list_gallery_menu);
        builder.c(getResources().getColor(R.color.black_text));
        builder.h(getResources().getColor(R.color.pink));
        builder.f(getResources().getColor(R.color.black_secondary_text));
        builder.i(R.string.title_cancel);
        builder.a(true);
        builder.a(typefaceBold, typefaceLight);
        // Indices 0 to 3 map to share, ringtone, notification and delete. Any other index does
        // nothing.
        builder.a((dialog, view, which, text) -> {
            if (which == 0) {
                shareItem(item);
            } else if (which == 1) {
                setAsRingtone(item);
            } else if (which == 2) {
                setAsNotification(item);
            } else if (which == 3) {
                confirmDelete(item);
            }
        });
        f dialog = builder.a();
        dialog.show();
    }

    /**
     * Returns true below API 23, or when the app may already write system settings. Otherwise it
     * opens the system write-settings screen for this package and returns false. The answer then
     * arrives in onActivityResult.
     */
    public boolean checkWriteSettingsAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, requestCode);
            return false;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The menu is reopened for pendingItem only if access was granted on that screen.
        // Otherwise the return is ignored.
        if (requestCode == this.requestCode) {
            if (Settings.System.canWrite(this)) {
                showOptionsMenu(pendingItem);
            }
        }
    }


    /**
     * openMainScreen()
     * <p>
     * Open app's main screen
     */
    private void openMainScreen() {
        ActivityNavigator.navigate(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                true, new Intent(GalleryActivity.this, MainActivity.class));
    }

    /**
     * stopPlayback()
     * <p>
     * Stop playing audio
     */
    private void stopPlayback() {
        // Clears every row's playing flag and pauses rather than releases the player. Release
        // happens on the next playback start or in onDestroy.
        for (RecordItem item : items) {
            item.setPlaying(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    /**
     * ###Event Handler###
     */
    @Override
    public void onClick(View v) {
        // Identify current touched view
        switch (v.getId()) {
            case R.id.btn_gallery_mic:
                // Open the recording screen (RecordActivity)
                ActivityNavigator.navigate(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                        true, new Intent(GalleryActivity.this, RecordActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle when user press back button
        switch (keyCode) {
            // Back goes to the main screen through ActivityNavigator instead of the default
            // finish.
            case KeyEvent.KEYCODE_BACK:
                openMainScreen();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onShare(RecordItem item) {
        // Kept so onActivityResult can reopen the menu for the same item after the settings
        // screen.
        pendingItem = item;
        stopPlayback();
        // On API 23 and above the options menu opens only once write-settings access is held.
        if (checkWriteSettingsAccess()) {
            showOptionsMenu(item);
        }
    }

    @Override
    public void onPlay(RecordItem item) {
        // Tapping the selected item toggles it between pause and play. Tapping another item makes
        // it the selection and starts it.
        if (selectedItem != null && selectedItem.equals(item)) {
            if (item.isPlaying()) {
                // Stop current playing file
                item.setPlaying(false);
                if (audioPlayer != null) {
                    // Stop playing
                    audioPlayer.pause();
                }
            } else {
                // Set current selected item as playing item
                // Stop other playing items
                for (RecordItem other : items) {
                    other.setPlaying(false);
                }

                // Start playing this selected file
                item.setPlaying(true);
                // Playback always gets a fresh player for the item, so resuming after a pause
                // starts from the beginning.
                createPlayer(item);
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        // Rewind to the beginning
                        audioPlayer.seekTo(0);
                    }
                    audioPlayer.play();
                }
            }
        } else {
            selectedItem = item;

            // Stop other playing items
            for (RecordItem other : items) {
                other.setPlaying(false);
            }
            item.setPlaying(true);
            // Begin playing this selected file
            createPlayer(item);
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    // Rewind to the beginning
                    audioPlayer.seekTo(0);
                }
                audioPlayer.play();
            }
        }

        // Notify the changes to the displaying listview
        adapter.notifyDataSetChanged();
    }

    /**
     * loadRecordings()
     * <p>
     * Load all record files from the device
     */
    private void loadRecordings() {
        // When this check fails, no scan runs and only the empty message is shown.
        if (DeviceUtils.isStorageAvailable()) {
            // Execute audio scanning task
            new ScanTask(new ScanListener() {
                @Override
                public void onPreExecute() {
                    // Show loading progress dialog
                    showLoading();
                }

                // The adapter is created only when the scan produced items. An empty result leaves
                // the list hidden.
                @Override
                public void onPostExecute() {
                    // Close loading progress dialog
                    dismissProgress();

                    // Check if there is any saved sound records
                    if (items == null || items.size() == 0) {
                        // NOT found
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        // Found
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter = new GalleryAdapter(GalleryActivity.this, items, typefaceOblique);
                        adapter.setListener(GalleryActivity.this);
                        listView.setAdapter(adapter);
                    }
                }

                @Override
                public void doInBackground() {
                    // Retrieve all .mp3/.wav files from the storage path
                    File audioFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                    // Make sure the storage exists, otherwise create a
                    // new
                    // one
                    if (!audioFolder.exists()) {
                        audioFolder.mkdirs();
                    }

                    // Get the folder's files
                    File[] audioSources = audioFolder.listFiles();
                    if (audioSources != null && audioSources.length > 0) {
                        // items is replaced only when the folder holds at least one entry.
                        // Otherwise it keeps its previous value, which is null on first load.
                        items = new ArrayList<RecordItem>();
                        for (File audio : audioSources) {
                            String audioFileName = audio.getName();
                            if (!StringUtils.isEmpty(audioFileName)) {
                                // Only ".mp3" and ".wav" files become rows. The title is the name
                                // without the extension, for example "take1.wav" becomes "take1".
                                if (audioFileName.endsWith(".mp3") || audioFileName.endsWith(".wav")) {
                                    items.add(new RecordItem(audioFileName.replace(".mp3", "").replace(".wav", ""),
                                            new Date(audio.lastModified()), audio.getAbsolutePath()));
                                }
                            }
                        }
                        // Re-order the audio file list by date, newest first
                        Collections.sort(items, new Comparator<RecordItem>() {
                            @Override
                            public int compare(RecordItem lhs, RecordItem rhs) {
                                // Comparing rhs against lhs reverses the natural date order, so
                                // the newest file comes first.
                                return rhs.getDate().compareTo(lhs.getDate());
                            }
                        });
                    }
                }
            }).execute();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * findViews()
     * <p>
     * Connect and get activity's components by id which were declared in its
     * layout file
     */
    private void findViews() {
        // Gallery's list view and text views
        listView = findViewById(R.id.list_voices);
        // A null divider removes the separators between rows.
        listView.setDivider(null);
        TextView headerView = findViewById(R.id.tv_header);
        emptyView = findViewById(R.id.tv_no_result);
        headerView.setTypeface(typefaceDisplay);
        emptyView.setTypeface(typefaceOblique);
    }

    /**
     * initViews()
     * <p>
     * Initialize activity's components
     */
    private void initViews() {
        // BASS is started here, before any recording can be played.
        initBackground();
        setupAdBanner();
        initBass();
    }

    /**
     * setupAdBanner()
     * <p>
     * Load and show ad banner
     */
    private void setupAdBanner() {
        RelativeLayout layoutAd = findViewById(R.id.layout_ad);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_id));
        adView.setAdSize(AdSize.k);
        layoutAd.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Tear-down order: ad view, player, item list, then the BASS plugins and BASS itself, with the
     * base class last.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.a();
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        if (items != null) {
            items.clear();
            items = null;
        }
        // Plugin handle 0 frees every loaded plugin before BASS_Free shuts the library down.
        BASS.BASS_PluginFree(0);
        BASS.BASS_Free();
        super.onDestroy();
    }

    /**
     * Playback stops whenever this screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            stopPlayback();
        }
    }

}

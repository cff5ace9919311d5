/*
 * Lets the user preview a recorded audio file through a list of preset voice effects, then save,
 * share, or set a processed copy as the ringtone or notification sound. The recording path comes
 * from the launching intent. onCreate checks that the file exists and fills the list from effects
 * cached in InterstitialHelper; if the cache is empty, it first parses them from effects.dat on a
 * background ScanTask and retries. One shared AudioPlayer previews the recording live with a row's
 * settings, while saving or sharing renders through a separate AudioPlayer into a WAV file beside
 * the recording. Leaving through back or gallery deletes the recording, frees the player and BASS,
 * then navigates away.
 */
package com.calvotra;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import b.a.a.f;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.data.EffectParser;
import com.calvotra.helpers.InterstitialHelper;
import com.calvotra.lists.EffectAdapter;
import com.calvotra.models.EffectItem;
import com.calvotra.player.AudioPlayer;
import com.calvotra.player.PlaybackListener;
import com.calvotra.tasks.DialogCallback;
import com.calvotra.tasks.ScanListener;
import com.calvotra.tasks.ScanTask;
import com.calvotra.utils.ActivityNavigator;
import com.calvotra.utils.DeviceUtils;
import com.calvotra.utils.FileUtils;
import com.calvotra.utils.Logger;
import com.calvotra.utils.StringUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.un4seen.bass.BASS;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the click listener for the header buttons and as the adapter's listener for each row's
 * play, save and share actions.
 */
public class EffectActivity extends BaseActivity implements
        View.OnClickListener, EffectAdapter.EffectClickListener {
    public static final String TAG = EffectActivity.class.getSimpleName();
    private ListView lstEffects;
    private TextView lblHeader;
    /**
     * Absolute path of the source recording, taken from the KEY_PATH_AUDIO extra; every output
     * file is placed in its parent folder, and this file is deleted when leaving through back or
     * gallery.
     */
    private String path;
    private ArrayList<EffectItem> effects;
    /**
     * Preview player; it stays null until loadEffectList succeeds, so every handler checks it
     * before use.
     */
    private AudioPlayer player;
    /**
     * Makes initBass run BASS_Init at most once per activity; it is set back to false when init
     * fails, so a later call tries again.
     */
    private boolean isInitBass;
    private EffectAdapter adapter;
    /**
     * Name of the most recently saved output, such as voice_5000.wav or a name the user typed. The
     * share, ringtone and notification options all act on this value.
     */
    private String fileName;
    private AdView mAdView;
    private InterstitialAd interstitialAd;

    /**
     * Builds the post-save options list; it must only be shown after onSave has rendered the file
     * named by fileName.
     */
    private void showOptionDialog() {
        f.d builder = new f.d(this);
        builder.a(getResources().getColor(R.color.white));
        builder.j(R.string.title_options);
        builder.k(getResources().getColor(R.color.black_text));
        builder.e(R.array.list_options);
        builder.c(getResources().getColor(R.color.black_text));
        builder.h(getResources().getColor(R.color.pink));
        builder.f(getResources().getColor(R.color.black_secondary_text));
        builder.i(R.string.title_cancel);
        builder.a(true);
        builder.a(typefaceBold, typefaceLight);
        // which is the index of the chosen entry in R.array.list_options: 0 shares, 1 sets the
        // ringtone, 2 sets the notification sound, so this order must match the array.
        builder.a((dialog, view, which, text) -> {
            if (which == 0)
                shareFile(fileName);
            else if (which == 1)
                setAsRingtone();
            else if (which == 2)
                setAsNotification();
        });
        builder.a().show();
    }

    /**
     * Calls callback on Skip, or on OK with an empty or valid name. An invalid name only shows a
     * toast and returns without the callback, so the save flow stops and nothing is rendered.
     */
    private void showNameDialog(DialogCallback callback) {
        EditText edtName = new EditText(this);
        edtName.setSingleLine(true);
        String title = getString(R.string.title_enter_name);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(edtName);
        dialogBuilder.setPositiveButton(getString(R.string.title_ok), (dialog, which) -> {
            DeviceUtils.hideKeyboard(this, edtName);
            String strName = edtName.getText().toString();
            // Empty input keeps the default name set by onSave; typing hello changes fileName to
            // hello.wav.
            if (!StringUtils.isEmpty(strName)) {
                if (StringUtils.isInvalidName(strName)) {
                    showShortToast(R.string.info_your_name_error);
                    return;
                } else {
                    fileName = strName + ".wav";
                }
            }
            if (callback != null)
                callback.onComplete();
        });
        dialogBuilder.setNegativeButton(getString(R.string.title_skip), (dialog, which) -> {
            if (callback != null)
                callback.onComplete();
        });
        dialogBuilder.create().show();
    }

    /**
     * Renders the recording with the item's effect settings into fileName in the recording's
     * folder. A second AudioPlayer is used so the preview player's settings and position stay
     * untouched. The callback runs even when load fails and nothing is written, which is why
     * callers check that the file exists.
     */
    private void applyEffect(String fileName, EffectItem item, DialogCallback callback) {
        // For example, path /x/rec/a.wav and name voice_5000.wav give /x/rec/voice_5000.wav.
        File file = new File(new File(path).getParentFile(), fileName);
        AudioPlayer effectPlayer = new AudioPlayer(path);
        new ScanTask(new ScanListener() {
            @Override
            public void onPreExecute() {
                showLoading();
            }

            @Override
            public void doInBackground() {
                if (effectPlayer != null && effectPlayer.load()) {
                    effectPlayer.setReverse(item.isReverse());
                    effectPlayer.setPitch(item.getPitch());
                    effectPlayer.setRate(item.getRate());
                    effectPlayer.setEcho(item.getEcho());
                    effectPlayer.setReverb(item.getReverb());
                    effectPlayer.setFlanger(item.getFlanger());
                    effectPlayer.setEqualizer(item.getEqualizer());
                    // The output is written before this temporary player is released; only this
                    // player is released, not the preview player or BASS.
                    effectPlayer.saveTo(file.getAbsolutePath());
                    effectPlayer.release();
                }
            }

            @Override
            public void onPostExecute() {
                dismissProgress();
                if (callback != null)
                    callback.onComplete();
            }
        }).execute();
    }

    /**
     * Reads and parses effects.dat off the main thread and stores a non-empty result in
     * InterstitialHelper, so the retry in loadEffectList finds the cache filled.
     */
    private void loadEffects(DialogCallback callback) {
        new ScanTask(new ScanListener() {
            // This list belongs to the anonymous listener and shadows the activity field; the
            // field is only set when loadEffectList reads the cache.
            ArrayList<EffectItem> effects;

            @Override
            public void onPreExecute() {
                showLoading();
            }

            @Override
            public void doInBackground() {
                String value = FileUtils.readFile(EffectActivity.this, "effects.dat");
                effects = EffectParser.parseEffects(value);
                Logger.log(TAG, "===============>Size=" + effects.size());
                if (effects != null && effects.size() > 0)
                    interstitialHelper.setEffects(effects);
            }

            @Override
            public void onPostExecute() {
                dismissProgress();
                // An empty or missing parse result returns to the recording screen instead of
                // calling back. This prevents loadEffectList and loadEffects from calling each
                // other forever.
                if (effects == null || effects.size() == 0)
                    returnToRecord();
                else if (callback != null)
                    callback.onComplete();
            }
        }).execute();
    }

    /**
     * Finds the MediaStore audio row whose DATA column equals the exact path and returns its _ID
     * as a string. It returns null for a null path, for no matching row, or when any exception is
     * thrown.
     */
    private String queryAudioId(String filePath) {
        if (filePath != null)
            try {
                String[] projection = new String[]{MediaStore.Audio.Media._ID};
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Audio.Media.DATA + " = ?", new String[]{filePath}, null);
                // The cursor is closed on both the found and not-found paths before returning.
                if (cursor != null && cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    return id;
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return null;
    }

    /**
     * Does nothing when the named file is absent from the recording's folder.
     */
    private void shareFile(String fileName) {
        File file = new File(new File(path).getParentFile(), fileName);
        if (file.exists() && file.isFile()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(fileName.endsWith(".mp3") ? "audio/mp3" : "audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file) :
                    Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, "Share Via"));
        }
    }

    /**
     * The recording is deleted and audio is freed before navigating, because onDestroy skips
     * releasePlayer once the activity is finishing.
     */
    private void returnToRecord() {
        deleteTempFile();
        releasePlayer();
        Intent intent = new Intent(this, RecordActivity.class);
        ActivityNavigator.navigate(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, intent);
    }

    /**
     * Needs the adapter to exist before playback completes, because the completion listener
     * refreshes it; loadEffectList creates the adapter first.
     */
    private void initPlayer() {
        if (!StringUtils.isEmpty(path)) {
            player = new AudioPlayer(path);
            player.prepare();
            player.setPlaybackListener(new PlaybackListener() {
                @Override
                public void onCompletion() {
                    InterstitialHelper.getInstance().resetPlayingState();
                    // Refreshing redraws the rows so the finished item no longer shows as playing.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Deletes the source recording at path, not a rendered output. The boolean result of delete is
     * ignored.
     */
    private void deleteTempFile() {
        if (!StringUtils.isEmpty(path))
            try {
                File file = new File(path);
                file.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Releases the preview player, then unloads all BASS plugins (0 means every plugin in the BASS
     * API) and frees BASS. This is only done when leaving, because nothing here sets it up again.
     */
    private void releasePlayer() {
        try {
            if (player != null)
                player.release();
            BASS.BASS_PluginFree(0);
            BASS.BASS_Free();
            InterstitialHelper.getInstance().resetPlayingState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pauses the preview player instead of releasing it, so it stays usable for later previews and
     * renders.
     */
    private void stopPlayback() {
        InterstitialHelper.getInstance().resetPlayingState();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (player != null && player.isPlaying())
            player.pause();
    }

    /**
     * Works the same way as setAsRingtone, differing only in the IS_NOTIFICATION column and the
     * notification ringtone type. For example, hello.wav is stored with the title hello.
     */
    private void setAsNotification() {
        File file = new File(new File(path).getParentFile(), fileName);
        if (file.isFile()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            Uri uri;
            // With no existing MediaStore row, a new one is inserted and its URI is used.
            // Otherwise the row is updated and its URI is used.
            if (StringUtils.isEmpty(queryAudioId(file.getAbsolutePath()))) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                // The lookup runs again for each use instead of reusing the first result.
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{queryAudioId(file.getAbsolutePath())});
                // On API 24+ the existing row's content URI is used; older versions fall back to a
                // file URI.
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queryAudioId(file.getAbsolutePath())) :
                        Uri.fromFile(file);
            }
            // Writing the default sound needs WRITE_SETTINGS access, which onSave checks before
            // this dialog can appear.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
            showShortToast(R.string.info_set_notification_successfully);
        }
    }

    private void setAsRingtone() {
        File file = new File(new File(path).getParentFile(), fileName);
        if (file.isFile()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            Uri uri;
            // With no existing MediaStore row, a new one is inserted and its URI is used.
            // Otherwise the row is updated and its URI is used.
            if (StringUtils.isEmpty(queryAudioId(file.getAbsolutePath()))) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{queryAudioId(file.getAbsolutePath())});
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queryAudioId(file.getAbsolutePath())) :
                        Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
            showShortToast(R.string.info_set_ringtone_successfully);
        }
    }

    /**
     * When the cache is empty, it loads the effects and then calls itself again through the method
     * reference. On that second call the cache is filled, or loadEffects has already left the
     * screen.
     */
    private void loadEffectList() {
        effects = InterstitialHelper.getInstance().getEffects();
        if (effects != null && effects.size() > 0) {
            adapter = new EffectAdapter(this, effects, typefaceOblique);
            adapter.setListener(this);
            lstEffects.setAdapter(adapter);
            // BASS is initialised before the preview player is created and prepared.
            initBass();
            initPlayer();
        } else loadEffects(this::loadEffectList);
    }

    /**
     * Adds a banner AdView to layout_ad at runtime and requests an ad with the banner_id unit.
     */
    private void loadAd() {
        RelativeLayout layoutAd = findViewById(R.id.layout_ad);
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getString(R.string.banner_id));
        mAdView.setAdSize(AdSize.k);
        layoutAd.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onPlay(EffectItem item) {
        if (item.isPlaying()) {
            item.setPlaying(false);
            if (player != null)
                player.pause();
        } else {
            InterstitialHelper.getInstance().resetPlayingState();
            item.setPlaying(true);
            if (player != null) {
                player.setReverse(item.isReverse());
                player.setPitch(item.getPitch());
                player.setRate(item.getRate());
                player.setEcho(item.getEcho());
                player.setEqualizer(item.getEqualizer());
                player.setReverb(item.getReverb());
                player.setFlanger(item.getFlanger());
                if (player.isPlaying()) {
                    // reversed playback starts from the end
                    if (item.isReverse())
                        player.seekTo(player.getLength());
                    else player.seekTo(0);
                }
                player.play();
            }
        }
        // Refreshes the rows so each play button matches its item's playing flag.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSave(EffectItem item) {
        if (player != null)
            stopPlayback();
        // For example, 5000123 ms becomes 5000 seconds, giving voice_5000.wav.
        fileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000L));
        showNameDialog(() -> {
            if (player != null) {
                applyEffect(fileName, item, () -> {
                    File file = new File(new File(path).getParentFile(), fileName);
                    // If write-settings access is missing (API 23+), the settings screen opens
                    // instead, and onActivityResult shows the dialog once access is granted.
                    if (file.exists() && file.isFile())
                        if (checkWriteSettingsAccess())
                            showOptionDialog();

                });
            }
        });
    }

    @Override
    public void onShare(EffectItem item) {
        if (player != null)
            stopPlayback();
        String fName = String.valueOf(System.currentTimeMillis() / 1000L) + "tempshare.wav";
        if (player != null) {
            applyEffect(fName, item, () -> {
                File file = new File(new File(path).getParentFile(), fName);
                if (file.exists() && file.isFile())
                    shareFile(fName);
            });
        }
    }

    // Returns true if the app may write system settings; otherwise asks the user for it
    public boolean checkWriteSettingsAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                // The request code 10101 must match the check in onActivityResult.
                startActivityForResult(intent, 10101);
                return false;
            }
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; access is read again directly, and the options dialog opens
        // for the fileName saved before the settings screen appeared.
        if (requestCode == 10101 && Settings.System.canWrite(this))
            showOptionDialog();
    }

    @Override
    public void onClick(View v) {
        // Back and gallery both delete the recording and free audio before navigating; they differ
        // only in target and animation direction.
        switch (v.getId()) {
            case R.id.btn_back:
                returnToRecord();
                break;
            case R.id.btn_gallery:
                deleteTempFile();
                releasePlayer();
                Intent intent = new Intent(EffectActivity.this, GalleryActivity.class);
                ActivityNavigator.navigate(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects);
        Intent intent = getIntent();
        if (intent != null) {
            // path stays null if the extra is absent; the empty check below handles that case.
            path = intent.getStringExtra("KEY_PATH_AUDIO");
        }
        lstEffects = findViewById(R.id.list_effects);
        lstEffects.setDivider(null);
        lblHeader = findViewById(R.id.tv_header);
        lblHeader.setTypeface(typefaceDisplay);
        initBackground();
        loadAd();
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // A missing path or a missing file sends the user back to the recording screen before any
        // list or player is set up.
        if (StringUtils.isEmpty(path)) {
            returnToRecord();
        } else {
            File file = new File(path);
            if (file.exists() && file.isFile())
                loadEffectList();
            else {
                showShortToast("File not found exception");
                returnToRecord();
            }
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.a();
        // The back and gallery paths released before finishing; any other end releases here.
        if (!isFinishing())
            releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (interstitialAd.b())
                interstitialAd.d();
            else returnToRecord();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void a() {
                    returnToRecord();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null)
            stopPlayback();
    }

    /**
     * Opens the default output device (-1 in BASS) at 44100 Hz, then loads four add-on libraries
     * from the app's native library folder. Exceptions from plugin loading are printed without
     * undoing the init.
     */
    public void initBass() {
        if (!isInitBass) {
            isInitBass = true;
            if (BASS.BASS_Init(-1, 44100, 0)) {
                String libraryPath = getApplicationInfo().nativeLibraryDir;
                try {
                    BASS.BASS_PluginLoad(libraryPath + "/libbass_fx.so", 0);
                    BASS.BASS_PluginLoad(libraryPath + "/libbassenc.so", 0);
                    BASS.BASS_PluginLoad(libraryPath + "/libbassmix.so", 0);
                    BASS.BASS_PluginLoad(libraryPath + "/libbasswv.so", 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // The exception is only created to print a stack trace; it is not thrown.
                Exception ex = new Exception(TAG + " Can't initialize device");
                ex.printStackTrace();
                isInitBass = false;
            }
        }
    }
}

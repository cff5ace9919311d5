/*
 * Drives MainActivity under Robolectric. The tests check the help text, the ad view and the three
 * labelled buttons, and that Record and Gallery finish the menu as they open their screens. More
 * apps must open a store search as a view intent. The back key must ask before closing, and only
 * its positive button closes the menu.
 */
package com.calvotra;

import static com.calvotra.AppTestSupport.click;
import static com.calvotra.AppTestSupport.follow;
import static com.calvotra.AppTestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.calvotra.audio.voicechanger.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * JUnit builds a new test instance per test, so each test gets a freshly set-up menu.
     */
    private final MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startShowsHelpBannerPlaceAndThreeButtons() {
        assertEquals(string(R.string.info_help), ((TextView) menu.findViewById(R.id.tv_help)).getText().toString());
        assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
        assertEquals("Record", ((Button) menu.findViewById(R.id.btn_record)).getText().toString());
        assertEquals("Gallery", ((Button) menu.findViewById(R.id.btn_gallery)).getText().toString());
        assertEquals("More apps", ((Button) menu.findViewById(R.id.btn_moreapp)).getText().toString());
    }

    @Test
    public void recordButtonOpensRecordingScreen() {
        menu.findViewById(R.id.btn_record).performClick();
        // The menu finishes itself as it opens the next screen, so it doesn't stay beneath it.
        assertTrue(menu.isFinishing());
        RecordActivity record = follow(menu, RecordActivity.class);
        assertEquals(string(R.string.info_start_record), ((TextView) record.findViewById(R.id.tv_record)).getText().toString());
    }

    @Test
    public void galleryButtonOpensGallery() {
        menu.findViewById(R.id.btn_gallery).performClick();
        assertTrue(menu.isFinishing());
        GalleryActivity gallery = follow(menu, GalleryActivity.class);
        assertTrue(gallery.findViewById(R.id.list_voices) != null);
    }

    @Test
    public void moreAppsOpensPublisherSearchInBrowser() {
        menu.findViewById(R.id.btn_moreapp).performClick();
        // More apps starts a view intent on a store search address rather than a screen of this
        // app.
        Intent browse = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://play.google.com/store/search?q=pub:Example Studio", browse.getDataString());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.info_close_app), shadowOf(dialog).getMessage().toString());
        // The other button offers rate us or more apps, and opens the matching store page.
        String other = dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        String link = shadowOf(menu).getNextStartedActivity().getDataString();
        assertEquals(other.equals(string(R.string.title_rate_us))
                        ? "https://play.google.com/store/apps/details?id=com.calvotra.audio.voicechanger"
                        : "http://play.google.com/store/search?q=pub:Example Publisher", link);
        // The other button leaves the menu open.
        assertTrue(!menu.isFinishing());

        // A second back press brings the dialog up again, and its positive button closes the menu.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }
}

/*
 * Sets up a fullscreen window, asset typefaces and theme colors in onCreate, then gives subclasses
 * shared UI helpers: a modal progress dialog, centered toasts, a confirm dialog built with f.d,
 * and back-key handling. The back key either opens an exit dialog or, with doubleBackEnabled,
 * needs two presses within two seconds; both ways exit by calling onExitConfirmed and then
 * finish(). createDialog and showExitDialog read the colors, typefaces and random that onCreate
 * sets, so onCreate must have run first.
 */
package com.calvotra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.f;

import com.calvotra.audio.voicechanger.R;
import com.calvotra.callbacks.DialogCallback;
import com.calvotra.callbacks.ScreenCallback;
import com.calvotra.helpers.InterstitialHelper;
import com.calvotra.observer.Observer;
import com.calvotra.settings.ThemeSettings;
import com.calvotra.ui.base.BaseView;
import com.calvotra.utils.LinkUtils;

import java.util.Random;

public class BaseActivity extends Activity implements ScreenCallback, BaseView, Observer {


    public Typeface typefaceLight;
    public Typeface typefaceDisplay;
    public Typeface typefaceOblique;
    public Typeface typefaceBold;
    public InterstitialHelper interstitialHelper;
    /**
     * Built once in onCreate and reused; showProgress only swaps its message text.
     */
    private Dialog progressDialog;
    /**
     * Presses counted by handleBackPress; reset to 0 when the two-second window lapses.
     */
    private int backPressCount;
    private long lastBackPressTime;
    /**
     * Private and false by default; when true, back goes through handleBackPress instead of the
     * exit dialog.
     */
    private boolean doubleBackEnabled;

    public int textColor;

    public int accentColor;
	/**
	 * 0 when windowBackground cannot be resolved; createDialog then skips setting a background.
	 */
	public int backgroundColor;


    /**
     * Picks which second button the exit dialog shows.
     */
    private Random random;

    /**
     * Resolves the attribute through the current theme, following references, and returns its raw
     * data; returns 0 when the attribute is missing or resolution throws, so callers read 0 as no
     * color.
     */
    private int resolveThemeColor(int themeAttr) {
        try {
            TypedValue typedValue = new TypedValue();
            if(getTheme().resolveAttribute(themeAttr, typedValue, true)) {
                return typedValue.data;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * The dialog has no title and cannot be cancelled, and its key listener swallows back as well,
     * so only dismissProgress closes it.
     */
    private void createProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.item_progress_bar);
        TextView textView = progressDialog.findViewById(R.id.tv_message);
        textView.setTypeface(typefaceLight);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // Consume the back key while the progress dialog is shown
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window with the soft keyboard kept hidden for every screen built on this
        // class.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");

        typefaceDisplay = Typeface.createFromAsset(getAssets(), "fonts/BLKCHCRY.TTF");
        typefaceOblique = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Oblique.ttf");
        // Built once typefaceLight is set, which its message uses.
        createProgressDialog();
        textColor = getResources().getColor(R.color.black_text);
        // A stored accent of 0 counts as unset and falls back to the theme's colorAccent.
        accentColor = ThemeSettings.getAccentColor(this) != 0 ? ThemeSettings.getAccentColor(this) : resolveThemeColor(R.attr.colorAccent);
        interstitialHelper = InterstitialHelper.getInstance();
		backgroundColor = resolveThemeColor(android.R.attr.windowBackground);
        random = new Random();
    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Builds but does not show the dialog. The f.e overrides run callback after d and
     * cancelCallback after b, each after the superclass call and only when non-null.
     */
    public f createDialog(int iconRes, int labelRes, int positiveLabelRes, int negativeLabelRes, int messageRes,  final DialogCallback callback, final DialogCallback cancelCallback) {
        f.d dialogBuilder = new f.d(this);
        if (backgroundColor != 0) {
            dialogBuilder.a(backgroundColor);
        }

        dialogBuilder.j(labelRes);
        // -1 means no icon, as showDialog passes.
        if (iconRes != -1) {
            dialogBuilder.d(iconRes);
        }
        dialogBuilder.k(textColor);
        dialogBuilder.b(messageRes);
        dialogBuilder.c(textColor);
        dialogBuilder.h(accentColor);
        dialogBuilder.f(textColor);
        dialogBuilder.g(negativeLabelRes);
        dialogBuilder.i(positiveLabelRes);
        dialogBuilder.b(false);
        dialogBuilder.a(typefaceBold, typefaceLight);
        dialogBuilder.a(new f.e() {
            @Override
            public void d(f dialog) {
                super.d(dialog);
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void b(f dialog) {
                super.b(dialog);
                if (cancelCallback != null) {
                    cancelCallback.onAction();
                }
            }
        });
        return dialogBuilder.a();
    }

    public void showDialog(int labelRes, int messageRes, int positiveLabelRes, int negativeLabelRes,
                            final DialogCallback callback) {
        // Reorders the arguments into createDialog's order, with no icon and no cancel callback.
        f dialog = createDialog(-1, labelRes, positiveLabelRes, negativeLabelRes, messageRes, callback, null);
        dialog.show();
    }

    public void showProgress(int stringId) {
        showProgress(getString(stringId));
    }

    /**
     * Does nothing before onCreate builds the dialog; when it is already showing only the text
     * changes, so repeated calls never stack dialogs.
     */
    public void showProgress(String messageToShow) {
        if (progressDialog != null) {
            TextView messageView = progressDialog.findViewById(R.id.tv_message);
            messageView.setText(messageToShow);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void showShortToast(int message) {
        showShortToast(getString(message));
    }

    public void showShortToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Centered instead of the default bottom placement.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public void showLongToast(int message) {
        showLongToast(getString(message));
    }

    public void showLongToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Empty hook that subclasses override; both exit paths call it right before finish().
     */
    public void onExitConfirmed() {

    }

    public void initBackground() {
        ImageView imgBg = findViewById(R.id.img_bg);

    }

    public void showLoading() {
        showProgress(R.string.info_loading);
    }
    /**
     * index is 0 to 4: odd values (1, 3) show the more-apps label and open the publisher search,
     * even values (0, 2, 4) show the rate-us label and open this package's store page, so rate-us
     * comes up three times in five. The yes button runs onExitConfirmed and then finish().
     */
    public void showExitDialog() {
        int index = random.nextInt(5);
        createDialog(R.mipmap.ic_launcher,R.string.title_confirm, R.string.title_yes,  index%2 != 0 ? R.string.title_more_apps : R.string.title_rate_us,
                R.string.info_close_app, new DialogCallback() {
                    @Override
                    public void onAction() {
                        onExitConfirmed();
                        finish();
                    }
                }, new DialogCallback() {
                    @Override
                    public void onAction() {
                        LinkUtils.openLink(BaseActivity.this,
                                index%2 != 0 ? "http://play.google.com/store/search?q=pub:Example Publisher" : String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                    }
                }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back is always consumed here, so the system never finishes the activity on its own;
        // other keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (doubleBackEnabled) {
                    handleBackPress();
                } else {
                    showExitDialog();
                }
                return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Trace: a first press stamps the time, shows a toast and sets the count to 1. A second press
     * within 2000 ms, say at 1500 ms, calls onExitConfirmed and finishes. At 2500 ms the count
     * resets instead, and that press counts as a new first press.
     */
    private void handleBackPress() {
        if(backPressCount >= 1) {
            long now = System.currentTimeMillis();
            if(now - lastBackPressTime <= 2000) {
                onExitConfirmed();
                finish();
                return;
            }
            backPressCount = 0;
        }
        lastBackPressTime = System.currentTimeMillis();
        showShortToast(R.string.info_press_again_to_exit);
        backPressCount++;
    }
}

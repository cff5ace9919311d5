package com.calvotra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calvotra.adapters.marker.Marker;
import com.calvotra.audio.voicechanger.R;
import com.calvotra.utils.ActivityNavigator;
import com.calvotra.utils.LinkUtils;

/**
 * MainActivity.java, Program's main menu.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, Marker {

    /**
     * Plain delegation to the base class, with no extra behaviour.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ###Event Handler###
     */
    @Override
    public void onClick(View view) {
        // Identify current touched view
        switch (view.getId()) {
            case R.id.btn_gallery:
                // Navigation runs inside the Dismissible given to AdManager.showInterstitial, so the
                // gallery opens only when the interstitial flow ends.
                AdManager.showInterstitial(new Dismissible() {
                    @Override
                    public void dismiss() {
                        // Open gallery screen
                        ActivityNavigator.navigate(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                true, new Intent(MainActivity.this, GalleryActivity.class));
                    }
                });
                break;
            case R.id.btn_record:
                // Same as the gallery button: the recording screen opens only from the Dismissible
                // passed to showInterstitial.
                AdManager.showInterstitial(new Dismissible() {
                    @Override
                    public void dismiss() {
                        // Open recording screen
                        ActivityNavigator.navigate(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                true, new Intent(MainActivity.this, RecordActivity.class));
                    }
                });
                break;
            case R.id.btn_moreapp:
                // Open the given url
                LinkUtils.openLink(this, "http://play.google.com/store/search?q=pub:Example Studio");
                break;
            default:
                break;
        }
    }

    /**
     * findViews()
     * <p>
     * Connect and get activity's components by id which were declared in its
     * layout file
     */
    private void findViews() {
        TextView helpText = findViewById(R.id.tv_help);
        helpText.setTypeface(typefaceOblique);
    }

    @Override
    public void onExitConfirmed() {
        // The base exit handling runs before the interstitial is shown.
        super.onExitConfirmed();

        interstitialHelper.show();
    }

    /**
     * initViews()
     * <p>
     * Initialize activity's components
     */
    private void initViews() {
        // Ads are initialised before the banner is requested.
        AdManager.initAds(this);
        AdManager.loadBannerAd(this);
        initBackground();
    }
}

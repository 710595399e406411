package com.fenrorio.citrusbrowser;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.graphics.AssetDownloadManager;

public class CitrusBrowserActivity extends FragmentActivity {

    /**
     * This activity's own fragment; the lifecycle calls below are forwarded to it.
     */
    private OtpPopupFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citrus_browser);

        AssetDownloadManager.getInstance().init(this, "FLASH_SDK");

        // Without extras or a parcelled config, no fragment is added and every forwarded call
        // below, but Back, does nothing.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            CitrusBrowserConfig citrusBrowserConfig = extras.getParcelable("key_citrus_browser_config");
            if (citrusBrowserConfig != null) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                fragment = OtpPopupFragment.newInstance(this, citrusBrowserConfig);
                fragmentManager.beginTransaction().add(R.id.citrus_browser_frag_container, fragment).commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(fragment != null) {
            fragment.onPause();
        }
    }

    /**
     * Back presses go only to the fragment, which decides whether to close; without a fragment
     * the activity handles Back itself.
     */
    @Override
    public void onBackPressed() {
        if(fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(fragment != null) {
            fragment.onStop();
        }
    }
}

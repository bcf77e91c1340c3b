/*
 * Settings screen that marks the saved orientation code on a radio group, starts Control_service
 * so that code is applied, and on each new selection saves the code and forwards it to the
 * service. It also loads a banner ad and an interstitial ad, reloading the interstitial after each
 * close and showing it on back press when one is ready. The "or" preference key and its codes
 * ("l", "rl", "sl", "p", "rp", "sp", "s") must match those parsed by Control_service.
 */
package solnono.autorotate.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

@SuppressWarnings("deprecation")
public class Orentation_select extends ActionBarActivity {

    SharedPreferences sharedPreferences;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_orientation_setting);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Created before requestNewInterstitial is first called, since that method loads into this
        // field.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Reloading on close keeps an ad ready for the next back press.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();
            }
        });


        requestNewInterstitial();



        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // "no" and "s" both fall to the sensor button below.
        String saved_screen_orientationString = sharedPreferences.getString("or", "no");
        if (saved_screen_orientationString.equals("l")) {
            radioGroup.check(R.id.land_radio1);
        } else if (saved_screen_orientationString.equals("rl")) {
            radioGroup.check(R.id.r_land_radio2);
        } else if (saved_screen_orientationString.equals("sl")) {
            radioGroup.check(R.id.s_land_radio4);
        } else if (saved_screen_orientationString.equals("p")) {
            radioGroup.check(R.id.protrat_radio3);
        } else if (saved_screen_orientationString.equals("rp")) {
            radioGroup.check(R.id.r_portrat_radio4);
        } else if (saved_screen_orientationString.equals("sp")) {
            radioGroup.check(R.id.s_portrat_radio4);
        } else {
            radioGroup.check(R.id.sensor_radio0);
        }
        // A plain start (no "or" extra) makes Control_service apply the saved orientation.
        startService(new Intent(this, Control_service.class));

        // Set after the initial check call, so marking the saved button does not fire this
        // listener or rewrite the preference.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                Intent intentToControl_service = new Intent(Orentation_select.this, Control_service.class);
                Editor editor = sharedPreferences.edit();
                // Each button id maps to the same code string used by Control_service; an
                // unmatched id saves and sends "s" (full sensor).
                if (checkedId == R.id.land_radio1) {
                    intentToControl_service.putExtra("or", "l");
                    editor.putString("or", "l");
                } else if (checkedId == R.id.r_land_radio2) {
                    intentToControl_service.putExtra("or", "rl");
                    editor.putString("or", "rl");
                } else if (checkedId == R.id.s_land_radio4) {
                    intentToControl_service.putExtra("or", "sl");
                    editor.putString("or", "sl");
                } else if (checkedId == R.id.protrat_radio3) {
                    intentToControl_service.putExtra("or", "p");
                    editor.putString("or", "p");
                } else if (checkedId == R.id.r_portrat_radio4) {
                    intentToControl_service.putExtra("or", "rp");
                    editor.putString("or", "rp");
                } else if (checkedId == R.id.s_portrat_radio4) {
                    intentToControl_service.putExtra("or", "sp");
                    editor.putString("or", "sp");
                } else {
                    intentToControl_service.putExtra("or", "s");
                    editor.putString("or", "s");
                }
                // The preference is written whether or not the service is running, so a later
                // plain start still applies this choice.
                editor.commit();
                // When the service is not running nothing is sent; starting it with an "or" extra
                // here would otherwise create it.
                if (Control_service.service_runing) {
                    startService(intentToControl_service);
                }

            }
        });

    }

    InterstitialAd mInterstitialAd;

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing while the ad is still loading or failed to load, so back navigation is never
     * held up.
     */
    private void displayInterstitial() {
        // Show the interstitial only once it has loaded.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }


    @Override
    public void onBackPressed() {
        // Shows the interstitial, if ready, before the normal back handling finishes the activity.
        displayInterstitial();

        super.onBackPressed();

    }


}

/*
 * Shows the about page. The about_page string is filled with the version name from the package
 * manager and the app name from resources, then set on the about_text view. Opening and leaving
 * the screen use custom transition animations.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ringer.dialerplus.R;

public class AboutActivity extends Activity {

    private TextView aboutText;
    private String versionName;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_about);
        String appName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appName = getString(R.string.app_name);
        // String.replace swaps every occurrence of each literal, so a placeholder that appears
        // more than once in the text is filled each time.
        String pageText = getString(R.string.about_page).replace("1.0.0", versionName).
                replace("WelrarelDialer", appName);

        aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setText(pageText);
    }

}

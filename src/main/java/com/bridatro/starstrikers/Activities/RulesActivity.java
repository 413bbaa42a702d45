/*
 * Shows the rules layout and offers a feedback email button.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.R;

import java.util.Locale;

@SuppressWarnings("HardCodedStringLiteral")
public class RulesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
    }

    public void feedbackEmailPressed(View v) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle email, addressed to the
        // feedback_email resource.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",App.getContext().getString(R.string.feedback_email), null));

        // The subject is the app name, then " - Android v" and BuildConfig.VERSION_NAME.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s - Android v%s",App.getContext().getString(R.string.appName), BuildConfig.VERSION_NAME));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

}

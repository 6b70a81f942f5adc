/*
 * Shows the what's new screen and continues to the main tab activity when OK is pressed. For a
 * build with an expiry date, the HTML text holds a beta warning with the formatted date and, if
 * the changelog URL string is non-empty, a link and the support address; otherwise it holds the
 * changelog pointer. startActivity is overridden so that a launch with no handling app shows a
 * toast instead of failing.
 */
package com.evvera.android.bubbleupnp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BaseApplication;
import com.evvera.android.utils.LifecycleLoggingActivity;
import com.real1.bebin2tv.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class FirstRunActivity extends LifecycleLoggingActivity {
    final private static Logger logger = Logger.getLogger(FirstRunActivity.class.getName());

    @Override
    protected String getLifecycleLoggingTag() {
        return getClass().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.info("onCreate");

        // The theme is applied before super.onCreate so that the views inflated later use it.
        DisplayPrefsActivity.applyTheme(this);

        super.onCreate(savedInstanceState);

        String app_name = getString(R.string.app_name);
        BaseApplication app = (BaseApplication) getApplication();
        Calendar expiryDate = app.getExpiryDate();

        String str = "";
        // The beta and non-beta texts are exclusive: an expiry date selects the beta warning, and
        // its absence selects the changelog text.
        if (expiryDate != null) {
            str = String.format(getString(R.string.app_beta_warning), app_name) + " " + DateFormat.getDateInstance().format(expiryDate.getTime()) + "<br>";
            String beta_changelog_url = getString(R.string.beta_changelog_url);
            if (!StringUtils.isEmpty(beta_changelog_url))
                str += String.format("<p><a href=\"%s\">Beta Changelog</a><p>Please report issues to %s.", beta_changelog_url, getString(R.string.email_support_address));
        }

        if (expiryDate == null) {
            String whatsnew_changelog_txt = getString(R.string.whatsnew_changelog, com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.about_help), getString(R.string.changelog_title)));
            str += whatsnew_changelog_txt;
        }

        setContentView(R.layout.whats_new);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.whatsnew_title);
        TextView whatsnew = (TextView) findViewById(R.id.whats_new);
        whatsnew.setLinksClickable(true);
        // LinkMovementMethod makes the anchors in the HTML text tappable.
        whatsnew.setMovementMethod(LinkMovementMethod.getInstance());

        whatsnew.setText(Html.fromHtml(str));

        Button ok_button = (Button) findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(FirstRunActivity.this, MainTabActivity.class));
                // Finishing here removes this screen, so back from the main tab activity does not
                // return to it.
                finish();
            }
        });
    }

    @Override
    public void startActivity(Intent intent) {
        // ActivityNotFoundException is caught so that a missing handler produces a toast instead
        // of an uncaught exception.
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showLongToast(this, "no app available to open link");
        }
    }

}

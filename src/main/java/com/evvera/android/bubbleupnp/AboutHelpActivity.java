/*
 * Builds the About/Help preference screen from the about_help XML and fills it in from license,
 * consent and app-update state. onCreate first composes the version summary. It then removes the
 * optional entries for ads consent reset, app update, update notice and beta subscription, and
 * re-adds some of them only when async results arrive. The app-update path runs checkForAppUpdate,
 * then showAppUpdatePreference, and on click onAppUpdateClick and startAppUpdate, fetching fresh
 * update info each time. The consent path re-adds the reset entry from the consent callback, and
 * updateResetAdsConsentSummary refreshes its label; both paths rely on onCreate having assigned
 * the two preference fields first.
 */
package com.evvera.android.bubbleupnp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BaseApplication;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.real1.bebin2tv.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Logger;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

public class AboutHelpActivity extends BasePreferenceActivity {

    private static final Logger LOG = Logger.getLogger(AboutHelpActivity.class.getName());
    /**
     * Null when the XML has no "reset_ads_consent" entry; updateResetAdsConsentSummary checks for
     * that before touching it.
     */
    Preference resetAdsConsentPreference;
    /**
     * Assigned in onCreate before checkForAppUpdate runs, and that call happens only when the
     * lookup found the entry, so the later success listener sees a non-null value.
     */
    private Preference appUpdatePreference;

    /**
     * Returns at once when shouldShowAppUpdates is false; otherwise the query is async and only
     * success is handled, so a failed query leaves the entry hidden.
     */
    private void checkForAppUpdate() {
        if (!com.evvera.android.bubbleupnp.AppUtils.shouldShowAppUpdates()) {
            return;
        }

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
            showAppUpdatePreference(appUpdateManager, appUpdateInfo);
        });
    }

    /**
     * Builds host/app-name/page.html. For example, language "pt" gives page "privacy_policy_pt",
     * and every other language gives "privacy_policy". The app name is lowercased with Locale.ROOT
     * so the path does not change with the device locale's casing rules.
     */
    public static String getPrivacyPolicyUrl() {
        String lang = Locale.getDefault().getLanguage();
        String url = "privacy_policy";

        if ("pt".equals(lang)) {
            url += "_" + lang;
        }

        return String.format("%s/%s/%s.html", "https://vendor.example", BubbleUpnpApp.getInstance().getString(R.string.app_name).toLowerCase(Locale.ROOT), url);
    }

    /**
     * Defaults to true when the key was never stored; the key is the same one as the preference
     * looked up in onCreate.
     */
    public static boolean isAppUpdateNotificationEnabled() {
        return getPrefs().getBoolean("show_app_update_notification", true);
    }

    /**
     * If the info fails these checks, the method returns without adding anything, so the entry
     * stays removed as onCreate left it.
     */
    private void showAppUpdatePreference(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() != 2 || !appUpdateInfo.isUpdateTypeAllowed(1)) {
            return;
        }

        getPreferenceScreen().addPreference(appUpdatePreference);
        // The click does not reuse this appUpdateInfo; onAppUpdateClick queries again, so the flow
        // starts from current state.
        appUpdatePreference.setOnPreferenceClickListener(preference -> onAppUpdateClick(appUpdateManager, preference));
    }

    /**
     * Repeats the checks from showAppUpdatePreference because the info fetched at click time may
     * no longer satisfy them.
     */
    private void startAppUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() != 2 || !appUpdateInfo.isUpdateTypeAllowed(1)) {
            return;
        }

        String errorMessage = null;

        try {
            // A false return is treated as failure and reported with the generic "unknown" text.
            if (!appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, this, 3648)) {
                errorMessage = getString(R.string.unknown);
            }
        } catch (IntentSender.SendIntentException exception) {
            // The exception's message goes into the toast below, while the full stack trace is
            // only logged.
            errorMessage = org.seamless.util.Exceptions.getMessage(exception);
            LOG.warning(Log.getStackTraceString(exception));
        }

        if (errorMessage != null) {
            AppUtils.showLongToast(this, getString(R.string.failed_to_start_activity, errorMessage));
        }
    }

    /**
     * Returns true at once so the click counts as handled, even though the update flow starts
     * later in the listener.
     */
    private boolean onAppUpdateClick(AppUpdateManager appUpdateManager, Preference preference) {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> startAppUpdate(appUpdateManager, appUpdateInfo));

        return true;
    }

    private boolean onUpgradeClick(Preference preference) {
        com.evvera.android.bubbleupnp.AppUtils.startBuyUnlocker(this);
        return true;
    }

    /**
     * Prefix plus the base from getVersionCodeBase, formatted with Locale.ROOT so the digits stay
     * ASCII; a base of 123 gives "app_update_shown_123".
     */
    public static String getAppUpdateShownKey(int versionCode) {
        return String.format(Locale.ROOT, "%s%d", "app_update_shown_", AppUtils.getVersionCodeBase(versionCode));
    }

    /**
     * Any consent status other than PERSONALIZED or NON_PERSONALIZED shows the "unknown" label.
     */
    private void updateResetAdsConsentSummary() {
        String adsConsentStatus;
        if (resetAdsConsentPreference == null) {
            return;
        }
        switch (ConsentInformation.getInstance(BubbleUpnpApp.getInstance()).getConsentStatus()) {
            case PERSONALIZED:
                adsConsentStatus = getString(R.string.personalized_ads);
                break;

            case NON_PERSONALIZED:
                adsConsentStatus = getString(R.string.non_personalized_ads);
                break;

            default:
                adsConsentStatus = getString(R.string.unknown);
                break;
        }
        resetAdsConsentPreference.setSummary(getString(R.string.reset_ads_consent_summary, adsConsentStatus));
    }

    /**
     * The positive button opens the store page for this package; the negative button has a null
     * listener, so it only dismisses the dialog.
     */
    private void showSubscribeBetaDialog() {
        AlertDialog.Builder dlgBuilder = AppUtils.createMessageDialogBuilder(this, 0,
                getString(R.string.subscribe_beta, getString(R.string.app_name)), getString(R.string.subscribe_beta_details));

        dlgBuilder.setNegativeButton(R.string.cancel, null);
        dlgBuilder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.openPlayStore(AboutHelpActivity.this, getPackageName());
            }
        });

        AppUtils.showDialog(dlgBuilder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.about_help);

        addPreferencesFromResource(R.xml.about_help);

        // Used below without a null check, so the XML must define "version".
        Preference versionPreference = findPreference("version");
        String summary = AppUtils.getVersionName(AboutHelpActivity.this);

        // When unlocked, the summary becomes "versionName (abi)".
        if (BubbleUpnpApp.getInstance().isUnlocked()) {
            summary = String.format("%s (%s)", summary, AppUtils.getAbi());
        }

        // Non-null license data appends the beta expiry, formatted with the default locale's date
        // format.
        if (((BaseApplication) getApplication()).getLicenseData() != null) {
            Calendar expirationCalendar = ((BubbleUpnpApp)getApplication()).getBetaExpirationCalendar();

            summary += " (" + getString(R.string.beta_expires_on) + " " + DateFormat.getDateInstance().format(expirationCalendar.getTime()) + ")";
        }

        // Removed here and shown again only by the consent callback, and only for requests located
        // in the EEA or of unknown location.
        resetAdsConsentPreference = findPreference("reset_ads_consent");

        if (resetAdsConsentPreference != null) {
            getPreferenceScreen().removePreference(resetAdsConsentPreference);
        }

        // The newline puts the license text on its own line under the version text.
        summary += "\n";

        // Depending on this check, tapping the version opens BuyUnlockerActivity or starts the
        // unlocker purchase, and only the second branch asks for ads consent info.
        if (BubbleUpnpApp.getInstance().isGmsOrNotNeeded()) {
            summary += getString(R.string.license_found) + "\n";
            summary += getString(R.string.tap_to_list_license_benefits);

            versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    startActivity(new Intent(AboutHelpActivity.this, BuyUnlockerActivity.class));
                    return true;
                }
            });
        } else {
            summary += getString(R.string.no_license_found_free_version);
            versionPreference.setOnPreferenceClickListener(preference -> onUpgradeClick(preference));

            if (resetAdsConsentPreference != null) {
                // The build suffix is passed as the only publisher id for the consent request.
                String[] consentPublisherIds = { BubbleUpnpApp.getInstance().getBuildSuffix() };

                final ConsentInformation consentInformation = ConsentInformation.getInstance(BubbleUpnpApp.getInstance());

                consentInformation.requestConsentInfoUpdate(consentPublisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // isDestroyed needs Jelly Bean MR1 or later, so on older versions the
                        // callback goes on without this check.
                        if (AppUtils.isJellyBeanMr1OrLater() && isDestroyed()) {
                            // the activity may already be destroyed when the result arrives
                            return;
                        }

                        // User's consent status successfully updated.
                        boolean isEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                        LOG.info(String.format("ads: onConsentInfoUpdated: consentStatus: %s, isRequestLocationInEeaOrUnknown: %s", consentStatus, isEeaOrUnknown));

                        // Outside the EEA the reset entry stays removed.
                        if (!isEeaOrUnknown) {
                            return;
                        }

                        getPreferenceScreen().addPreference(resetAdsConsentPreference);
                        resetAdsConsentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Clears the stored consent, tells the user, refreshes the summary
                                // to show the new status, and flags the main tab activity for
                                // restart.
                                ConsentInformation.getInstance(BubbleUpnpApp.getInstance()).reset();


                                Snackbar snackbar = com.evvera.android.bubbleupnp.AppUtils.makeSnackbar(getListView(),
                                        getString(R.string.reset_ads_consent_snack, getString(R.string.library)));
                                // makeSnackbar may return null; the empty action gives the user a
                                // button to dismiss the message.
                                if (snackbar != null) {
                                    snackbar.setAction(R.string.got_it, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                                    snackbar.show();
                                }

                                updateResetAdsConsentSummary();

                                setRestartMainTabActivity(true);
                                return true;
                            }
                        });

                        // Sets the first summary once the entry is visible again.
                        updateResetAdsConsentSummary();

                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // Failure is only logged, and the reset entry stays hidden.
                        LOG.warning(String.format("ads: onFailedToUpdateConsentInfo: %s", errorDescription));
                    }
                });
            }
        }
        // Set once both branches have run; the consent callback, which arrives later, does not
        // change this summary.
        versionPreference.setSummary(summary);

        // Removed first; checkForAppUpdate may add it back after its async query.
        appUpdatePreference = findPreference("app_update");
        if (appUpdatePreference != null) {
            getPreferenceScreen().removePreference(appUpdatePreference);
            checkForAppUpdate();
        }

        Preference appUpdateNoticePreference = findPreference("show_app_update_notification");

        if (appUpdateNoticePreference != null) {
            // The summary includes the remote "daysForAppUpdates" value; when updates are not
            // shown, the toggle is removed instead.
            if (com.evvera.android.bubbleupnp.AppUtils.shouldShowAppUpdates()) {
                appUpdateNoticePreference.setSummary(getString(R.string.summary_show_app_updates,  getString(R.string.more),
                        com.evvera.android.bubbleupnp.AppUtils.getRemoteLong("daysForAppUpdates")));
            } else {
                getPreferenceScreen().removePreference(appUpdateNoticePreference);
            }

        }

        Preference changelogPreference = findPreference("changelog");
        if (changelogPreference != null) {
            changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(AboutHelpActivity.this, WebViewActivity.class);

                    // Loads the bundled changelog asset; unlike the privacy policy, no useCache
                    // extra is passed.
                    i.putExtra("text", "file:///android_asset/changelog.html");
                    i.putExtra("windowTitle", AboutHelpActivity.this.getString(R.string.changelog_title));
                    startActivity(i);
                    return true;
                }
            });
        }

        Preference privacyPolicyPreference = findPreference("privacy_policy");
        if (privacyPolicyPreference != null) {
            privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(AboutHelpActivity.this, WebViewActivity.class);

                    i.putExtra("text", getPrivacyPolicyUrl());
                    i.putExtra("windowTitle", AboutHelpActivity.this.getString(R.string.privacy_policy));
                    // The privacy policy is the only page opened here with useCache set to false.
                    i.putExtra("useCache", false);
                    startActivity(i);
                    return true;
                }
            });
        }

        // The same key is looked up again further down; this first lookup only sets the title with
        // the app name.
        Preference subscribeBetaPreference = findPreference("subscribe_beta");

        if (subscribeBetaPreference != null) {
            subscribeBetaPreference.setTitle(getString(R.string.subscribe_beta, getString(R.string.app_name)));
        }
        AppUtils.setActivityOnClickByKey(this, "open_source_licenses", OpenSourcePrefsActivity.class);
        AppUtils.setLinkOnClick(this, findPreference("feedback_support"), getString(R.string.feedback_support_url));
        AppUtils.setLinkOnClick(this, findPreference("feedback_support_google_group"), getString(R.string.feedback_support_google_group_url));

        Preference subscribePreference = findPreference("subscribe_beta");

        if (subscribePreference != null) {
            // The entry is removed when the Play Store is missing, on legacy Android, or when the
            // app is licensed; otherwise a tap opens the subscribe dialog.
            if (!AppUtils.isPlayStoreInstalled() || BubbleUpnpApp.getInstance().isLegacyAndroid() || BubbleUpnpApp.getInstance().isLicensed()) {
                getPreferenceScreen().removePreference(findPreference("subscribe_beta"));
            } else {
                subscribePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showSubscribeBetaDialog();
                        return true;
                    }
                });
            }
        }
    }
}

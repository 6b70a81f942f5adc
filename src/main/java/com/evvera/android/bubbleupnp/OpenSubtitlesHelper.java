/*
 * Finds, lists and downloads SRT subtitles for a DIDL media item through one shared OpenSubtitles
 * XML-RPC client. searchSubtitles is the entry point: with no stored username it opens the login
 * dialog, whose LoginTask logs in, saves the credentials and calls searchSubtitles again; with a
 * username it runs HashSearchTask, which searches by stream hash and falls back to an IMDb id
 * looked up by title. Search results are filtered and ordered on the UI thread and shown in a list
 * popup, and a picked entry goes to DownloadSubtitleTask, which writes the .srt file and notifies
 * the listener. The manual search dialog runs SearchTask with a term, season and episode instead.
 * Login state and cached user info live in the static client, so every task and dialog acts on the
 * same session.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DelayedProgressDialog;
import com.evvera.android.utils.IntRangeValidator;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.github.wtekiela.opensub4j.file.URIHashCalculator;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.github.wtekiela.opensub4j.response.UserInfo;
import com.real1.bebin2tv.R;
import com.dravonex.trakt5.TraktUtils;
import com.dravonex.trakt5.entities.BaseEntity;
import com.dravonex.trakt5.entities.Episode;
import com.dravonex.trakt5.entities.Movie;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.DownloadUtils;

import org.apache.commons.lang3.StringUtils;

public class OpenSubtitlesHelper {
    private static final Logger LOGGER = Logger.getLogger(OpenSubtitlesHelper.class.getName());

    /**
     * Single client shared by every task, so logging in, logging out and reading cached user info
     * all act on one session across searches.
     */
    static OpenSubtitlesImpl openSubtitles = null;

    static {
        // The URL constructor declares MalformedURLException, so the try is required even for a
        // constant literal; if it threw, openSubtitles would stay null.
        try {
            openSubtitles = new OpenSubtitlesImpl(new URL("https://api.opensubtitles.org:443/xml-rpc"));
        } catch (MalformedURLException e) {
        }
    }


    /**
     * Called on the UI thread from DownloadSubtitleTask.onPostExecute with the written file and a
     * null srtText; the boolean it returns is not read by this class.
     */
    public interface OnSubtitleDownloadListener {
        boolean onSubtitleDownloaded(Activity activity, final DIDLItem item, File subtitleFile, String srtText);
    }

    /**
     * Returns null when no password was ever saved; otherwise reverses saveCredentials by turning
     * the hex string back into bytes and passing them to AppUtils.decryptToString, so both methods
     * must keep the same encoding.
     */
    public static String getPassword() {
        String password = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).getString("opensubtitles_password", null);
        if (password == null) {
            return null;
        }
        return AppUtils.decryptToString(org.jupnp.util.io.HexBin.stringToBytes(password));
    }

    /**
     * Same decoding as getPassword; a null result here is what makes searchSubtitles show the
     * login dialog instead of searching.
     */
    public static String getUsername() {
        String username = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).getString("opensubtitles_username", null);
        if (username == null) {
            return null;
        }
        return AppUtils.decryptToString(org.jupnp.util.io.HexBin.stringToBytes(username));
    }

    /**
     * Picks where a downloaded subtitle is written: next to the video with the video's base name
     * when the item is served from a local path whose folder is writable, otherwise in the app
     * download folder named after the sanitized item title. Returns null, after logging or showing
     * a toast, when the item has no stream URI or no download folder is available.
     */
    public static File inferSubtitleFile(DIDLItem item) {
        File subtitleFile;

        String itemURL = item.getFirstURI();
        if (StringUtils.isEmpty(itemURL)) {
            LOGGER.warning("inferDIDLItemSubtitleFile: item has no stream URL: " + item.getTitle());
            return null;
        }

        String downloadFolder = null;
        String subtitleFileBaseName = null;


        // try to infer subtitle filename from media file path

        String localPath = ContentDirectoryServiceImpl.decodeLocalMediaServerVideoURLPath(itemURL);
        // The decoded path is non-null only for URLs that decodeLocalMediaServerVideoURLPath maps
        // back to a local file; any other stream goes straight to the download-folder fallback.
        if (localPath != null) {

            // The second variable keeps the original folder for the warning message, because
            // localPathParentDir is overwritten in the catch block.
            String localPathParentDir = CommonUtils.parentPath(localPath), finalLocalPathParentDir = localPathParentDir;

            File localPathDir = new File(localPathParentDir);
            // If the parent is not a directory, nothing is set here and the fallback below decides
            // both folder and name.
            if (localPathDir.isDirectory()) {
                File f = null;
                try {
                    // Writability probe: creating a temp file fails with IOException or
                    // SecurityException on a read-only folder; the finally block removes the
                    // probe, and deleteQuietly also accepts the null left when creation failed.
                    f = File.createTempFile("bubble", "test", localPathDir);
                } catch (IOException | SecurityException e) {
                    LOGGER.warning("inferDIDLItemSubtitleFile: parent dir is not writable: " + finalLocalPathParentDir);
                    // if found video path is not writable, default to download folder
                    localPathParentDir = BubbleUpnpApp.getDownloadFolder();
                } finally {
                    org.apache.commons.io.FileUtils.deleteQuietly(f);
                }

                // When the probe failed, the folder becomes the download folder but the name still
                // comes from the video file; if getDownloadFolder returned null, downloadFolder
                // stays null and the block below replaces that name with the sanitized title.
                downloadFolder = localPathParentDir;
                String movieFileName = CommonUtils.fileNameOf(localPath);
                subtitleFileBaseName = CommonUtils.baseName(movieFileName);
            }
        }

        // Fallback for remote streams, non-directory parents and a missing download folder; a null
        // download folder ends the method with a toast.
        if (downloadFolder == null) {
            downloadFolder = BubbleUpnpApp.getDownloadFolder();
            if (downloadFolder == null) {
                BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.download_folder_is_not_accessible));
                return null;
            }

            subtitleFileBaseName = CommonUtils.sanitizeFileName(item.getTitle());
        }

        // Example: a title-based base name "My Show" gives "My Show.srt" inside the chosen folder;
        // any existing file of that name is the download target.
        String subtitleFileName = String.format("%s.srt", subtitleFileBaseName);
        subtitleFile = new File(downloadFolder, subtitleFileName);

        return subtitleFile;
    }

    /**
     * Writes each value as hex of the bytes AppUtils.decodeFromString returns, the inverse of
     * getUsername and getPassword; commit() writes synchronously, and LoginTask calls this only
     * after a successful login.
     */
    public static void saveCredentials(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).edit().
                putString("opensubtitles_username", org.jupnp.util.io.HexBin.bytesToString(AppUtils.decodeFromString(username))).
                putString("opensubtitles_password", org.jupnp.util.io.HexBin.bytesToString(AppUtils.decodeFromString(password))).commit();
    }

    /**
     * Manual search dialog, prefilled with searchTerm when it is non-empty; OK launches SearchTask
     * with the raw season and episode text, which may be empty.
     */
    public static void showSearchDialog(final Activity activity, String searchTerm, final DIDLItem item, final OnSubtitleDownloadListener listener) {
        if (activity == null)
            return;

        final View view = LayoutInflater.from(activity).inflate(R.layout.opensubtitles_search_dialog, null);
        if (!StringUtils.isEmpty(searchTerm))
            ((EditText) view.findViewById(R.id.search)).setText(searchTerm);

        // One validator instance is bound to both fields, limiting season and episode to 1 through
        // 99.
        IntRangeValidator v = new IntRangeValidator(1, 99);
        AppUtils.bindEditTextValidator(((EditText) view.findViewById(R.id.season)), v);
        AppUtils.bindEditTextValidator(((EditText) view.findViewById(R.id.episode)), v);

        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);

        builder.setTitle(R.string.search_opensubtitles_org);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String searchTerm1 = ((EditText) view.findViewById(R.id.search)).getText().toString();

            // An empty term re-opens the dialog with no prefill, so the season and episode typed
            // so far are lost as well.
            if (StringUtils.isEmpty(searchTerm1)) {
                AppUtils.showLongToast(activity, activity.getString(R.string.search_term_must_not_be_empty));
                showSearchDialog(activity, null, item, listener);
                return;
            }

            String season = ((EditText) view.findViewById(R.id.season)).getText().toString();
            String episode = ((EditText) view.findViewById(R.id.episode)).getText().toString();

            new SearchTask(activity, item, searchTerm1, season, episode, listener).execute();
        });

        builder.setNegativeButton(R.string.cancel, null);

        AppUtils.showDialog(builder);
    }

    /**
     * Prefills the stored username, which is null when none was saved, and always leaves the
     * password blank; OK starts LoginTask with whatever was typed, including empty strings.
     */
    public static void showLoginDialog(final Activity activity, final DIDLItem item, final OnSubtitleDownloadListener listener) {
        if (activity == null)
            return;

        final View view = LayoutInflater.from(activity).inflate(R.layout.opensubtitles_login_dialog, null);

        final EditText usernameView = view.findViewById(R.id.username);
        usernameView.setText(getUsername());

        final EditText passwordView = view.findViewById(R.id.password);

        TextView createAccountView = view.findViewById(R.id.create_account);
        createAccountView.setText(Html.fromHtml(activity.getString(R.string.opensubtitles_create_account)));

        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);

        builder.setTitle(R.string.opensubtitles_org);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();
            new LoginTask(activity, item, username, password, listener).execute();
        });

        builder.setNegativeButton(R.string.cancel, null);

        AppUtils.showDialog(builder);
    }

    /**
     * Header line depends on whether the client holds cached user info (anonymous or account
     * wording, both showing the search language) and on exactMatch: null adds nothing, true adds
     * the exact-match note, false the IMDb-match note.
     */
    private static void showResultsPopup(Activity activity, List<SubtitleInfo> subtitles, DIDLItem item, String searchTerm, Boolean exactMatch, String language, OnSubtitleDownloadListener listener) {
        StringBuilder s = new StringBuilder();
        if (openSubtitles.userInfoCached() == null)
            s.append(activity.getString(R.string.opensubtitles_language_used_for_search_anonymous, language));
        else
            s.append(activity.getString(R.string.opensubtitles_language_used_for_search, language));

        s.append("<br>");

        if (exactMatch != null) {
            if (exactMatch)
                s.append(activity.getString(R.string.opensubtitles_exact_match));
            else
                s.append(activity.getString(R.string.opensubtitles_imdb_match));
        }

        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.opensubtitles_results_popup, null);
        ((TextView) dialogView.findViewById(R.id.text)).setText(Html.fromHtml(s.toString()));
        builder.setView(dialogView);

        ListView listView = dialogView.findViewById(R.id.results);

        builder.setTitle(item.getTitle());
        builder.setNegativeButton(R.string.cancel, null);
        // Account re-opens the login dialog; Search re-opens the manual search prefilled with the
        // term behind these results, which is null for hash searches.
        builder.setNeutralButton(R.string.account, (dialog, which) -> showLoginDialog(activity, item, listener));
        builder.setPositiveButton(R.string.search, (dialog, which) -> showSearchDialog(activity, searchTerm, item, listener));

        // The adapter highlights entries whose language code equals the device language.
        listView.setAdapter(new SubtitleListAdapter(activity, subtitles, Locale.getDefault().getLanguage()));

        // The shown dialog is kept so a row click can close it before downloading; positions map
        // directly to the same subtitles list the adapter reads.
        AlertDialog dialog = AppUtils.showDialog(builder);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            AppUtils.dismissDialog(dialog);
            new DownloadSubtitleTask(activity, item, listener).execute(subtitles.get(position));
        });
    }

    /**
     * Entry point; a null activity does nothing, so callers can pass a possibly detached one.
     */
    public static void searchSubtitles(Activity activity, DIDLItem item, OnSubtitleDownloadListener listener) {
        if (activity == null)
            return;

        String username = getUsername();

        if (username == null) {
            showLoginDialog(activity, item, listener);
            return;
        }

        new HashSearchTask(activity, item, listener).execute();
    }

    /**
     * Rows read "[Language] file name (dls: N)", with the bracketed language prefix coloured for
     * English and for the device language.
     */
    private static class SubtitleListAdapter extends MenuListAdapter<SubtitleInfo> {
        protected final List<SubtitleInfo> subtitles;
        final String language;

        protected class ViewHolder extends MenuListAdapter.ViewHolder<SubtitleInfo> {
            TextView titleView;

            public ViewHolder(View view) {
                titleView = view.findViewById(R.id.title);
                AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), titleView);
            }
        }

        public SubtitleListAdapter(Activity activity, List<SubtitleInfo> subtitles, String language) {
            super(activity);
            this.subtitles = subtitles;
            this.language = language;
        }

        @Override
        protected View createView(SubtitleInfo item, ViewGroup parent, int position) {
            View view = inflater.inflate(R.layout.opensubtitles_list_item, parent, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        protected void bindView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // lang_span_size becomes the length of the "[Language] " prefix, or stays 0 without a
            // language, in which case the spans below cover nothing; for "English" the prefix
            // "[English] " gives 10.
            StringBuilder title = new StringBuilder();
            String ISO639 = holder.item.getISO639();

            String languageStr = holder.item.getLanguage();
            int lang_span_size = 0;

            if (!StringUtils.isEmpty(languageStr)) {
                title.append(String.format("[%s] ", languageStr));
                lang_span_size = title.length();
            }

            // Locale.ROOT keeps the download count in plain ASCII digits whatever the device
            // locale.
            title.append(holder.item.getFileName()).append(" ").append(String.format(Locale.ROOT, "(dls: %d)", holder.item.getDownloadsNo()));
            // Setting the text as SPANNABLE makes getText return a Spannable, which the cast below
            // needs.
            holder.titleView.setText(title.toString(), TextView.BufferType.SPANNABLE);

            Spannable s = (Spannable) holder.titleView.getText();
            // English entries get a blue prefix.
            if ("en".equals(ISO639)) {
                int color = ContextCompat.getColor(view.getContext(), android.R.color.holo_blue_light);
                s.setSpan(new ForegroundColorSpan(color), 0, lang_span_size, 0);
            }

            // language is the device language passed in by showResultsPopup; a null ISO639 simply
            // fails the comparison.
            if (language.equals(ISO639)) {
                int color = ContextCompat.getColor(view.getContext(), android.R.color.holo_green_light);
                s.setSpan(new ForegroundColorSpan(color), 0, lang_span_size, 0);
            }
        }

        @Override
        public int getCount() {
            return subtitles.size();
        }

        @Override
        public Object getItem(int position) {
            return subtitles.get(position);
        }
    }

    /**
     * Downloads one chosen subtitle to the path from inferSubtitleFile, then notifies the listener
     * and confirms with a toast or the one-time tips dialog.
     */
    static class DownloadSubtitleTask extends AsyncTask<SubtitleInfo, Void, File> {

        app.audio.CancelToken cancelHelper;
        final Activity activity;
        final DIDLItem item;
        final OnSubtitleDownloadListener listener;
        ProgressDialog progressDialog;

        public DownloadSubtitleTask(Activity activity, DIDLItem item, OnSubtitleDownloadListener listener) {
            cancelHelper = new app.audio.CancelToken();
            this.activity = activity;
            this.item = item;
            this.listener = listener;
        }

        /**
         * Shows the tips dialog only while the preference flag is unset; its button shows message
         * s as a toast, and returning true tells the caller not to show its own toast.
         */
        private boolean showTipsDialog(String s) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance());

            if (!prefs.getBoolean("isOpensubtitlesTipsDialogShown", false)) {
                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity,
                        0, activity.getString(R.string.subtitles_tips), activity.getString(R.string.subtitles_tips_text, BubbleUpnpApp.getDownloadFolder()));
                builder.setPositiveButton(R.string.got_it, (dialog, which) ->
                        AppUtils.showLongToast(activity, s));

                AppUtils.showDialog(builder);

                // The flag is set as soon as the dialog is shown, so it appears once even if the
                // user never taps the button.
                prefs.edit().putBoolean("isOpensubtitlesTipsDialogShown", true).commit();
                return true;
            }

            return false;
        }

        @Override
        protected File doInBackground(SubtitleInfo... params) {
            // Only the first argument is used; showResultsPopup passes exactly one.
            SubtitleInfo subtitleInfo = params[0];

            LOGGER.info("downloadSubtitle: " + subtitleInfo);

            File subtitleFile = inferSubtitleFile(item);
            if (subtitleFile == null)
                return null;

            try {
                // A false result means the download failed and a toast reports it; HttpGet's
                // constructor throws IllegalArgumentException for a link that is not a valid URI,
                // reported as an internal error.
                boolean ok = DownloadUtils.downloadToFile(
                        BubbleUpnpApp.getInstance().getImageCache(),
                        new cz.msebera.android.httpclient.client.methods.HttpGet(subtitleInfo.getDownloadLink()), subtitleFile, true);

                if (ok)
                    return subtitleFile;

                BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.download_failed));;
            } catch (IllegalArgumentException e) {
                BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.internal_error));;
            }

            return null;
        }

        @Override
        protected void onPostExecute(File subtitleFile) {
            // The progress dialog is dismissed before the checks, so it closes on every outcome
            // that reaches this method.
            AppUtils.dismissDialog(progressDialog);

            // if cancelled, don't do anything
            if (isCancelled() || subtitleFile == null) {
                return;
            }

            // The listener receives the file itself; srtText is always null from this task.
            if (listener != null) {
                listener.onSubtitleDownloaded(activity, item, subtitleFile, null);
            }

            final String s = activity.getString(R.string.download_successful);
            if (!showTipsDialog(s))
                AppUtils.showLongToast(activity, s);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog waits before appearing (delay 1000), so quick downloads show
            // none; cancelling it records a reason in the cancel token and cancels the task with
            // interruption.
            DelayedProgressDialog dlgProgress = new DelayedProgressDialog(activity);
            dlgProgress.setShowDelay(1000);
            progressDialog = dlgProgress;
            progressDialog.setMessage(BubbleUpnpApp.getInstance().getString(R.string.downloading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(dialog -> {
                cancelHelper.cancelWithReason(BubbleUpnpApp.getInstance().getString(R.string.cancelled));
                cancel(true);
            });
            AppUtils.showDialogSafely(progressDialog);
        }
    }

    /**
     * Shared flow for both searches: doInBackground makes sure the client is logged in, picks the
     * search language and calls the subclass's searchSubtitleList; onPostExecute filters the
     * result and shows either the results popup or a no-match toast followed by the search dialog.
     * language starts as "all" and is replaced by the account's preferred languages when known.
     */
    abstract static class BaseSearchTask extends AsyncTask<Void, String, List<SubtitleInfo>> {
        app.audio.CancelToken cancelHelper;
        final Activity activity;
        final DIDLItem item;
        String language;
        final OnSubtitleDownloadListener listener;
        ProgressDialog progressDialog;
        Boolean exactMatch;

        public BaseSearchTask(Activity activity, DIDLItem item, OnSubtitleDownloadListener listener) {
            cancelHelper = new app.audio.CancelToken();
            language = "all";
            this.activity = activity;
            this.item = item;
            this.listener = listener;
        }

        /**
         * Logs in with the stored credentials only when the client has no session; on failure
         * login has already shown a toast and queued the login dialog. A cancel during login also
         * yields false.
         */
        private boolean checkLogin() {
            if (!openSubtitles.isLogged()) {
                if (!login(activity, item, listener, getUsername(), getPassword())) {
                    return false;
                }
            }

            return !isCancelled();
        }

        /**
         * Drops entries with no download link and non-SRT entries. With language "all",
         * device-language entries go first, then English, then the rest, each group in server
         * order; e.g. server order [fr, en, de, en] on a French device becomes [fr, en, en, de].
         * With any other language the server order is kept.
         */
        private List<SubtitleInfo> filterSubtitles(List<SubtitleInfo> foundSubtitles) {
            LOGGER.info("found subtitles: " + foundSubtitles.size());

            String langCode = Locale.getDefault().getLanguage();

            List<SubtitleInfo> goodSubtitles = new ArrayList<>();
            List<SubtitleInfo> localeSubtitles = new ArrayList<>();
            List<SubtitleInfo> enSubtitles = new ArrayList<>();

            // select srt subtitles only and put subtitles maching language code at the top
            for (SubtitleInfo s : foundSubtitles) {
                if (StringUtils.isEmpty(s.getDownloadLink())) {
                    LOGGER.warning("discarding subtitle without download link");
                    continue;
                }
                if (!s.isSrt())
                    continue;

                if (language.equals("all")) {
                    if (langCode.equals(s.getISO639()))
                        localeSubtitles.add(s);
                    else if ("en".equals(s.getISO639()))
                        enSubtitles.add(s);
                    else
                        goodSubtitles.add(s);
                } else {
                    goodSubtitles.add(s);
                }
            }

            // put locales at the top
            goodSubtitles.addAll(0, enSubtitles);
            // English is inserted at the front first and the device-language group after it, so
            // the device-language group ends on top; on an English device every English entry
            // lands in that first group.
            goodSubtitles.addAll(0, localeSubtitles);

            LOGGER.info("found subtitles (srt): " + goodSubtitles.size());
            return goodSubtitles;
        }

        /**
         * Hook for the progress dialog; HashSearchTask overrides it to add a Skip button.
         */
        protected ProgressDialog createProgressDialog() {
            DelayedProgressDialog dlgProgress = new DelayedProgressDialog(activity);
            dlgProgress.setShowDelay(1000);
            return dlgProgress;
        }

        @Override
        protected List<SubtitleInfo> doInBackground(Void... params) {
            // Without a stream URI there is nothing to hash or name, so the task returns null and
            // onPostExecute shows nothing more.
            if (item.getFirstURI() == null) {
                BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.internal_error));
                return null;
            }

            if (!checkLogin()) {
                return null;
            }

            // A non-empty preferred-languages string from the account replaces "all", which also
            // turns off the device-language and English reordering in filterSubtitles.
            UserInfo userInfo = openSubtitles.userInfoCached();
            if (userInfo != null) {
                if (!StringUtils.isEmpty(userInfo.getUserPreferedLanguages()))
                    language = userInfo.getUserPreferedLanguages();
            }

            // Any exception from the subclass search becomes a failure toast and a null result,
            // which onPostExecute treats as an error and skips.
            try {
                return searchSubtitleList();
            } catch (Exception e) {
                BubbleUpnpApp.getInstance().showToast(String.format("%s: %s", BubbleUpnpApp.getInstance().getString(R.string.failed), org.seamless.util.Exceptions.getMessage(e)));
            }
            return null;
        }

        /**
         * Term used to prefill the search dialog on no match or on Search; null here, overridden
         * by SearchTask.
         */
        protected String getSearchTerm() {
            return null;
        }

        protected abstract List<SubtitleInfo> searchSubtitleList() throws Exception;

        @Override
        protected void onPostExecute(List<SubtitleInfo> subtitles) {
            AppUtils.dismissDialog(progressDialog);

            // if cancelled, don't do anything
            if (isCancelled()) {
                return;
            }

            // user or API error
            if (subtitles == null || item == null)
                return;

            // Filtering runs here on the UI thread, after the null checks that cover errors and a
            // missing item.
            subtitles = filterSubtitles(subtitles);

            // An empty filtered list, including when every entry was discarded, sends the user to
            // the manual search with the last term prefilled.
            if (subtitles.isEmpty()) {
                AppUtils.showLongToast(activity, activity.getString(R.string.no_match_found));
                showSearchDialog(activity, getSearchTerm(), item, listener);
            } else {
                showResultsPopup(activity, subtitles, item, getSearchTerm(), exactMatch, language, listener);
            }
        }

        /**
         * Cancel goes through AppUtils.cancelDialog; the cancel listener records a reason in the
         * token and cancels the task with interruption.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(BubbleUpnpApp.getInstance().getString(R.string.getting_info));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(dialog -> {
                cancelHelper.cancelWithReason(BubbleUpnpApp.getInstance().getString(R.string.cancelled));
                cancel(true);
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, BubbleUpnpApp.getInstance().getString(R.string.cancel), (dialog, which) -> AppUtils.cancelDialog(progressDialog));

            AppUtils.showDialogSafely(progressDialog);
        }
    }

    /**
     * Searches by stream hash and size first; the hash runs on its own thread so Skip can abandon
     * it without cancelling the search. If that finds nothing, the item title is resolved through
     * Trakt to an IMDb id and searched again.
     */
    static class HashSearchTask extends BaseSearchTask {
        Future<URIHashCalculator.HashResult> hashFuture;

        public HashSearchTask(Activity activity, DIDLItem item, OnSubtitleDownloadListener listener) {
            super(activity, item, listener);
        }

        @Override
        protected ProgressDialog createProgressDialog() {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            // Plain, non-delayed dialog so the Skip button exists from the start; onPreExecute
            // replaces its click handler so pressing it does not close the dialog.
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.skip), (DialogInterface.OnClickListener) null);
            return progressDialog;
        }

        @Override
        protected List<SubtitleInfo> searchSubtitleList() throws org.apache.xmlrpc.XmlRpcException, IOException, URISyntaxException {
            URIHashCalculator.HashResult hr = null;

            LOGGER.info(String.format("searching %s subtitles using hash", language));

            publishProgress(activity.getString(R.string.identifying_video));
            // A new single-thread executor per search computes the hash from the item's first URI;
            // the background thread then blocks on the future.
            hashFuture = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("CalculateHash")).submit(
                    new Callable<URIHashCalculator.HashResult>() {
                        @Override
                        public URIHashCalculator.HashResult call() throws Exception {
                            return openSubtitles.calculateHash(BubbleUpnpApp.getInstance().getImageCache(), new URI(item.getFirstURI()));
                        }
                    }
            );

            try {
                // Skip cancels the future, raising CancellationException here; that and a hashing
                // failure are swallowed, leaving hr null so the hash search is skipped and the
                // IMDb fallback runs.
                hr = hashFuture.get();
            } catch (CancellationException | ExecutionException | InterruptedException ignored) {}

            // This checks the task, not the future: only a cancel of the whole search stops here.
            if (isCancelled())
                return null;

            // Hashing is over, so Skip is disabled; the UI thread must touch the button.
            activity.runOnUiThread(() -> progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false));

            publishProgress(activity.getString(R.string.fetching_subtitle_list));

            List<SubtitleInfo> subtitles = null;

            if (hr != null) {
                // The stream size is sent as a decimal string alongside the hash.
                subtitles = openSubtitles.searchSubtitles(language, hr.hash, String.valueOf(hr.streamSize));
                if (isCancelled())
                    return null;
            }

            if (subtitles == null)
                subtitles = new ArrayList<>();

            // Also covers a skipped or failed hash, since subtitles was replaced by an empty list
            // above.
            if (subtitles.isEmpty()) {
                try {
                    LOGGER.info("invoking guessIt...");

                    // The task's cancel token is passed so cancelling the progress dialog also
                    // reaches the Trakt lookup.
                    BaseEntity baseEntity = BubbleUpnpApp.getInstance().getTraktUtils().getVideoTraktInfo(this.item.getTitle(), false, false, cancelHelper);
                    String imdbId = null;
                    if (baseEntity instanceof Movie) {
                        imdbId = ((Movie) baseEntity).ids.imdb;
                    } else if (baseEntity instanceof Episode) {
                        imdbId = ((Episode) baseEntity).ids.imdb;
                    }

                    if (imdbId != null && !isCancelled()) {
                        // The search takes the numeric part of the id, so "tt1234567" becomes
                        // "1234567".
                        if (imdbId.startsWith("tt")) {
                            imdbId = imdbId.substring(2);
                        }
                        LOGGER.info("searching subtitles using imdb id: " + imdbId);
                        subtitles = openSubtitles.searchSubtitles(language, imdbId);
                    }
                } catch (TraktUtils.VideoTraktInfoException ignored) {
                }
            }

            return subtitles;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Both progress strings come from publishProgress calls in searchSubtitleList;
            // SearchTask publishes none.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before the background thread has submitted the hash job, hashFuture is null and a
            // Skip press is ignored.
            progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (hashFuture == null)
                    return;

                LOGGER.info("skipping calculateHash...");

                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);

                hashFuture.cancel(true);
            });
        }
    }

    /**
     * Runs login off the UI thread with the typed credentials; only on success are they saved and
     * searchSubtitles restarted, which now finds a username and starts HashSearchTask. On failure
     * login itself re-opens the login dialog.
     */
    static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        final Activity activity;
        final DIDLItem item;
        final OnSubtitleDownloadListener listener;
        final String password;
        ProgressDialog progressDialog;
        final String username;

        public LoginTask(Activity activity, DIDLItem item, String username, String password, OnSubtitleDownloadListener listener) {
            this.activity = activity;
            this.item = item;
            this.username = username;
            this.password = password;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return login(activity, item, listener, username, password);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            AppUtils.dismissDialog(progressDialog);

            // if cancelled, don't do anything
            if (isCancelled() || !ok)
                return;

            // Credentials are stored only after the server accepted them.
            saveCredentials(username, password);

            searchSubtitles(activity, item, listener);
        }

        @Override
        protected void onPreExecute() {
            DelayedProgressDialog dlgProgress = new DelayedProgressDialog(activity);
            dlgProgress.setShowDelay(1000);
            progressDialog = dlgProgress;
            progressDialog.setMessage(BubbleUpnpApp.getInstance().getString(R.string.login_to_opensubtitles));
            progressDialog.setIndeterminate(false);
            AppUtils.showDialogSafely(progressDialog);
        }
    }

    /**
     * Manual search by term, season and episode; season and episode are sent as typed and may be
     * empty strings.
     */
    static class SearchTask extends BaseSearchTask {
        final String episode;
        final String searchTerm;
        final String season;

        public SearchTask(Activity activity, DIDLItem item, String searchTerm, String season, String episode, OnSubtitleDownloadListener listener) {
            super(activity, item, listener);
            this.searchTerm = searchTerm;
            this.season = season;
            this.episode = episode;
        }

        @Override
        protected String getSearchTerm() {
            return searchTerm;
        }

        @Override
        protected List<SubtitleInfo> searchSubtitleList() throws org.apache.xmlrpc.XmlRpcException {
            LOGGER.info(String.format("searching %s subtitles: search term: %s, season: %s, episode: %s", language, searchTerm, season, episode));
            return openSubtitles.searchSubtitles(language, searchTerm, season, episode);
        }
    }

    /**
     * Logs out an existing session first so the new credentials always start a fresh one; the
     * login language is the device language, or "en" when that is empty. Account info is requested
     * only for a non-empty username. Returns true on success; an XmlRpcException or
     * IllegalStateException gives a toast, a queued login dialog and false, while other exceptions
     * propagate.
     */
    static boolean login(final Activity activity, final DIDLItem item, final OnSubtitleDownloadListener listener,
                         String username, String password) {
        try {
            if (openSubtitles.isLogged())
                openSubtitles.logout();

            String langCode = Locale.getDefault().getLanguage();
            if (StringUtils.isEmpty(langCode))
                langCode = "en";
            openSubtitles.login(username, password, langCode, "BubbleUPnP v2");
            LOGGER.info("opensubtitles: logged as: " + username);

            if (!StringUtils.isEmpty(username)) {
                UserInfo userInfo = openSubtitles.userInfo();
                if (userInfo == null) {
                    LOGGER.warning("opensubtitles: no user info");
                } else {
                    LOGGER.info(String.format("opensubtitles: user id=%s, nickname=%s, pref=%s",
                        userInfo.getIdUser(), userInfo.getUserNickName(), userInfo.getUserPreferedLanguages()));
                }
            }

            return true;
        } catch (org.apache.xmlrpc.XmlRpcException | IllegalStateException e) {
            LOGGER.warning(Log.getStackTraceString(e));
            BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.opensubtitles_login_failed, org.seamless.util.Exceptions.getMessage(org.seamless.util.Exceptions.unwrap(e))));
            // login runs on AsyncTask background threads, so the dialog is posted to the main
            // looper instead of shown directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog(activity, item, listener);
                }
            });
        }

        return false;
    }
}

package com.evvera.android.bubbleupnp.chromecast;

import android.content.Context;
import app.audio.HttpUtils;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.utils.SafeRunnable;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.googlecast.GoogleCastUtils;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlaylistEditor;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.real1.bebin2tv.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.album.PlayQueue;
import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.StopWatch;
import app.audio.ThreadExecutor;
import app.upnp.dlna.action.UpnpAction.InterruptedActionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntity;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import org.common.http.QueryParams;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.ErrorCode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastRenderer extends AbstractRenderer implements PlaylistEditor, Player, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RemoteMediaPlayer.OnStatusUpdatedListener, RemoteMediaPlayer.OnMetadataUpdatedListener
{
    /**
     * Sends commands to the receiver app on the custom namespace and handles its replies; every
     * outgoing message is a JSON object whose "command" key holds the message type and whose other
     * keys come from sendCommand's key/value varargs, while incoming messages carry their type
     * under a "type" key.
     */
    class MessageReceiver implements Cast.MessageReceivedCallback
    {
        private static final String SET_VIDEO_ROTATION = "SET_VIDEO_ROTATION";
        private static final String LOAD_SUBTITLE = "LOAD_SUBTITLE";
        private static final String SET_SUBTITLE_COLOR = "SET_SUBTITLE_COLOR";
        private static final String SET_SUBTITLE_FONT_INDEX = "SET_SUBTITLE_FONT_INDEX";
        private static final String SET_SUBTITLE_SIZE = "SET_SUBTITLE_SIZE";
        private static final String SET_SUBTITLE_POSY = "SET_SUBTITLE_POSY";
        private static final String SET_SUBTITLE_BOLD = "SET_SUBTITLE_BOLD";
        private static final String SET_SUBTITLE_BACKGROUND_OPACITY = "SET_SUBTITLE_BACKGROUND_OPACITY";
        /**
         * This message is sent once a second by the time update task, so it is kept out of the
         * info log both when it is sent and when its reply arrives.
         */
        private static final String REQUEST_ELAPSED_TIME = "REQUEST_ELAPSED_TIME";
        private static final String REQUEST_STATUS = "REQUEST_STATUS";

        /**
         * Copies the receiver's reported subtitle state into the renderer fields, falling back to
         * the class defaults for keys that are absent, then writes the style values to the
         * per-device preferences so that a later fresh launch can push them again. The colour
         * falls back to the default colour read just before it rather than to the constant, so the
         * receiver's own default wins.
         */
        private void onStatus(JSONObject jsonObject) throws JSONException {
            _subtitleDefaultColor = jsonObject.optString("subtitleDefaultColor", SUBTITLE_DEFAULT_COLOR);

           // subtitleIndex is required: when the key is missing, getInt throws JSONException,
           // onMessageReceived logs it, and every field assigned after the default colour keeps
           // its old value.
           _subtitleIndex = jsonObject.getInt("subtitleIndex");

            _subtitleSize = jsonObject.optInt("subtitleSize", SUBTITLE_SIZE_DEFAULT);
            _subtitlePosY = jsonObject.optInt("subtitlePosY", SUBTITLE_POSY_DEFAULT);
            _subtitleFontIndex = jsonObject.optInt("subtitleFontIndex", SUBTITLE_DEFAULT_FONT_INDEX);
            _subtitleColor = jsonObject.optString("subtitleColor", _subtitleDefaultColor);
            _subtitleBold = jsonObject.optBoolean("subtitleBold", SUBTITLE_DEFAULT_BOLD);
            _subtitleBackgroundOpacity = jsonObject.optDouble("subtitleBackgroundOpacity", SUBTITLE_DEFAULT_BACKGROUND_OPACITY);

            // The font list is replaced, not merged; a status without subtitleFontNames leaves it
            // empty, and setSubtitleFontIndex then ignores every index.
            _subtitleFontNames.clear();
            JSONArray subtitleFontNames = jsonObject.optJSONArray("subtitleFontNames");
            if(subtitleFontNames != null) {
                for (int i = 0; i < subtitleFontNames.length(); i++) {
                    _subtitleFontNames.add(subtitleFontNames.getString(i));
                }
            }

            // These keys are the same ones the constructor reads; commit writes synchronously
            // before returning.
            SharedPreferences.Editor editor = _preferences.edit();
            editor.putInt("subtitleSize", _subtitleSize);
            editor.putInt("subtitlePosY", _subtitlePosY);
            editor.putInt("subtitleFontIndex", _subtitleFontIndex);
            editor.putString("subtitleColor", _subtitleColor);
            editor.putBoolean("subtitleBold", _subtitleBold);
            editor.putFloat("subtitleBackgroundOpacity", (float) _subtitleBackgroundOpacity);
            editor.commit();
        }
        /**
         * Builds the JSON message and sends it on NAMESPACE. args must alternate a String key and
         * its value, e.g. ("index", 2) with SET_SUBTITLE_FONT_INDEX yields
         * {"command":"SET_SUBTITLE_FONT_INDEX","index":2}. Any exception while building or
         * sending, including an odd number of args reaching past the end of the array, is caught
         * here and only logged, so nothing is thrown to the caller.
         */
        private void sendCommand(GoogleApiClient apiClient, String type, Object... args) throws IllegalStateException {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("command", type);
                // args are key/value pairs
                for (int i = 0; i < args.length; i += 2) {
                    jsonObject.put((String) args[i], args[i + 1]);
                }
                if(!type.equals(REQUEST_ELAPSED_TIME)) {
                    log.info("send command: " + jsonObject.toString());
                }
                Cast.CastApi.sendMessage(apiClient, getNameSpace(), jsonObject.toString());
            }
            catch (Exception e) {
                log.warning("Cannot send command: " + e);
            }
        }

        public String getNameSpace() {
            return NAMESPACE;
        }

        /**
         * Passes the subtitle file name (empty when no subtitle is selected), its list index, the
         * position at which the stream starts and the subtitle's timing offset in seconds.
         */
        public void loadSubtitle(String url, int index, int seekPosSec, double offsetSec) throws IllegalStateException {
            sendCommand(_apiClient, LOAD_SUBTITLE, "filename", url, "index", index, "seekPosSec", seekPosSec, "offsetSec", offsetSec);
        }

        /**
         * Dispatches on the "type" key: a status reply refreshes the subtitle settings, an
         * elapsed-time reply feeds updateTime, and any other type is logged. Malformed JSON or a
         * missing key is logged and the message is dropped.
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            try {
                JSONObject jsonObject =  new JSONObject(message);
                String command = jsonObject.getString("type");

                if(!REQUEST_ELAPSED_TIME.equals(command)) {
                    log.info("onMessageReceived: " + message);
                }

                if(REQUEST_STATUS.equals(command)) {
                    onStatus(jsonObject);
                }
                else
                if(REQUEST_ELAPSED_TIME.equals(command)) {
                    // Elapsed time arrives as fractional seconds; updateTime adds _seekPosSec
                    // because a stream restarted at a server-side seek position counts from zero.
                    double elapsedTimeSec = jsonObject.getDouble("elapsedTimeSec");
                    updateTime(elapsedTimeSec);
                }
                else{
                    log.warning("unknown message");
                }
            } catch (JSONException e) {
                log.warning("error processing message: " + e);
            }
        }

        public void requestElapsedTime() throws IllegalStateException {
            sendCommand(_apiClient, REQUEST_ELAPSED_TIME);
        }

        public void requestStatus(GoogleApiClient apiClient) throws IllegalStateException {
            sendCommand(apiClient, REQUEST_STATUS);
        }

        public void setSubtitleBackgroundOpacity(double opacity) {
            sendCommand(_apiClient, SET_SUBTITLE_BACKGROUND_OPACITY, "opacity", opacity);
        }

        public void setSubtitleBold(boolean isBold) {
            sendCommand(_apiClient, SET_SUBTITLE_BOLD, "isBold", isBold);
        }

        public void setSubtitleColor(String color) {
            sendCommand(_apiClient, SET_SUBTITLE_COLOR, "color", color);
        }

        public void setSubtitleFontIndex(int fontIndex) {
            sendCommand(_apiClient, SET_SUBTITLE_FONT_INDEX, "index", fontIndex);
        }

        public void setSubtitlePosY(int posY) {
            sendCommand(_apiClient, SET_SUBTITLE_POSY, "posY", posY);
        }

        public void setSubtitleSize(int size) {
            sendCommand(_apiClient, SET_SUBTITLE_SIZE, "size", size);
        }

        public void setVideoRotation(int rotation, double scale) {
            sendCommand(_apiClient, SET_VIDEO_ROTATION, "rotation", rotation, "scale", scale);
        }

        /**
         * The receiver app must listen on this same namespace; onApplicationLaunched registers
         * this receiver for it after the media channel.
         */
        private static final String NAMESPACE = "urn:x-cast:com.evvera.android.bubbleupnp";
    }

    /**
     * Adapts one probed stream description to the MediaTrack interface of the track lists;
     * ExtractVideoInfoRunnable creates one per stream when a file has more than one audio or more
     * than one video stream.
     */
    public static class FFProbeAVTrack implements PlayerListener.MediaTrack {
        public FFProbeAVTrack(StreamInfo2 stream) {
            _stream = stream;
        }

        @Override
        public float getAvgFramerate() {
            return _stream.frameRate;
        }

        @Override
        public int getBitsPerSample() {
            return _stream.getBitDepth();
        }

        @Override
        public String getChannelLayout() {
            return _stream.channelLayout;
        }

        @Override
        public String getCodecName() {
            return _stream.codecName;
        }

        @Override
        public String getLanguage() {
            return _stream.language;
        }

        /**
         * Returns e.g. "1920x1080" only when both dimensions are positive; a stream with zero
         * width or height yields null. Locale.ROOT keeps the digits ASCII.
         */
        @Override
        public String getResolutionString() {
            if (_stream.width > 0 && _stream.height > 0) {
                return String.format(Locale.ROOT, "%dx%d", _stream.width, _stream.height);
            }

            return null;
        }

        @Override
        public int getSamplerate() {
            return _stream.sampleRate;
        }

        @Override
        public String getTitle() {
            return _stream.title;
        }

        @Override
        public int getVariantBitrate() {
            return _stream.variantBitrate;
        }

        public boolean isSubtitle() {
            return _stream.isSubtitle();
        }

        @Override
        public boolean isAudio() {
            return _stream.isAudio();
        }

        /**
         * Probed streams never report forced, so only a ChromecastSubtitle can be picked as a
         * forced default.
         */
        @Override
        public boolean isForced() {
            return false;
        }

        @Override
        public boolean isVideo() {
            return _stream.isVideo();
        }

        protected final StreamInfo2 _stream;
    }

    /**
     * Holds one subtitle track: either freshly fetched SRT bytes re-encoded to UTF-8 and ready for
     * upload, or a cached entry rebuilt from JSON that carries only the uploaded file name. toJSON
     * and the JSON constructor share the keys title, language, filename, forced and offsetSec,
     * which is how entries round-trip through the per-item meta file.
     */
    public static class ChromecastSubtitle implements PlayerListener.MediaTrack {
        /**
         * The file name is the MD5 of the raw bytes plus ".vtt", so two identical subtitle files
         * map to the same uploaded name.
         */
        public ChromecastSubtitle(String title, String language, boolean isForced, byte[] srtData) throws IOException {
            try {
                // Recompiles the cue pattern into the shared static field on every construction.
                // Groups 2 to 5 hold the start hours, minutes, seconds and milliseconds, 6 to 9
                // the end time, 10 an optional X1 position tail, and 11 the cue text up to the
                // first blank line; convertSRTtoVTT reads them by number. Start hours may have one
                // or two digits, end hours need exactly two.
                subtitlePattern = Pattern.compile("(\\d+)[ \\t]*\\n" // Line number
                        + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)[ \\t]*-->[ \\t]*" // Start time
                        + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)[ \\t]*" + "(X1:\\d.*?)??\\n" // End time, X1 coordinate
                        + "((.|\\n)*?)\\n\\n" // Text
                );
            }
            catch (PatternSyntaxException e) {
                log.warning("convertSRTtoVTT: failed to compile pattern: " + e);
            }

            _title = title;
            _language = language;
            _filename = String.format("%s.vtt", CommonUtils.md5OfStream(new ByteArrayInputStream(srtData)));
            _isForced = isForced;

            // ICU's CharsetDetector guesses the encoding from the bytes alone; when it returns no
            // match the text is read as UTF-8.
            CharsetDetector detector = new CharsetDetector();
            detector.setText(srtData);
            CharsetMatch match = detector.detect();


            String charsetName = null;

            if(match == null) {
                log.info(String.format(Locale.US, "subtitle: no charset detected"));
            }
            else {
                log.info(String.format(Locale.US, "subtitle: encoding: %s, language: %s, confidence: %d", match.getName(), match.getLanguage(), match.getConfidence()));
                charsetName = match.getName();
            }

            if(charsetName == null) {
                charsetName = "UTF-8";
            }

            // A detected charset name the platform does not support throws
            // UnsupportedEncodingException, an IOException, out of the constructor;
            // extractSubtitleSRT's caller then treats the fetch as failed.
            String srtDataAsString = new String(srtData, charsetName);
            srtDataAsString = StringUtils.replace(srtDataAsString, " \r\n", "\r\n"); // drop spaces before line breaks
            _srtDataUTF8 = srtDataAsString.getBytes("UTF-8");
        }
        /**
         * Rebuilds a cached entry without SRT data; upload is only called in
         * ExtractVideoInfoRunnable for freshly fetched subtitles, so these entries are used only
         * through their file name. A missing title or filename becomes a RuntimeException, which
         * the extraction task catches and which ends that task.
         */
        public ChromecastSubtitle(JSONObject jsonObject) throws RuntimeException {
            try {
                subtitlePattern = Pattern.compile("(\\d+)[ \\t]*\\n" // Line number
                        + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)[ \\t]*-->[ \\t]*" // Start time
                        + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)[ \\t]*" + "(X1:\\d.*?)??\\n" // End time, X1 coordinate
                        + "((.|\\n)*?)\\n\\n" // Text
                );
            }
            catch (PatternSyntaxException e) {
                log.warning("convertSRTtoVTT: failed to compile pattern: " + e);
            }

            try {
                _title = jsonObject.getString("title");
                _language = jsonObject.optString("language", null);
                _filename = jsonObject.getString("filename");
                _srtDataUTF8 = null;
                _isForced = jsonObject.optBoolean("forced", false);
                _offsetSec = jsonObject.optDouble("offsetSec", 0);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * Rewrites each matched SRT cue as a WebVTT cue: the comma before the milliseconds becomes
         * a dot, cues are renumbered from 1, and any X1 position tail is dropped. E.g.
         * "1\n00:00:01,500 --> 00:00:03,000\nHi\n\n" becomes "WEBVTT\n\n1\n00:00:01.500 -->
         * 00:00:03.000\nHi\n\n". Text the pattern skips between matches is not carried over; zero
         * matches shows a toast and throws IOException.
         */
        private static byte[] convertSRTtoVTT(byte[] srtData) throws IOException {
            // The field is null only when compiling the pattern failed in a constructor.
            if (subtitlePattern == null) {
                String error = String.format("%s: no Pattern", BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_convert_subtitle));
                BubbleUPnPBaseApplication.getInstance2().showToast(error);
                throw new IOException(error);
            }

            long t = SystemClock.uptimeMillis();
            try {
                log.info("converting srt subtitle to vtt");
                // CRLF becomes LF first, because the pattern matches only \n line ends, and a blank
                // line closes the last cue, whose text the pattern ends at one.
                String srt = StringUtils.replace(new String(srtData, "UTF-8"), "\r\n", "\n") + "\n\n";
                StringBuilder vtt = new StringBuilder(srt.length());
                vtt.append("WEBVTT\n\n");
                Matcher matcher = subtitlePattern.matcher(srt);
                // Starts at 1 and grows by one per cue, so after the loop it is the cue count plus
                // one and a value of 1 means nothing matched.
                int cueNumber = 1;
                while (matcher.find()) {
                    vtt.append(cueNumber);
                    vtt.append("\n");
                    vtt.append(matcher.group(2));
                    vtt.append(":");
                    vtt.append(matcher.group(3));
                    vtt.append(":");
                    vtt.append(matcher.group(4));
                    vtt.append(".");
                    vtt.append(matcher.group(5));
                    vtt.append(" --> ");
                    vtt.append(matcher.group(6));
                    vtt.append(":");
                    vtt.append(matcher.group(7));
                    vtt.append(":");
                    vtt.append(matcher.group(8));
                    vtt.append(".");
                    vtt.append(matcher.group(9));
                    vtt.append("\n");
                    vtt.append(matcher.group(11));
                    vtt.append("\n\n");
                    cueNumber++;
                }

                if (cueNumber == 1) {
                    log.warning("failed to parse: " + srt);
                    String error = BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_convert_subtitle);
                    BubbleUPnPBaseApplication.getInstance2().showToast(error);
                    throw new IOException(error);
                }

                return vtt.toString().getBytes("UTF-8");
            } finally {
                log.info(String.format(Locale.US, "converting srt subtitle took: %d ms", SystemClock.uptimeMillis() - t));
            }
        }

        /**
         * Subtitles have no stream properties, so the numeric getters here return -1 and the
         * string getters return null.
         */
        @Override
        public float getAvgFramerate() {
            return -1;
        }

        @Override
        public int getBitsPerSample() {
            return -1;
        }

        @Override
        public String getChannelLayout() {
            return null;
        }

        @Override
        public String getCodecName() {
            return null;
        }

        /**
         * The .vtt name that upload stores the file under; loadSubtitle sends only this name to
         * the receiver.
         */
        public String getFilename() {
            return _filename;
        }

        @Override
        public String getLanguage() {
            return _language;
        }

        /**
         * Timing offset in seconds, sent with every subtitle load and persisted through toJSON.
         */
        public double getOffsetSec() {
            return _offsetSec;
        }

        @Override
        public String getResolutionString() {
            return null;
        }

        public byte[] getSRTDataUTF8() {
            return _srtDataUTF8;
        }

        @Override
        public int getSamplerate() {
            return -1;
        }

        @Override
        public String getTitle() {
            return _title;
        }

        @Override
        public int getVariantBitrate() {
            return -1;
        }

        public boolean isSubtitle() {
            return true;
        }

        @Override
        public boolean isAudio() {
            return false;
        }

        @Override
        public boolean isForced() {
            return _isForced;
        }

        @Override
        public boolean isVideo() {
            return false;
        }

        /**
         * Only changes the in-memory value; setSubtitleOffsetSec reloads the subtitle on the
         * receiver and saveSubtitles writes it to the meta file.
         */
        public void setOffsetSec(double offsetSec) {
            _offsetSec = offsetSec;
        }

        /**
         * language is omitted when null, which the JSON constructor's optString default of null
         * turns back into null.
         */
        public JSONObject toJSON() throws RuntimeException {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", _title);
                if (_language != null) {
                    jsonObject.put("language", _language);
                }
                jsonObject.put("filename", _filename);
                jsonObject.put("forced", _isForced);
                jsonObject.put("offsetSec", _offsetSec);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return jsonObject;
        }

        /**
         * Converts the UTF-8 SRT to WebVTT, posts it as a multipart part named after the file to
         * the subtitleupload endpoint, and returns the host plus "/subtitles/" plus the file name.
         * The host is the cast.subtitle.host system property when set, otherwise
         * SUBTITLE_LINK_PREFIX. A conversion or upload failure is rethrown after a toast, and
         * ExtractVideoInfoRunnable then skips writing the meta file.
         */
        public String upload() throws IOException {
            String filename = _filename;
            byte[] vttData = convertSRTtoVTT(_srtDataUTF8);

            StopWatch stopWatch = new StopWatch();
            HttpClient httpClient = BubbleUPnPBaseApplication.getInstance2().getImageCache();
            try {
                String host = System.getProperty("cast.subtitle.host", SUBTITLE_LINK_PREFIX);
                String url = String.format("%s/subtitleupload?filename=%s", host, filename);
                HttpPost httpRequest = new HttpPost(url);
                // 10000 ms goes to HttpUtils.setTimeout; the socket read timeout is then set
                // separately to 30 s.
                HttpUtils.setTimeout(httpRequest, 10000);
                HttpConnectionParams.setSoTimeout(httpRequest.getParams(), 30000);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart(filename, new ByteArrayBody(vttData, "application/octet-stream", filename));
                httpRequest.setEntity(entity);
                log.info("uploading subtitle as " + filename);
                // BasicResponseHandler throws HttpResponseException, an IOException, for a status
                // of 300 or above, so an error reply reaches the catch below like a network
                // failure.
                httpClient.execute(httpRequest, new BasicResponseHandler());
                return String.format(Locale.ROOT, "%s/subtitles/%s", host, filename);
            } catch (IOException e) {
                Context context = BubbleUPnPBaseApplication.getInstance2();
                BubbleUPnPBaseApplication.getInstance2().showToast(context.getString(R.string.failed_to_upload_subtitle));
                log.warning("failed to upload subtitle: " + e);
                throw e;
            } finally {
                stopWatch.logElapsed("uploading subtitle");
            }
        }

        /**
         * Shared by all instances and reassigned by each constructor; the static convertSRTtoVTT
         * reads it.
         */
        static Pattern subtitlePattern;

        protected static final String nl = "\\n";
        protected static final String sp = "[ \\t]*";

        double _offsetSec = 0;

        final String _title;
        final String _language;
        final String _filename;
        final boolean _isForced;
        /**
         * null for entries rebuilt from JSON.
         */
        final byte[] _srtDataUTF8;
    }

    /**
     * Raised when launching or joining the receiver app fails or its channels cannot be
     * registered; on the play path throwActionException turns it into an ActionException, while
     * joinOrLaunchApp only logs it.
     */
    private static class ApplicationLaunchException extends Exception {
        public ApplicationLaunchException(String message) {
            super(message);
        }

        public ApplicationLaunchException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Subtitle style defaults, used when neither the preferences nor a status reply supply a
     * value. Size moves in SUBTITLE_SIZE_INCREMENT steps within SUBTITLE_SIZE_MIN to
     * SUBTITLE_SIZE_MAX and the vertical position within SUBTITLE_POSY_MIN to SUBTITLE_POSY_MAX;
     * changeSubtitleSize and changeSubtitlePosY enforce those bounds.
     */
    private static final double SUBTITLE_DEFAULT_BACKGROUND_OPACITY = 1.;
    private static final boolean SUBTITLE_DEFAULT_BOLD = false;
    private static final String SUBTITLE_DEFAULT_COLOR = "#FAFAD2";
    private static final int SUBTITLE_SIZE_DEFAULT = 110;
    private static final int SUBTITLE_SIZE_MIN = 70;
    private static final int SUBTITLE_SIZE_MAX = 400;
    private static final int SUBTITLE_SIZE_INCREMENT = 10;
    private static final int SUBTITLE_POSY_MAX = 100;
    private static final int SUBTITLE_POSY_MIN = 0;
    private static final int SUBTITLE_POSY_DEFAULT = 95;

    private static final int SUBTITLE_DEFAULT_FONT_INDEX = 0;

    /**
     * Marks the queue stopped and reports time 0 of the given duration; detachMediaChannel posts
     * this to the handler so the state change runs on the handler's thread.
     */
    private void stopAtPosition(long durationSec) {
        _playlist.setState(TransportState2.Stopped);
        onTimeChange(0, durationSec);
    }

    /**
     * An IllegalStateException from the remote player is dropped by throwActionException, so a
     * pause during a lost connection returns without error.
     */
    private void doPause() throws Exception {
        checkActionPossible();
        try {
            _remoteMediaPlayer.pause(_apiClient);
        } catch (IllegalStateException e) {
            throwActionException(e);
        }
    }

    /**
     * Launches the receiver app when no media player exists yet, then either resumes or loads. A
     * play that was not triggered by the user while the queue is paused only resumes the remote
     * player, keeping its position. Otherwise per-item state is reset, the receiver's subtitle is
     * cleared, and the item is loaded with autoplay.
     */
    private void doPlay(boolean isUserTrigerred, DIDLItem playItem, String playURL) throws Exception {

        try {
            launchAppIfNeededBlocking();

            if(!isUserTrigerred) {
                Player player = _playbackControls;
                if (player.getPlaylist().getState() == TransportState2.Paused) {
                    _remoteMediaPlayer.play(_apiClient);
                    return;
                }
            }

            // reset sets _subtitleIndex to -1, so the loadSubtitle(0) that follows sends an empty
            // file name and the previous item's subtitle is removed on the receiver.
            reset();

            loadSubtitle(0);

            // Here the content id equals playURL; reloadTranscode is the caller that passes a
            // different content id.
            MediaInfo mediaInfo = buildMediaInfo(playItem, playURL, playURL);

            setVideoRotation(playItem, playURL);

            log.info(String.format(Locale.US, "playItem: loading: %s", playURL));
            // The status and metadata callbacks fired by this load are skipped until
            // runIgnoreStatusUpdatedBlock finishes and requests a fresh status, after which
            // onMetadataUpdated picks up the new item.
            _remoteMediaPlayer.load(_apiClient, mediaInfo, true);

        } catch (IllegalStateException | ApplicationLaunchException | ResourceNotFoundException e) {
            throwActionException(e);
        }
    }

    /**
     * Downloads the SRT at subsURL with a 10000 ms timeout and wraps the bytes as an untitled,
     * non-forced subtitle. An invalid URI surfaces from HttpGet as IllegalArgumentException and is
     * rethrown as IOException, so the caller's single catch covers it. The request is aborted in
     * finally, which releases its connection whether or not the body was read.
     */
    private ChromecastSubtitle extractSubtitleSRT(String subsURL) throws IOException {

        HttpGet httpRequest = null;

        try {
            log.info("fetching subtitle from " + subsURL);

            httpRequest = new HttpGet(subsURL);
            HttpUtils.setTimeout(httpRequest, 10000);
            long t = SystemClock.uptimeMillis();
            try {
                return new ChromecastSubtitle("Untitled", null, false, BubbleUPnPBaseApplication.getInstance2().getImageCache().execute(httpRequest, new HttpUtils.ByteArrayHandler()));
            } finally {
                log.info(String.format(Locale.US, "fetching subtitle took: %d ms", SystemClock.uptimeMillis() - t));
            }
        } catch (IllegalArgumentException e) {
            {
                log.info("invalid URI: " + e);
                throw new IOException(e);
            }
        } finally {
            if (httpRequest != null) {
                httpRequest.abort();
            }
        }
    }

    /**
     * Asks the device, through GoogleCastUtils.fetchConfig, whether it is connected by Ethernet,
     * on a background thread so the constructor does not wait; nothing happens without an IP
     * address, and a null config leaves _isEthernetConnected false.
     */
    private void fetchNetworkConnectionType() {
        if(_ipAddress == null) {
            return;
        }

        NamedThreadFactory threadFactory = new NamedThreadFactory("ChromecastRenderer-FetchNetworkConnectionType");
        ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleCastUtils.Config config = GoogleCastUtils.fetchConfig(_ipAddress);
                if(config != null) {
                    _isEthernetConnected = config.ethernet_connected;
                    log.info(String.format("%s: ethernet connected: %s", getDisplayName(), _isEthernetConnected));
                }
            }
        });
    }

    /**
     * Reloads the current transcoded stream with the selected audio and video track indices
     * appended to the URL. When the server decodes through ffmpeg PCM the seek is done
     * server-side: e.g. a seek to 600 appends seekPosSec=600&accurateSeek=true, tells the subtitle
     * the stream starts at 600 and loads the player at 0; onMetadataUpdated later reads 600 back
     * into _seekPosSec so reported time becomes elapsed plus 600. Otherwise the player itself
     * seeks to seekPosSec.
     */
    private void reloadTranscode(int seekPosSec) throws Exception {

        // All three are needed: the URL and item to rebuild the load request, and the player to
        // send it.
        if(_playURL == null || _playItem == null || _remoteMediaPlayer == null) {
            throw new IllegalStateException("cannot restart playback: null play url or item");
        }

        if(!BubbleUPnPServer.isTranscodeUrl(_playURL)) {
            throw new IllegalStateException("cannot restart playback: not a transcode url");
        }

        // Indices of -1, meaning no track chosen, are appended as they are, e.g.
        // "&audioTrackPos=-1&videoTrackPos=-1".
        String playURL = String.format(Locale.US, "%s&audioTrackPos=%d&videoTrackPos=%d", _playURL, _audioTrackIndex, _videoTrackIndex);
        if (BubbleUPnPServer.isFfmpegPcmDecodeUrl(BubbleUPnPBaseApplication.getInstance2().getImageCache(), playURL)) {
            // the server seeks: the player starts at 0 and the subtitle at the seek position
            playURL = String.format(Locale.US, "%s&seekPosSec=%d&accurateSeek=true", playURL, seekPosSec);

            loadSubtitle(seekPosSec);
            seekPosSec = 0;
        }
        else {
            loadSubtitle(0);
        }

        // The original _playURL is used to find the DIDL resource while the extended URL becomes
        // the content id; onMetadataUpdated accordingly takes the play URL from custom data and
        // the query parameters from the content id.
        MediaInfo mediaInfo = buildMediaInfo(_playItem, _playURL, playURL);
        log.info(String.format(Locale.US, "reloading: %s", playURL));
        _remoteMediaPlayer.load(_apiClient, mediaInfo, true,  seekPosSec);
    }

    /**
     * The per-item subtitle meta file lives in the ccsubs directory and is named by the MD5 of the
     * item id, the same naming addSRTSubtitle and ExtractVideoInfoRunnable use. Returns null when
     * no item is playing, the directory is unavailable or hashing fails.
     */
    private File getSubtitleMetaFile() {
        if (_playItem == null) {
            return null;
        }

        String ccsubsDir = BubbleUPnPBaseApplication.getCcsubsDir();
        if (ccsubsDir == null) {
            log.warning("subtitle cache dir not available");
            return null;
        }

        try {
            return new File(ccsubsDir, CommonUtils.md5OfUtf8(_playItem.getId()));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Seeks the current item and returns quietly when there is none. Whether the stream is a
     * server-side decode is worked out once per item, with reset clearing the cached Boolean.
     * Transcoded video is reloaded at the new position; anything else gets a remote seek in
     * milliseconds, e.g. 90 becomes 90000.
     */
    private void doSeek(long relTimeSec) throws Exception {
        if(_playItem == null) {
            return;
        }

        checkActionPossible();

        try {
            if (_isEffectiveVideoTranscode == null) {
                // Setting false first means that when the check below throws, it is not retried
                // for this item and normal seeks are used.
                _isEffectiveVideoTranscode = false;

                try {
                    // 101: video item class
                    _isEffectiveVideoTranscode = _playItem.getUpnpClassId() == DIDLItem.ITEM_VIDEO &&
                            _remoteMediaPlayer.getMediaInfo() != null &&
                            BubbleUPnPServer.isFfmpegPcmDecodeUrl(BubbleUPnPBaseApplication.getInstance2().getImageCache(),  _remoteMediaPlayer.getMediaInfo().getContentId());

                    log.severe("isEffectiveVideoTranscode: " + _isEffectiveVideoTranscode);
                } catch (RuntimeException e) {
                    log.warning("isReallyTranscoding failed: " + e);
                }
            }

            if (_isEffectiveVideoTranscode) {
                // full reinit with new seekPosSec for transcode
                log.info("transcode seek at: " + relTimeSec);
                // restartVideoPlayback enters runIgnoreStatusUpdatedBlock again on this thread;
                // the object monitor is reentrant, so this does not block, and each block requests
                // a status when it finishes.
                restartVideoPlayback((int) relTimeSec);
            } else {
                log.info("normal seek at: " + relTimeSec);
                _remoteMediaPlayer.seek(_apiClient, relTimeSec * 1000);
            }
        } catch (Exception e) {
            com.evvera.android.utils.BaseApplication.logError(e);
            throwActionException(e);
        }

    }

    /**
     * A cast device not on the local network counts as a guest; the constructor skips the
     * network-ready check for such devices.
     */
    public static boolean isGuestDevice(CastDevice castDevice) { return !castDevice.isOnLocalNetwork(); }

    /**
     * The model checks below compare the UPnP device's model name string exactly, so a differently
     * spelled name matches none of them.
     */
    private boolean isNexusPlayer() {
        return "Nexus Player".equals(_device.getDetails().getModelDetails().getModelName());
    }

    /**
     * Casting needs a non-legacy Android and available Google Play services.
     */
    public static boolean isSupported() {
        return !BubbleUPnPBaseApplication.getInstance2().isLegacyAndroid() && AppUtils.isGmsAvailable();
    }

    /**
     * Called once the API client connects. A user-triggered activation may launch the receiver
     * app; otherwise only an already running instance is joined, so a background reconnect does
     * not start the app on the device. The result arrives asynchronously in onApplicationLaunched;
     * a failure there is only logged and leaves _remoteMediaPlayer null, so later actions fail
     * checkActionPossible or launch through doPlay.
     */
    private void joinOrLaunchApp() {

        PendingResult<Cast.ApplicationConnectionResult> appConnectionResult;
        try {
            if (_isUserTrigerred) {
                log.info("launching or joining app...");
                appConnectionResult = Cast.CastApi.launchApplication(_apiClient, CAST_APP_ID);
            } else {
                log.info("joining app...");
                appConnectionResult = Cast.CastApi.joinApplication(_apiClient, CAST_APP_ID);
            }
            appConnectionResult.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult result) {
                    try {
                        onApplicationLaunched(result);
                    } catch (ApplicationLaunchException e) {
                        log.warning("failed to launch/join app: " + e.getMessage());
                    }
                }
            });
        } catch (IllegalStateException e) {
            log.warning("failed to join app: " + e);
        }

    }

    private void requestElapsedTimeUpdate() {
        _messageReceiver.requestElapsedTime();
    }

    /**
     * Used on the play path: when no session exists it launches the app and blocks the calling
     * thread for up to 10 seconds on the result; a result that is not successful makes
     * onApplicationLaunched throw ApplicationLaunchException.
     */
    private void launchAppIfNeededBlocking() throws IllegalStateException, ApplicationLaunchException {
        if(_remoteMediaPlayer != null) {
            return;
        }

        log.info("launching app...");
        PendingResult<Cast.ApplicationConnectionResult> appConnectionResult = Cast.CastApi.launchApplication(_apiClient, CAST_APP_ID);

        log.info("awaiting launching app completion...");
        Cast.ApplicationConnectionResult result = appConnectionResult.await(10, TimeUnit.SECONDS);
        onApplicationLaunched(result);
    }

    /**
     * An index beyond the list is reset to -1 first, and -1 sends an empty file name with offset
     * 0; otherwise the selected subtitle's file name and timing offset are sent with seekPosSec.
     */
    private void loadSubtitle(int seekPosSec) throws IllegalStateException {

        if(_subtitleIndex >= _subtitles.size()) {
            log.warning("invalid subtitle index: " + _subtitleIndex);
            _subtitleIndex = -1;
        }
        String filename = "";
        double offsetSec = 0;
        if(_subtitleIndex >= 0) {
            ChromecastSubtitle subtitle = (ChromecastSubtitle) _subtitles.get(_subtitleIndex);
            filename = subtitle.getFilename();
            offsetSec = subtitle.getOffsetSec();
        }

        _messageReceiver.loadSubtitle(filename, _subtitleIndex, seekPosSec, offsetSec);
    }

    /**
     * reset runs before the connection check, so local track and subtitle state is cleared even
     * when the stop cannot be sent.
     */
    private void doStop() throws Exception {
        reset();

        checkActionPossible();

        // already stopped: stop the receiver app instead of the media
        if (_playlist.getState() == TransportState2.Stopped) {
            // detachMediaChannel nulls _remoteMediaPlayer, so the next play goes through
            // launchAppIfNeededBlocking and starts the app again.
            detachMediaChannel();
            log.info("stop: CastApi.stopApplication()");
            try {
                Cast.CastApi.stopApplication(_apiClient);
            } catch (Exception e1) {
                log.warning("stop: CastApi.stopApplication() failed: " + e1);
            }
        }
        else {
            try {
                _remoteMediaPlayer.stop(_apiClient);
            } catch (IllegalStateException e) {
                log.warning("stop: RemoteMediaPlayer.stop() failed: " + e);
                throwActionException(e);
            }
        }
    }

    /**
     * Posted to the handler so listeners are called on the handler's thread; the index is clamped
     * when the post runs, e.g. index 2 with a two-track list becomes -1, because the list may have
     * been replaced between the post and its run.
     */
    private void notifyAudioTrackListChanged() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if(_audioTrackIndex >= _audioTracks.size()) {
                    _audioTrackIndex = -1;
                }
                onAudioTrackListChange(_audioTracks);
            }});
    }

    /**
     * Same clamp-then-notify order as the audio track version, applied to the subtitle list and
     * selection.
     */
    private void notifySubtitleListChanged() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_subtitleIndex >= _subtitles.size()) {
                    _subtitleIndex = -1;
                }
                onSubtitleListChange(_subtitles);
            }
        });
    }

    /**
     * Same clamp-then-notify order as the audio track version, applied to the video track list and
     * selection.
     */
    private void notifyVideoTrackListChanged() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if(_videoTrackIndex >= _videoTracks.size()) {
                    _videoTrackIndex = -1;
                }
                onVideoTrackListChange(_videoTracks);
            }
        });
    }

    /**
     * Buffering and loading both count as Transitioning; idle and any other value count as
     * Stopped, which onStatusUpdated uses to clear _seekPosSec.
     */
    private TransportState2 playerStateToTransportState(int state) {
        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                return TransportState2.Playing;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                return TransportState2.Transitioning;
            case MediaStatus.PLAYER_STATE_PAUSED:
                return TransportState2.Paused;
            default:
                return TransportState2.Stopped;
        }
    }

    /**
     * Clears per-item state before a new load or on deactivation: stops any running extraction,
     * waiting up to 5000 ms, empties the track and subtitle lists with listener notifications, and
     * forgets the item, URL, seek offset and transcode flag. It is synchronized, so the locked
     * parts of the status and metadata callbacks run either before or after it as a whole.
     */
    private synchronized void reset() {

        stopExtractVideoInfo();
        _duration = -1;
        _isExtractInfoDone = false;
        _subtitleIndex = -1;
        _audioTrackIndex = -1;
        _videoTrackIndex = -1;

        _subtitles.clear();
        notifySubtitleListChanged();

        _audioTracks.clear();
        notifyAudioTrackListChanged();

        _videoTracks.clear();
        notifyVideoTrackListChanged();

        _seekPosSec = 0;
        _playItem = null;
        _playURL = null;
        _isEffectiveVideoTranscode = null;
    }

    private void restartVideoPlayback(int seekPosSec) throws Exception {
        runIgnoreStatusUpdatedBlock(() -> reloadTranscode(seekPosSec));
    }

    /**
     * Body type for runIgnoreStatusUpdatedBlock; unlike Runnable its run may throw checked
     * exceptions.
     */
    interface runIgnoreStatusUpdatedBlock {
        void run() throws Exception;
    }

    /**
     * Runs a player command while the status and metadata callbacks return early, so intermediate
     * states caused by the command, such as idle between two loads, do not reach the queue. The
     * flag is raised before taking the lock, so callbacks arriving while this thread waits for the
     * lock are skipped too. On success a fresh status is requested to bring the queue state up to
     * date; on failure the exception is rethrown without that request.
     */
    private void runIgnoreStatusUpdatedBlock(runIgnoreStatusUpdatedBlock until) throws Exception {
        boolean hasException = false;
        _ignoreOnStatusUpdated = true;
        synchronized (this) {
            try {
                until.run();
            } catch (Exception e) {
                hasException = true;
                throw e;
            } finally {
                _ignoreOnStatusUpdated = false;
                // status updates were ignored while running: request a fresh one
                if(!hasException && _remoteMediaPlayer != null) {
                    try {
                        log.info("runIgnoreStatusUpdatedBlock: refresh onStatusUpdated");
                        _remoteMediaPlayer.requestStatus(_apiClient);
                    } catch (IllegalStateException e) {
                        // A lost connection here is an IllegalStateException, which
                        // throwActionException drops, so the command still counts as successful.
                        throwActionException(e);
                    }
                }
            }
        }
    }

    /**
     * Rewrites the subtitleIndex key of the existing meta file and keeps its subtitles array; read
     * or parse failures propagate to setSubtitleIndex, which only logs them.
     */
    private void saveSubtitleIndex() throws IOException, JSONException {
        File file = getSubtitleMetaFile();
        if (file == null) {
            return;
        }

        String meta = CommonUtils.readText(file);
        JSONObject jsonObject = new JSONObject(meta);
        jsonObject.put("subtitleIndex", _subtitleIndex);
        CommonUtils.writeText(file, jsonObject.toString());
        log.info("saved subtitle index: " + _subtitleIndex);
    }

    /**
     * Sends rotation 0 and scale 1 regardless of the item and URL.
     */
    private void setVideoRotation(DIDLItem playItem, String playURL) {
        _messageReceiver.setVideoRotation(0, 1.);
    }

    /**
     * Starts ExtractVideoInfoRunnable on its own single-thread executor; a second call while the
     * executor field is set only logs, so at most one task runs until stopExtractVideoInfo clears
     * the field.
     */
    private void startExtractVideoInfo() {
        if(_extractVideoInfoExecutor != null) {
            log.warning("not starting extract video info task: already running");
            return;
        }

        NamedThreadFactory threadFactory = new NamedThreadFactory("ChromecastRenderer-ExtractVideoInfo");
        _extractVideoInfoExecutor = Executors.newSingleThreadExecutor(threadFactory);
        _extractVideoInfoRunnable = new ExtractVideoInfoRunnable();
        _extractVideoInfoExecutor.execute(_extractVideoInfoRunnable);
        log.warning("started extract video info task");
    }

    /**
     * Polls the receiver for elapsed time every 1000 ms, starting at once, on a dedicated
     * scheduler; a call while a future exists does nothing. Replies come back through
     * onMessageReceived into updateTime.
     */
    private void startTimeUpdateTask() {

        if(_timeUpdateFuture != null) {
            return;
        }

        log.info("started time update task");
        NamedThreadFactory threadFactory = new NamedThreadFactory("ChromecastRenderer-TimeUpdate");
        _timeUpdateExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        _timeUpdateFuture = _timeUpdateExecutor.scheduleWithFixedDelay(new SafeRunnable(ChromecastRenderer.this::requestElapsedTimeUpdate), 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the task, interrupts it with shutdownNow and waits up to 5000 ms; after a timeout
     * the fields are cleared anyway so a new task can start. A task that finishes late compares
     * its URL with _playURL before publishing the subtitle list, so it does not replace the new
     * item's subtitles.
     */
    private void stopExtractVideoInfo() {
        if(_extractVideoInfoExecutor == null) {
            log.warning("not stopping extract video info task: not running");
            return;
        }

        log.info("cancelling extract video info task");
        _extractVideoInfoRunnable.cancel();
        log.info("waiting for extract video info task termination...");
        _extractVideoInfoExecutor.shutdownNow();

        try {
            if(_extractVideoInfoExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.info("extract video info task terminated");
            }
            else {
                log.warning("waiting for extract video info task termination timeouted");
            }
        } catch (InterruptedException ignored) {
        }
        _extractVideoInfoRunnable = null;
        _extractVideoInfoExecutor = null;
    }

    /**
     * Cancels the poll with interruption and shuts its executor down; a call with no future does
     * nothing.
     */
    private void stopTimeUpdateTask() {
        if(_timeUpdateFuture == null) {
            return;
        }
        log.info("stopped time update task");
        _timeUpdateFuture.cancel(true);
        _timeUpdateFuture = null;
        _timeUpdateExecutor.shutdownNow();
        _timeUpdateExecutor = null;
    }

    /**
     * Decides what callers see: interruptions and IllegalStateException return without throwing,
     * an ActionException passes through, and anything else becomes ACTION_FAILED with the
     * localized prefix and the cause's message. Callers that wrap an IllegalStateException in a
     * plain Exception, as changeSubtitleSize does, therefore get ACTION_FAILED rather than
     * silence.
     */
    private void throwActionException(Exception e) throws ActionException {

        if (e instanceof InterruptedException || e instanceof IllegalStateException) // ignored: interruption or lost connection
        {
            return;
        }

        if(e instanceof ActionException) {
            throw (ActionException) e;
        }

        throw new ActionException(ErrorCode.ACTION_FAILED, String.format("%s: %s", BubbleUPnPBaseApplication.getInstance2().getString(R.string.action_failed), e.getMessage()), false);
    }

    /**
     * The reported position is the receiver's elapsed time truncated to whole seconds plus
     * _seekPosSec, e.g. 12.7 into a stream restarted at 600 gives 612.
     */
    private void updateTime(double relTimeSec) {
        onTimeChange((int) relTimeSec + _seekPosSec, _duration);
    }

    /**
     * Appends to the local queue only; the item task runs synchronously on the first item actually
     * added, and null is returned instead of a Future.
     */
    @Override
    public Future addItems(List<DIDLItem> items, ItemTask itemTask) {
        List<DIDLItem> addedItems = _playlist.appendItems(items);
        if(itemTask != null && !addedItems.isEmpty()) {
            itemTask.setItem(addedItems.get(0));
            itemTask.run();
        }
        return null;
    }

    @Override
    public Future addItemsAfter(List<DIDLItem> items, int index) {
        _playlist.insertItemsAfter(items, index);
        return null;
    }

    /**
     * Adds a subtitle to the current item's list and appends its JSON to the item's meta file,
     * creating the file or its subtitles array when absent; returns the new list index, or -1 when
     * no item is playing. A write failure is logged and the subtitle then stays in memory only.
     */
    public int addSRTSubtitle(ChromecastSubtitle subtitle) throws IOException {

        if (_playItem == null) {
            return -1;
        }

        _subtitles.add(subtitle);

        String ccsubsDir = BubbleUPnPBaseApplication.getCcsubsDir();
        if (ccsubsDir != null) {
            File file = new File(ccsubsDir, CommonUtils.md5OfUtf8(_playItem.getId()));
            try {
                JSONObject jsonObject;
                if (file.exists()) {
                    String jsonData = CommonUtils.readText(file);
                    jsonObject = new JSONObject(jsonData);
                } else {
                    jsonObject = new JSONObject();
                }
                JSONArray subtitles = jsonObject.optJSONArray("subtitles");
                if (subtitles == null) {
                    subtitles = new JSONArray();
                    jsonObject.put("subtitles", subtitles);
                }
                // Putting at index length() appends, e.g. an array of two entries gets the new one
                // at index 2, matching the index returned below when both lists started in step.
                subtitles.put(subtitles.length(), subtitle.toJSON());

                CommonUtils.writeText(file, jsonObject.toString());
                log.info("saved subtitle: " + subtitle.getTitle());
            } catch (JSONException | IOException e) {
                log.warning("failed to save subtitle: " + e);
            }
        } else {
            log.warning("subtitle cache dir not available");
        }
        return _subtitles.size() - 1;
    }

    /**
     * Recovers the DIDL item that buildMediaInfo stored under "didl" in the custom data; media
     * without custom data or with unparseable DIDL yields null.
     */
    DIDLItem buildDIDLItem(MediaInfo mediaInfo) {
        JSONObject customData = mediaInfo.getCustomData();
        if (customData == null) {
            log.warning("mediaInfoToDIDLItem failed: null custom data");
            return null;
        }

        try {
            return DIDLItem.fromDIDL(customData.getString("didl"));
        } catch (Exception e) {
            log.warning("mediaInfoToDIDLItem failed: cannot generate from DIDL: " + e);
            return null;
        }
    }

    /**
     * Builds the Cast load request: playURL selects the DIDL resource for its protocol info and
     * duration, and contentId is the URL the receiver is told to load. Audio, video and image
     * classes map to music, movie and photo metadata; any other class, a missing resource or bad
     * protocol info raises ResourceNotFoundException.
     */
    MediaInfo buildMediaInfo(DIDLItem item, String playURL, String contentId) throws ResourceNotFoundException {
        Resource resource = item.findResource(playURL);
        if (resource == null) {
            throw new ResourceNotFoundException();
        }

        ProtocolInfo2 protocolInfo;
        try {
            protocolInfo = new ProtocolInfo2(resource.getProtocolInfo());
        } catch (ProtocolInfoException e) {
            throw new ResourceNotFoundException(e.getMessage());
        }

        int mediaType;
        switch (item.getUpnpClassId()) {
            case 100: // audio
                mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
                break;
            case 101: // video
                mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
                break;
            case 102: // image
                mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
                break;
            default:
                throw new ResourceNotFoundException("unmanaged item class");
        }

        MediaMetadata metadata = new MediaMetadata(mediaType);
        String title = item.getTitle();
        // video titles are cut to 40 characters
        metadata.putString("com.google.android.gms.cast.metadata.TITLE",
                title != null && item.isVideo() ? title.substring(0, Math.min(title.length(), 40)) : title);
        if (mediaType == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK) {
            metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", item.getAlbum());
            if (item.getYear() != null) {
                // Only the year is known, so the release date becomes January 1 of that year,
                // month 0 in GregorianCalendar.
                metadata.putDate("com.google.android.gms.cast.metadata.RELEASE_DATE",
                        new GregorianCalendar(item.getYear(), 0, 1));
            }
        }
        metadata.putString("com.google.android.gms.cast.metadata.ARTIST", item.getArtist());
        if (!StringUtils.isEmpty(item.getComposer())) {
            metadata.putString("com.google.android.gms.cast.metadata.COMPOSER", item.getComposer());
        }
        if (item.getOriginalTrackNumber() != -1) {
            metadata.putInt("com.google.android.gms.cast.metadata.TRACK_NUMBER", item.getOriginalTrackNumber());
        }
        if (mediaType == MediaMetadata.MEDIA_TYPE_PHOTO) {
            if (resource.getResolutionHeight() > 0) {
                metadata.putInt("com.google.android.gms.cast.metadata.HEIGHT", resource.getResolutionHeight());
            }
            if (resource.getResolutionWidth() > 0) {
                metadata.putInt("com.google.android.gms.cast.metadata.WIDTH", resource.getResolutionWidth());
            }
        }

        String albumArtURI = item.getAlbumArtURI();
        if (albumArtURI != null) {
            try {
                metadata.addImage(new WebImage(Uri.parse(albumArtURI)));
                log.info("buildMediaInfo: album art url: " + albumArtURI);
            } catch (IllegalArgumentException e) {
                log.warning("buildMediaInfo: failed to add metadata image: " + e);
            }
        }

        MediaInfo.Builder builder = new MediaInfo.Builder(contentId);
        if (item.isAudioOrVideo()) {
            // Resource durations are in whole seconds; 0 means unknown and triggers the probe
            // below.
            long duration = resource.getDuration();
            if (duration == 0) {
                // no duration in the resource: ask the server to probe the stream
                BubbleUPnPServer bubbleUPnPServer = BubbleUPnPServer.create2(BubbleUPnPBaseApplication.getInstance2().getImageCache(), playURL);
                if (bubbleUPnPServer == null) {
                    log.warning("buildMediaInfo: item has no duration and cannot get BubbleUPnP Server for probe info => not seekable");
                } else {
                    String streamURL = BubbleUPnPServer.getStreamUrl(playURL);
                    if (StringUtils.isEmpty(streamURL)) {
                        log.warning("buildMediaInfo: item has no duration and cannot extract stream URL => not seekable");
                    } else {
                        try {
                            // This probe runs synchronously inside the load path with a limit of
                            // 15000 passed to getProbeInfo; the probed duration is truncated to
                            // whole seconds.
                            int probeDuration = (int) bubbleUPnPServer.getProbeInfo(streamURL, BubbleUPnPServer.getExtension(playURL), 15000).getDuration();
                            if (probeDuration > 0) {
                                duration = probeDuration;
                                log.info(String.format(Locale.ROOT, "buildMediaInfo: using ffprobe duration: %ds", probeDuration));
                            } else {
                                log.warning("buildMediaInfo: ffprobe has no duration");
                            }
                        } catch (IOException | RuntimeException e) {
                            log.warning("buildMediaInfo: item has no duration and cannot get probe info => not seekable: " + e);
                        }
                    }
                }
            }
            // Without a positive duration no stream duration is set, which the log messages above
            // call not seekable.
            if (duration > 0) {
                log.info(String.format(Locale.ROOT, "buildMediaInfo: set item duration: %ds", duration));
                // Cast stream durations are in milliseconds, e.g. 245 becomes 245000.
                builder.setStreamDuration(1000L * duration);
                // Writing the duration back into the resource puts it into the DIDL serialized
                // below, so onMetadataUpdated reads it from the rebuilt item instead of falling
                // back to the player.
                resource.setDuration(duration);
            }
        }

        // playURL and didl are what onMetadataUpdated needs to rebuild the item; if serializing
        // fails the load still goes ahead with whatever keys were already put.
        JSONObject customData = null;
        try {
            customData = new JSONObject();
            customData.put("playURL", playURL);
            String didl = item.toDIDL(resource, null);
            customData.put("didl", didl);
            log.info("metadata didl: " + didl);
        } catch (Exception e) {
            log.warning("failed to add media info custom data: " + e);
        }

        String mimeType = protocolInfo.getContentFormat();
        if (!mimeType.startsWith("audio") && !mimeType.startsWith("video") && !mimeType.startsWith("image")) {
            if ("application/dash+xml".equals(mimeType)) {
                mimeType = "video/*";
            } else if (AudioFormats.isKnownMime(mimeType)) {
                mimeType = "audio/*";
            } else if (MediaFormats.isVideoMimeType(mimeType)) {
                mimeType = "video/*";
            } else {
                log.warning("unmanaged mime-type: " + mimeType);
                mimeType = "video/mp4";
                log.warning("forcing mime-type: " + "video/mp4");
            }
        }
        log.info("metadata mime-type: " + mimeType);
        builder.setContentType(mimeType);
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        builder.setMetadata(metadata);
        builder.setCustomData(customData);
        return builder.build();
    }

    /**
     * Only sends the new value; _subtitlePosY itself changes only when onStatus processes a status
     * message. An out-of-range target sends nothing, e.g. 95 + 10 = 105 is above the maximum of
     * 100.
     */
    public void changeSubtitlePosY(int offset) throws ActionException {
        int subtitlePosY = _subtitlePosY + offset;
        if (subtitlePosY >= SUBTITLE_POSY_MIN && subtitlePosY <= SUBTITLE_POSY_MAX) {
            try {
                _messageReceiver.setSubtitlePosY(subtitlePosY);
            } catch (IllegalStateException e) {
                throwActionException(new Exception("failed set subtitle posY", e));
            }
        }
    }

    /**
     * multiplier counts increments of 10, e.g. 110 with multiplier 2 requests 130, while 400 with
     * multiplier 1 gives 410, above the maximum, and nothing is sent.
     */
    public void changeSubtitleSize(int multiplier) throws ActionException {
        int subtitleSize = _subtitleSize + SUBTITLE_SIZE_INCREMENT * multiplier;
        if (subtitleSize >= SUBTITLE_SIZE_MIN && subtitleSize <= SUBTITLE_SIZE_MAX) {
            try {
                _messageReceiver.setSubtitleSize(subtitleSize);
            } catch (IllegalStateException e) {
                throwActionException(new Exception("failed set subtitle size", e));
            }
        }
    }

    /**
     * These plain Exceptions are not dropped by throwActionException, so each failed check
     * surfaces as ACTION_FAILED and the second check only runs when the client is connected.
     */
    public void checkActionPossible() throws ActionException {
        if(!_apiClient.isConnected()) {
            throwActionException(new Exception("not connected to Google Play Services for Casting"));
        }

        if(_remoteMediaPlayer == null) {
            throwActionException(new Exception("not connected to BubbleUPnP Chromecast app"));
        }
    }

    /**
     * The queue change runs on the renderer's executor and this call waits for it; an interruption
     * is ignored.
     */
    @Override
    public void clear() throws ActionException {
        try {
            _executor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    _playlist.clear();
                }
            });
        } catch (InterruptedException e) {
        }
    }

    /**
     * Deletes the item's cached subtitle list, then clears the selection and list in memory, tells
     * the receiver to drop its subtitle through an empty file name since the index is now -1, and
     * notifies listeners.
     */
    public void deleteSubtitleMetaFile() {
        File file = getSubtitleMetaFile();
        if (file == null) {
            return;
        }

        FileUtils.deleteQuietly(file);

        _subtitleIndex = -1;
        _subtitles.clear();
        try {
            loadSubtitle(_seekPosSec);
        } catch (IllegalStateException ignored ) {
        }

        notifySubtitleListChanged();
    }

    /**
     * Tears down the media side of the session: stops time polling, unregisters the media
     * namespace, posts a Stopped state at time 0 of the current stream duration, and nulls
     * _remoteMediaPlayer so checkActionPossible fails and doPlay launches again. A call with no
     * player returns at once.
     */
    synchronized void detachMediaChannel() {
        if(_remoteMediaPlayer == null) {
            return;
        }

        log.info("detachMediaChannel");
        stopTimeUpdateTask();

        try {
            Cast.CastApi.removeMessageReceivedCallbacks(_apiClient, _remoteMediaPlayer.getNamespace());
        } catch (IllegalStateException | IOException e) {
            log.warning("CastApi.removeMessageReceivedCallbacks() failed: " + e);
        }

        // Read before the player is nulled; the stream duration is in milliseconds, so e.g. 245000
        // becomes 245.
        long durationSec = _remoteMediaPlayer.getStreamDuration()/1000;
        _handler.post(() -> stopAtPosition(durationSec));

        _remoteMediaPlayer = null;
    }

    /**
     * The convertible flag is forced to false for this renderer, whatever the caller passes.
     */
    @Override
    public Resource findBestResource(DIDLItem item, boolean isUpnpResourceConvertible) throws RendererException {
        return super.findBestResource(item, false);
    }

    public CastDevice getCastDevice() {
        return _castDevice;
    }

    @Override
    public String getPlayURL() {
        return _playURL;
    }

    @Override
    public PlayQueue getPlaylist() {
        return _playlist;
    }

    @Override
    public PlaylistEditor getPlaylistControls() {
        return this;
    }

    @Override
    public Player getPlaylistPlaybackControls() {
        return this;
    }

    @Override
    public Player getRadioPlaybackControls() {
        return null;
    }

    @Override
    public SourceList getSources() {
        return _sourceList;
    }

    /**
     * Returns null with a warning when nothing is selected (index -1) or the index is past the end
     * of the list.
     */
    public ChromecastSubtitle getSubtitle() {
        if(_subtitleIndex < 0 || _subtitleIndex >= _subtitles.size()) {
            log.warning(String.format(Locale.ROOT, "subtitle index out of range: %d", _subtitleIndex));
            return null;
        }
        return (ChromecastSubtitle) _subtitles.get(_subtitleIndex);
    }

    public double getSubtitleBackgroundOpacity() { return _subtitleBackgroundOpacity;}

    public boolean getSubtitleBold() {
        return _subtitleBold;
    }

    public String getSubtitleColor() {
        return _subtitleColor;
    }

    public String getSubtitleDefaultColor() {
        return _subtitleDefaultColor;
    }

    public int getSubtitleFontIndex() {
        return _subtitleFontIndex;
    }

    public List<String> getSubtitleFontNames() {
        return _subtitleFontNames;
    }

    /**
     * Position is pushed from receiver replies through updateTime, so the base class is told there
     * is no track-time query.
     */
    @Override
    protected Time getTrackTime() throws ActionException {
        return null;
    }

    @Override
    public String getTypeString() {
        return "Google Cast";
    }

    @Override
    protected boolean hasGetTrackTime() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    public boolean hasStandby() {
        return false;
    }

    /**
     * isChromecastAudioOrGroup uses these name checks to choose the larger volume scale in the
     * constructor.
     */
    public boolean isChromecastAudio() {
        return "Chromecast Audio".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isChromecastAudioOrGroup() {
        return isChromecastAudio() || isGoogleCastGroup();
    }

    public boolean isChromecastUltra() {
        return "Chromecast Ultra".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isChromecastV1orV2() {
        return "Chromecast".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isEthernetConnected() {
        return _isEthernetConnected;
    }

    public boolean isGoogleCastGroup() {
        return "Google Cast Group".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isGuestDevice() {
        return isGuestDevice(_castDevice);
    }

    public boolean isNvidiaShield() {
        return "SHIELD Android TV".equals(_device.getDetails().getModelDetails().getModelName());
    }

    @Override
    public boolean moveItem(int fromIndex, int toIndex) {
        _playlist.moveItem(fromIndex, toIndex);
        return true;
    }

    /**
     * Completes a launch or join: on success creates a RemoteMediaPlayer, routes its namespace and
     * the custom namespace to their handlers, requests both statuses and starts time polling. It
     * is synchronized, so the locked parts of the callbacks triggered by the new player wait until
     * setup is done.
     */
    synchronized void onApplicationLaunched(Cast.ApplicationConnectionResult result) throws ApplicationLaunchException {

        Status status = result.getStatus();
        log.info("onApplicationLaunched: " + status);

        if (!status.isSuccess()) {
            throw new ApplicationLaunchException(BubbleUPnPBaseApplication.getInstance2().getString(R.string.chromecast_failed_to_launch_app, BubbleUPnPBaseApplication.getInstance2().getString(R.string.app_name), CastStatusCodes.getStatusCodeString(status.getStatusCode()), status.getStatusCode()));
        }

        _remoteMediaPlayer = new RemoteMediaPlayer();
        _remoteMediaPlayer.setOnStatusUpdatedListener(this);
        _remoteMediaPlayer.setOnMetadataUpdatedListener(this);
        try {
            Cast.CastApi.setMessageReceivedCallbacks(_apiClient, _remoteMediaPlayer.getNamespace(), _remoteMediaPlayer);
            _remoteMediaPlayer.requestStatus(_apiClient);

            Cast.CastApi.setMessageReceivedCallbacks(_apiClient, _messageReceiver.getNameSpace(), _messageReceiver);

            // send subtitle settings from previous session
            boolean wasLaunched = result.getWasLaunched();
            // Only a freshly launched app gets the stored style pushed; the status request that
            // follows then copies the receiver's values back into the fields and preferences.
            if(wasLaunched) {
                _messageReceiver.setSubtitleSize(_subtitleSize);
                _messageReceiver.setSubtitlePosY(_subtitlePosY);
                _messageReceiver.setSubtitleColor(_subtitleColor);
                _messageReceiver.setSubtitleBold(_subtitleBold);
                _messageReceiver.setSubtitleBackgroundOpacity(_subtitleBackgroundOpacity);
                _messageReceiver.setSubtitleFontIndex(_subtitleFontIndex);
            }
            _messageReceiver.requestStatus(_apiClient);

            startTimeUpdateTask();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            detachMediaChannel();
            throw new ApplicationLaunchException(BubbleUPnPBaseApplication.getInstance2().getString(R.string.chromecast_failed_register_media_channel, e.getMessage()));
        }
    }


    /**
     * Reads the current volume and mute state first, then attaches to the receiver app.
     */
    @Override
    public void onConnected(Bundle bundle) {
        log.info("onConnected");
        _castListener.onVolumeChanged();
        joinOrLaunchApp();
    }

    /**
     * Play services problems the user can resolve (missing, outdated, disabled) get the system
     * resolution dialog when the main activity exists; other errors get a toast with the error
     * text.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.info("onConnectionFailed: " + connectionResult);

        int errorCode = connectionResult.getErrorCode();

        switch(errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                MainTabActivity activity = MainTabActivity.getInstance();
                if(activity != null) {
                    com.evvera.android.utils.AppUtils.showDialogSafely(GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 0, null));
                }
                break;

            default:
                BubbleUPnPBaseApplication.getInstance2().showAppToast(BubbleUPnPBaseApplication.getInstance2().getString(R.string.google_cast_connection_error, GoogleApiAvailability.getInstance().getErrorString(errorCode)));
                break;
        }
    }

    /**
     * Only a lost service connection is shown to the user; other suspension causes are just
     * logged.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        log.info("onConnectionSuspended: " + cause);

        switch(cause) {
            case CAUSE_SERVICE_DISCONNECTED:
                BubbleUPnPBaseApplication.getInstance2().showAppToast(BubbleUPnPBaseApplication.getInstance2().getString(R.string.gps_connection_lost));
            break;
        }
    }

    @Override
    public void onCredentialStatusChanged(String username, DavaarCredentialsService.Status status) {
    }

    /**
     * Receives session-level events for this cast device; the constructor passes it to the
     * CastOptions builder.
     */
    Cast.Listener _castListener = new Cast.Listener() {

        // The receiver app went away, so the media session is dropped and later commands fail the
        // connection check.
        @Override
        public void onApplicationDisconnected(int statusCode) {
            log.warning("onApplicationDisconnected: " + statusCode);
            detachMediaChannel();
        }

        @Override
        public void onApplicationStatusChanged() {
            try {
                String applicationStatus = Cast.CastApi.getApplicationStatus(_apiClient);
                log.info("onApplicationStatusChanged: " + applicationStatus);
            } catch (IllegalStateException e) {
                log.warning("onApplicationStatusChanged: " + e);
            }
        }

        @Override
        public void onVolumeChanged() {
            try {
                double volumeLevel = Cast.CastApi.getVolume(_apiClient);
                // Cast volume runs from 0.0 to 1.0 and is scaled to 0 to _volumeMax with rounding,
                // e.g. 0.37 * 20 + 0.5 = 7.9, floored to 7.
                int volumeLevelI = (int) Math.floor(0.5 + volumeLevel * _volumeMax);
                log.info(String.format(Locale.ROOT, "onVolumeChanged: %f => %d", volumeLevel, volumeLevelI));
                // -1 and null mean not yet known, so the first reading is always reported.
                if(_volume == -1 || volumeLevelI != _volume) {
                    onVolumeChange(volumeLevelI);
                }

                boolean volumeMute = Cast.CastApi.isMute(_apiClient);
                if(_mute == null || volumeMute != _mute.booleanValue()) {
                    onMuteChange(volumeMute);
                }

            } catch (IllegalStateException e) {
                log.warning("onVolumeChanged failed: " + e);
            }
        }
    };

    /**
     * Runs when the receiver reports new media. It rebuilds the item from the custom data, selects
     * the matching queue entry, restores seek and track positions from the content URL, takes the
     * duration, and starts extraction once per video item. Early returns for missing data leave
     * the state reset just below.
     */
    @Override
    public void onMetadataUpdated() {
        if (_ignoreOnStatusUpdated) {
            log.warning("onMetadataUpdated: ignoring");
            return;
        }

        log.info("onMetadataUpdated: enter");

        synchronized (this) {

            if (_remoteMediaPlayer == null) {
                return;
            }

            // Reset before parsing, so a URL without these parameters means no offset and no
            // chosen tracks.
            _seekPosSec = 0;
            _audioTrackIndex = -1;
            _videoTrackIndex = -1;

            MediaInfo mediaInfo = _remoteMediaPlayer.getMediaInfo();
            if (mediaInfo == null) {
                log.warning("onMetadataUpdated: null media info");
                return;
            }

            String playURL = mediaInfo.getContentId();

            if (playURL == null) {
                log.warning("onMetadataUpdated: null content id");
                return;
            }

            URL playURLParsed;
            try {
                playURLParsed = new URL(playURL);
            } catch (MalformedURLException e) {
                log.warning("onMetadataUpdated: bad content id url: " + e);
                return;
            }


            DIDLItem playItem = buildDIDLItem(mediaInfo);
            if (playItem == null) {
                log.warning("onMetadataUpdated: failed to build play item");
                return;
            }

            // getCustomData is non-null here because buildDIDLItem returned an item above.
            String customPlayURL = mediaInfo.getCustomData().optString("playURL", null);
            if(customPlayURL == null) {
                log.warning("onMetadataUpdated: null play url");
                return;
            }

            // When the rebuilt item is not found in the queue by id, a clone whose first resource
            // URI is replaced by the stream URL taken from the play URL is used for matching, so
            // selectEquivalent can find the queue entry holding that stream URL.
            DIDLItem playListItem = playItem;
            if(_playlist.findById(playItem) == null) {
                String playListURL = BubbleUPnPServer.getStreamUrl(customPlayURL);
                if(playListURL != null) {
                    try {
                        playListItem = playItem.cloneItem();
                        List<Resource> resources = playListItem.getResources();
                        if(!resources.isEmpty()) {
                            Resource playListResource = resources.get(0);
                            // adjust resources to make them match playlist resources
                            playListResource.setURI(playListURL);
                            log.info(String.format("onMetadataUpdated: transformed play item to playlist item %s => %s", customPlayURL, playListURL));
                        }
                    }
                    catch(Exception ex) {
                        log.warning("onMetadataUpdated: clone item failed: " + ex);
                    }
                }
            }

            _playlist.selectEquivalent(playListItem);

            // The query comes from the content id, which carries the reload parameters, e.g.
            // "audioTrackPos=1&videoTrackPos=-1&seekPosSec=600" gives audio track 1, no video
            // choice and an offset of 600.
            QueryParams queryParams = new QueryParams(playURLParsed.getQuery());

            Integer seekPosSec = CommonUtils.parseIntOrNull(queryParams.get("seekPosSec"));
            if(seekPosSec != null) {
                _seekPosSec = seekPosSec;
            }

            Integer audioTrackPos = CommonUtils.parseIntOrNull(queryParams.get("audioTrackPos"));
            if(audioTrackPos != null) {
                _audioTrackIndex = audioTrackPos;
            }

            Integer videoTrackPos = CommonUtils.parseIntOrNull(queryParams.get("videoTrackPos"));
            if(videoTrackPos != null) {
                _videoTrackIndex = videoTrackPos;
            }

            // Resource 0 is the one buildMediaInfo serialized, so its duration includes any probed
            // value; 0 falls back to the player's stream duration in milliseconds divided by 1000.
            Resource res = playItem.getResources().get(0);
            _duration = res.getDuration();
            if(_duration == 0) {
                _duration = _remoteMediaPlayer.getStreamDuration()/1000;
                log.info("onMetadataUpdated: using remote player duration");
            }
            else {
                log.info("onMetadataUpdated: using resource duration");
            }

            _playItem = playItem;
            _playURL = customPlayURL;

            // _isExtractInfoDone is cleared only by reset; reloadTranscode does not call reset, so
            // a track or seek reload keeps the extracted lists and does not start extraction
            // again.
            if (!_isExtractInfoDone) {
                _isExtractInfoDone = true;

                // extract tracks and subtitles of video items (101: video item class)
                if (playItem.getUpnpClassId() == DIDLItem.ITEM_VIDEO) {
                    startExtractVideoInfo();
                }
            }

            log.info(String.format(Locale.US, "onMetadataUpdated: contentId: %s", playURL));
            log.info(String.format(Locale.US, "onMetadataUpdated: title: %s", _playItem.getTitle()));
            log.info(String.format(Locale.US, "onMetadataUpdated: seekPosSec: %d", _seekPosSec));
            log.info(String.format(Locale.US, "onMetadataUpdated: audioTrackPos: %d", _audioTrackIndex));
            log.info(String.format(Locale.US, "onMetadataUpdated: videoTrackPos: %d", _videoTrackIndex));
            log.info(String.format(Locale.US, "onMetadataUpdated: duration: %s", _duration));

            onPlayingItemDetailsChange(res.getDetails());
        }
    }

    @Override
    public void onPlayingItemMetatextChange(DIDLItem item) {
    }

    @Override
    public void onSourceChange(Source source, Player player) {
    }

    @Override
    public void onStandbyChange(boolean enable) {
    }

    /**
     * Maps the receiver's player state to the queue's transport state and sets it only when it
     * changed; a Stopped state also clears the seek offset so later reported time is not shifted.
     */
    @Override
    public void onStatusUpdated() {

        if (_ignoreOnStatusUpdated) {
            log.warning("onStatusUpdated: ignoring");
            return;
        }

        synchronized (this) {

            if (_remoteMediaPlayer == null) {
                return;
            }

            MediaStatus mediaStatus = _remoteMediaPlayer.getMediaStatus();

            if (mediaStatus == null) {
                log.warning("onStatusUpdated: no media player status");
                return;
            }


            TransportState2 state = playerStateToTransportState(mediaStatus.getPlayerState());

            if(state == TransportState2.Stopped) {
                _seekPosSec = 0;
            }

            if (state == _playlist.getState()) {
                return;
            }

            log.info(String.format("onStatusUpdated: TransportState: %s", state));
            _playlist.setState(state);
        }
    }

    /**
     * doPause reports its failures through throwActionException, which throws only
     * ActionException; logError records the failure before it is rethrown.
     */
    @Override
    public void pause() throws ActionException {
        try {
            runIgnoreStatusUpdatedBlock(() -> doPause());
        } catch (Exception e) {
            com.evvera.android.utils.BaseApplication.logError(e);
            throw (ActionException) e;
        }
    }

    /**
     * With isUserTrigerred false and a paused queue, doPlay resumes instead of reloading.
     */
    @Override
    public void playItem(DIDLItem playItem, String playURL, boolean isUserTrigerred)
            throws ActionException {
        try {
            runIgnoreStatusUpdatedBlock(() -> doPlay(isUserTrigerred, playItem, playURL));
        } catch (Exception e) {
            com.evvera.android.utils.BaseApplication.logError(e);
            throw (ActionException) e;
        }
    }

    @Override
    public void playNext() throws ActionException {
    }

    @Override
    public void playPrev() throws ActionException {
    }

    /**
     * Posts a reboot request to the device's setup endpoint at the descriptor URL's host and port,
     * from a background thread; only remote UPnP devices with a descriptor URL qualify, and a
     * failed request is only logged.
     */
    public void reboot() {
        if (!(_device instanceof RemoteDevice)) {
            return;
        }
        URL url = ((RemoteDevice)_device).getIdentity().getDescriptorURL();
        if(url == null) {
            return;
        }

        String host = url.getHost();
        if(host == null) {
            return;
        }

        NamedThreadFactory threadFactory = new NamedThreadFactory("ChromecastRenderer-Reboot");
        Executors.newSingleThreadExecutor(threadFactory).submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost request = new HttpPost(String.format(Locale.ROOT, "http://%s:%d/setup/reboot", host, url.getPort()));
                    request.addHeader("Content-Type", "application/json");
                    request.setEntity(new StringEntity("{\"params\":\"now\"}"));
                    BubbleUPnPBaseApplication.getInstance2().getImageCache().execute(request);
                } catch (Exception e) {
                    log.warning("request failed: " + e);
                }
            }
        });
    }

    @Override
    public void removeItems(List<DIDLItem> items) {
        _playlist.removeItems(items);
    }

    /**
     * JSONArray.put at an index replaces the entry there, so the current subtitle's JSON,
     * including its offset, overwrites its slot. With no selected subtitle nothing is written; a
     * missing meta file location raises FileNotFoundException.
     */
    public void saveSubtitles() throws IOException, JSONException {
        File file = getSubtitleMetaFile();
        if (file == null) {
            throw new FileNotFoundException();
        }

        ChromecastSubtitle current = getSubtitle();
        if (current == null) {
            return;
        }

        String meta = CommonUtils.readText(file);
        JSONObject jsonObject = new JSONObject(meta);
        JSONArray subtitles = jsonObject.getJSONArray("subtitles");
        subtitles.put(_subtitleIndex, current.toJSON());
        CommonUtils.writeText(file, jsonObject.toString());
        log.info("saved subtitles");
    }

    @Override
    public void seek(long pos) throws ActionException {
        try {
            runIgnoreStatusUpdatedBlock(() -> doSeek(pos));
        } catch (Exception e) {
            com.evvera.android.utils.BaseApplication.logError(e);
            throw (ActionException) e;
        }
    }

    /**
     * Registers this object for connection callbacks and starts an asynchronous connect;
     * activation continues in onConnected, which joins or launches the app according to
     * _isUserTrigerred. Listeners are told the playlist is the current source.
     */
    @Override
    public boolean setActive(boolean isUserTrigerred) {

        log.info("setActive: isUserTrigerred: " + isUserTrigerred);
        _isUserTrigerred = isUserTrigerred;
        super.setActive(isUserTrigerred);
        _apiClient.registerConnectionCallbacks(this);
        _apiClient.registerConnectionFailedListener(this);
        log.info("setActive: GoogleApiClient.connect()");
        _apiClient.connect();

        for (PlayerListener listener : _listeners) {
            listener.onSourceChange(_sourceList.getPlaylistSource(), this);
        }
        return true;
    }

    /**
     * Changing the audio track reloads the transcoded stream from the current elapsed position,
     * with a negative position raised to 0, and the new index in the URL. The same index returns
     * early and an index past the list is ignored.
     */
    @Override
    public void setAudioTrackIndex(int trackIndex) throws ActionException {
        if(_audioTrackIndex == trackIndex) {
            return;
        }

        if(trackIndex >= _audioTracks.size()) {
            log.warning("invalid audio track index: " + trackIndex);
            return;
        }

        _audioTrackIndex = trackIndex;

        try {
            restartVideoPlayback(Math.max((int)_elapsed, 0));
        } catch (Exception e) {
            throwActionException(new Exception(BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_set_audio_track), e));
        }
    }

    /**
     * When the base class reports nothing to do, true is returned without teardown. Otherwise
     * local state is reset and, with a session, the media channel is detached; an idle receiver
     * app is stopped, while one still playing or paused is only left so playback continues on the
     * device. Finally the API client is unregistered and disconnected.
     */
    @Override
    public boolean setInactive() {

        if(!super.setInactive()) {
            return true;
        }

        reset();
        if(_remoteMediaPlayer != null) {
            TransportState2 state = TransportState2.Stopped;
            MediaStatus mediaStatus = _remoteMediaPlayer.getMediaStatus();
            if(mediaStatus != null) {
                state = playerStateToTransportState(mediaStatus.getPlayerState());
            }
            detachMediaChannel();
            if(state == TransportState2.Stopped) {
                log.info("setInactive: CastApi.stopApplication()");
                try {
                    Cast.CastApi.stopApplication(_apiClient);
                } catch (Exception e) {
                    log.warning("setInactive: CastApi.stopApplication() failed");
                }
            }
            else {
                log.info("setInactive: CastApi.leaveApplication()");
                try {
                    Cast.CastApi.leaveApplication(_apiClient);
                } catch (Exception e) {
                    log.warning("setInactive: CastApi.leaveApplication() failed");
                }
            }
        }

        _apiClient.unregisterConnectionCallbacks(this);
        _apiClient.unregisterConnectionFailedListener(this);
        _apiClient.disconnect();
        return true;
    }

    /**
     * The cause is not kept: any of these failures becomes ACTION_FAILED with the message "failed
     * to set mute".
     */
    @Override
    public void setMute(boolean mute) throws ActionException {
        try {
            Cast.CastApi.setMute(_apiClient, mute);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            throwActionException(new Exception("failed to set mute"));
        }
    }

    @Override
    public void setNextPlayItem(DIDLItem playItem, String playURL) throws ActionException {
        // not implemented
    }

    @Override
    public void setPlaylist(PlayQueue playlist) {
        _playlist = playlist;
    }

    /**
     * The change runs on the renderer's executor and this call waits for it; an interruption
     * becomes InterruptedActionException.
     */
    @Override
    public void setRepeat(final boolean onOff) throws ActionException {
        try {
            _executor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    onRepeatChange(onOff);
                    _playlist.setRepeat(onOff);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setRepeat");
        }
    }

    @Override
    public void setShuffle(final boolean onOff) throws ActionException {
        try {
            _executor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    onShuffleChange(onOff);
                    _playlist.setShuffle(onOff);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setShuffle");
        }
    }

    @Override
    public void setSource(Source source) {
    }

    @Override
    public void setStandby(boolean enable) {
        // standby mode not supported
    }

    public void setSubtitleBackgroundOpacity(double opacity) throws ActionException {
        try {
            _messageReceiver.setSubtitleBackgroundOpacity(opacity);
        } catch (IllegalStateException e) {
            throwActionException(new Exception("failed to change subtitle background", e));
        }
    }

    public void setSubtitleBold(boolean isBold) throws ActionException {
        try {
            _messageReceiver.setSubtitleBold(isBold);
        } catch (IllegalStateException e) {
            throwActionException(new Exception("failed to change font boldness", e));
        }
    }

    public void setSubtitleColor(String color) throws ActionException {
        try {
            _messageReceiver.setSubtitleColor(color);
        } catch (IllegalStateException e) {
            throwActionException(new Exception("failed to set subtitle color", e));
        }
    }

    /**
     * Indices are checked against the font names from the last status reply; before any reply the
     * list is empty and every index is ignored.
     */
    public void setSubtitleFontIndex(int index) throws ActionException {
        if (index >= 0 && index < _subtitleFontNames.size()) {
            try {
                _messageReceiver.setSubtitleFontIndex(index);
            } catch (IllegalStateException e) {
                throwActionException(new Exception("failed to set subtitle font", e));
            }
        }
    }

    /**
     * Accepts -1 to hide subtitles, while an index past the list is ignored. The choice is saved
     * in the meta file, with failures only logged, and then sent to the receiver with the current
     * seek offset.
     */
    @Override
    public void setSubtitleIndex(int subtitleIndex) throws ActionException {
        if(subtitleIndex >= _subtitles.size()) {
            log.warning("invalid subtitle index: " + subtitleIndex);
            return;
        }

        _subtitleIndex = subtitleIndex;

        try {
            saveSubtitleIndex();
        }
        catch (IOException | JSONException e) {
            log.warning("failed to save subtitle index: " + e);
        }

        try {
            loadSubtitle(_seekPosSec);
        } catch (IllegalStateException e) {
            throwActionException(new Exception(BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_set_subtitle), e));
        }
    }

    /**
     * Changes the timing offset of the selected subtitle and reloads it on the receiver; it is
     * written to the meta file only when saveSubtitles runs.
     */
    public void setSubtitleOffsetSec(double offsetSec) throws ActionException {
        ChromecastSubtitle subtitle = getSubtitle();

        if(subtitle == null) {
            return;
        }

        subtitle.setOffsetSec(offsetSec);
        loadSubtitle(_seekPosSec);
    }

    /**
     * Same flow as setAudioTrackIndex for the video track: reload from the current position with
     * the new index in the URL.
     */
    @Override
    public void setVideoTrackIndex(int trackIndex) throws ActionException {
        if(_videoTrackIndex == trackIndex) {
            return;
        }

        if(trackIndex >= _videoTracks.size()) {
            log.warning("invalid video track index: " + trackIndex);
            return;
        }

        _videoTrackIndex = trackIndex;

        try {
            restartVideoPlayback(Math.max((int)_elapsed, 0));
        } catch (Exception e) {
            throwActionException(new Exception(BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_set_video_track), e));
        }
    }

    /**
     * Converts a step in 0 to _volumeMax into Cast's 0.0 to 1.0 level, e.g. 7 / 20 = 0.35.
     */
    @Override
    public void setVolume(int volume) throws ActionException {
        try {
            Cast.CastApi.setVolume(_apiClient, volume / (double) _volumeMax);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            throwActionException(new Exception("failed to set volume"));
        }
    }

    @Override
    public void stop() throws ActionException {

        try {
            runIgnoreStatusUpdatedBlock(() -> doStop());
        } catch (Exception e) {
            com.evvera.android.utils.BaseApplication.logError(e);
            throw (ActionException) e;
        }
    }

    /**
     * Unlike doStop it does not depend on the queue state; any failure, including the connection
     * check, is only logged.
     */
    public void stopApplication() {
        try {
            checkActionPossible();
            detachMediaChannel();
            log.info("stopApplication: CastApi.stopApplication()");
            Cast.CastApi.stopApplication(_apiClient);
        } catch (Exception e1) {
            log.warning("stopApplication: failed: " + e1);
        }
    }

    public boolean supportsHEVC() {
        return isChromecastUltra();
    }

    /**
     * Three-way answer from the lists built in the constructor; contains compares the given string
     * exactly against the normalized entries.
     */
    public int supportsMimeType(String mimeType) {
        if (_supportedMimeTypesSure.contains(mimeType)) {
            return ChromecastRenderer.SUPPORTS_YES;
        } else if (_supportedMimeTypesMaybe.contains(mimeType)) {
            return ChromecastRenderer.SUPPORTS_MAYBE;
        }

        return ChromecastRenderer.SUPPORTS_NO;
    }


    @Override
    public boolean supportsMultichannel() {
        return supportsVideo();
    }

    @Override
    public boolean supportsVideo() {
        return true;
    }

    /**
     * One step down from the last reported volume, never below 0; with volume still unknown (-1)
     * this requests 0. The returned value is what was requested, and the device's actual level
     * arrives later through onVolumeChanged.
     */
    @Override
    public int volumeDec() throws ActionException {
        int volumeI = (int) _volume;
        int newValue = Math.max(volumeI - 1, 0);
        setVolume(newValue);
        return newValue;
    }


    @Override
    public int volumeInc() throws ActionException {
        int volumeI = (int) _volume;
        int newValue = Math.min(volumeI + 1, _volumeMax);
        setVolume(newValue);
        return newValue;
    }

    /**
     * Background job for one video item: loads the cached subtitle list from the meta file or else
     * fetches the item's external SRT, probes the stream through BubbleUPnPServer for multiple
     * audio and video tracks, uploads freshly fetched subtitles and records them in the meta file,
     * then publishes the subtitle list and selection if the same URL is still playing.
     */
    class ExtractVideoInfoRunnable implements Runnable {

        public void cancel() {
            _extractSubsRequest.abort();
        }

        @Override
        public void run() {

            // Snapshots of the shared fields, so the later comparisons with _playURL can tell
            // whether the playing item changed while this task ran.
            String playURL = _playURL;
            DIDLItem playItem = _playItem;

            if (playURL == null) {
                log.warning("null play url");
                return;
            }

            log.info("starting extract info from: " + playURL);

            _subtitles.clear();
            _audioTracks.clear();
            _videoTracks.clear();

            int subtitleIndex = -1;
            List<ChromecastSubtitle> subtitles = new ArrayList<ChromecastSubtitle>();
            // stays set unless subtitles were loaded from the cache
            boolean fetchedSubtitles = true;

            File subtitleMetaFile = null;
            {
                String ccsubsDir = BubbleUPnPBaseApplication.getCcsubsDir();
                if(ccsubsDir == null) {
                    log.warning("subtitle cache dir not available");
                }
                if(ccsubsDir != null) {
                    try {
                        subtitleMetaFile = new File(ccsubsDir, CommonUtils.md5OfUtf8(playItem.getId()));
                        log.info("item id: " + playItem.getId());

                        if(subtitleMetaFile.exists()) {
                            String jsonData = CommonUtils.readText(subtitleMetaFile);

                            if(jsonData.length() > 0) {

                                JSONArray jsonSubtitles;

                                // A file starting with '[' is the older bare-array format: it is
                                // rewritten wrapped in an object, and no index is read, so
                                // subtitleIndex stays -1.
                                if (jsonData.charAt(0) == '[') {
                                    jsonSubtitles = new JSONArray(jsonData);
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("subtitles", jsonSubtitles);
                                    CommonUtils.writeText(subtitleMetaFile, tmp.toString());
                                    log.warning("converted old subtitle json format");
                                }
                                else {
                                    JSONObject jsonObject = new JSONObject(jsonData);
                                    jsonSubtitles = jsonObject.getJSONArray("subtitles");
                                    subtitleIndex = jsonObject.optInt("subtitleIndex", -1);
                                    log.info("loaded subtitle index: " + subtitleIndex);
                                }

                                for(int i = 0; i < jsonSubtitles.length(); i++) {
                                    subtitles.add(new ChromecastSubtitle(jsonSubtitles.getJSONObject(i)));
                                }
                                log.info(String.format(Locale.US, "loaded %d cached subtitles %s", jsonSubtitles.length(), subtitleMetaFile));
                                // This is reached even for an empty cached array, so a cached
                                // empty list also prevents the external fetch.
                                fetchedSubtitles = false;
                            }
                            else {
                                log.warning("empty subtitle json file");
                                // fall through to fetch subtitles
                            }

                        }
                    } catch (IOException | JSONException | RuntimeException e) {
                        // Any read or parse failure, including a cached entry missing its title or
                        // filename, ends the whole task, so no tracks are probed for this item.
                        log.warning("failed to load subtitle meta file: " + e);
                        return;
                    }
                }
            }

            if(fetchedSubtitles) {
                // only load external subtitle when nothing was cached
                String subsURL = playItem.getSubtitleURI();
                if (subsURL != null) {
                    try {
                        subtitles.add(extractSubtitleSRT(subsURL));
                        subtitleIndex = 0; // activate by default first subtitle file found
                    } catch (IOException e) {
                        log.info("fetching srt subtitle failed: " + e);
                        BubbleUPnPBaseApplication.getInstance2().showToast(BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_fetch_external_srt_subtitle));
                    }
                }
            }

            // Checked before probing so a task for a replaced item does not wait on the probe.
            if (!playURL.equals(_playURL)) {
                log.warning("aborting extract video info: play URL changed");
                return;
            }

            // When create2 returns null no probe is made and the track lists stay empty.
            BubbleUPnPServer bubbleUPnPServer = BubbleUPnPServer.create2(BubbleUPnPBaseApplication.getInstance2().getImageCache(), playURL);
            MediaInfo2 mediaInfo = null;
            if(bubbleUPnPServer != null) {
                String streamURL = BubbleUPnPServer.getStreamUrl(playURL);
                // An empty stream URL ends the task before the subtitles are published.
                if(StringUtils.isEmpty(streamURL)) {
                    log.warning("failed to extract stream URL from transcode URL");
                    return;
                }

                try {
                    mediaInfo = bubbleUPnPServer.getProbeInfo(streamURL, BubbleUPnPServer.getExtension(playURL), 30000);
                } catch (IOException | RuntimeException e) {
                    log.warning("ffprobe failed: " + e);
                    if(e instanceof HttpResponseException) {
                        HttpResponseException statusException = (HttpResponseException)e;
                        log.warning("ffprobe http error code: " + statusException.getStatusCode());
                    }
                    BubbleUPnPBaseApplication.getInstance2().showToast(BubbleUPnPBaseApplication.getInstance2().getString(R.string.failed_to_extract_video_info, ExceptionUtils.getStackTrace(e)));
                }
            }

            if(mediaInfo != null) {
                List<StreamInfo2> audioStreams = mediaInfo.getAudioStreams();
                // The list is filled only with two or more streams of a kind; with one stream it
                // stays empty, and the notification still runs so listeners see the cleared list.
                if(audioStreams.size() > 1) {
                    for(StreamInfo2 stream : audioStreams) {
                        FFProbeAVTrack track = new FFProbeAVTrack(stream);
                        _audioTracks.add(track);
                        log.info("added audio track: " + track.getTitle());
                    }
                }

                notifyAudioTrackListChanged();

                List<StreamInfo2> videoStreams = mediaInfo.getVideoStreams();
                if(videoStreams.size() > 1) {
                    for(StreamInfo2 stream : videoStreams) {
                        FFProbeAVTrack track = new FFProbeAVTrack(stream);
                        _videoTracks.add(track);
                        log.info("added video track: " + track.getTitle());
                    }
                }
                notifyVideoTrackListChanged();
            }

            // Only fetched subtitles are uploaded. A forced subtitle becomes the default only when
            // nothing was chosen before, e.g. an external SRT already set index 0, so a forced one
            // does not replace it.
            if(fetchedSubtitles && !subtitles.isEmpty()) {
                JSONArray jsonSubtitles = new JSONArray();
                int i = 0;
                boolean hasFailed = false;
                for(ChromecastSubtitle subtitle : subtitles) {
                    try {
                        subtitle.upload();
                        jsonSubtitles.put(i, subtitle.toJSON());
                        if(subtitle.isForced() && subtitleIndex == -1) {
                            log.info("set forced subtitle index: " + i);
                            subtitleIndex = i;
                        }
                        i++;
                    }
                    catch (IOException | JSONException | RuntimeException e) {
                        log.warning("error processing subtitle: " + e);
                        hasFailed = true;
                    }
                }

                // Any failed upload leaves the meta file unwritten, so the next play of the item
                // fetches and uploads again.
                if(subtitleMetaFile != null && !hasFailed) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("subtitles", jsonSubtitles);
                        jsonObject.put("subtitleIndex", subtitleIndex);
                        CommonUtils.writeText(subtitleMetaFile, jsonObject.toString());

                    }
                    catch (IOException | JSONException e) {
                        log.warning("failed to saved subtitle meta file: " + e);
                    }
                }

            }

            // Publishes only if the same URL is still current; the list object is replaced rather
            // than refilled.
            if (playURL.equals(_playURL)) {
                _subtitleIndex = subtitleIndex;
                _subtitles = (List) subtitles;

                if (_subtitleIndex >= _subtitles.size()) {
                    _subtitleIndex = -1;
                }

                notifySubtitleListChanged();

                try {
                    // _seekPosSec was set by onMetadataUpdated for this URL, so the receiver gets
                    // the offset of the running stream.
                    loadSubtitle(_seekPosSec);
                } catch (IllegalStateException e2) {
                    log.warning("failed to load initial subtitle");
                }
            } else {
                log.warning("not notifying track extraction changes (play item changed)");
            }

            log.info("done extract info from: " + playURL);
        }

        HttpGet _extractSubsRequest = new HttpGet();

    }

    /**
     * Default host for subtitle upload and for the returned subtitle URL, used when the
     * cast.subtitle.host system property is not set.
     */
    private static final String SUBTITLE_LINK_PREFIX = "https://cast-subs.example:58052";

    final AndroidUpnpService _upnpService;
    final CastDevice _castDevice;

    boolean _isUserTrigerred;
    /**
     * null until onApplicationLaunched succeeds and again after detachMediaChannel; volatile so
     * null checks on other threads see the latest assignment.
     */
    volatile RemoteMediaPlayer _remoteMediaPlayer;

    SourceList _sourceList;
    PlayQueue _playlist;

    Handler _handler;
    ThreadExecutor _executor;
    /**
     * Set and cleared only by runIgnoreStatusUpdatedBlock and read by the Cast callbacks before
     * they take the lock.
     */
    volatile boolean _ignoreOnStatusUpdated;

    SharedPreferences _preferences;
    /**
     * Start position of a server-side seek, added to every reported time; 0 for normal playback.
     */
    int _seekPosSec = 0;
    private int _subtitleSize;
    private int _subtitlePosY;
    private int _subtitleFontIndex;
    private String _subtitleColor;
    private boolean _subtitleBold;
    private double _subtitleBackgroundOpacity;
    /**
     * Filled from the receiver's last status reply only.
     */
    private List<String> _subtitleFontNames = new ArrayList<>();
    private String _subtitleDefaultColor = SUBTITLE_DEFAULT_COLOR;
    GoogleApiClient _apiClient;
    DIDLItem _playItem;
    String _playURL;

    ScheduledExecutorService _timeUpdateExecutor;
    ScheduledFuture<?> _timeUpdateFuture;
    MessageReceiver _messageReceiver = new MessageReceiver();

    ExtractVideoInfoRunnable _extractVideoInfoRunnable;
    ExecutorService _extractVideoInfoExecutor;
    /**
     * Cleared only by reset; see onMetadataUpdated.
     */
    boolean _isExtractInfoDone;
    boolean _isEthernetConnected;
    /**
     * null means not yet worked out for the current item; doSeek fills it and reset clears it.
     */
    Boolean _isEffectiveVideoTranscode;

    protected List<String> _supportedMimeTypesSure = new ArrayList<>();
    protected List<String> _supportedMimeTypesMaybe = new ArrayList<>();

    /**
     * Return values of supportsMimeType.
     */
    public static int SUPPORTS_NO = 0;
    public static int SUPPORTS_YES = 1;
    public static int SUPPORTS_MAYBE = 2;


    private static final Logger log = Logger.getLogger(ChromecastRenderer.class.getName());

    /**
     * Receiver application id used for both launching and joining.
     */
    public static final String CAST_APP_ID = "YOUR_CAST_APP_ID";

    /**
     * Builds the renderer for one cast device: rejects LAN devices when the network is not ready,
     * fills the supported MIME lists by device capability, sets up the single playlist source and
     * queue, picks the volume scale, creates the GoogleApiClient with the Cast listener, loads the
     * subtitle style from per-device preferences and starts the Ethernet check. It does not
     * connect; setActive does.
     */
    public ChromecastRenderer(AndroidUpnpService upnpService, Device device, CastDevice castDevice) throws Exception {
        super(device);
        _upnpService = upnpService;
        String deviceDisplayName = getDisplayName();
        _castDevice = castDevice;

        if (!isGuestDevice() && !_upnpService.isNetworkReady()) {
            throw new Exception("discarding LAN Chromecast on non-SSDP aware network");
        }

       String deviceURL = null;
        if(_ipAddress != null) {
            // Only used when the base class has an IP address; the port comes from the UPnP
            // descriptor URL.
            RemoteDeviceIdentity identity = ((RemoteDevice) _device).getIdentity();
            URL descriptorURL = identity.getDescriptorURL();
            deviceURL = String.format(Locale.ROOT, "http://%s:%d", _ipAddress, descriptorURL.getPort());
        }

        log.info(String.format("%s: url: %s, device version: %s, model name: %s, service port: %s", deviceDisplayName, deviceURL, castDevice.getDeviceVersion(), castDevice.getModelName(), castDevice.getServicePort()));

        if(!castDevice.hasCapability(CastDevice.CAPABILITY_AUDIO_OUT)) {
            log.warning(String.format("%s: no audio out support", device));
        }

        // Audio types are listed for every device, whatever its capabilities.
        _supportedMimeTypesSure.addAll(Arrays.asList("audio/wav", "video/mp4", "audio/mpeg",
                "audio/mp4", "audio/x-flac", "audio/webm", "audio/opus", "audio/x-scpls", "audio/x-ogg"));

        if(castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {

            _supportedMimeTypesSure.addAll(Arrays.asList("image/gif", "image/bmp", "image/jpeg", "image/png",
                "video/mp4", "video/x-m4v", "video/webm"));


            // Matroska types are only a maybe, so supportsMimeType answers SUPPORTS_MAYBE for
            // them.
            _supportedMimeTypesMaybe.addAll(Arrays.asList("video/mkv", "video/x-mkv", "video/x-matroska"));

            if(isNvidiaShield()) {
                _supportedMimeTypesMaybe.add("video/avi");
            }

        }
        else {
            log.info(String.format("%s: no video out support", device));
        }

        // Normalized once here; supportsMimeType compares against these normalized strings.
        _supportedMimeTypesSure = MimeTypeUtils.normalize(_supportedMimeTypesSure);
        _supportedMimeTypesMaybe = MimeTypeUtils.normalize(_supportedMimeTypesMaybe);

        _supportedMimeTypes.addAll(_supportedMimeTypesSure);
        _supportedMimeTypes.addAll(_supportedMimeTypesMaybe);

        _source = new Source("Playlist", "Playlist", "1", 0);
        _sourceList = new SourceList();
        _sourceList.addSource(_source);

        _playlist = new PlayQueue();
        _executor = ThreadExecutor.create();

        _playbackControls = this;

        _volumeMin = 0;

        // Volume steps: 50 for audio devices and groups, 20 otherwise; setVolume and
        // onVolumeChanged convert between steps and Cast's 0.0 to 1.0 level.
        _volumeMax = isChromecastAudioOrGroup() ? 50 : 20;
        _handler = new Handler();

        Cast.CastOptions.Builder builder = Cast.CastOptions.builder(castDevice, _castListener);

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(BubbleUPnPBaseApplication.getInstance2());
        clientBuilder.addApi(Cast.API, builder.build());
        _apiClient = clientBuilder.build();

        // The preferences file name is "cc_" plus the cast device id, so each device keeps its own
        // subtitle style.
        _preferences = upnpService.getSharedPreferences("cc_" + castDevice.getDeviceId(), Context.MODE_PRIVATE);
        _subtitleSize = _preferences.getInt("subtitleSize", SUBTITLE_SIZE_DEFAULT);

        _subtitlePosY = _preferences.getInt("subtitlePosY", SUBTITLE_POSY_DEFAULT);
        // one-time migration of a stored max position to the default position
        if(_subtitlePosY == SUBTITLE_POSY_MAX && !_preferences.contains("isSubtitlePosYUpgraded")) {
            _subtitlePosY = SUBTITLE_POSY_DEFAULT;
            _preferences.edit().putInt("subtitlePosY", _subtitlePosY).commit();
            _preferences.edit().putBoolean("isSubtitlePosYUpgraded", true).commit();
        }
        _subtitleFontIndex = _preferences.getInt("subtitleFontIndex", SUBTITLE_DEFAULT_FONT_INDEX);
        _subtitleColor =  _preferences.getString("subtitleColor", SUBTITLE_DEFAULT_COLOR);
        _subtitleBold = _preferences.getBoolean("subtitleBold", SUBTITLE_DEFAULT_BOLD);
        // Stored as a float, so the double opacity loses precision on the round trip through
        // preferences.
        _subtitleBackgroundOpacity = _preferences.getFloat("subtitleBackgroundOpacity", (float)SUBTITLE_DEFAULT_BACKGROUND_OPACITY);

        fetchNetworkConnectionType();
    }


}

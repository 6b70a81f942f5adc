// Stand-in for the opensub4j fork (OpenSubtitles XML-RPC client; no registry serves the fork, whose
// members opensub4j 0.1.2 lacks): one subtitle found by a search.
package com.github.wtekiela.opensub4j.response;

public class SubtitleInfo {
    private final String fileName;
    private final String language;
    private final String iso639;
    private final String format;
    private final int downloadsNo;
    private final String downloadLink;

    public SubtitleInfo(String fileName, String language, String iso639, String format, int downloadsNo, String downloadLink) {
        this.fileName = fileName;
        this.language = language;
        this.iso639 = iso639;
        this.format = format;
        this.downloadsNo = downloadsNo;
        this.downloadLink = downloadLink;
    }

    public String getFileName() {
        return fileName;
    }

    /** The language's name, such as "English". */
    public String getLanguage() {
        return language;
    }

    /** The two-letter ISO 639 code, such as "en". */
    public String getISO639() {
        return iso639;
    }

    public boolean isSrt() {
        return "srt".equalsIgnoreCase(format);
    }

    public int getDownloadsNo() {
        return downloadsNo;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}

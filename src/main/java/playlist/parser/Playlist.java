package playlist.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist read from a stream: its entries' addresses and titles (a title may be null), in
 * order.
 */
public class Playlist {
    private final List<String> urls = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    void add(String url, String title) {
        urls.add(url);
        titles.add(title);
    }

    public List<String> getUrls() {
        return Collections.unmodifiableList(urls);
    }

    public List<String> getTitles() {
        return Collections.unmodifiableList(titles);
    }

    public boolean isEmpty() {
        return urls.isEmpty();
    }
}

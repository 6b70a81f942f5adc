// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): the
// location of a playlist entry. A plain path becomes a file URI; a relative path is rooted at "/"
// so that callers can resolve it against the playlist's folder.
package christophedelory.content;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class Content {
    private final String url;

    public Content(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public URI getURI() throws URISyntaxException {
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !url.matches("^[a-zA-Z]:[\\\\/].*"))
            return new URI(url.replace(" ", "%20"));
        String path = url.replace('\\', '/');
        if (path.matches("^[a-zA-Z]:/.*"))
            path = path.substring(2);
        return new File(path.startsWith("/") ? path : "/" + path).toURI();
    }
}

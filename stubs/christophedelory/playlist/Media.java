// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): one
// playlist entry: its source and its title (null when the playlist gives none).
package christophedelory.playlist;

import christophedelory.content.Content;

public class Media extends AbstractPlaylistComponent {
    private final Content source;
    private final String title;

    public Media(Content source, String title) {
        this.source = source;
        this.title = title;
    }

    public Content getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }
}

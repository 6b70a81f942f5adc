// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): a
// playlist as read in one format.
package christophedelory.playlist;

public interface SpecificPlaylist {
    Playlist toPlaylist();
}

// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): an
// element of a playlist's tree.
package christophedelory.playlist;

public abstract class AbstractPlaylistComponent {
}

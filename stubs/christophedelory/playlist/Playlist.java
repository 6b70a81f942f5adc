// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): the
// generic playlist, a root sequence of entries.
package christophedelory.playlist;

public class Playlist {
    private final Sequence rootSequence = new Sequence();

    public Sequence getRootSequence() {
        return rootSequence;
    }
}

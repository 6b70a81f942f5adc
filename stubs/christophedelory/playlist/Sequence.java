// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): an
// ordered list of playlist components.
package christophedelory.playlist;

import java.util.ArrayList;
import java.util.List;

public class Sequence extends AbstractPlaylistComponent {
    private final List<AbstractPlaylistComponent> components = new ArrayList<>();

    public void addComponent(AbstractPlaylistComponent component) {
        components.add(component);
    }

    public AbstractPlaylistComponent[] getComponents() {
        return components.toArray(new AbstractPlaylistComponent[0]);
    }
}

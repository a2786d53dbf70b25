/*
 * Set view over an ArrayMapBase. Iteration goes through a NodeIterator on the map, and size reads
 * the map's size field, so the view follows the map's current contents.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

public final class NodeSet extends AbstractSet {

  public final ArrayMapBase map;

  public NodeSet(ArrayMapBase map) {
    super();
    this.map = map;
  }

  @Override
  public Iterator iterator() {
    return new NodeIterator(this.map);
  }

  @Override
  public int size() {
    return this.map.size;
  }
}

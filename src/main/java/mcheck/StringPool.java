/*
 * Gives each distinct string a dense index from 0 in insertion order. A list maps index to name
 * and a map maps name to index, and both must stay in step.
 */
package mcheck;

import java.util.ArrayList;
import java.util.HashMap;

final class StringPool {
    
  //------------------------------
  // Public Instance Methods
  //------------------------------

  public final int intern(String name, boolean createIfNecessary) {
    Integer entry;
    // Interning "a", "b" and then "a" again gives 0, 1, 0. An unknown name with creation off gives
    // -1.
    if( (entry = (Integer)indexByName.get(name)) == null && createIfNecessary ) {
      entry = new Integer(names.size());
      names.add(name);
      indexByName.put(name, entry);
    }
    return (entry == null ? -1 : entry.intValue());
  }

  public final String nameAt(int index) {
    return (String)names.get(index);
  }

  public final int size() {
    return names.size();
  }

  public final void clear() {
    // Clears both structures together so indices restart at 0.
    names.clear();
    indexByName.clear();
  }

  //------------------------------
  // Private Instance Fields
  //------------------------------

  private HashMap indexByName = new HashMap();
  private ArrayList names = new ArrayList();
}

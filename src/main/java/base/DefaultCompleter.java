/*
 * Shows the names of the file manager's visible files in a choice dialog with path preselected,
 * keeping only the names whose extension the filter accepts. The open and save variants differ
 * only in the last flag passed to ChoiceDialog.choose.
 */
package base;

final class DefaultCompleter implements Completer {
  public final String complete(
                                String title,
                                String path,
                                PathFilter filter) {

    DynamicArray names = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,title,
      names, indexOfEntry(path,names),false);
  }


  private static DynamicArray buildCandidates(PathFilter filter) {
    DynamicArray list = new DynamicArray();
    SimFile[] array = Shell.getFileManager().getVisibleFiles();
    for (int i = 0; i < array.length; i++) {
      String name = array[i].getName();
      if (filter == null || filter.acceptExtension(name))
        list.add(name);
    }
    return list;
  }

  /**
   * Returns the index of the first name equal to name, or -1 when name is null or not in the list.
   */
  private static int indexOfEntry(String name, DynamicArray names) {
    int i = -1;
    if (name != null)
      for (int j = 0; j < names.size; j++)
        if (name.equals(names.get(j).toString())) {
          i = j;
          break;
        }
    return i;
  }

  public final String completeReverse(String title,
                                String path,
                                PathFilter filter) {

    DynamicArray names = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,title,
      names, indexOfEntry(path,names),true);
  }
}

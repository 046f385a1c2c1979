package base;

final class DefaultCompleter implements Completer {
  public final String complete(
                                String result,
                                String fileNames,
                                PathFilter filter) {

    DynamicArray images = null;
    images = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,result,
      images, indexOfEntry(fileNames,images),false);
  }


  private static DynamicArray buildCandidates(PathFilter filter) {
    DynamicArray list = new DynamicArray();
    SimFile[] array = Shell.getOptions().getVisibleFiles();
    for (int i = 0; i < array.length; i++) {
      String name = array[i].getName();
      if (filter == null || filter.acceptExtension(name))
        list.add(name);
    }
    return list;
  }

  private static int indexOfEntry(String name, DynamicArray images) {
    int i = -1;
    if (name != null)
      for (int j = 0; j < images.size; j++)
        if (name.equals(images.get(j).toString())) {
          i = j;
          break;
        }
    return i;
  }

  public final String completeReverse(String result,
                                String fileNames,
                                PathFilter filter) {

    DynamicArray images = null;
    images = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,result,
      images, indexOfEntry(fileNames,images),true);
  }
}

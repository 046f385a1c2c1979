package base;

final class DefaultCompleter implements Completer {
  public final String complete(
                                String result,
                                String fileNames,
                                PathFilter filter) {

    ItemList images = null;
    images = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,result,
      images, indexOfEntry(fileNames,images),false);
  }


  private static ItemList buildCandidates(PathFilter filter) {
    ItemList list = new ItemList();
    Candidate[] array = StreamHook.provider().candidates();
    for (int i = 0; i < array.length; i++) {
      String name = array[i].name();
      if (filter == null || filter.acceptExtension(name))
        list.add(name);
    }
    return list;
  }

  private static int indexOfEntry(String name, ItemList images) {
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

    ItemList images = null;
    images = buildCandidates(filter);
    return ChoiceDialog.choose(null,null,result,
      images, indexOfEntry(fileNames,images),true);
  }
}

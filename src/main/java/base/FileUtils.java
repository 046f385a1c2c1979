/*
 * Extracts file-name extensions from paths.
 */
package base;

import java.io.File;

public final class
FileUtils
  {
  private FileUtils()
    { }

  /**
   * Only the last name component is searched: a/b.tar.gz gives gz, while dir.x/README gives an
   * empty string.
   */
  private static String extensionOf(File file)
    {
    String result = "";
    String name = file.getName();
    int k = name.lastIndexOf('.');
    if (k >= 0)
      result = name.substring(k+1);
    return result;
    }

  public static String extensionOf(String path)
    { return extensionOf(new File(path)); }
  }

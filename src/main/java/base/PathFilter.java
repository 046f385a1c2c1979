package base;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/** A facility for handling file extensions, e.g., *.data. (Included for compatibility with the javax.swing.filechooser) */
public final class PathFilter extends FileFilter implements FilenameFilter 
{
  protected DynamicArray patterns = new DynamicArray();
  
  // -------------------------------------------------------------------------------------
  // ------------------------------------- Methods ---------------------------------------
  // -------------------------------------------------------------------------------------

  /** Return true if this file is a directory or has a registered extension. */
  public final boolean accept(File dir, String filename)
  {
    File f = new File(dir, filename);
    boolean accept;
    // Directories pass whatever their extension.
    accept = f.isDirectory();
    if (!accept)
      accept = acceptExtension(filename);
    return accept;
  }

  /** Return true if this file is a directory or has a registered extension. */
  public final boolean accept(File f)
  {
    // The extension is taken from the full path.
    return f.isDirectory() || acceptExtension(f.getPath());
  }

  /** Returns the human readable description of this filter. */
  public final String getDescription()
  {
    if (patterns.size > 0)
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < patterns.size; i++)
      {
        if (i > 0)
          sb.append(", ");
        // e.g. patterns "txt" and "dat" give "*.txt, *.dat".
        sb.append("*.");
        sb.append(patterns.getString(i));
      }
      return sb.toString();

    }
    
    // Placeholder text when no pattern is registered.
    return "*** override PathFilter: getDescription ***";
  }

  /** Returns true iff the extension in s matches
      one in the set of registered extensions. */
  public final boolean acceptExtension(String s)
  {
    String ext = FileUtils.extensionOf(s);
    // With no patterns, only directories are accepted.
    for (int i = 0; i < patterns.size; i++)
    {
      // Exact, case-sensitive match; patterns are stored without the "*." that getDescription
      // adds.
      if (ext.equals(patterns.get(i)))
        return true;
    }
    return false;
  }


}

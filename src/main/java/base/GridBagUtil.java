package base;

import java.awt.GridBagConstraints;

/**
 * utilites to make a GridBagLayout more usable
 */

public final class GridBagUtil {


  /** prepare a constraints with given parameters */
  public static GridBagConstraints gridConstraints(int x, int y, int w, int h,
                                             int wx, int wy) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    c.gridwidth = w;
    c.gridheight = h;
    c.weightx = wx;
    c.weighty = wy;
    // Every cell fills its area in both directions; the weights decide which cells take extra
    // space.
    c.fill = GridBagConstraints.BOTH;
    return c;
  }

  
}

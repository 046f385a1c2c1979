/*
 * Modal picker over a list of items with a text field beneath it: choose builds the dialog and
 * calls setVisible(true), which blocks until actionPerformed hides it, then returns result. OK, or
 * a double-click on an entry, takes the selected list entry first and the field's text second.
 * Cancel and the window's close control yield null. The field is editable only when canInput is
 * set, so without it the caller can only get back a listed entry or the preselected one.
 */
package base;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

  // This class records 2 types of selection: items, or a typed value.
  // Selecting an item from the list shows the value in the text box;
  // typing in the text box clears the list selection.
  //
final class 
ChoiceDialog extends JDialog
                  implements ActionListener, 
                             ListSelectionListener, KeyListener
  {
  /**
   * Backing entries; valueChanged looks up items by list index, so the list must show them in the
   * same order.
   */
  private DynamicArray items;
  private JButton cancelButton;
  private JButton okButton;
  private JTextField inputField;
  private JList list;
  /**
   * Value handed back by choose; written by selectValue, actionPerformed and the close handler.
   */
  private String result;

  private ChoiceDialog(
      Frame topFrame, Component comp,
      String title, DynamicArray items, 
      int initIndex, boolean canInput)
    {
    super(topFrame, title, true);
      // true == modal 
    this.items = items;

    //Create and initialize the buttons.
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);

    // The OK label reads Save when typing is allowed and Open otherwise; as the root pane's
    // default button, Enter also triggers it.
    okButton = new JButton(canInput ? "Save" : "Open");
    okButton.addActionListener(this);
    getRootPane().setDefaultButton(okButton);

    inputField = new JTextField();
    // A non-negative initIndex must be a valid index into items; a negative one leaves the field
    // empty and nothing preselected.
    if (initIndex >= 0)
      inputField.setText(items.get(initIndex).toString());
    inputField.setEditable(canInput);
    if (canInput)
      inputField.addKeyListener(this);

    // List entries are taken from items.toObjectArray(true); actionPerformed casts the selected
    // one to String.
    list = new JList<>(items.toObjectArray(true));
    list.setFont(LogArea.getMonoFont());
    list.addListSelectionListener(this);
    if (initIndex >= 0)
      list.setSelectedIndex(initIndex);
    list.setSelectionMode(
      ListSelectionModel.SINGLE_SELECTION);
    list.setLayoutOrientation(JList.VERTICAL);
    list.addMouseListener(
      new MouseAdapter()
        {
        public final void 
        mouseClicked(MouseEvent e)
          {
          // A double-click acts like OK, since doClick fires actionPerformed with okButton as the
          // source.
          if (e.getClickCount() == 2)
            okButton.doClick();
          }
        });

    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.setPreferredSize(new Dimension(300, 400));
    scrollPane.setAlignmentX( LEFT_ALIGNMENT );

    JPanel bottomPane = new JPanel(new GridBagLayout());
      // Layout: field, then buttons
    bottomPane.setBorder(
      BorderFactory.createEmptyBorder(0, 10, 10, 10));
    bottomPane.add(inputField, 
      GridBagUtil.gridConstraints(0,0,1,1,0,0));

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(
      new BoxLayout(buttonPane, 
      BoxLayout.LINE_AXIS));
    buttonPane.add(Box.createHorizontalGlue());
      // Right-alignment
    buttonPane.add(cancelButton);
    buttonPane.add(Box.createRigidArea(
      new Dimension(10, 0)));
    buttonPane.add(okButton);
    // complete bottom pane
    bottomPane.add(buttonPane, 
      GridBagUtil.gridConstraints(0,1,1,1,100,100));

    //Put everything together.
    Container cntPane = getContentPane();
    cntPane.add(scrollPane, BorderLayout.CENTER);
    cntPane.add(bottomPane, BorderLayout.PAGE_END);
    // Presets result to the initial item, so it is still returned if OK is pressed with no
    // selection and an empty field.
    if (initIndex >= 0)
      selectValue(items.get(initIndex).toString());

    //Pack in preferred size
    pack();

    //Position
    setLocationRelativeTo(comp);

    addWindowListener(
      new WindowAdapter()
        {
        public final void 
        windowClosing(WindowEvent e)
          { result = null; }
          // The close control cancels, as Cancel does
        });
    }

  public final void actionPerformed(ActionEvent e)
    {
    // Example: with entry 3 selected, that entry is returned; with no selection and field text
    // notes.txt, notes.txt is returned; with no selection and an empty field, result is left as it
    // was.
    if (e.getSource() == okButton)
      {
      String val;
      if (list.getSelectedIndex() >= 0)
        result = (String)list.getSelectedValue();
      else if (
          (val = inputField.getText()).length() > 0)
        {
        result = val;
        }
      }
    else // Cancel
      result = null;
    // Hiding the modal dialog is what lets the setVisible(true) call in choose return.
    setVisible(false);
    }

  /**
   * Only indexes between the event's first and last changed positions are checked; when a
   * selection is cleared none of them is selected, so the field keeps its text.
   */
  public final void valueChanged(ListSelectionEvent e)
    {
    int i1 = e.getFirstIndex();
    int i2 = e.getLastIndex();
    for (int i = i1; i <= i2; ++i)
      {
      if (list.isSelectedIndex(i))
        {
        inputField.setText(items.get(i).toString());
        }
      }
    }

  /**
   * Clearing the list selection on typing makes OK fall through to the field's text.
   */
  public final void keyTyped(KeyEvent e)
    { list.clearSelection(); }
  public final void keyPressed(KeyEvent e) { }
  public final void keyReleased(KeyEvent e) { }

  /**
   * With a null parent there is no owner frame; topComp only sets where the dialog is placed.
   */
  public static String choose(
                            Component parent,
                            Component topComp, 
                            String title, DynamicArray items, 
                            int initIndex, boolean canInput)
    {
    Frame frame = null;
    if (parent != null)
      frame = JOptionPane.getFrameForComponent(parent);
    ChoiceDialog dialog =
             new ChoiceDialog(
               frame, topComp, title,
               items, initIndex, canInput);
    dialog.setVisible(true);
    return dialog.result;
    }

  /**
   * Selecting the entry also fires valueChanged, which copies the same text into the field.
   */
  private void selectValue(String name)
    {
    result = name;
    list.setSelectedValue(result, true);
      // Selects and scrolls into view.
    }
  }

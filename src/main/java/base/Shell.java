package base;

import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Owns the console and the optional file panes, and opens input and output
 * streams on them or on files.
 *
 */
public final class Shell {

	/**
	 * The Shell; only one instance allowed.
	 */
	private static Shell instance;

	/**
	 * The files, loaded when the Shell is constructed.
	 */
	private SimFileManager fileManager = new SimFileManager();

	/**
	 * Optional panes, given as file names at start time, to be used as an
	 * input expression and/or output for running an expression.
	 */
	private FileEditorPanel panes[];

	/**
	 * <p>
	 * Outer-level user interface component.
	 * </p><p>
	 * Consists of the editor panes, side by side, stacked vertically above the
	 * console pane. Without panes it is the console pane alone.
	 * </p>
	 */
	public Container view;

	/**
	 * Console panel occupying entire bottom area of view.
	 */
	private ConsolePanel console;

	/**
	 * Return a line from the console.
	 *
	 * @return Line String.
	 */
	public final String readLine() {
		// ">" is the prompt shown on the console.
		return console.readLine(">", null);
	}

	/**
	 * Return input stream for a pane, based on non-null panes[].
	 */
	private InputStream openPaneInput(int index) {
		InputStream val = null;
		JTextArea area;
		if ((area = getPaneArea(index)) != null) {
			// Takes a snapshot of the pane text; edits made later are not seen by this stream.
			val = new StringInputStream(area.getText());
		}
		return val;
	}

	/**
	 * Return PrintStream for a pane.
	 */
	private PrintStream openPaneOutput(int index) {
		final PrintStream val;
		final FileEditorPanel pane;
		pane = panes[index];
		val = pane.getPrintStream();
		return val;
	}

	/**
	 * Return console text area.
	 *
	 * @return The console's text area.
	 */
	public final LogArea getConsoleArea() {
		return console.area;
	}

	/**
	 * Return the Shell instance.
	 */
	public static Shell getInstance() {
		return instance;
	}

	public static SimFileManager getFileManager() {
		// instance is null until launch() has run.
		return instance.fileManager;
	}

	/**
	 * Construct a <code>Shell</code> object.
	 *
	 * @param useConsole
	 *            Flag whether this machine is using a console (not entirely
	 *            graphical) user interface.
	 * @param titled
	 *            Flag whether the console has a title bar or just the console
	 *            text area itself (suitable for the console being embedded in a
	 *            larger set of panes). Ignored if <code>useConsole</code> is
	 *            false.
	 */
	public static void launch(final boolean useConsole, final String[] paths,
			final boolean titled) throws IOException {
		new Shell(useConsole, paths, titled);
	}

	private Shell(final boolean useConsole, final String[] paths,
			final boolean titled) throws IOException {
		// Both are registered first so they are available for the rest of construction.
		Streams.opener = this;
		Shell.instance = this;
		if (useConsole) {
			console = new ConsolePanel(titled ? "Console" : null, null);
			Streams.setStdout(console.output);
		}
		// Files are loaded whether or not a console is used.
		fileManager.loadAppletDir();
		if (useConsole) {
			if (paths != null) {
				panes = new FileEditorPanel[paths.length];
				JComponent newview = null;
				// panes[i] keeps the position of paths[i]. A null path leaves panes[i] null, and
				// parsePaneIndex then rejects that index.
				for (int i = 0; i < paths.length; i++) {
					String path;
					if ((path = paths[i]) != null) {
						final FileEditorPanel pane;
						pane = new FileEditorPanel(i, null);
						panes[i] = pane;
						// "_" stands for a pane without a file
						if (!path.equals("_")) {
							pane.loadFile(path);
						}
						final JComponent panel = pane.panel;
						// Each further pane is nested in a new horizontal split: three panes give
						// ((1 | 2) | 3).
						if (newview == null) {
							newview = panel;
						} else { // previous panes, and now 2 in use
							final JSplitPane split;

							(split = new JSplitPane(
									JSplitPane.HORIZONTAL_SPLIT, false, newview,
									panel)).setResizeWeight(0.5);
							final Dimension min = new Dimension(50, 50);
							newview.setMinimumSize(min);
							panel.setMinimumSize(min);
							split.setMinimumSize(new Dimension(120, 50));
							newview = split;
						}
						// The vertical split is rebuilt after every pane, so the last one built
						// becomes view. If every path is null, view stays null even though panes
						// is non-null.
						if (newview != null) {
							final JSplitPane split;
							(split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
									false, newview, console.panel))
									.setResizeWeight(0.7);
							newview.setMinimumSize(new Dimension(50, 100));
							console.panel.setMinimumSize(new Dimension(50, 200));
							split.setOneTouchExpandable(true);
							view = split;
						}
					}
				}
			} else {
				// Without paths, view is the console alone. Without a console, view stays null.
				view = console.panel;
			}
		}
	}

	/**
	 * Return text area for a pane, based on non-null panes[].
	 */
	private JTextArea getPaneArea(final int index) {
		LogArea val = null;
		FileEditorPanel pane;
		if ((pane = panes[index]) != null) {
			val = pane.textArea;
		}
		return val;
	}

	/**
	 * Return flag whether we have any panes to use.
	 */
	private boolean hasPanes() {
		if (panes != null) {
			return true;
		}
		return false;
	}

	/**
	 * Return index within panes[], or null if that is not a legal pane.
	 */
	private Integer parsePaneIndex(String path, final int ifstdin) {
		final Integer val;
		if (path == null) {
			// A null path defaults to "1" for input and "2" for output, the first or second pane.
			path = Integer.toString(1 + ifstdin);
		}
		if ((path.length()) != 1 || (panes == null)) {
			val = null;
		} else {
			final int ix;
			// Only a single digit names a pane: "1" maps to index 0 and "9" to index 8. A missing
			// or empty pane gives null, and the path is then treated as a file.
			if ((ix = path.charAt(0) - '1') < 0 || ix >= panes.length
					|| panes[ix] == null) {
				val = null;
			} else {
				val = new Integer(ix);
			}
		}
		return val;
	}

	/**
	 * Open a file to read the object.
	 *
	 * @param path
	 *            Path of file.
	 */
	public final InputStream openInput(final String path) throws IOException {
		final InputStream val;
		final Integer pane;
		if ((pane = parsePaneIndex(path, 0)) != null) {
			val = openPaneInput(pane.intValue());
		} else {
			val = getFileManager().openForRead(path);
		}
		return val;
	}

	/**
	 * Return a new Completer instance.
	 */
	public final Completer newCompleter() {
		return new DefaultCompleter();
	}

	/**
	 * Open a file to write the object.
	 *
	 * @param path
	 *            Path of file, or null to write to stdout.
	 */
	public final OutputStream openOutput(final String path)
			throws IOException {
		final OutputStream val;
		final Integer pane;
		if (!hasPanes()) {
			pane = null;
		} else {
			pane = parsePaneIndex(path, 1);
		}
		// A null path that names no usable pane falls through to stdout. With a single pane,
		// output therefore goes to stdout.
		if (pane != null) {
			val = openPaneOutput(pane.intValue());
		} else if (path == null) {
			val = Streams.stdout;
		} else {
			val = getFileManager().openForWrite(path);
		}
		return val;
	}
}

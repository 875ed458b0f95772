/*
 * Tests the manifest viewer window end to end through Swing. Each test builds small jar files in a
 * temporary folder and opens them in the viewer by its main method, by its popup menu, or by a
 * synthesized drop. It then checks tab titles, table contents and dialogs by walking the component
 * tree of showing windows. Menus and dialogs appear on the event thread, so the tests poll with
 * waitFor until the expected component or state appears.
 */
package recyclebin5385.dejarvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestViewerFrameTest {
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(ManifestViewerFrame.class.getName());
	/**
	 * Expected title of the first tab, which holds the manifest's main attributes; one tab per
	 * section follows it.
	 */
	private static final String MAIN_ATTRIBUTE = RESOURCE_BUNDLE.getString("message.mainAttribute");

	@Rule
	public final TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Disposing every window keeps frames, popups and dialogs left by one test from being found by
	 * findShowing in the next.
	 */
	@After
	public void disposeWindows() {
		for (Window window: Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void opensJarGivenAsArgument() throws Exception {
		ManifestViewerFrame.main(new String[] {jar("one", "b/", "a/").getPath()});
		ManifestViewerFrame frame = findShowing(ManifestViewerFrame.class);
		List<String> titles = titles(frame);
		assertEquals(MAIN_ATTRIBUTE, titles.get(0));
		// The section titles are compared as a set, because the jar was built with "b/" before
		// "a/" and the test does not rely on tab order after the first tab.
		assertEquals(new HashSet<String>(Arrays.asList("a/", "b/")), new HashSet<String>(titles.subList(1, titles.size())));

		JTabbedPane tabbedPane = find(frame, JTabbedPane.class);
		JTable table = find((Container) tabbedPane.getComponentAt(0), JTable.class);
		assertEquals(RESOURCE_BUNDLE.getString("column.attributeName"), table.getColumnName(0));
		assertEquals(RESOURCE_BUNDLE.getString("column.attributeValue"), table.getColumnName(1));
		// The expected rows are in name order, not the order in which jar() added the attributes.
		String[][] rows = {{"Implementation-Title", "one"}, {"Manifest-Version", "1.0"}};
		assertEquals(rows.length, table.getRowCount());
		for (int row = 0; row < rows.length; row++) {
			assertEquals(rows[row][0], table.getValueAt(row, 0));
			assertEquals(rows[row][1], table.getValueAt(row, 1));
		}
		assertFalse(table.isCellEditable(0, 1));
	}

	@Test
	public void readsJarChosenFromPopupMenu() throws Exception {
		File first = jar("first", "first/");
		File second = jar("second", "second/");
		ManifestViewerFrame.main(new String[] {first.getPath()});
		ManifestViewerFrame frame = findShowing(ManifestViewerFrame.class);
		JTabbedPane tabbedPane = find(frame, JTabbedPane.class);
		// A right-button press at (5,5) with the popup-trigger flag set, dispatched on the event
		// thread, stands in for the user opening the context menu.
		EventQueue.invokeAndWait(() -> tabbedPane.dispatchEvent(new MouseEvent(tabbedPane, MouseEvent.MOUSE_PRESSED,
			0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JMenuItem menuItem = waitFor(() -> findShowing(JMenuItem.class));
		assertEquals(RESOURCE_BUNDLE.getString("menuItem.readJar.text"), menuItem.getText());
		assertTrue(Character.isUpperCase(menuItem.getMnemonic()) && menuItem.getDisplayedMnemonicIndex() >= 0);
		JRootPane rootPane = frame.getRootPane();
		// Looks up the action bound to the item's accelerator in the root pane and checks that it
		// is one of the item's listeners, so the shortcut works without the menu being open.
		Object key = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(menuItem.getAccelerator());
		assertTrue(Arrays.asList(menuItem.getActionListeners()).contains(rootPane.getActionMap().get(key)));

		// invokeLater rather than invokeAndWait, because the click opens a modal file chooser that
		// would block until closed.
		EventQueue.invokeLater(menuItem::doClick);
		JFileChooser fileChooser = waitFor(() -> findShowing(JFileChooser.class));
		// The chooser starts out selecting the jar that is currently shown.
		assertEquals(first, fileChooser.getSelectedFile());
		EventQueue.invokeAndWait(() -> {
			fileChooser.setSelectedFile(second);
			fileChooser.approveSelection();
		});
		// The second jar is read after approval, so this polls until the tabs list only its
		// section.
		waitFor(() -> titles(frame).equals(Arrays.asList(MAIN_ATTRIBUTE, "second/")));
	}

	@Test
	public void readsEachDroppedFile() throws Exception {
		ManifestViewerFrame frame = new ManifestViewerFrame();
		frame.setVisible(true);
		// Both files are dropped at once, and only the second jar's tabs are expected to remain.
		drop(frame, jar("first", "first/"), jar("second", "second/"));
		assertEquals(Arrays.asList(MAIN_ATTRIBUTE, "second/"), titles(frame));
	}

	@Test
	public void unreadableFileGivesErrorDialogAndNoTab() throws Exception {
		File notJar = m_folder.newFile("not.jar");
		Files.write(notJar.toPath(), "not a jar".getBytes());
		File noManifest = m_folder.newFile("plain.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(noManifest))) {
			out.putNextEntry(new JarEntry("a.txt"));
		}
		File good = jar("good", "good/");
		ManifestViewerFrame frame = new ManifestViewerFrame();
		frame.setVisible(true);
		// Each bad file is dropped after a good one. The error dialog must appear, and the frame
		// must then have no tabs, so a failed read also leaves none of the good jar's tabs.
		for (File file: new File[] {notJar, noManifest}) {
			// The drop is posted to the event thread instead of being awaited, because the modal
			// error dialog would block until dismissed.
			EventQueue.invokeLater(() -> drop(frame, good, file));
			JOptionPane optionPane = waitFor(() -> findShowing(JOptionPane.class));
			assertEquals(RESOURCE_BUNDLE.getString("message.failedToReadJarManifest"), optionPane.getMessage());
			Dialog dialog = (Dialog) SwingUtilities.getWindowAncestor(optionPane);
			assertEquals(RESOURCE_BUNDLE.getString("title"), dialog.getTitle());
			EventQueue.invokeAndWait(dialog::dispose);
			assertEquals(new ArrayList<String>(), titles(frame));
		}
	}

	/**
	 * Writes a jar holding only a manifest with Manifest-Version 1.0, Implementation-Title set to
	 * name, and one empty section per given string. The file is named name.jar in the temporary
	 * folder.
	 */
	private File jar(String name, String... sections) throws IOException {
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.putValue("Manifest-Version", "1.0");
		mainAttributes.putValue("Implementation-Title", name);
		for (String section: sections) {
			manifest.getEntries().put(section, new Attributes());
		}
		File file = new File(m_folder.getRoot(), name + ".jar");
		new JarOutputStream(new FileOutputStream(file), manifest).close();
		return file;
	}

	/**
	 * Feeds files straight to the frame's drop target without a real drag. The event's
	 * transferable offers only the Java file-list flavor and returns the files in the given order.
	 */
	private static void drop(ManifestViewerFrame frame, File... files) {
		DropTarget dropTarget = frame.getDropTarget();
		dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), new Point(),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {DataFlavor.javaFileListFlavor};
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(files);
					}
				};
			}

			// Does nothing, since the event does not come from a real drag operation.
			@Override
			public void acceptDrop(int dropAction) {
			}
		});
	}

	/**
	 * Returns the tab titles in display order from the first tabbed pane found under the
	 * container.
	 */
	private static List<String> titles(Container frame) {
		JTabbedPane tabbedPane = find(frame, JTabbedPane.class);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			titles.add(tabbedPane.getTitleAt(i));
		}
		return titles;
	}

	/**
	 * Depth-first search: returns the component itself if it matches, otherwise the first match
	 * among its descendants in child order, or null if there is none.
	 */
	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child: ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Searches only showing windows, in the order Window.getWindows returns them, so disposed or
	 * hidden windows are skipped.
	 */
	private static <T> T findShowing(Class<T> type) {
		for (Window window: Window.getWindows()) {
			T found = window.isShowing() ? find(window, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls every 50 ms for up to 10 seconds. A null or Boolean.FALSE result means not yet; any
	 * other value, such as a found component or TRUE, is returned. An exception thrown by the
	 * condition propagates at once.
	 */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}
}

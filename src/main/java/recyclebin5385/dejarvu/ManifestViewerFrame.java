/*
 * A Swing window that shows a JAR's manifest as tabs of sorted, read-only name/value tables: one
 * tab for the main attributes and one for each named entry section. A JAR reaches readJar in three
 * ways: files dropped on the frame, the popup menu item or its keyboard shortcut (both run the
 * same file-chooser action), or the first command-line argument in main. readJar empties the tab
 * pane before loading and again when an IOException occurs. The tab pane and every table it
 * creates share one popup listener.
 */
package recyclebin5385.dejarvu;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ManifestViewerFrame extends JFrame {
	/**
	 * Every cell reports itself as not editable, so the tables only display values.
	 */
	private static class ReadonlyTableModel extends DefaultTableModel {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public <T> ReadonlyTableModel(Vector<Vector<T>> data, Vector<?> columnNames) {
			super(data, columnNames);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	private class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * The trigger is checked on both press and release because platforms differ on which of
		 * the two events opens a popup.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				m_popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(ManifestViewerFrame.class.getName());

    private final JTabbedPane m_tabbedPane = new JTabbedPane();
    private final JPopupMenu m_popupMenu = new JPopupMenu();
	private final JFileChooser m_fileChooser = new JFileChooser();
	private final PopupListener m_popupListener = new PopupListener();

	public ManifestViewerFrame() {
		setTitle(RESOURCE_BUNDLE.getString("title"));
		getContentPane().add(m_tabbedPane);

		setSize(300, 300);
		// Dropped files are read one after another, and each readJar clears the tabs, so after
		// dropping several JARs only the last one stays shown. Errors while getting the file list
		// are swallowed, but an unreadable JAR still brings up readJar's error dialog.
		setDropTarget(new DropTarget(this, new DropTargetAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void drop(DropTargetDropEvent event) {
				Transferable transferable = event.getTransferable();
				if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					try {
						List<File> fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
						for (File file: fileList) {
							readJar(file);
						}
					} catch (Exception exception) {
						// ignore
					}
				}
			}
		}));

		Action readJarAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_fileChooser.showOpenDialog(ManifestViewerFrame.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				readJar(m_fileChooser.getSelectedFile());
			}
		};

		KeyStroke readJarKeyStroke =
			KeyStroke.getKeyStroke(RESOURCE_BUNDLE.getString("menuItem.readJar.accelerator"));
		JMenuItem menuItem = new JMenuItem(
			RESOURCE_BUNDLE.getString("menuItem.readJar.text"),
			RESOURCE_BUNDLE.getString("menuItem.readJar.mnemonic").charAt(0));
		menuItem.setAccelerator(readJarKeyStroke);
		menuItem.addActionListener(readJarAction);
		m_popupMenu.add(menuItem);

		m_tabbedPane.addMouseListener(m_popupListener);

		// A fresh Object links the input map entry to the action map entry. Binding the key on the
		// root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets it open the chooser from anywhere
		// in the frame, not just from the popup item that displays it.
		Object readJarKeyStrokeKey = new Object();
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(readJarKeyStroke, readJarKeyStrokeKey);
		getRootPane().getActionMap().put(readJarKeyStrokeKey, readJarAction);
	}

	private void readJar(File file) {
		try {
			// Clearing first means nothing from a previously shown JAR survives, whether this read
			// succeeds or fails.
			m_tabbedPane.removeAll();

			try (JarFile jarFile = new JarFile(file)) {
				Manifest manifest = jarFile.getManifest();
				if (manifest == null) {
					// a jar without a manifest is reported like an unreadable one
					throw new IOException("no manifest");
				}
				addJarTable(
					RESOURCE_BUNDLE.getString("message.mainAttribute"),
					manifest.getMainAttributes());

				for (Map.Entry<String, Attributes> jarEntry: manifest.getEntries().entrySet()) {
					addJarTable(jarEntry.getKey(), jarEntry.getValue());
				}
			}

			// Only a successful read is remembered, so the next chooser dialog starts at this
			// file.
			m_fileChooser.setSelectedFile(file);
		} catch (IOException exception) {
			JOptionPane.showMessageDialog(
				null,
				RESOURCE_BUNDLE.getString("message.failedToReadJarManifest"),
				RESOURCE_BUNDLE.getString("title"),
				JOptionPane.ERROR_MESSAGE);
			m_tabbedPane.removeAll();
		}
	}

	private void addJarTable(String name, Attributes attributes) {
		Vector<String> columnNameVector = new Vector<String>(2);
		columnNameVector.add(RESOURCE_BUNDLE.getString("column.attributeName"));
		columnNameVector.add(RESOURCE_BUNDLE.getString("column.attributeValue"));

		Vector<Vector<String>> tableVector = new Vector<Vector<String>>();

		List<String> keyList = new ArrayList<String>();
		for (Object key: attributes.keySet()) {
			keyList.add(key.toString());
		}
		// Names are sorted as plain strings, so the order is case-sensitive: "Created-By" comes
		// before "Main-Class" because 'C' sorts below 'M'.
		Collections.sort(keyList);

		for (String key: keyList) {
			Vector<String> rowVector = new Vector<String>(2);
			tableVector.add(rowVector);
			rowVector.add(key);
			// The value is looked up again by the name's string form.
			rowVector.add(attributes.getValue(key));
		}

		TableModel tableModel = new ReadonlyTableModel(tableVector, columnNameVector);
		JTable table = new JTable(tableModel);
		table.addMouseListener(m_popupListener);
		JScrollPane scrollPane = new JScrollPane(table);
		// Filling the viewport height makes clicks below the last row land on the table, so the
		// popup still opens there for short tables.
		table.setFillsViewportHeight(true);

		m_tabbedPane.add(name, scrollPane);
	}

	public static void main(String[] args) {
		ManifestViewerFrame frame = new ManifestViewerFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		// Only the first argument is used, and it is read after the frame is already visible.
		if (args.length > 0) {
			frame.readJar(new File(args[0]));
		}
	}
}

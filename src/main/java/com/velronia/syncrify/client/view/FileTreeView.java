package com.velronia.syncrify.client.view;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The tree of the backup set. Files and folders dropped onto it are handed to the listener one by one.
 */
public class FileTreeView extends JTree {

	private final ProgressListener listener;

	public FileTreeView(DefaultTreeModel model, ProgressListener dropListener) {
		super(model);
		this.listener = dropListener;
		setTransferHandler(new TransferHandler() {
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				if (!canImport(support)) return false;
				try {
					List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					for (int i = 0; i < files.size(); i++) {
						listener.onFileDropped(FileTreeView.this, files.get(i), files.size(), i + 1);
					}
					return true;
				} catch (Exception e) {
					LoggingFW.log(40000, FileTreeView.this, "Unable to accept the dropped files. " + e.getMessage(), e);
					return false;
				}
			}
		});
	}
}

package com.velronia.syncrify.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the backup-set tree: excluded or unavailable entries grey, entries with an error red.
 */
public class FileTreeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof BackupTreeNode && !sel) {
			BackupTreeNode node = (BackupTreeNode) value;
			if (node.getErrorMessage() != null) setForeground(Color.red);
			else if (node.getFolderFlag() == 1) setForeground(Color.gray);
		}
		return this;
	}
}

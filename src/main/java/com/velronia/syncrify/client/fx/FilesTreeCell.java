package com.velronia.syncrify.client.fx;

import javafx.css.PseudoClass;
import javafx.scene.control.TreeCell;

/**
 * A cell of the shell's file tree: the node's name, an icon by its kind, and a style pseudo class
 * by its state against the server (see ClientFXOuterShell.css).
 */
public class FilesTreeCell<T> extends TreeCell<T> {
	private static final PseudoClass CHANGED = PseudoClass.getPseudoClass("file-changed");
	private static final PseudoClass NO_ACCESS = PseudoClass.getPseudoClass("no-access");
	private static final PseudoClass NO_CHANGE = PseudoClass.getPseudoClass("file-no-change");
	private static final PseudoClass NOT_ON_CLIENT = PseudoClass.getPseudoClass("file-not-on-client");
	private static final PseudoClass NOT_ON_SERVER = PseudoClass.getPseudoClass("file-not-on-server");

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		FileTreeNodeFx node = (!empty && item instanceof FileTreeNodeFx) ? (FileTreeNodeFx) item : null;
		FileTreeNodeFx.FileState st = node == null ? null : node.getFileState();
		pseudoClassStateChanged(CHANGED, st == FileTreeNodeFx.FileState.FS_MODIFIED);
		pseudoClassStateChanged(NO_ACCESS, st == FileTreeNodeFx.FileState.FS_NO_ACCESS || st == FileTreeNodeFx.FileState.FS_EXCLUDED);
		pseudoClassStateChanged(NO_CHANGE, st == FileTreeNodeFx.FileState.FS_NO_CHANGE);
		pseudoClassStateChanged(NOT_ON_CLIENT, st == FileTreeNodeFx.FileState.FS_NOT_ON_CLIENT);
		pseudoClassStateChanged(NOT_ON_SERVER, st == FileTreeNodeFx.FileState.FS_NOT_ON_SERVER);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			return;
		}
		if (node == null) {
			setText(item.toString());
			setGraphic(null);
			return;
		}
		setText(node.getNodeType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER || node.getTheFile() == null
				? node.getData() : node.getTheFile().getName());
		String icon;
		if (node.getNodeType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME) icon = ImageGallery.PROFILE;
		else if (node.getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN) icon = ImageGallery.PRE_SCRIPT;
		else if (node.getObjectType() == FileTreeNodeFx.ObjType.OT_FILE) icon = ImageGallery.FILE_16;
		else if (node.getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) icon = ImageGallery.FOLDER_OPEN_16;
		else icon = null;
		setGraphic(icon == null ? null : ImageGallery.createIV(icon));
	}
}

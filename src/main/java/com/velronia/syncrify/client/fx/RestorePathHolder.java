package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupSelectionEntry;

import javafx.scene.image.ImageView;

/**
 * One row of a restore-path table: a folder or file of the profile and the local path it is
 * restored to. The getters feed the table's property value factories.
 */
public class RestorePathHolder {
	boolean folder;
	String folderName;
	String folderPath;
	BackupSelectionEntry source; // The profile entry whose local path is being chosen

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public ImageView getImage() {
		return ImageGallery.createIV(folder ? ImageGallery.FOLDER_OPEN_16 : ImageGallery.FILE_16);
	}

	public String getFolderName() {
		return folderName;
	}

	public String getFolderPath() {
		return folderPath;
	}
}

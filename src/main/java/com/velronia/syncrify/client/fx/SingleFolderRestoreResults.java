package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.RestoreOptions;

/**
 * Restore options plus whether the user confirmed the dialog.
 */
public class SingleFolderRestoreResults extends RestoreOptions {

  boolean restoreConfirmed = false;  // Did the user actually proceed with restoration, or cancel it?

}

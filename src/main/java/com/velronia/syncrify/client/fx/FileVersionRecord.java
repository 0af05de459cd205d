/*
 * Holds one row of a file version table, turning the raw numbers into display strings once, at
 * construction. The getters then return those fixed strings.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.VersionDialogConstants;

import javafx.beans.property.SimpleStringProperty;

import app.util.CommonUtils;

public class FileVersionRecord { 
    private SimpleStringProperty versionNum;
    private SimpleStringProperty lastModifiedDate;
    private SimpleStringProperty fileSize;
    
    public FileVersionRecord(int versionNum, long lastModifiedDate, long fileSize) {
    	// A negative version shows the CURRENT_LABEL text, so -1 shows that label while 3 shows
    	// "3".
    	this.versionNum = new SimpleStringProperty( versionNum < 0 ? VersionDialogConstants.CURRENT_LABEL : ( versionNum + "") );
        this.lastModifiedDate = new SimpleStringProperty( CommonUtils.formatDateAndTime(lastModifiedDate) );
        this.fileSize = new SimpleStringProperty( CommonUtils.formatFileSize(fileSize) );
    }    
     
    public String getLastModifiedDate() { return lastModifiedDate.get(); }
    public String getVersionNum()       { return versionNum.get();       }
    public String getFileSize()         { return fileSize.get();         }
}

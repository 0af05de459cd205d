package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupSelectionEntry;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpServletRequest;

import app.util.CommonUtils;
import app.util.DeleteStats;
import app.util.FileUtils;

/** 
 * Holds one local/server path pair of a profile and whether its local path exists or can be created. */
public class TlfHolderBean {

    /**
     * Results of checkValidity(). VF_NOT_CHECKED lasts only until the constructor runs the check.
     */
    public final static int VF_NOT_CHECKED                          = 0;
    public final static int VF_ALREADY_EXISTS                       = 1;
    public final static int VF_DOES_NOT_EXIST_BUT_CAN_BE_CREATED    = 2;
    public final static int VF_CANNOT_BE_CREATED                    = 3;

    
    private String localPath;
    private String serverPath;
    private int index;
    private int validFlag = VF_NOT_CHECKED;

    public TlfHolderBean(int index, BackupSelectionEntry holder) {
        this.index              = index;
        this.localPath          = holder.getIncludedFileName();
        this.serverPath         = holder.getServerPath();
        
        checkValidity();
    }

    /**
     * Both ids come from index; index 3 gives "txtAjaxPath_3" and "tlf_3". Indexes must therefore
     * be unique on one page.
     */
    public String getParamId() {
        return "txtAjaxPath_" + index;
    }
    
    public String getParamName() {
        return "tlf_" + index;
    }
    
    public int getIndex() {
        return index;
    }
    
    public int getValidFlag() {
        return validFlag;
    }

    public String getLocalPath() {
        return localPath;
    }
    
    public String getServerPath() {
        // No setter for this one; it is set via the constructor.
        return serverPath;
    }

    /**
     * This does not re-run checkValidity(), so call it after changing the path. A missing
     * parameter leaves localPath null.
     */
    public void setLocalPath(HttpServletRequest request) {
        localPath = request.getParameter(getParamName());
    }
    
    public void checkValidity() {
        File candidate = new File(localPath);
        
        if ( candidate.exists()) {
            validFlag = VF_ALREADY_EXISTS;
            return;
        }        
        
        File firstValid = FileUtils.findExistingAncestor(candidate);
        if ( firstValid == null ) {
            validFlag = VF_CANNOT_BE_CREATED;
        }
        
        // Walks up to the topmost missing folder, the one whose parent is the first existing
        // ancestor. For /a/b/c with only /a existing, it stops at /a/b. Reaching a root first
        // means nothing can be created.
        File startingFileAfterValid = candidate;
        
        // Find an entry up the hierarchy whose parent exists. We will create from there and then delete that folder
        for (int i = 0; i < 100000; i++ ) {
            File parentFile = startingFileAfterValid.getParentFile();
            if ( parentFile == null ) {
                validFlag = VF_CANNOT_BE_CREATED;
                return;
            }
            
            if ( startingFileAfterValid.getParentFile().equals(firstValid)) {
                break; // This is good.
            }
                
            // Proceed to next ancestor
            startingFileAfterValid = parentFile;
        }
        
        // Without a server path, the path is tested by writing a small file at it and then
        // deleting that file.
        if ( serverPath == null || serverPath.trim().length() == 0) {
            // new entry without a server path
            
            if ( CommonUtils.writeString(candidate, "Hello")) {
                // File can be written to the folder provided by user so it is acceptable to Syncrify client.
                candidate.delete();                
                validFlag = VF_DOES_NOT_EXIST_BUT_CAN_BE_CREATED;
            } else {
                validFlag = VF_CANNOT_BE_CREATED;
            }         
        } else {
            // restore time
            if ( candidate.mkdirs() == true) {
                validFlag = VF_DOES_NOT_EXIST_BUT_CAN_BE_CREATED;
                // The folders created for the test are removed starting from the topmost new one.
                // When collectStats reports a nonzero count they are kept and logged instead.
                DeleteStats meta = FileUtils.collectStats(startingFileAfterValid, (FilenameFilter) null);
                if ( meta.getDeletedCount() == 0 ) {
                    FileUtils.deleteRecursively(startingFileAfterValid);
                } else {
                    LoggingFW.log(30000, this, 
                            "Temp folder during restore is not empty. Skipping deleting " + startingFileAfterValid);
                }
            } else {
                validFlag = VF_CANNOT_BE_CREATED;
            }
        }
    }
}

package com.velronia.sradef.servlet.helper;

import com.velronia.syncrify.client.CacheCapacityException;

import config.AppSettings;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.util.CommonUtils;

public class MaxMemModifier {
    /**
     * Modifies the maximum memory to two different values to two different
     * locations. 1 --> In the config.xml file as a vmParams 2 --> In
     * wrapper.conf file
     * 
     * @param newSize
     *            New maximum memory size.
     * @return True if the file was manipulated without any exceptions
     */
    public boolean modifyMaxMemoryTo(int newSize) {
        // Each step logs its own failure and the others still run, so this method always returns
        // true.
        if (!updateConfig(newSize)) {
            LoggingFW.log(40000, this, "Unable to save VMParams in Xeams.xml file");
        }

        if (!updateWrapperConf(newSize)) {
            LoggingFW.log(40000, this, "Unable to save wrapper.conf file for memory update");
        }

        // These names resolve against the working directory. A missing file is logged and skipped.
        updateBatchFiles("run.bat", newSize);
        updateBatchFiles("run.sh", newSize);

        return true;
    }

    /**
     * Modifies the maximum memory in batch files so they launch Xeams with
     * proper parameters.
     * 
     * @param fileName
     * @param newSize
     */
    private boolean updateBatchFiles(String fileName, int newSize) {
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                LoggingFW.log(20000, this, "File " + fileName + " not found");
                return false;
            }
            String wrapperConf = new String(CommonUtils.readBytes(file));
            // Every match is replaced. With newSize 2048, "-Xmx1024m" becomes "-Xmx2048m". Values
            // in "g" or with more than five digits are left as they are.
            wrapperConf = wrapperConf.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m");
            CommonUtils.writeString(file, wrapperConf);
            return true;
        } catch (FileNotFoundException ex) {
            LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
            return false;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return false;
        }

    }

    /**
     * Update the config.xml file. This changes the vm args.
     * 
     * @param newSize
     */
    private boolean updateConfig(int newSize) {
        String vmParams = AppSettings.getInstance().getString("vmParams");

        // If nothing matches, the setting is saved unchanged.
        vmParams = vmParams.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m");

        LoggingFW.log(20000, this, "Changing VM Params to " + vmParams);

        try {
            // A CacheCapacityException is logged and the save is still attempted. The save result
            // becomes the return value.
            AppSettings.getInstance().setValue("vmParams", vmParams);
        } catch (CacheCapacityException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }

        return AppSettings.getInstance().save();
    }

    /**
     * Updates the wrapper.conf, first saving a backup copy if none exists yet.
     * 
     * @param newSize
     * @return true if the wrapper.conf file was updated, otherwise false.
     */
    private boolean updateWrapperConf(int newSize) {
        try {
            String wrapperConf = CommonUtils.readFileToString("config/wrapper.conf");
            // The backup is written only when none exists, so it keeps the contents from before
            // the first change.
            File backupConf = new File("config/wrapper.backup");
            if (!backupConf.exists()) {
                CommonUtils.writeString(backupConf, wrapperConf);
            }
            // With newSize 2048, "wrapper.java.maxmemory=512" becomes
            // "wrapper.java.maxmemory=2048".
            wrapperConf = wrapperConf.replaceAll("wrapper.java.maxmemory=[0-9]{1,5}", "wrapper.java.maxmemory=" + newSize);

            CommonUtils.writeString(new File("config/wrapper.conf"), wrapperConf);
            return true;
        } catch (FileNotFoundException ex) {
            LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
            return false;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return false;
        }
    }
}

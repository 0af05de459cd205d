/*
 * Keeps one lazily created store of connection records read from a fixed file. Construction loads
 * it once, keeping each valid line in file order, and getFirstDalleTo returns the earliest one.
 */
package app.dalleto;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class DalleToStore {

    private static DalleToStore instance = null;
    private List<DalleTo2> smartHosts;
    /**
     * A relative path, so it is resolved against the process working directory.
     */
    private static File dalleToFile = new File("smartHosts.dat");

    public static DalleToStore getInstance() {
        if (instance == null) instance = new DalleToStore();
        return instance;
    }

    public static File getDalleToFile() {
        return dalleToFile;
    }

    private DalleToStore() {
        smartHosts = new ArrayList<>();
        load();
    }

    /**
     * Null when the file was missing or held no valid line.
     */
    public DalleTo2 getFirstDalleTo() {
        if (smartHosts.size() > 0) return smartHosts.get(0);
        return null;
    }

    public void load() {

        File ml = getDalleToFile();
        // A missing file returns before clearing, so any records loaded earlier stay in place.
        if (!ml.exists()) {
            return;
        }

        try {

            FileReader fReader = new FileReader(ml);
            LineNumberReader reader = new LineNumberReader(fReader);

            smartHosts.clear();

            // One smart host per line; lines starting with # are skipped
            while (true) {

                String str = reader.readLine();
                if (str == null)
                    break;

                if (str.trim().startsWith("#"))
                    continue;

                // Lines that fail to parse are dropped here without notice; the record's own
                // constructor logs the reason.
                DalleTo2 oneHost = new DalleTo2(str);
                if (oneHost.isValid()) {
                    LoggingFW.log(10000, this, "Adding: " + oneHost.toString());
                    smartHosts.add(oneHost);
                }

            }

            reader.close();
            fReader.close();

        } catch (IOException e) {
            LoggingFW.log(40000, this, "Unable to read smart hosts. " + e.getMessage());
        }

    }

}

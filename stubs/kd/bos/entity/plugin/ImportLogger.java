package kd.bos.entity.plugin;

import java.util.Map;
import java.util.TreeMap;

/** Host stand-in: the log of an import: the rows imported and the message of each row that failed. */
public class ImportLogger {
    private final Map<Integer, String> failures = new TreeMap<>();
    private int imported;
    private int row;
    private String message;

    /** Notes a message for a row (its number in the file); fail() records the row as failed. */
    public ImportLogger log(int row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failures.put(row, message);
        return this;
    }

    public void imported() {
        imported++;
    }

    public int getImported() {
        return imported;
    }

    public Map<Integer, String> getFailures() {
        return failures;
    }
}

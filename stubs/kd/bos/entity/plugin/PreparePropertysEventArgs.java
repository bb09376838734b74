package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: an operation plug-in names the fields it needs loaded (all are, in the stand-in). */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

// Stand-in for the host platform: distributed-transaction check (unfinished ones are added by the driver).
package kd.bos.kdtx.sdk.check;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TxCheckUtil {
    private static final Set<String> UNFINISHED = new HashSet<>();

    /** The given business ids that still have an unfinished transaction. */
    public static List<String> loadUnfinishedTx(List<String> ids) {
        return ids.stream().filter(UNFINISHED::contains).collect(Collectors.toList());
    }

    public static void addUnfinished(String id) {
        UNFINISHED.add(id);
    }

    public static void clear() {
        UNFINISHED.clear();
    }
}

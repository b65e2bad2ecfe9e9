package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do: the stream is of no further use either way.
        }
    }
}

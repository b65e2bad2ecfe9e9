/*
 * Opens the "my" directory of the host model's landscape storage as a DocumentFile, for use as a
 * Kotlin lazy initializer. The shared INSTANCE is what DocumentStorageSaver's myDir is built from.
 * A null directory becomes an IOException, which leaves invoke() unwrapped.
 */
package yo.skyeraser.core.document;

import androidx.documentfile.provider.DocumentFile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;

import yo.host.Host;
import yo.host.model.HostModel;

final class MyDirectoryProvider extends Lambda implements Function0 {
    public final DocumentFile openMyDir() throws IOException {
        Host host = Host.geti();
        HostModel model = host.getModel();
        DocumentFile dir = model.getLandscapeStorage().openDirectory("my");
        if (dir == null) throw new IOException("Unable to open my directory");
        return dir;
    }

    @Override
    public Object invoke() {
        try {
            return this.openMyDir();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    MyDirectoryProvider() {
        super(0);
    }

    // Lets a checked exception leave Function0.invoke() unwrapped.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final MyDirectoryProvider INSTANCE = new MyDirectoryProvider();
}

// Stand-in for kotlin.io.FilePathComponents: a file path split into its root and its name segments.
package H0;

import java.io.File;
import java.util.List;

public final class a_2 {
    public final File root;
    public final List<File> segments;

    public a_2(File root, List<File> segments) {
        this.root = root;
        this.segments = segments;
    }
}

/*
 * Holds one scanned file as a display name plus an optional local File and an optional content
 * Uri, compared and hashed by all three fields so it can sit in maps and sets. FileTask builds
 * these during a scan and later reads file or uri back to copy the file.
 */
package app.bridge;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileSource {

    public final String name;

    public final File file;

    public final Uri uri;

    // Bits 2 and 4 of defaults make file and uri null.
    public FileSource(String name, File file, Uri uri, int defaults) {
        this.name = name;
        // Example: defaults 4 keeps file and drops uri, 2 keeps uri and drops file, and 6 drops
        // both.
        this.file = (defaults & 2) != 0 ? null : file;
        this.uri = (defaults & 4) != 0 ? null : uri;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileSource)) {
            return false;
        }
        FileSource fileSource = (FileSource) other;
        return Intrinsics.areEqual(this.name, fileSource.name) && Intrinsics.areEqual(this.file, fileSource.file) && Intrinsics.areEqual(this.uri, fileSource.uri);
    }

    @Override
    public final int hashCode() {
        // Uses the 31-multiplier scheme with 0 for a null file or uri, so equal sources always
        // hash alike.
        int nameHash = (this.name.hashCode() + 0) * 31;
        File file = this.file;
        int fileHash = (nameHash + (file == null ? 0 : file.hashCode())) * 31;
        Uri uri = this.uri;
        return fileHash + (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Source(name=" + this.name + ", file=" + this.file + ", uri=" + this.uri + ")";
    }
}

/*
 * Holds one chosen log: its name, size, last-modified time, and either a content Uri or a File.
 * The defaults mask lets a caller drop either one of the two. equals and hashCode cover all five
 * fields.
 */
package app.bridge;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class LogSource {
    public final String name;
    public final long size;
    public final long modified;
    public final Uri uri;
    public final File file;

    // Bit 8 of defaults drops the uri, bit 16 drops the file.
    public LogSource(String name, long size, long modified, Uri uri, File file, int defaults) {
        // Example: 16 (0x10) keeps the uri, 8 keeps the file, and 24 drops both.
        Uri uri1 = (defaults & 8) != 0 ? null : uri;
        File file1 = (defaults & 0x10) != 0 ? null : file;
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.uri = uri1;
        this.file = file1;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LogSource)) {
            return false;
        }
        LogSource LogSource = (LogSource)((Object)object);

        if (!Intrinsics.areEqual(this.name, LogSource.name)) {
            return false;
        }
        if (this.size != LogSource.size) {
            return false;
        }
        if (this.modified != LogSource.modified) {
            return false;
        }
        if (!Intrinsics.areEqual(this.uri, LogSource.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.file, LogSource.file)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {

        // name must be non-null here, or hashCode throws NullPointerException.
        int n = this.name.hashCode();
        int n3 = Long.hashCode(this.size);
        int n4 = Long.hashCode(this.modified);
        Uri uri = this.uri;
        int n2 = uri == null ? 0 : uri.hashCode();
        File file = this.file;
        int n5 = file != null ? ((Object)file).hashCode() : 0;

        // Folds the five hashes with 31 in the same field order that equals compares.
        return 31 * (31 * (31 * (31 * n + n3) + n4) + n2) + n5;
    }

    public final String toString() {

        String str = this.name;
        long size = this.size;
        long modified = this.modified;
        Uri uri = this.uri;
        File fn = this.file;

        // The text is labelled "Source" rather than with the class name.
        return "Source(name=" + str + ", size=" + size + ", modified=" + modified + ", uri=" + uri + ", file=" + fn + ")";
    }
}

// Stand-in for androidx.window.core.Version: a parsed "major.minor.patch[-description]" version.
package S;

public final class h_2 {
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public h_2(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }
}

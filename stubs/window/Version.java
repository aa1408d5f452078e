// Stand-in for androidx.window.core.Version: a parsed "major.minor.patch[-description]" version.
package window;

/**
 * Only holds the four parts, with no parsing or comparison, unlike androidx's Version.
 */
public final class Version {
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public Version(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }
}

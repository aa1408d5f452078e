/*
 * Matches maps whose "package" entry equals the given name; a missing entry or a non-string value
 * does not match.
 */
package app.bridge;

import java.util.Map;
import java.util.function.Predicate;

public final class PackageFilter implements Predicate<Map> {
    public final String packageName;

    public PackageFilter(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public final boolean test(Map m) {

        return this.packageName.equals(m.get("package"));
    }
}

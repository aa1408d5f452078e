// Stand-in for androidx.core.widget.EdgeEffectCompat's API 31 calls (pull distance of an EdgeEffect).
package B;

import android.widget.EdgeEffect;

public final class d_2 {
    public static float b(EdgeEffect effect) {
        try {
            return effect.getDistance();
        } catch (Throwable t) {
            return 0.0f;
        }
    }

    public static float c(EdgeEffect effect, float deltaDistance, float displacement) {
        try {
            return effect.onPullDistance(deltaDistance, displacement);
        } catch (Throwable t) {
            // A platform without the call still pulls, but reports nothing consumed.
            effect.onPull(deltaDistance, displacement);
            return 0.0f;
        }
    }
}

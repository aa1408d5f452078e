// Stand-in for androidx.recyclerview's RecyclerView.LayoutManager internals: child count, paddings, and the laid-out width (f) and height (g).
package M;

import androidx.recyclerview.widget.RecyclerView;

public abstract class x_2 extends RecyclerView.LayoutManager {
    public int f;
    public int g;

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        this.f = getWidth();
        this.g = getHeight();
    }

    public int p() {
        return getChildCount();
    }

    public int r() {
        return getPaddingBottom();
    }

    public int s() {
        return getPaddingLeft();
    }

    public int t() {
        return getPaddingRight();
    }

    public int u() {
        return getPaddingTop();
    }
}

// Stand-in for androidx.recyclerview's OrientationHelper: decorated child edges along one orientation (b: 0 horizontal, 1 vertical).
package M;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class q_2 {
    public final x_2 a;
    public final int b;

    public q_2(x_2 layoutManager, int orientation) {
        this.a = layoutManager;
        this.b = orientation;
    }

    // Decorated end of the view, margin included.
    public int b(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return b == 0 ? a.getDecoratedRight(view) + params.rightMargin : a.getDecoratedBottom(view) + params.bottomMargin;
    }

    // Decorated start of the view, margin included.
    public int c(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return b == 0 ? a.getDecoratedLeft(view) - params.leftMargin : a.getDecoratedTop(view) - params.topMargin;
    }
}

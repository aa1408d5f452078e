// Stand-in for androidx.core.widget.TextViewCompat's API 28 calls (first-baseline padding, text metrics params, locale digits).
package B;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

public final class k_2 {
    public static String[] a(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    public static PrecomputedText.Params h(TextView textView) {
        return textView.getTextMetricsParams();
    }

    public static void i(TextView textView, int firstBaselineToTopHeight) {
        textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
    }
}

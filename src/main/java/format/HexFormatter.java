package format;

import kotlin.jvm.functions.Function1;

/** Formats one byte as two lowercase hex digits, for joining byte arrays with ArraysKt.joinToString. */
public final class HexFormatter implements Function1<Byte, CharSequence> {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override public CharSequence invoke(Byte value) {
        return String.format("%02x", value & 0xff);
    }
}

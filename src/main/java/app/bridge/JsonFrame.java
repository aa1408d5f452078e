/*
 * One open bracket on a JSON scan stack: the opening character, its position, a state number and a
 * copy of the text since the bracket.
 */
package app.bridge;

public final class JsonFrame {
    public final char opener;
    public final int position;
    public int state;
    public StringBuilder buffer;

    public JsonFrame(char charImage, int position) {
        this.position = position;
        this.opener = charImage;
        // An object frame starts in state 0, any other frame in state 4.
        this.state = charImage == '{' ? 0 : 4;
        StringBuilder string = new StringBuilder();
        String x = String.valueOf(charImage);

        this.buffer = string.append(x);
    }

    public final void append2(char charImage) {
        StringBuilder string = this.buffer;
        if (string != null) {
            // When the copy reaches 131072 characters it is dropped and stays null, so later
            // appends do nothing and a null buffer means too large to keep.
            if (string.length() >= 131072) {
                this.buffer = null;
                return;
            }
            this.buffer.append(charImage);
        }
    }
}

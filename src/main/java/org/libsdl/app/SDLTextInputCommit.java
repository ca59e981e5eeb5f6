/*
 * Validates committed text and splits it on line breaks, calling the Sink in order so that each
 * segment's characters and text payload arrive before the Return that follows them. dispatch
 * drives the work, checking validity first and asking the sink after each segment whether to stop.
 * committedReplacementLength computes a code-point count of the kind dispatch forwards unchanged
 * to every text call.
 */
package org.libsdl.app;

/**
 * Pure conversion from one Android text-input commit to an ordered key sequence.  A commit
 * may contain line breaks, so every newline is emitted as a separately ordered Return key
 * and the text between them as separate segments.
 */
final class SDLTextInputCommit {
    interface Sink {
        boolean hideOnReturn();
        void key(char key);
        void text(String text, int replacementLength);
    }

    static boolean validText(final CharSequence value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); ++i) {
            final char unit = value.charAt(i);
            // Reject NUL and any unpaired surrogate unit.
            if (unit == '\0' || (unit >= 0xdc00 && unit <= 0xdfff)) return false;
            // A high surrogate passes only when a low one follows, and the pair is consumed
            // together; a lone high surrogate as the last unit fails.
            if (unit >= 0xd800 && unit <= 0xdbff) {
                if (i + 1 >= value.length()) return false;
                final char low = value.charAt(i + 1);
                if (low < 0xdc00 || low > 0xdfff) return false;
                ++i;
            }
        }
        return true;
    }

    /**
     * When no selection is known, returns the number of code points in the replaced span
     * of the current text; otherwise returns 0.
     */
    static int committedReplacementLength(final CharSequence currentText,
                                          final int selectionStart,
                                          final int selectionEnd,
                                          final int replacementStart,
                                          final int replacementEnd) {
        if (currentText == null || replacementStart < 0 || replacementEnd < 0) return 0;
        if (selectionStart >= 0 && selectionEnd >= 0) return 0;

        // Bounds may arrive in either order and are clamped to the text, so start 4 and end 0 on a
        // four-unit text cover all of it.
        final int start = Math.max(0, Math.min(replacementStart, replacementEnd));
        final int end = Math.min(currentText.length(), Math.max(replacementStart, replacementEnd));
        int length = 0;
        for (int i = start; i < end; ++i) {
            final char unit = currentText.charAt(i);
            // A surrogate pair counts once: a letter, an emoji pair and a letter (four units)
            // spanning 0..4 give 3, while a high surrogate whose partner lies past end counts
            // alone.
            if (unit >= 0xd800 && unit <= 0xdbff && i + 1 < end) {
                final char low = currentText.charAt(i + 1);
                if (low >= 0xdc00 && low <= 0xdfff) ++i;
            }
            ++length;
        }
        return length;
    }

    private static void segment(final String value,
                                final int start,
                                final int end,
                                final int replacementLength,
                                final Sink sink) {
        // Each character goes to key before the whole segment goes to text, and text is called
        // even for an empty segment.
        for (int i = start; i < end; ++i) sink.key(value.charAt(i));
        // Newlines are never part of a segment; they are sent as separate keys.
        sink.text(value.substring(start, end), replacementLength);
    }

    // Returns true when the sink hides input on a Return and dispatch stops there.
    static boolean dispatch(final CharSequence committed,
                            final int replacementLength,
                            final Sink sink) {
        if (!validText(committed)) return false;
        final String value = committed.toString();
        int segmentStart = 0;
        for (int i = 0; i < value.length(); ++i) {
            final char character = value.charAt(i);
            if (character != '\n' && character != '\r') continue;

            segment(value, segmentStart, i, replacementLength, sink);
            // If the sink hides on Return, the text after this line break is dropped and no Return
            // key is sent.
            if (sink.hideOnReturn()) return true;
            sink.key('\n'); // Return key, not part of the text payload.
            // A CR directly followed by LF yields one Return, while a lone CR or a lone LF each
            // yield their own.
            if (character == '\r' && i + 1 < value.length() && value.charAt(i + 1) == '\n') ++i;
            segmentStart = i + 1;
        }
        segment(value, segmentStart, value.length(), replacementLength, sink);
        return false;
    }

    private SDLTextInputCommit() {
    }
}

/*
 * Reads a size-limited param.json file, decodes it as strict UTF-8 and parses it with a small JSON
 * parser into nested maps. It then pulls out and validates the title ID, content ID, content
 * version and the title name for the default language. read opens the file without following
 * links, reads exactly its reported size, parses the whole text with Parser, and passes each field
 * through string. string turns an absent value into an empty string and rejects anything that is
 * not a string. Parser moves one cursor over the text, and every parse failure raises the same
 * IOException.
 */
package it.telderex.lumenemu.spike;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Bounded reader for PS5 param.json identity metadata. */
final class Ps5MetadataReader {
    /**
     * Upper limit on file size (1 MiB); it also keeps the later int cast of the channel size in
     * range.
     */
    private static final int MAX_BYTES = 1_048_576;
    /**
     * Deepest container nesting that value accepts; the root is depth 0, so a value at depth 33 is
     * rejected.
     */
    private static final int MAX_DEPTH = 32;

    private Ps5MetadataReader() {}

    /**
     * Returns TITLE_ID, CONTENT_ID, APP_VER and TITLE; TITLE may be empty, but the first three
     * must be present and non-empty or an IOException is thrown.
     */
    static Map<String, String> read(Path path) throws IOException {
        // Links and non-regular files are rejected before opening; the NOFOLLOW_LINKS open option
        // below repeats that rule at open time.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("unsafe param.json");
        }
        Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.READ);
        options.add(LinkOption.NOFOLLOW_LINKS);
        try (SeekableByteChannel channel = Files.newByteChannel(path, options)) {
            long bytes = channel.size();
            // Two bytes is the smallest possible object, "{}".
            if (bytes < 2 || bytes > MAX_BYTES) {
                throw new IOException("param.json size out of range");
            }
            ByteBuffer input = ByteBuffer.allocate((int) bytes);
            // A read may fill only part of the buffer, so loop until it is full; a -1 means the
            // file became shorter after its size was taken.
            while (input.hasRemaining()) {
                if (channel.read(input) < 0) {
                    throw new IOException("truncated param.json");
                }
            }
            // Reading one more byte detects a file that grew after its size was taken.
            if (channel.read(ByteBuffer.allocate(1)) != -1) {
                throw new IOException("param.json changed during read");
            }
            ((Buffer) input).flip();
            // REPORT makes invalid UTF-8 throw a CharacterCodingException, which is an
            // IOException, instead of inserting replacement characters.
            CharBuffer decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(input);
            Object value = new Parser(decoded.toString()).parse();
            if (!(value instanceof Map)) {
                throw new IOException("param.json root must be an object");
            }
            Map<?, ?> root = (Map<?, ?>) value;
            String titleId = string(root.get("titleId"));
            String contentId = string(root.get("contentId"));
            String contentVersion = string(root.get("contentVersion"));
            // The title ID must start with an upper-case letter or digit, followed by 4 to 31
            // upper-case letters, digits, underscores or hyphens, so 5 to 32 characters in all;
            // "ABCD12345" passes, "abcd1" fails. The value is already trimmed by string.
            if (!titleId.matches("[A-Z0-9][A-Z0-9_-]{4,31}")
                || contentId.isEmpty() || contentVersion.isEmpty()) {
                throw new IOException("incomplete PS5 identity");
            }
            String title = "";
            // The title is optional: it stays empty when localizedParameters is missing or not an
            // object, or when defaultLanguage names no object. A missing defaultLanguage becomes
            // "" and looks up the key "".
            Object localized = root.get("localizedParameters");
            if (localized instanceof Map) {
                Map<?, ?> localizedObject = (Map<?, ?>) localized;
                Object selected = localizedObject.get(string(localizedObject.get("defaultLanguage")));
                if (selected instanceof Map) {
                    title = string(((Map<?, ?>) selected).get("titleName"));
                }
            }
            Map<String, String> info = new HashMap<>();
            info.put("TITLE_ID", titleId);
            info.put("CONTENT_ID", contentId);
            info.put("APP_VER", contentVersion);
            info.put("TITLE", title);
            return info;
        }
    }

    /**
     * A null from an absent key or JSON null becomes ""; objects and the Boolean.FALSE
     * placeholders for arrays, numbers and booleans are rejected, as are strings containing NUL.
     * Other strings are returned trimmed.
     */
    private static String string(Object value) throws IOException {
        if (value == null) {
            return "";
        }
        if (!(value instanceof String) || ((String) value).indexOf('\0') >= 0) {
            throw new IOException("invalid PS5 metadata string");
        }
        return ((String) value).trim();
    }

    /**
     * Strict JSON parser; only strings and objects are kept, other values are
     * validated and replaced with a placeholder.
     */
    private static final class Parser {
        private final String text;
        /**
         * Cursor into text shared by all helpers; each helper advances it past what it consumed.
         */
        private int position;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Parses exactly one value and then allows only trailing whitespace, so "{} {}" fails.
         */
        Object parse() throws IOException {
            Object value = value(0);
            whitespace();
            if (position != text.length()) {
                throw invalid();
            }
            return value;
        }

        /**
         * Objects come back as a HashMap; arrays, numbers, true and false come back as
         * Boolean.FALSE; JSON null comes back as null.
         */
        private Object value(int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw invalid();
            }
            whitespace();
            if (position == text.length()) {
                throw invalid();
            }
            switch (text.charAt(position)) {
                case '"':
                    return quoted();
                case '{':
                    position++;
                    Map<String, Object> object = new HashMap<>();
                    whitespace();
                    if (!take('}')) {
                        do {
                            whitespace();
                            String key = quoted();
                            whitespace();
                            // Duplicate keys are rejected rather than letting the last one win.
                            if (!take(':') || object.containsKey(key)) {
                                throw invalid();
                            }
                            object.put(key, value(depth + 1));
                            whitespace();
                        } while (take(','));
                        if (!take('}')) {
                            throw invalid();
                        }
                    }
                    return object;
                case '[':
                    position++;
                    whitespace();
                    if (!take(']')) {
                        do {
                            // Array elements are checked for syntax and depth, then discarded.
                            value(depth + 1);
                            whitespace();
                        } while (take(','));
                        if (!take(']')) {
                            throw invalid();
                        }
                    }
                    return Boolean.FALSE;
                default:
                    // Literals match by prefix, so "trueX" consumes "true" and the trailing X then
                    // fails in the caller.
                    for (String literal : new String[] {"true", "false", "null"}) {
                        if (text.startsWith(literal, position)) {
                            position += literal.length();
                            return "null".equals(literal) ? null : Boolean.FALSE;
                        }
                    }
                    // Number grammar: an optional minus, then a lone 0 or a digit run, an optional
                    // fraction and an optional signed exponent. "-0.5e+3" is consumed whole; "01"
                    // consumes only "0" and the leftover "1" fails in the caller; "-" or "+1" fail
                    // in digits.
                    int start = position;
                    take('-');
                    if (!take('0')) {
                        digits();
                    }
                    if (take('.')) {
                        digits();
                    }
                    if (take('e') || take('E')) {
                        if (!take('+')) {
                            take('-');
                        }
                        digits();
                    }
                    if (start == position) {
                        throw invalid();
                    }
                    return Boolean.FALSE;
            }
        }

        /**
         * Consumes one or more ASCII digits and throws when there are none.
         */
        private void digits() throws IOException {
            int start = position;
            while (position < text.length()
                && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
                position++;
            }
            if (start == position) {
                throw invalid();
            }
        }

        /**
         * Reads a quoted string at the cursor and decodes its escapes. Raw characters below 0x20
         * are rejected, and a string with no closing quote reaches the throw at the end.
         */
        private String quoted() throws IOException {
            if (!take('"')) {
                throw invalid();
            }
            StringBuilder output = new StringBuilder();
            while (position < text.length()) {
                char character = text.charAt(position++);
                if (character == '"') {
                    String result = output.toString();
                    for (int index = 0; index < result.length(); index++) {
                        char unit = result.charAt(index);
                        if (Character.isHighSurrogate(unit)) {
                            if (++index >= result.length()
                                || !Character.isLowSurrogate(result.charAt(index))) {
                                throw invalid();
                            }
                        } else if (Character.isLowSurrogate(unit)) {
                            throw invalid();
                        }
                    }
                    return result;
                }
                if (character < 0x20) {
                    throw invalid();
                }
                if (character == '\\') {
                    if (position == text.length()) {
                        throw invalid();
                    }
                    character = text.charAt(position++);
                    switch (character) {
                        case '"':
                        case '\\':
                        case '/':
                            break;
                        case 'b':
                            character = '\b';
                            break;
                        case 'f':
                            character = '\f';
                            break;
                        case 'n':
                            character = '\n';
                            break;
                        case 'r':
                            character = '\r';
                            break;
                        case 't':
                            character = '\t';
                            break;
                        case 'u':
                            int codePoint = 0;
                            for (int digit = 0; digit < 4; digit++) {
                                if (position == text.length()) {
                                    throw invalid();
                                }
                                char value = text.charAt(position++);
                                int nibble = value >= '0' && value <= '9' ? value - '0'
                                    : value >= 'a' && value <= 'f' ? value - 'a' + 10
                                    : value >= 'A' && value <= 'F' ? value - 'A' + 10 : -1;
                                if (nibble < 0) {
                                    throw invalid();
                                }
                                // The four hex digits build the value most significant first:
                                // "00e9" gives 0xE9.
                                codePoint = (codePoint << 4) + nibble;
                            }
                            character = (char) codePoint;
                            break;
                        default:
                            throw invalid();
                    }
                }
                output.append(character);
            }
            throw invalid();
        }

        /**
         * Consumes the character only when it comes next; it never throws, so each caller decides
         * whether a miss is an error.
         */
        private boolean take(char expected) {
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Skips only space, tab, CR and LF.
         */
        private void whitespace() {
            while (position < text.length()) {
                char character = text.charAt(position);
                if (character == ' ' || character == '\t' || character == '\r' || character == '\n') {
                    position++;
                } else {
                    return;
                }
            }
        }

        private IOException invalid() {
            return new IOException("malformed or over-nested param.json");
        }
    }
}

/*
 * Writes minimal game folders for the tests. ps4 writes an eboot.bin, a binary param.sfo built by
 * sfo, an icon and two module files. ps5 writes a param.json holding the ids, version and title,
 * plus an eboot.bin. Both return the game folder so tests can check or delete it.
 */
package it.telderex.lumenemu.spike;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes game folders as a console would lay them out, for the tests. */
final class GameFolders {
    private GameFolders() {
    }

    /**
     * The param.sfo holds APP_VER "01.00", a CONTENT_ID built around titleId, then TITLE and
     * TITLE_ID, in that order.
     */
    static File ps4(File root, String folder, String titleId, String title) throws IOException {
        File game = new File(root, folder);
        write(new File(game, "eboot.bin"), "placeholder eboot".getBytes(StandardCharsets.UTF_8));
        write(new File(game, "sce_sys/param.sfo"), sfo("APP_VER", "01.00", "CONTENT_ID",
                "UP0000-" + titleId + "_00", "TITLE", title, "TITLE_ID", titleId));
        write(new File(game, "sce_sys/icon0.png"), new byte[] {1, 2, 3});
        write(new File(game, "sce_module/libc.prx"), new byte[] {1});
        write(new File(game, "sce_module/libSceFios2.prx"), new byte[] {1});
        return game;
    }

    static File ps5(File root, String folder, String titleId, String title) throws IOException {
        File game = new File(root, folder);
        // The title goes under localizedParameters for en-US, the default language. The strings
        // are joined without escaping, so titleId and title must not contain quotes or
        // backslashes.
        write(new File(game, "sce_sys/param.json"), ("{\"titleId\":\"" + titleId
                + "\",\"contentId\":\"UP0000-" + titleId + "_00\",\"contentVersion\":\"01.000.000\","
                + "\"localizedParameters\":{\"defaultLanguage\":\"en-US\",\"en-US\":{\"titleName\":\""
                + title + "\"}}}").getBytes(StandardCharsets.UTF_8));
        write(new File(game, "eboot.bin"), new byte[] {1});
        return game;
    }

    static void write(File file, byte[] bytes) throws IOException {
        // Missing parent directories are created first, and Files.write replaces any file already
        // there.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A param.sfo holding the given key/value string pairs. */
    static byte[] sfo(String... pairs) {
        // Arguments alternate key, value, key, value; an odd trailing key is ignored because the
        // count rounds down.
        int count = pairs.length / 2;
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each pair gets one 16-byte little-endian index entry: the key's offset in the key table,
        // the constant 0x0204, the value length twice, and the value's offset in the data table.
        ByteBuffer index = ByteBuffer.allocate(count * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            // Values are stored with a terminating NUL, and the length fields include it; for
            // example, "01.00" takes 6 bytes.
            byte[] value = (pairs[i * 2 + 1] + "\0").getBytes(StandardCharsets.UTF_8);
            index.putShort((short) keys.size()).putShort((short) 0x0204).putInt(value.length)
                    .putInt(value.length).putInt(data.size());
            keys.writeBytes((pairs[i * 2] + "\0").getBytes(StandardCharsets.UTF_8));
            data.writeBytes(value);
        }
        // A 20-byte header comes before the index, so with four pairs the key table starts at 20 +
        // 64 = 84, and the data table follows right after the keys.
        int keyTable = 20 + count * 16;
        ByteBuffer sfo = ByteBuffer.allocate(keyTable + keys.size() + data.size())
                .order(ByteOrder.LITTLE_ENDIAN);
        // The header holds two constant ints, the key-table offset, the data-table offset and the
        // entry count, followed by the index, the keys and the data.
        sfo.putInt(0x46535000).putInt(0x101).putInt(keyTable).putInt(keyTable + keys.size())
                .putInt(count).put(index.array()).put(keys.toByteArray()).put(data.toByteArray());
        return sfo.array();
    }
}

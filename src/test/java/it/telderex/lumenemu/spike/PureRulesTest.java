/*
 * Plain JUnit tests, without Robolectric, of rules that need no running Android: platform support
 * checks, the dashboard filter, the PS5 metadata reader and validation of a direct ROM root on a
 * volume. Each test works only on values or temporary files.
 */
package it.telderex.lumenemu.spike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.telderex.lumenemu.spike.dashboard.DashboardGameFilter;
import it.telderex.lumenemu.spike.dashboard.DashboardGameFilter.ConsoleFilter;
import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PureRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void runtimePlatformNeedsBundleEligibilityApiAndPageSize() {
        // Passing cases: the first two flags true, API 33 or above, and a page size of 4096 or
        // 16384. A 65536 page, API 32 or a false first flag each fail. isLaunchSupported also
        // fails when its third flag is false, even with everything else valid.
        assertTrue(RuntimeSupport.isRuntimePlatformSupported(true, true, 33, 16384));
        assertTrue(RuntimeSupport.isRuntimePlatformSupported(true, true, 35, 4096));
        assertFalse(RuntimeSupport.isRuntimePlatformSupported(true, true, 35, 65536));
        assertFalse(RuntimeSupport.isRuntimePlatformSupported(true, true, 32, 4096));
        assertFalse(RuntimeSupport.isRuntimePlatformSupported(false, true, 35, 4096));
        assertFalse(RuntimeSupport.isLaunchSupported(true, true, false, 35, 4096));
    }

    @Test
    public void dashboardFilterKeepsOrderConsoleAndBenchmarkChoice() {
        GameRecord ps4 = game("PS4GAME01", GameRecord.ConsoleSystem.PS4);
        GameRecord ps5 = game("PS5GAME01", GameRecord.ConsoleSystem.PS5);
        GameRecord succi = GameRecord.bundledSucciBenchmark(game("SUCC00001", GameRecord.ConsoleSystem.PS4));
        List<GameRecord> all = Arrays.asList(succi, ps5, ps4);
        // ALL with false keeps the input order untouched. true drops only the benchmark. The PS4
        // filter keeps the benchmark because it wraps a PS4 record.
        assertEquals(all, DashboardGameFilter.apply(all, ConsoleFilter.ALL, false));
        assertEquals(Arrays.asList(ps5, ps4), DashboardGameFilter.apply(all, ConsoleFilter.ALL, true));
        assertEquals(Arrays.asList(succi, ps4), DashboardGameFilter.apply(all, ConsoleFilter.PS4, false));
        assertEquals(Arrays.asList(ps5), DashboardGameFilter.apply(all, ConsoleFilter.PS5, true));
    }

    @Test
    public void ps5MetadataReadsIdentityAndRefusesBadFiles() throws IOException {
        // The title comes from the defaultLanguage entry and " Demo " is trimmed to "Demo". The
        // mixed-type ageLevel array must parse without affecting the result.
        Path param = write("{\"titleId\":\"PPSA01234\",\"contentId\":\"UP0000-PPSA01234_00\","
                + "\"contentVersion\":\"01.000.000\",\"localizedParameters\":{\"defaultLanguage\":"
                + "\"en-US\",\"en-US\":{\"titleName\":\" Demo \"}},\"ageLevel\":[1,2.5,true,null]}");
        Map<String, String> info = Ps5MetadataReader.read(param);
        assertEquals("PPSA01234", info.get("TITLE_ID"));
        assertEquals("UP0000-PPSA01234_00", info.get("CONTENT_ID"));
        assertEquals("01.000.000", info.get("APP_VER"));
        assertEquals("Demo", info.get("TITLE"));
        // Refused inputs: a malformed title id, a missing contentId, a top-level array, an
        // unterminated object and a numeric contentId.
        String[] refused = {
                "{\"titleId\":\"abcd1\",\"contentId\":\"C\",\"contentVersion\":\"1\"}",
                "{\"titleId\":\"PPSA01234\",\"contentVersion\":\"1\"}",
                "[\"PPSA01234\"]",
                "{\"titleId\":\"PPSA01234\",\"contentId\":\"C\",\"contentVersion\":\"1\"",
                "{\"titleId\":\"PPSA01234\",\"contentId\":7,\"contentVersion\":\"1\"}",
        };
        for (String json : refused) {
            try {
                Ps5MetadataReader.read(write(json));
                fail("accepted " + json);
            } catch (IOException expected) {
                // refused as it should be
            }
        }
        Path link = temp.getRoot().toPath().resolve("link.json");
        // A symbolic link to a file that parses fine is still refused.
        Files.createSymbolicLink(link, param);
        try {
            Ps5MetadataReader.read(link);
            fail("followed a link");
        } catch (IOException expected) {
            // links are refused
        }
    }

    @Test
    public void directRootRefusesFoldersOutsideTheRulesOfTheVolume() throws IOException {
        Path volume = temp.newFolder("volume").toPath().toRealPath();
        Path games = Files.createDirectories(volume.resolve("Games"));
        // The last argument grants all-files access. A valid folder comes back as the same path.
        assertEquals(games, DirectRomRoot.validateRoot(volume, games, true));
        Files.createDirectories(volume.resolve("android/OBB/x"));
        Files.createSymbolicLink(volume.resolve("Linked"), games);
        // Refused: the volume itself, a path containing "..", a folder off the volume, android/OBB
        // written in mixed case, a symbolic link, and a missing folder.
        Path[] refused = {
                volume, volume.resolve("Games/../Games"), temp.getRoot().toPath(),
                volume.resolve("android/OBB/x"), volume.resolve("Linked"), volume.resolve("Missing")
        };
        for (Path folder : refused) {
            try {
                DirectRomRoot.validateRoot(volume, folder, true);
                fail("accepted " + folder);
            } catch (IOException expected) {
                // refused as it should be
            }
        }
        try {
            DirectRomRoot.validateRoot(volume, games, false);
            fail("accepted without all-files access");
        } catch (GameLibrary.StorageAccessRequiredException expected) {
            // access is asked for only after the folder itself passed
        }
    }

    private Path write(String json) throws IOException {
        Path path = temp.newFile().toPath();
        Files.write(path, json.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    /**
     * Minimal record whose title, content version and folder are derived from the title id. There
     * is no artwork and the profile is eboot-only.
     */
    private static GameRecord game(String titleId, GameRecord.ConsoleSystem system) {
        return new GameRecord("id." + titleId, titleId, titleId, "C", "1.00",
                new File("/games/" + titleId), null, GameRecord.LaunchProfile.EBOOT_ONLY, system);
    }
}

/*
 * Robolectric tests that drive GameLibrary against a temporary storage volume installed through
 * Host. They cover choosing a folder as the ROM root and scanning it, refusing folders that are
 * not games or not acceptable roots, deleting only direct children of the active root, and
 * checking runtime launch arguments. They also copy games from a document tree into app-private
 * storage, including a transfer that is stopped and then resumed or cancelled. setUp installs the
 * host and grants all-files access before it builds the library, and every test gets a fresh
 * volume.
 */
package it.telderex.lumenemu.spike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lumen.host.Host;
import lumen.host.StorageDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLibraryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File volume;
    private GameLibrary library;

    @Before
    public void setUp() throws IOException {
        // Canonicalised because the tests compare Files built from this path with paths the
        // library hands back, such as getRomRoot.
        volume = temp.newFolder("storage").getCanonicalFile();
        Host.install(context, volume);
        Host.grantAllFilesAccess(context);
        library = new GameLibrary(context);
    }

    /**
     * Shared fixture of two real games, one plain folder and one dot-prefixed transfer folder.
     * Only the two real games should ever count as scanned games.
     */
    private File gamesFolder(String name) throws IOException {
        File root = new File(volume, name);
        GameFolders.ps4(root, "Alpha", "CUSA00001", "Alpha Game");
        GameFolders.ps5(root, "Beta", "PPSA00002", "Beta Game");
        new File(root, "Notes").mkdirs();
        // A complete PS4 game layout under a dot-prefixed name. The scan test expects two games,
        // so the scan must skip this folder even though it is valid.
        GameFolders.ps4(root, ".lumen-transfer-x", "CUSA00009", "Hidden");
        return root;
    }

    @Test
    public void selectedRootScansItsGameFolders() throws IOException {
        File root = gamesFolder("Games");
        library.selectRomRoot(root, new CancellationSignal());
        List<GameRecord> games = library.snapshot().getGames();
        // Alpha and Beta come back in that order. Notes holds no game files, and the hidden
        // transfer folder is left out.
        assertEquals(2, games.size());
        GameRecord ps4 = games.get(0);
        assertEquals("Alpha Game", ps4.getTitle());
        assertEquals("CUSA00001", ps4.getTitleId());
        // "01.00" is not passed to GameFolders.ps4, so it comes from the metadata that the fixture
        // helper writes.
        assertEquals("01.00", ps4.getVersion());
        assertEquals(GameRecord.ConsoleSystem.PS4, ps4.getConsoleSystem());
        assertEquals(GameRecord.LaunchProfile.KNOWN_SYSTEM, ps4.getLaunchProfile());
        assertEquals(new File(root, "Alpha/sce_sys/icon0.png"), ps4.getArtworkFile());
        GameRecord ps5 = games.get(1);
        assertEquals("PPSA00002", ps5.getTitleId());
        assertEquals(GameRecord.ConsoleSystem.PS5, ps5.getConsoleSystem());
        // The PS5 fixture gives an eboot-only profile and no artwork, unlike the PS4 game's
        // sce_sys/icon0.png.
        assertEquals(GameRecord.LaunchProfile.EBOOT_ONLY, ps5.getLaunchProfile());
        assertNull(ps5.getArtworkFile());
        assertEquals("Games", library.getRomRootInfo().getLabel());
        // A folder chosen on the shared volume is not app-owned. A root filled by the private move
        // reports the opposite.
        assertFalse(library.getRomRootInfo().isAppOwned());
        assertEquals(ps5.getLibraryId(), library.findByTitleId("PPSA00002").getLibraryId());
    }

    @Test
    public void readGameRefusesFoldersThatAreNotGames() throws IOException {
        File root = temp.newFolder("plain");
        // Four cases that must each give null rather than throw: eboot.bin removed, a malformed
        // title id, a param.sfo overwritten with 64 blank bytes, and a folder that does not exist.
        File noEboot = GameFolders.ps4(root, "NoEboot", "CUSA00003", "x");
        new File(noEboot, "eboot.bin").delete();
        File badId = GameFolders.ps4(root, "BadId", "cusa-lower", "x");
        File badSfo = GameFolders.ps4(root, "BadSfo", "CUSA00004", "x");
        GameFolders.write(new File(badSfo, "sce_sys/param.sfo"), new byte[64]);
        for (File folder : new File[] {noEboot, badId, badSfo, new File(root, "missing")}) {
            // The folder name is the assertion message, so a failure names the case that slipped
            // through.
            assertNull(folder.getName(), GameLibrary.readGame(root.toPath(), folder.toPath()));
        }
    }

    @Test
    public void refusedSelectionKeepsThePreviousRoot() throws IOException {
        File good = gamesFolder("Games");
        library.selectRomRoot(good, new CancellationSignal());
        // Android/data sits inside the volume but is still refused; "outside" is not on the volume
        // at all. Each attempt must throw IOException and leave the earlier root active.
        File androidData = new File(volume, "Android/data/x");
        androidData.mkdirs();
        File outside = temp.newFolder("outside");
        for (File bad : new File[] {androidData, outside}) {
            try {
                library.selectRomRoot(bad, new CancellationSignal());
                fail("accepted " + bad);
            } catch (IOException expected) {
                assertEquals(good, library.getRomRoot());
            }
        }
        // A new GameLibrary on the same context still scans two games. This shows the accepted
        // root outlives the instance and the refused selections did not replace it.
        assertEquals(2, new GameLibrary(context).scan().size());
    }

    @Test
    public void deleteRemovesOnlyADirectChildOfTheActiveRoot() throws IOException {
        File root = gamesFolder("Games");
        library.selectRomRoot(root, new CancellationSignal());
        // Reading the game with Notes as its root gives a valid record whose folder is two levels
        // below the active root. deleteGame must refuse it and leave the folder in place.
        GameRecord nested = GameLibrary.readGame(new File(root, "Notes").toPath(),
                GameFolders.ps4(new File(root, "Notes"), "Deep", "CUSA00005", "Deep").toPath());
        try {
            library.deleteGame(nested);
            fail("deleted a nested folder");
        } catch (IOException expected) {
            assertTrue(new File(root, "Notes/Deep").isDirectory());
        }
        library.deleteGame(library.findByTitleId("CUSA00001"));
        assertFalse(new File(root, "Alpha").exists());
        // Only Beta is left. Notes/Deep is not counted, so the scan looks only at direct children
        // of the root.
        assertEquals(1, library.scan().size());
    }

    @Test
    public void validateRuntimeGameAcceptsRefusesOrFailsTheRoot() throws IOException {
        File root = gamesFolder("Games");
        library.selectRomRoot(root, new CancellationSignal());
        File alpha = new File(root, "Alpha");
        // Three outcomes: a matching title id returns the record, a wrong id or a folder that is
        // not a game returns null, and a root that is not the active one throws.
        assertEquals("CUSA00001", library.validateRuntimeGame(root, alpha, "CUSA00001").getTitleId());
        assertNull(library.validateRuntimeGame(root, alpha, "CUSA00002"));
        assertNull(library.validateRuntimeGame(root, new File(root, "Notes"), "CUSA00001"));
        try {
            library.validateRuntimeGame(temp.newFolder("other"), alpha, "CUSA00001");
            fail("accepted another root");
        } catch (IOException expected) {
            // the root is not the active one
        }
    }

    @Test
    public void bundledBenchmarkInstallsFromTheAsset() throws IOException {
        GameRecord succi = SucciBenchmark.libraryGame(context);
        assertTrue(succi.isBundledBenchmark());
        assertEquals("Succi", succi.getTitle());
        assertEquals("SUCC00001", succi.getTitleId());
        assertEquals(GameRecord.LaunchProfile.KNOWN_SYSTEM, succi.getLaunchProfile());
        assertTrue(new File(succi.getGameDirectory(), "eboot.bin").isFile());
        // The benchmark is built from a bundled asset, not the selected root. With no root
        // selected the scan stays empty.
        assertTrue(library.scan().isEmpty());
    }

    /**
     * Tree URI for a folder on the test volume, served by the host's documents provider under the
     * "primary:" document id prefix.
     */
    private Uri tree(String folder) {
        return DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY,
                "primary:" + folder);
    }

    /**
     * Two steps: list the tree's games, then plan a move of every game that the listing found.
     */
    private GameLibrary.PrivateMovePlan plan(CancellationSignal signal) throws IOException {
        GameLibrary.PrivateMoveSelection selection =
                library.preparePrivateMoveSelection(tree("Source"), signal);
        return library.prepareSelectedMove(selection, selection.games, signal);
    }

    @Test
    public void documentTreeCopiesIntoPrivateStorage() throws IOException {
        File source = gamesFolder("Source");
        // "Broken" has only an 8-byte param.sfo and no eboot. It must be reported as an incomplete
        // folder, not as a game.
        GameFolders.write(new File(source, "Broken/sce_sys/param.sfo"), new byte[8]);
        GameLibrary.PrivateMoveSelection selection =
                library.preparePrivateMoveSelection(tree("Source"), new CancellationSignal());
        assertEquals(2, selection.games.size());
        assertEquals(List.of("Broken"), selection.incompleteSourceFolders);
        GameLibrary.PrivateMovePlan plan = plan(new CancellationSignal());
        assertEquals(7, plan.getFileCount());
        GameLibrary.FolderMoveResult result =
                library.moveSelectedGamesToPrivate(plan, true, false, (done, total) -> { });
        assertNull(result.warning);
        assertTrue(result.snapshot.getRoot().isAppOwned());
        assertEquals(2, result.snapshot.getGames().size());
        // The source game is still there after the move, so the transfer into private storage
        // copies rather than removes.
        assertTrue(new File(source, "Alpha/eboot.bin").isFile());
        assertFalse(library.hasPendingDocumentMove());

        // Listing the same tree again offers nothing, because both games already exist in private
        // storage.
        GameLibrary.PrivateMoveSelection again =
                library.preparePrivateMoveSelection(tree("Source"), new CancellationSignal());
        assertTrue(again.games.isEmpty());
        assertEquals(2, again.existingGameCount);
    }

    @Test
    public void stoppedTransferResumesOrIsCancelledForGood() throws IOException {
        gamesFolder("Source");
        // Runs an interrupted transfer twice, once resumed and once cancelled. The resume branch
        // deletes the copied games, so the second pass starts with empty private storage.
        for (boolean resume : new boolean[] {true, false}) {
            CancellationSignal signal = new CancellationSignal();
            // The progress callback cancels on its first report. The transfer stops partway and
            // returns a warning instead of throwing, leaving a pending move.
            GameLibrary.FolderMoveResult stopped = library.moveSelectedGamesToPrivate(
                    plan(signal),
                    false, false, (done, total) -> signal.cancel());
            assertNotNull("resume=" + resume, stopped.warning);
            assertTrue(library.hasPendingDocumentMove());
            assertTrue(library.canCancelPendingTransfer());
            if (resume) {
                // Finishing the pending move returns no warning and leaves both games in the
                // library.
                assertNull(library.finishPendingDocumentMove(new CancellationSignal(), null));
                assertEquals(2, library.scan().size());
                for (GameRecord game : library.scan()) {
                    library.deleteGame(game);
                }
            } else {
                library.cancelPendingTransfer(new CancellationSignal());
                // Cancelling removes the partial copy, so the private roms folder exists but is
                // empty.
                assertEquals(0, new File(context.getFilesDir(), "roms").list().length);
            }
            assertFalse(library.hasPendingDocumentMove());
        }
    }
}

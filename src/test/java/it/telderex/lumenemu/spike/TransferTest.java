/*
 * Robolectric tests for bringing games from shared storage into the app's private library. setUp
 * installs a temporary folder as the device's primary volume, holding one PS4 and one PS5 game
 * folder. Each test launches MainActivity, answers the folder picker with that folder, ticks the
 * games and confirms. Results are checked on the dashboard grid, in the files under files/roms, in
 * the source folder and through GameLibrary's pending-move flag. stopMidway halts a copy on a
 * named pipe, so the recreate and cancel tests start from a stopped transfer.
 */
package it.telderex.lumenemu.spike;

import static it.telderex.lumenemu.spike.Screens.click;
import static it.telderex.lumenemu.spike.Screens.text;
import static it.telderex.lumenemu.spike.Screens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import lumen.host.Host;
import lumen.host.StorageDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File source;
    private File privateRoot;

    @Before
    public void setUp() throws IOException {
        // Host.install serves this folder as the primary volume, so Source inside it is the
        // document "primary:Source" that chooseSource hands back from the picker.
        File volume = temp.newFolder("storage");
        Host.install(context, volume);
        source = new File(volume, "Source");
        GameFolders.ps4(source, "Alpha", "CUSA00001", "Alpha");
        GameFolders.ps5(source, "Beta", "PPSA00002", "Beta");
        privateRoot = new File(context.getFilesDir(), "roms");
    }

    /** Settings › Copy or move games…, and the folder chosen in the system's picker. */
    private void chooseSource(MainActivity main) {
        click(main.getWindow().getDecorView(), "Copy or move games");
        // The click must start the tree picker. The test then plays the system's part and returns
        // a tree URI with read, write and persistable grants, as a user's choice would.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Intent chosen = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                StorageDocumentsProvider.AUTHORITY, "primary:Source"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, chosen);
        Host.settle(main);
    }

    /** Ticks every game, continues, and confirms a copy or a move. */
    private void confirmAll(MainActivity main, boolean move) {
        AlertDialog selection = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = selection.getListView();
        for (int index = 0; index < list.getCount(); index++) {
            // Each click toggles one entry of the selection list. A null row is passed, and the
            // position and id pick the entry.
            list.performItemClick(null, index, index);
        }
        selection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(main);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        if (move) {
            // The move option is the checkbox tagged rom_move_delete_sources. The copy test leaves
            // it alone and expects the sources to remain.
            Screens.find(window(confirmation), CheckBox.class,
                    box -> "rom_move_delete_sources".equals(box.getTag())).performClick();
        }
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the main looper is idled here, not the library worker, so the transfer can still be
        // running when this returns. Callers settle afterwards, and stopMidway relies on this to
        // reach the pipe while the copy waits on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMovedIn(MainActivity main) {
        // The grid is expected to list Succi ahead of the two games brought in, in this order.
        assertEquals(List.of("Succi", "Alpha", "Beta"), Screens.titles(main));
        assertTrue(new File(privateRoot, "Alpha/eboot.bin").isFile());
        assertTrue(new File(privateRoot, "Beta/sce_sys/param.json").isFile());
    }

    @Test
    public void copyingKeepsTheSources() {
        MainActivity main = Screens.start(context);
        chooseSource(main);
        confirmAll(main, false);
        Host.settle(main);
        // After a copy, the latest dialog must show the completion message and the source files
        // must still be there.
        assertNotNull(text(window(ShadowAlertDialog.getLatestAlertDialog()),
                context.getString(R.string.rom_move_copy_complete)));
        assertMovedIn(main);
        assertTrue(new File(source, "Alpha/eboot.bin").isFile());
    }

    @Test
    public void movingDeletesTheSources() {
        MainActivity main = Screens.start(context);
        chooseSource(main);
        confirmAll(main, true);
        Host.settle(main);
        assertMovedIn(main);
        assertFalse(new File(source, "Alpha/eboot.bin").exists());
        assertFalse(new File(source, "Beta/sce_sys/param.json").exists());
    }

    @Test
    public void incompleteFoldersAreExplained() throws IOException {
        // Broken holds only an 8-byte param.sfo, and the expected summary lists it as incomplete.
        GameFolders.write(new File(source, "Broken/sce_sys/param.sfo"), new byte[8]);
        // Alpha and Beta are placed in the private library first. The expected summary then counts
        // 1 incomplete folder and names Broken on the next line.
        GameFolders.ps4(privateRoot, "Alpha", "CUSA00001", "Alpha");
        GameFolders.ps5(privateRoot, "Beta", "PPSA00002", "Beta");
        MainActivity main = Screens.start(context);
        chooseSource(main);
        assertNotNull(text(window(ShadowAlertDialog.getLatestAlertDialog()),
                context.getString(R.string.rom_move_incomplete_summary, 1) + "\nBroken"));
    }

    /**
     * Starts a copy whose last source file is a pipe, which holds the copy there until the
     * progress dialog's stop is pressed; the pipe then becomes an ordinary empty file.
     */
    private ActivityController<MainActivity> stopMidway() throws Exception {
        File pipe = new File(source, "Beta/zz-stream");
        // Needs the host's mkfifo command. A nonzero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Kept so the pipe's replacement below can carry the same modification time.
        long modified = pipe.lastModified();
        // Built here rather than through Screens.start, because the resume test needs this
        // controller to recreate the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = controller.get();
        Host.settle(main);
        chooseSource(main);
        confirmAll(main, false);
        // Opening the pipe's other end returns once the copy has reached it.
        try (FileOutputStream writer = new FileOutputStream(pipe)) {
            // While the transfer runs, the entry that starts one is disabled.
            assertFalse(text(main.getWindow().getDecorView(), "Copy or move games").isEnabled());
            // Stop is pressed while this end is still open, so the copy is still blocked reading
            // the pipe. Closing the writer then gives it end of file.
            text(window(ShadowAlertDialog.getLatestAlertDialog()),
                    context.getString(R.string.rom_move_cancel_permanently)).performClick();
        }
        Host.settle(main);
        // Alpha, copied before the pipe was reached, is already in place, and the library records
        // a transfer still pending.
        assertTrue(new File(privateRoot, "Alpha/eboot.bin").isFile());
        assertTrue(new GameLibrary(context).hasPendingDocumentMove());
        // Swaps the pipe for an empty regular file with the old time, so a resume copies an
        // ordinary file. If any of the three steps fails, the test fails.
        assertTrue(pipe.delete() && pipe.createNewFile() && pipe.setLastModified(modified));
        return controller;
    }

    @Test
    public void aStoppedTransferIsPendingAfterRecreationAndResumes() throws Exception {
        ActivityController<MainActivity> controller = stopMidway();
        // The negative button of the dialog left open after the stop keeps the transfer pending.
        // cancellingForGoodLeavesNoPartialGame presses its positive button instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        controller.recreate();
        MainActivity main = controller.get();
        Host.settle(main);
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(text(window(pending), context.getString(R.string.rom_move_pending_private_message)));
        // Accepting the pending prompt resumes the transfer. Afterwards the grid and files must
        // match a full copy and the pending flag must be cleared.
        pending.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(main);
        assertNotNull(text(window(ShadowAlertDialog.getLatestAlertDialog()),
                context.getString(R.string.rom_move_resumed_complete_message)));
        assertMovedIn(main);
        assertFalse(new GameLibrary(context).hasPendingDocumentMove());
    }

    @Test
    public void cancellingForGoodLeavesNoPartialGame() throws Exception {
        MainActivity main = stopMidway().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(main);
        // A permanent stop must remove what was already copied, Alpha included, so files/roms is
        // empty and only Succi remains on the grid.
        assertEquals(0, privateRoot.list().length);
        assertFalse(new GameLibrary(context).hasPendingDocumentMove());
        assertEquals(List.of("Succi"), Screens.titles(main));
    }
}

/*
 * UI tests of saved-game management in settings, with one PS4 game and one save file under
 * RuntimeData. Export, delete and import each go through the Manage saved games dialog. The system
 * document picker is answered with a document from the host's provider, and a toast or error
 * dialog marks the end of each operation. A full round trip must restore the same bytes, and a
 * document that is not an archive must leave the save untouched.
 */
package it.telderex.lumenemu.spike;

import static it.telderex.lumenemu.spike.Screens.click;
import static it.telderex.lumenemu.spike.Screens.text;
import static it.telderex.lumenemu.spike.Screens.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lumen.host.Host;
import lumen.host.StorageDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File volume;
    private File save;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        volume = temp.newFolder("storage");
        Host.install(context, volume);
        GameFolders.ps4(new File(context.getFilesDir(), "roms"), "Alpha", "CUSA00001", "Alpha");
        // The save lives under RuntimeData/<title id>/_SaveData, the folder the save operations
        // work on.
        save = new File(context.getFilesDir(), "RuntimeData/CUSA00001/_SaveData/slot0/data.bin");
        GameFolders.write(save, "progress".getBytes(StandardCharsets.UTF_8));
        main = Screens.start(context);
    }

    /** Waits for the dialog with this text and returns it. */
    private AlertDialog dialogShowing(String text) {
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text(window(ShadowAlertDialog.getLatestAlertDialog()), text) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Settings › Manage saved games… (the list comes back after each operation), then a button. */
    private void manage(String button) {
        // The dialog is opened only the first time. After each operation the list comes back by
        // itself, so the latest dialog already exists.
        if (ShadowAlertDialog.getLatestAlertDialog() == null) {
            click(main.getWindow().getDecorView(), "Manage saved games");
        }
        // The management dialog is recognised by its export button text.
        click(window(dialogShowing("Export selected saves")), button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String message) {
        Screens.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The document that the system's picker hands back after the user chose it. */
    private void pickDocument(String name) throws IOException {
        Uri document = DocumentsContract.buildDocumentUri(
                StorageDocumentsProvider.AUTHORITY, "primary:" + name);
        // The file is created first so the returned URI names an existing document. Export writes
        // into it and import reads from it.
        new File(volume, name).createNewFile();
        // Takes the picker request the app started and answers it with RESULT_OK and the chosen
        // document.
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    private void confirm(String dialogText) {
        dialogShowing(dialogText).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportDeleteAndImportRestoreTheSameSaves() throws IOException {
        byte[] original = Files.readAllBytes(save.toPath());
        manage("Export selected saves");
        pickDocument("saves.zip");
        toast("Saved games exported.");
        manage("Delete selected saves");
        confirm("Permanently delete all saves for Alpha");
        toast("Saved games deleted.");
        assertFalse(save.exists());
        manage("Import saves");
        pickDocument("saves.zip");
        // The import confirmation lists the archive's games by title and console.
        confirm("Alpha · PS4");
        toast("Saved games imported.");
        assertArrayEquals(original, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void aDocumentThatIsNotAnArchiveIsRefused() throws IOException {
        Files.write(new File(volume, "notes.txt").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        manage("Import saves");
        pickDocument("notes.txt");
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Saved-game operation could not finish".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // After the failed import the existing save still holds its original text.
        assertEquals("progress", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
    }
}

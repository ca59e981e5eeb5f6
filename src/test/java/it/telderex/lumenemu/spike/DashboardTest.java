/*
 * Drives MainActivity under Robolectric against a temporary storage volume that Host.install sets
 * up before each test. Game folders are written with GameFolders, and the screen is read through
 * the Screens helpers. The tests cover listing games from private storage and from a folder chosen
 * in RomFolderPickerDialog, refusal of Android/data, deleting a game, choosing a graphics driver,
 * carrying a settings change into the launch intent, and the preflight markers for harness extras.
 * Host.settle follows clicks and results before state is checked, and Screens.waitFor wraps picker
 * steps whose rows appear later.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;

import it.telderex.lumenemu.spike.dashboard.RomFolderPickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lumen.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File volume;

    @Before
    public void setUp() throws IOException {
        // The volume is resolved to its canonical path before it is passed to Host.install, and
        // later File comparisons use this same value.
        volume = temp.newFolder("storage").getCanonicalFile();
        Host.install(context, volume);
    }

    /**
     * Writes the game folder "Alpha", title id CUSA00001, in the roms directory under the app's
     * files dir; the dashboard reports this as private app storage.
     */
    private File privateAlpha() throws IOException {
        return GameFolders.ps4(new File(context.getFilesDir(), "roms"), "Alpha", "CUSA00001", "Alpha");
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Settings › Choose library folder…, with all-files access granted on the way. */
    private RomFolderPickerDialog openPicker(MainActivity main) {
        click(screen(main), "Choose library folder");
        Host.settle(main);
        // If the picker did not open, the latest dialog asks for all-files access. Accepting it
        // must launch the system settings screen; the test then grants access and returns
        // RESULT_OK, as if the user had come back.
        if (!(Screens.latestDialog() instanceof RomFolderPickerDialog)) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.settle(main);
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
            Host.grantAllFilesAccess(context);
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        }
        // Settling after the result lets the activity show the picker before it is fetched.
        Host.settle(main);
        return (RomFolderPickerDialog) Screens.latestDialog();
    }

    /**
     * Each folder name is clicked as a row, and the test waits until a text ending in "/name"
     * shows the picker has entered it before clicking the next. The confirm button is clicked only
     * once it is enabled.
     */
    private void choose(MainActivity main, RomFolderPickerDialog picker, String... path) {
        for (String folder : path) {
            Screens.waitFor(() -> Screens.clickRow(window(picker), folder));
            Screens.waitFor(() -> Screens.find(window(picker), android.widget.TextView.class,
                    view -> view.getText().toString().endsWith("/" + folder)) != null);
        }
        Screens.waitFor(() -> text(window(picker), "Use this folder").isEnabled());
        click(window(picker), "Use this folder");
        Host.settle(main);
    }

    @Test
    public void dashboardListsSucciThenTheActiveFolder() throws IOException {
        privateAlpha();
        MainActivity main = Screens.start(context);
        // The grid lists "Succi" first, then the game from private storage.
        assertEquals(List.of("Succi", "Alpha"), Screens.titles(main));
        assertNotNull(text(screen(main), "Active: Private app storage"));
    }

    @Test
    public void choosingAFolderThroughThePickerShowsItsGames() throws IOException {
        // The game is placed in volume/Games, outside private storage, so it appears only after
        // that folder is chosen.
        GameFolders.ps5(new File(volume, "Games"), "Beta", "PPSA00002", "Beta");
        MainActivity main = Screens.start(context);
        choose(main, openPicker(main), "Games");
        assertEquals(List.of("Succi", "Beta"), Screens.titles(main));
        assertNotNull(text(screen(main), "Active: Games"));
    }

    @Test
    public void androidDataIsRefusedAndThePreviousRootStays() throws IOException {
        GameFolders.ps5(new File(volume, "Games"), "Beta", "PPSA00002", "Beta");
        // Creating a child folder makes Android and data exist, so the picker can navigate into
        // them.
        new File(volume, "Android/data/x").mkdirs();
        MainActivity main = Screens.start(context);
        choose(main, openPicker(main), "Games");
        RomFolderPickerDialog picker = openPicker(main);
        // The reopened picker must offer Up before Android can be reached as a row; after one step
        // up, Android and then data are entered.
        Screens.waitFor(() -> text(window(picker), "Up").isEnabled());
        click(window(picker), "Up");
        choose(main, picker, "Android", "data");
        Dialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(text(window(error), "Android/data and Android/obb cannot be used"));
        // The stored root is still the folder chosen first, and the grid still shows that folder's
        // game.
        assertEquals(new File(volume, "Games"), new GameLibrary(context).getRomRoot());
        assertEquals(List.of("Succi", "Beta"), Screens.titles(main));
    }

    @Test
    public void deletingAGameRemovesItFromDiskAndGrid() throws IOException {
        File alpha = privateAlpha();
        MainActivity main = Screens.start(context);
        // getView(1) builds the view for the second entry, Alpha, which comes after Succi;
        // clicking it opens that game's dialog.
        GridView grid = Screens.find(screen(main), GridView.class, view -> true);
        grid.getAdapter().getView(1, null, grid).performClick();
        click(window(Screens.latestDialog()), "Delete permanently");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(main);
        assertFalse(alpha.exists());
        assertEquals(List.of("Succi"), Screens.titles(main));
    }

    @Test
    public void choosingADriverOnASnapdragonDeviceUpdatesItsLabel() throws IOException {
        // The test relies on this shadowed system-on-chip manufacturer to get the driver chooser
        // with two entries.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        MainActivity main = Screens.start(context);
        // Both passes open the chooser from the same label, because the refused first choice
        // leaves the label unchanged; the second pass picks the system driver.
        for (String choice : new String[] {"Turnip Mojo", "System driver"}) {
            click(screen(main), "Turnip Mojo/Bionic (modified)…");
            Host.settle(main);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, chooser.getListView().getCount());
            assertTrue(Screens.clickRow(window(chooser), choice));
            Host.settle(main);
            // The packaged Turnip driver is not shipped, so choosing it is refused.
            assertEquals(choice.startsWith("Turnip"),
                    text(window(Screens.latestDialog()), "Graphics driver unavailable") != null);
        }
        // The label follows the selection, the choice is stored, and a freshly started activity
        // shows it too.
        assertNotNull(text(screen(main), "System driver…"));
        assertEquals(VulkanDriverSettings.SYSTEM, VulkanDriverSettings.selected(context).id);
        assertNotNull(text(screen(Screens.start(context)), "System driver…"));
    }

    @Test
    public void aSettingsChangeIsInTheNextLaunchIntent() throws IOException {
        privateAlpha();
        MainActivity main = Screens.start(context);
        Switch showFps = Screens.find(screen(main), Switch.class,
                view -> view.getText().toString().equals("Show FPS"));
        // The switch is flipped from whatever state it starts in, so the test holds for either
        // default.
        boolean enabled = showFps.isChecked();
        showFps.performClick();
        GridView grid = Screens.find(screen(main), GridView.class, view -> true);
        grid.getAdapter().getView(1, null, grid).performClick();
        click(window(Screens.latestDialog()), "Play");
        // Play starts RuntimeActivity, and its intent must carry the flipped Show FPS value.
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(!enabled, RuntimeDisplaySettings.showFps(launch));
    }

    @Test
    public void harnessExtrasReportTheirMarkers() throws IOException {
        privateAlpha();
        // A valid game id extra makes the activity show a PASS marker; a malformed id shows FAIL
        // with the reason.
        MainActivity valid = Screens.start(context, "lumen.gameId", "CUSA00001");
        assertNotNull(text(screen(valid), "LUMEN_ANDROID_GAME_PREFLIGHT_V1 PASS"));
        MainActivity invalid = Screens.start(context, "lumen.gameId", "abcd");
        assertNotNull(text(screen(invalid), "LUMEN_ANDROID_GAME_PREFLIGHT_V1 FAIL java=invalid-game-id"));
    }
}

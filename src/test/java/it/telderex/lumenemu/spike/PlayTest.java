/*
 * End-to-end UI tests that start MainActivity with two games in private storage, tap a dashboard
 * card, press Play and capture the intent the dashboard starts. The runtime activity is then built
 * from that intent, the test waits for presented frames, and it exits through the game menu. The
 * tests cover a PS4 game, a PS5 game with on-screen text entry, the bundled benchmark, a game
 * whose folder disappears before launch, and a harness launch with an unknown id. exitThroughMenu
 * is also used by RuntimeHostTest.
 */
package it.telderex.lumenemu.spike;

import static it.telderex.lumenemu.spike.Screens.click;
import static it.telderex.lumenemu.spike.Screens.text;
import static it.telderex.lumenemu.spike.Screens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import lumen.host.Host;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File roms;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        Host.install(context, temp.newFolder("storage"));
        // The games are created before Screens.start, so the dashboard lists them when it first
        // loads.
        roms = new File(context.getFilesDir(), "roms");
        GameFolders.ps4(roms, "Alpha", "CUSA00001", "Alpha");
        GameFolders.ps5(roms, "Beta", "PPSA00002", "Beta");
        main = Screens.start(context);
    }

    /** Plays the grid's card at this position and starts the runtime that the dashboard asks for. */
    private ActivityController<? extends Activity> play(int card) {
        GridView grid = Screens.find(main.getWindow().getDecorView(), GridView.class, view -> true);
        // Card positions used here: 0 is the benchmark, 1 is Alpha (PS4) and 2 is Beta (PS5).
        // Clicking a card opens the dialog whose Play button is pressed next.
        grid.getAdapter().getView(card, null, grid).performClick();
        click(window(ShadowDialog.getLatestDialog()), "Play");
        // Lets the dashboard's pending work finish so the launch intent has been started before it
        // is read.
        Host.settle(main);
        Intent launch = shadowOf(main).getNextStartedActivity();
        // Chooses the activity class from the intent's component. Any component other than
        // RuntimeActivity is treated as the PS5 runtime.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> runtime = launch.getComponent().getClassName()
                .equals(RuntimeActivity.class.getName()) ? RuntimeActivity.class : Ps5RuntimeActivity.class;
        return Robolectric.buildActivity(runtime, launch).setup().windowFocusChanged(true);
    }

    /** The game menu's exit; the finished runtime is then destroyed, as Android does. */
    static void exitThroughMenu(ActivityController<? extends Activity> runtime) {
        // Back opens the exit confirmation, and its positive button ends the game.
        runtime.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(runtime.get()::isFinishing);
        // The runtime only marks itself finishing. Walking it through pause, stop and destroy
        // completes the lifecycle as the system would.
        runtime.pause().stop().destroy();
    }

    @Test
    public void ps4PlayRunsTheGameAndExitsBack() {
        ActivityController<? extends Activity> controller = play(1);
        RuntimeActivity runtime = (RuntimeActivity) controller.get();
        Screens.waitFor(() -> runtime.getPresentedFrameCount() > 0);
        assertEquals(new File(roms, "Alpha").getAbsolutePath(), runtime.getArguments()[0]);
        exitThroughMenu(controller);
    }

    @Test
    public void aStoppedPs4GameOpensTheRecoveryDialog() throws IOException {
        // The card is clicked first so its dialog is open, and only then is the game folder
        // deleted. Play therefore targets a game that is already gone.
        try (Stream<Path> files = Files.walk(roms.toPath().resolve("Alpha"))) {
            GridView grid = Screens.find(main.getWindow().getDecorView(), GridView.class, view -> true);
            grid.getAdapter().getView(1, null, grid).performClick();
            // Reverse order puts children before parents. For example, Alpha/sce_sys/param.sfo is
            // deleted before Alpha/sce_sys, so Files.delete never meets a non-empty directory.
            for (Path path : files.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                Files.delete(path);
            }
        }
        click(window(ShadowDialog.getLatestDialog()), "Play");
        Host.settle(main);
        Intent launch = shadowOf(main).getNextStartedActivity();
        ActivityController<RuntimeActivity> controller =
                Robolectric.buildActivity(RuntimeActivity.class, launch).setup();
        // The runtime finishes by itself when the folder is missing. Once it is destroyed, the
        // dashboard shows the recovery dialog checked below.
        Screens.waitFor(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "PS4 game stopped".equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNotNull(text(window(ShadowAlertDialog.getLatestAlertDialog()), "Lumen could not open this PS4 game"));
    }

    @Test
    public void ps5PlayRunsTheGameWithTextEntry() {
        ActivityController<? extends Activity> controller = play(2);
        Ps5RuntimeActivity runtime = (Ps5RuntimeActivity) controller.get();
        Screens.waitFor(() -> runtime.getPresentedFrameCount() > 0);
        // The PS5 runtime receives 13 arguments, against 10 for the PS4 runtime in
        // RuntimeHostTest.
        assertEquals(13, runtime.getArguments().length);
        // A touchpad press opens the text entry dialog, which the wait below detects by its
        // EditText.
        runtime.onVirtualButton(VirtualControllerView.BUTTON_TOUCHPAD, true);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && Screens.find(window(ShadowDialog.getLatestDialog()), EditText.class, view -> true) != null);
        Dialog keyboard = ShadowDialog.getLatestDialog();
        // Runs queued main-thread work so the dialog is fully shown before text is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Screens.find(window(keyboard), EditText.class, view -> true).setText("hello");
        // The confirm button is found as the one whose label is not the system cancel string.
        Screens.find(window(keyboard), Button.class,
                button -> !button.getText().toString().equals(context.getString(android.R.string.cancel)))
                .performClick();
        StringWriter dump = new StringWriter();
        runtime.dump("", null, new PrintWriter(dump, true), null);
        // The runtime's dump reports the text it received as "text=hello".
        assertTrue(dump.toString(), dump.toString().contains("text=hello"));
        exitThroughMenu(controller);
    }

    @Test
    public void theBenchmarkRunsToItsResult() {
        ActivityController<? extends Activity> controller = play(0);
        RuntimeActivity runtime = (RuntimeActivity) controller.get();
        assertTrue(SucciBenchmark.requested(runtime.getIntent()));
        Screens.waitFor(() -> runtime.getPresentedFrameCount() > 0);
        // A cross press moves the benchmark on until its result screen shows the visible "Driver"
        // label.
        runtime.onVirtualButton(VirtualControllerView.BUTTON_CROSS, true);
        Screens.waitFor(() -> {
            View label = text(runtime.getWindow().getDecorView(), "Driver");
            return label != null && label.getVisibility() == View.VISIBLE;
        });
        exitThroughMenu(controller);
    }

    @Test
    public void harnessLaunchOfAnUnknownGameFails() {
        // Starts the dashboard with a game id extra, then delivers a runtime launch intent for the
        // same unknown id. The failure line must appear on screen.
        MainActivity harness = Screens.start(context, "lumen.gameId", "ZZZZ99999");
        harness.onNewIntent(new Intent().putExtra("lumen.runtimeLaunch", true)
                .putExtra("lumen.gameId", "ZZZZ99999"));
        Host.settle(harness);
        assertNotNull(text(harness.getWindow().getDecorView(),
                "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-directory"));
    }
}

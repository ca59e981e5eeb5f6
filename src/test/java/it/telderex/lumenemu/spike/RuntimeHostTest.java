/*
 * Robolectric tests of the runtime activities launched with the exact intent MainActivity builds,
 * obtained by calling its private launch method through reflection. They check the argument
 * arrays, virtual input seen in the activity dump, and the failure report for a bad intent. They
 * also cover canonicalisation of PS5 performance settings and how the virtual controller turns
 * touches into press, release and reset events.
 */
package it.telderex.lumenemu.spike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimeHostTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        Host.install(context, temp.newFolder("storage"));
    }

    /** The intent that MainActivity builds to launch the game. */
    private Intent launchIntentFor(GameRecord game) throws Exception {
        MainActivity main = Screens.start(context);
        // Reflection reaches the private launch method, which is invoked with the same three flags
        // in every test here. The intent it starts is read back from the shadow.
        Method start = MainActivity.class.getDeclaredMethod("startRuntimeActivity",
                GameRecord.class, boolean.class, boolean.class, boolean.class);
        start.setAccessible(true);
        start.invoke(main, game, false, false, true);
        return shadowOf(main).getNextStartedActivity();
    }

    private GameRecord privateGame(boolean ps5) throws IOException {
        File root = new File(context.getFilesDir(), "roms");
        File folder = ps5 ? GameFolders.ps5(root, "Beta", "PPSA00002", "Beta")
                : GameFolders.ps4(root, "Alpha", "CUSA00001", "Alpha");
        // Both paths are canonicalised so that readGame compares the root and the folder in the
        // same form.
        return GameLibrary.readGame(root.getCanonicalFile().toPath(),
                folder.getCanonicalFile().toPath());
    }


    @Test
    public void ps4RuntimeRunsTheGameUntilTheMenuExits() throws Exception {
        GameRecord game = privateGame(false);
        ActivityController<RuntimeActivity> controller = Robolectric.buildActivity(
                RuntimeActivity.class, launchIntentFor(game)).setup().windowFocusChanged(true);
        RuntimeActivity runtime = controller.get();
        Screens.waitFor(() -> runtime.getPresentedFrameCount() > 0);
        String[] arguments = runtime.getArguments();
        // The PS4 runtime gets 10 arguments. Index 0 is the game folder and index 6 is the launch
        // profile, "known-system" for KNOWN_SYSTEM.
        assertEquals(10, arguments.length);
        assertEquals(game.getGameDirectory().getAbsolutePath(), arguments[0]);
        assertEquals("known-system", arguments[6]);
        PlayTest.exitThroughMenu(controller);
    }

    @Test
    public void ps5RuntimeRunsTheGameAndReceivesVirtualInput() throws Exception {
        ActivityController<Ps5RuntimeActivity> controller = Robolectric.buildActivity(
                Ps5RuntimeActivity.class, launchIntentFor(privateGame(true))).setup()
                .windowFocusChanged(true);
        Ps5RuntimeActivity runtime = controller.get();
        Screens.waitFor(() -> runtime.getPresentedFrameCount() > 0);
        runtime.onVirtualButton(VirtualControllerView.BUTTON_CROSS, true);
        StringWriter dump = new StringWriter();
        runtime.dump("", null, new PrintWriter(dump, true), null);
        // 0x0010 is 1 << 4, and the cross reports id 4 in the virtual controller test below.
        assertTrue(dump.toString(), dump.toString().contains("buttons=0x0010"));
        PlayTest.exitThroughMenu(controller);
    }

    @Test
    public void badLaunchIntentIsRefusedWithTheFailureReport() {
        // The space makes the game id invalid. The runtime must finish itself and log the failure
        // line.
        Intent launch = new Intent(context, RuntimeActivity.class).putExtra("lumen.gameId", "bad id");
        ActivityController<RuntimeActivity> controller =
                Robolectric.buildActivity(RuntimeActivity.class, launch).setup();
        Screens.waitFor(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(
                "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-id")));
    }

    @Test
    public void ps5SettingsAreCanonicalJsonObjects() {
        // Keys are sorted, whitespace is dropped, and number and escape spellings such as -1.5e3
        // and \n are kept as written.
        assertEquals("{\"a\":[true,null,-1.5e3],\"b\":{\"c\":\"x\\n\"}}",
                Ps5PerformanceSettings.canonicalize(" { \"b\" : {\"c\":\"x\\n\"}, \"a\":[true, null, -1.5e3] } "));
        // Keys are ordered by character code: "a" is a prefix of the others, and space (0x20)
        // sorts before "!" (0x21).
        assertEquals("{\"a\":1,\"a b\":2,\"a!\":3}",
                Ps5PerformanceSettings.canonicalize("{\"a!\":3,\"a\":1,\"a b\":2}"));
        // With nothing saved, the stored settings read back as the empty object.
        assertEquals("{}", Ps5PerformanceSettings.saved(context));
        for (String refused : new String[] {"[1]", "{\"a\":1,\"a\":2}", "{\"\\u0041\":1,\"A\":2}", "{\"a\":01}", "{\"a\":1} x"}) {
            try {
                Ps5PerformanceSettings.canonicalize(refused);
                throw new AssertionError("accepted " + refused);
            } catch (IllegalArgumentException expected) {
                // not a canonical JSON object
            }
        }
    }

    @Test
    public void virtualControllerSendsPressAndReleaseOnlyWhenEnabled() {
        List<String> events = new ArrayList<>();
        VirtualControllerView view = new VirtualControllerView(context,
                new VirtualControllerView.InputSink() {
                    @Override
                    public void onVirtualButton(int id, boolean pressed) {
                        events.add(id + (pressed ? " down" : " up"));
                    }

                    @Override
                    public void onVirtualAxis(int id, int value) {
                        events.add("axis " + id + "=" + value);
                    }

                    @Override
                    public void onVirtualControllerReset() {
                        events.add("reset");
                    }
                });
        // With a 1080 px height one layout unit is 108 px, so the cross is at 1920 - 270 = 1650
        // and 1080 - 561.6 = 518.4.
        view.layout(0, 0, 1920, 1080);
        // The cross button sits 2.5 and 5.2 layout units (a tenth of the height) from the corner.
        float crossX = 1920 - 2.5f * 108;
        float crossY = 1080 - 5.2f * 108;
        tap(view, crossX, crossY);
        assertEquals(List.of("4 down", "4 up"), events);
        // While input is disabled a tap sends nothing, so the event count stays at 2.
        view.setInputEnabled(false);
        tap(view, crossX, crossY);
        assertEquals(2, events.size());
        view.setInputEnabled(true);
        // A press with no release, then resetInput: the held cross is released ("4 up") before the
        // "reset" event.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, crossX, crossY, 0));
        view.resetInput();
        assertEquals(List.of("4 down", "4 up", "4 down", "4 up", "reset"), events);
    }

    private static void tap(VirtualControllerView view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release follows the press 10 ms later at the same point.
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}

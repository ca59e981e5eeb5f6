/*
 * Host stand-in, not app code: the device's launcher and screen. main boots Robolectric (the
 * device) through JUnit on Session, prepares the device with Host.install, starts MainActivity as
 * the launcher does (extras from -Dextras=key=value,...), brings it to resumed with window focus
 * and lets it work; it follows the runtime activities that the app starts, prints the log and the
 * games on the dashboard and writes PNG screenshots of the windows. -Dlumen.volume names the
 * folder that stands for the device's storage volume; the game folders in -Dlumen.games are
 * copied into the app's private library (files/roms) before MainActivity starts, as the device's
 * app storage would hold them.
 */
package lumen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import it.telderex.lumenemu.spike.MainActivity;
import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] arguments) {
        System.setProperty("robolectric.logging", "stdout");
        String architecture = System.getProperty("os.arch", "");
        if (architecture.equals("amd64") || architecture.equals("x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public static final class Session {
        private final String output = System.getProperty("lumen.output", "target");

        @Test
        public void start() throws Exception {
            Host.install(RuntimeEnvironment.getApplication(),
                    new File(System.getProperty("lumen.volume")));
            copyGames(System.getProperty("lumen.games", ""));
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            for (String extra : System.getProperty("extras", "").split(",")) {
                int separator = extra.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                String name = extra.substring(0, separator);
                String value = extra.substring(separator + 1);
                if (value.equals("true") || value.equals("false")) {
                    launch.putExtra(name, Boolean.parseBoolean(value));
                } else {
                    launch.putExtra(name, value);
                }
            }
            ActivityController<MainActivity> dashboard =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            dashboard.windowFocusChanged(true);
            Host.settle(dashboard.get());
            Intent started;
            while ((started = shadowOf(dashboard.get()).getNextStartedActivity()) != null) {
                System.out.println("LUMEN_HOST started " + started);
                if (started.getComponent() != null
                        && started.getComponent().getClassName().endsWith("RuntimeActivity")) {
                    runRuntime(started);
                    Host.settle(dashboard.get());
                }
            }
            printLibrary(dashboard.get().getWindow().getDecorView());
            screenshot(dashboard.get(), "host-dashboard.png");
        }

        /** Prints the games in the dashboard's grid, as the screen shows them. */
        private static void printLibrary(View view) {
            if (view instanceof GridView) {
                Adapter games = ((GridView) view).getAdapter();
                StringBuilder titles = new StringBuilder();
                for (int index = 0; index < games.getCount(); index++) {
                    GameRecord game = (GameRecord) games.getItem(index);
                    titles.append(index == 0 ? "" : ", ").append(game.getTitle())
                            .append(" (").append(game.getTitleId()).append(')');
                }
                System.out.println("LUMEN_HOST library: " + titles);
            } else if (view instanceof ViewGroup) {
                for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                    printLibrary(((ViewGroup) view).getChildAt(index));
                }
            }
        }

        /** Copies each folder in the given one, with all that it holds, into files/roms. */
        private static void copyGames(String folder) throws IOException {
            if (folder.isEmpty()) {
                return;
            }
            Path source = Paths.get(folder);
            Path library = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("roms");
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                    Path target = library.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else if (!path.getParent().equals(source)) {
                        Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
            System.out.println("LUMEN_HOST games copied into " + library);
        }

        /** Runs the runtime for -Dlumen.runSeconds, then exits it from its menu. */
        @SuppressWarnings("unchecked")
        private void runRuntime(Intent launch) throws Exception {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(launch.getComponent().getClassName());
            ActivityController<? extends Activity> runtime =
                    Robolectric.buildActivity(type, launch).setup();
            runtime.windowFocusChanged(true);
            long end = SystemClock.uptimeMillis()
                    + 1000L * Long.getLong("lumen.runSeconds");
            while (SystemClock.uptimeMillis() < end && !runtime.get().isFinishing()) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
            screenshot(runtime.get(), "host-runtime.png");
            if (!runtime.get().isFinishing()) {
                runtime.get().onBackPressed();
                ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            for (int wait = 0; wait < 500 && !runtime.get().isFinishing(); wait++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            runtime.pause().stop().destroy();
        }

        private void screenshot(Activity activity, String name) throws IOException {
            View window = activity.getWindow().getDecorView();
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File(output, name);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("LUMEN_HOST screenshot=" + file.getAbsolutePath());
        }
    }
}

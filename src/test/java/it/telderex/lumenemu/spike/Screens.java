/*
 * Drives the app's screens from Robolectric tests the way a user would. start launches
 * MainActivity with launcher extras and settles it. find walks a view tree depth first for the
 * first view of a type that passes a test, and text, click and clickRow build on it to pick views
 * by the start of their text. waitFor and the Host.settle call in start advance the main looper,
 * so queued work runs before a test looks at the screen.
 */
package it.telderex.lumenemu.spike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import lumen.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Finds and works the app's views as a user would, for the tests. */
final class Screens {
    private Screens() {
    }

    /** Starts MainActivity as the launcher does and lets it settle. */
    static MainActivity start(Context context, String... extras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        // Extras come as alternating key and value, so ("a", "1") puts a=1. An odd count makes
        // extras[index + 1] run past the end and throw ArrayIndexOutOfBoundsException.
        for (int index = 0; index < extras.length; index += 2) {
            launch.putExtra(extras[index], extras[index + 1]);
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        // setup() resumes the activity but does not deliver window focus, which a launched
        // activity would get on a device.
        controller.windowFocusChanged(true);
        Host.settle(controller.get());
        return controller.get();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline and idleFor both use the clock that Robolectric's looper advances, so the
        // ten seconds are looper time, about a thousand rounds of 10 ms. The real sleep gives
        // background threads wall time to post their results.
        long end = SystemClock.uptimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        // The search is pre-order: the root itself is tested before its children, and the first
        // hit in child order wins, so of two matches the outer or earlier one is returned. It
        // returns null when nothing matches.
        if (type.isInstance(root) && matches.test((T) root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView text(View root, String prefix) {
        // This is a prefix match, so "Copy or move games" finds a label that carries more text
        // after those words.
        return find(root, TextView.class, view -> view.getText().toString().startsWith(prefix));
    }

    static void click(View root, String label) {
        TextView view = text(root, label);
        if (view == null) {
            throw new AssertionError("no view labelled " + label);
        }
        view.performClick();
    }

    static View window(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The titles in the dashboard's grid, in order. */
    static List<String> titles(Activity activity) {
        // Takes the first GridView in the window. Every adapter item is cast to GameRecord, so a
        // grid holding anything else throws ClassCastException.
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class, view -> true);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < grid.getAdapter().getCount(); index++) {
            titles.add(((GameRecord) grid.getAdapter().getItem(index)).getTitle());
        }
        return titles;
    }

    /** Clicks the row of an adapter view whose own view shows the text. */
    static boolean clickRow(View root, String label) {
        AdapterView<?> list = find(root, AdapterView.class, view -> true);
        Adapter adapter = list.getAdapter();
        for (int index = 0; index < adapter.getCount(); index++) {
            // A fresh row is built with no view to recycle, only to read what that row would show.
            // The click is then sent with this row, its position and the adapter's id.
            View row = adapter.getView(index, null, list);
            if (text(row, label) != null) {
                list.performItemClick(row, index, adapter.getItemId(index));
                return true;
            }
        }
        // False when no row shows the text, leaving the caller to decide what that means.
        return false;
    }
}

/*
 * Sizes the game surface to the largest 16:9 box that fits the root's safe area, centres it, and
 * forwards the same insets to the overlay so its controls track that area. attach wires two
 * triggers, root layout changes and inset delivery, and both end in update. The inset listener
 * stores the insets through readSafeInsets first. enterFullscreen hides the system bars
 * separately; the inset change that follows reaches the same listener and re-fits the surface.
 */
package it.telderex.lumenemu.spike;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/** Keeps the game surface at 16:9 inside the safe area of its root. */
final class RuntimeSurfaceLayout {
    private final ViewGroup root;
    private final View surface;
    private final RuntimeOverlayView overlay;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    private RuntimeSurfaceLayout(
            ViewGroup root,
            View surface,
            RuntimeOverlayView overlay
    ) {
        this.root = root;
        this.surface = surface;
        this.overlay = overlay;
    }

    /**
     * The surface's layout params are cast to RelativeLayout.LayoutParams, so the surface must sit
     * in a RelativeLayout. The instance lives only through the two listener lambdas.
     */
    static void attach(
            ViewGroup root,
            View surface,
            RuntimeOverlayView overlay
    ) {
        RuntimeSurfaceLayout layout = new RuntimeSurfaceLayout(root, surface, overlay);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Size changes that arrive without new insets still re-fit the surface through this
        // listener.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                layout.update());
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            layout.readSafeInsets(windowInsets);
            layout.update();
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        root.requestApplyInsets();
    }

    private void readSafeInsets(WindowInsets windowInsets) {
        // getInsets reflects current visibility, so hidden system bars contribute zero while
        // cutouts still count.
        int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets insets = windowInsets.getInsets(types);
        insetLeft = insets.left;
        insetTop = insets.top;
        insetRight = insets.right;
        insetBottom = insets.bottom;
    }

    private void update() {
        overlay.setSafeInsets(insetLeft, insetTop, insetRight, insetBottom);
        RuntimeViewport viewport = RuntimeViewport.fit(
                root.getWidth(),
                root.getHeight(),
                insetLeft,
                insetTop,
                insetRight,
                insetBottom
        );
        // Before the first layout the root is 0×0, and the surface keeps its current params.
        if (viewport.width == 0 || viewport.height == 0) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        // Skipping identical params prevents setLayoutParams from re-triggering the layout
        // listener in a loop.
        if (params.width == viewport.width
                && params.height == viewport.height
                && params.leftMargin == viewport.left
                && params.topMargin == viewport.top) {
            return;
        }
        RelativeLayout.LayoutParams placed = new RelativeLayout.LayoutParams(viewport.width, viewport.height);
        placed.leftMargin = viewport.left;
        placed.topMargin = viewport.top;
        surface.setLayoutParams(placed);
    }

    static void enterFullscreen(Activity activity, View decorView) {
        // The method does nothing while the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Once the decor stops fitting system windows, content draws under the bars and placement
        // depends only on the insets the listener reads.
        activity.getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller =
                activity.getWindow().getInsetsController();
        if (controller != null) {
            // With bars hidden, a swipe shows them only transiently.
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            controller.hide(WindowInsets.Type.systemBars());
        }
        if (decorView != null) {
            // Requesting insets again pushes the post-hide values through the root listener.
            decorView.requestApplyInsets();
        }
    }
}

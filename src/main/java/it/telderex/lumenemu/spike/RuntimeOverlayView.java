/*
 * Draws the in-game layer over the runtime surface: a full-size virtual controller, a centred top
 * bar with a menu button and FPS readout, and a benchmark driver label placed in the 1920×1080
 * logical space of RuntimeViewport. The host pushes state in through setters for active, input
 * readiness, physical controller, suppression, metadata, progress and benchmark info. Each setter
 * funnels into updateControllerState and updateBenchmarkDriverLabel, which recompute visibility
 * and input from all flags at once. While active, a self-reposting Runnable polls the callback's
 * frame count every 500 ms, and recordPresentedFrame feeds the same samplePresentedFrames path.
 * detach is one-way, and most setters become no-ops after it.
 */
package it.telderex.lumenemu.spike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class RuntimeOverlayView extends FrameLayout {
    /**
     * At least 0.45 s must pass since the baseline before a new FPS value is computed, so the 500
     * ms poll always qualifies; earlier calls return without moving the baseline.
     */
    private static final long FPS_UPDATE_INTERVAL_NANOS = 450_000_000L;
    /**
     * The label constants are in logical 1920-wide units and are scaled by viewport.width / 1920.
     * For a 1280-px-wide viewport (scale 2/3), the label becomes 747×55 px at top 163 with 18 px
     * text.
     */
    private static final int LOGICAL_BENCHMARK_LABEL_HEIGHT = 82;
    private static final int LOGICAL_BENCHMARK_LABEL_TOP = 244;
    private static final int LOGICAL_BENCHMARK_LABEL_WIDTH = 1120;
    private static final float LOGICAL_BENCHMARK_LABEL_TEXT_SIZE = 27f;
    private static final int LOGICAL_BENCHMARK_LABEL_PADDING = 6;

    /**
     * getPresentedFrameCount is polled for FPS, and a negative result skips that sample. A false
     * result from requestRuntimeExit shows a toast. onGameMenuOpened runs before the menu dialog
     * is built.
     */
    interface Callbacks {
        long getPresentedFrameCount();
        boolean requestRuntimeExit();

        default void onGameMenuOpened() {
        }
    }

    private final Callbacks callbacks;
    private final VirtualControllerView controller;
    private final LinearLayout topControls;
    private final TextView fpsLabel;
    private final TextView benchmarkDriverLabel;
    private final RuntimeDisplaySettings.Resolution resolution;
    private final String platformName;
    private final boolean useEnglishText;
    /**
     * A single instance is kept so removeCallbacks, which matches by identity, removes exactly
     * what post and postDelayed queued.
     */
    private final Runnable sampleFrames = this::sampleFrames;

    /**
     * This is non-null only while the menu dialog exists; the dismiss listener clears it. While
     * set, it blocks controller input and hides the benchmark label.
     */
    private AlertDialog menu;
    private String gameTitle;
    /**
     * An empty string means the field is absent, and menuInformation omits that line.
     */
    private String titleId = "";
    private String contentId = "";
    private String version = "";
    private String runtimeStatus = "";
    private String benchmarkDriverInfo = "";
    private long sampleNanos;
    /**
     * -1 means there is no FPS baseline yet, so the next sample only records a baseline.
     */
    private long sampleCount = -1L;
    /**
     * These hold the last safe insets, clamped to zero or more, and are reused when onSizeChanged
     * re-places the benchmark label.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private boolean active;
    private boolean detached;
    private boolean runtimeInputReady;
    private boolean physicalControllerConnected;
    private boolean controllerSuppressed;
    private boolean benchmarkResultVisible;

    RuntimeOverlayView(
            Context context,
            String platformName,
            Callbacks callbacks,
            VirtualControllerView.InputSink controllerInput
    ) {
        this(context, platformName, callbacks, controllerInput, false);
    }

    RuntimeOverlayView(
            Context context,
            String platformName,
            Callbacks callbacks,
            VirtualControllerView.InputSink controllerInput,
            boolean useEnglishText
    ) {
        super(context);
        this.callbacks = callbacks;
        this.platformName = platformName;
        this.useEnglishText = useEnglishText;
        // This placeholder title stays until setGameMetadata supplies a non-blank runtime title.
        gameTitle = useEnglishText ? "Loading game" : "Caricamento gioco";
        setBackgroundColor(Color.TRANSPARENT);
        // Forcing LTR keeps the left margins and the left-minus-right translation tied to the
        // physical left edge.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // The resolution, controller opacity and FPS flag come from the launching Intent when the
        // context is an Activity, otherwise from null.
        Intent intent = context instanceof Activity ? ((Activity) context).getIntent() : null;
        resolution = RuntimeDisplaySettings.resolution(intent);
        controller = new VirtualControllerView(context, controllerInput);
        // The setting is read as a percentage, so 80 gives alpha 0.8.
        controller.setAlpha(RuntimeDisplaySettings.controllerOpacity(intent) / 100f);
        // Input stays off until updateControllerState finds the view active and runtime input
        // ready.
        controller.setInputEnabled(false);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topControls = new LinearLayout(context);
        topControls.setOrientation(LinearLayout.HORIZONTAL);
        topControls.setGravity(Gravity.CENTER);
        topControls.setAlpha(0.5f);

        Button menuButton = new Button(context);
        menuButton.setText("Menu");
        menuButton.setAllCaps(false);
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        menuButton.setTextColor(Color.WHITE);
        menuButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Both the TextView and View minimums are zeroed, along with the padding, so the button
        // fits the 72×44 dp box instead of the Button default size.
        menuButton.setPadding(0, 0, 0, 0);
        menuButton.setMinWidth(0);
        menuButton.setMinHeight(0);
        menuButton.setMinimumWidth(0);
        menuButton.setMinimumHeight(0);
        menuButton.setBackground(panelBackground());
        menuButton.setContentDescription(useEnglishText ? "Game menu" : "Menu di gioco");
        menuButton.setOnClickListener(view -> showGameMenu());
        topControls.addView(menuButton, new LinearLayout.LayoutParams(dp(72), dp(44)));

        fpsLabel = new TextView(context);
        fpsLabel.setText("— FPS");
        fpsLabel.setTextColor(Color.WHITE);
        fpsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        fpsLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        fpsLabel.setGravity(Gravity.CENTER);
        fpsLabel.setBackground(panelBackground());
        fpsLabel.setContentDescription(useEnglishText
                ? "FPS, waiting for the first frame"
                : "FPS, in attesa della prima presentazione");
        // A polite live region lets accessibility services announce FPS changes without
        // interrupting.
        fpsLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        boolean showFps = RuntimeDisplaySettings.showFps(intent);
        fpsLabel.setVisibility(showFps ? VISIBLE : GONE);
        LinearLayout.LayoutParams fpsParams = new LinearLayout.LayoutParams(dp(88), dp(44));
        fpsParams.leftMargin = dp(8);
        topControls.addView(fpsLabel, fpsParams);

        // This 10 dp top margin is replaced by inset + 10 dp once setSafeInsets runs.
        LayoutParams topParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(44), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        topParams.topMargin = dp(10);
        addView(topControls, topParams);

        benchmarkDriverLabel = new TextView(context);
        benchmarkDriverLabel.setTextColor(Color.WHITE);
        benchmarkDriverLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        benchmarkDriverLabel.setGravity(Gravity.CENTER);
        benchmarkDriverLabel.setMaxLines(2);
        benchmarkDriverLabel.setEllipsize(TextUtils.TruncateAt.END);
        benchmarkDriverLabel.setBackground(panelBackground());
        benchmarkDriverLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        benchmarkDriverLabel.setVisibility(GONE);
        benchmarkDriverLabel.setClickable(false);
        benchmarkDriverLabel.setFocusable(false);
        // The label starts at 0×0; layoutBenchmarkDriverLabel gives it a size and position once
        // the view has dimensions.
        LayoutParams benchmarkParams = new LayoutParams(
                0,
                0,
                Gravity.TOP | Gravity.LEFT
        );
        addView(benchmarkDriverLabel, benchmarkParams);
    }

    /**
     * A blank runtimeTitle keeps the current title, while the other fields are always overwritten,
     * and blank values become empty. An open menu is refreshed in place.
     */
    void setGameMetadata(String runtimeTitle, String titleId, String contentId, String version) {
        if (detached) {
            return;
        }
        if (!normalized(runtimeTitle).isEmpty()) {
            gameTitle = runtimeTitle.trim();
        }
        this.titleId = normalized(titleId);
        this.contentId = normalized(contentId);
        this.version = normalized(version);
        if (menu != null) {
            menu.setTitle(gameTitle);
            menu.setMessage(menuInformation());
        }
    }

    void setSafeInsets(int left, int top, int right, int bottom) {
        insetLeft = Math.max(0, left);
        insetTop = Math.max(0, top);
        insetRight = Math.max(0, right);
        insetBottom = Math.max(0, bottom);
        controller.setSafeInsets(left, top, right, bottom);
        LayoutParams topParams = (LayoutParams) topControls.getLayoutParams();
        // The bar sits 10 dp below the top inset. Its params are reassigned only on change, to
        // avoid needless layout passes.
        int safeTop = Math.max(0, top) + dp(10);
        if (topParams.topMargin != safeTop) {
            topParams.topMargin = safeTop;
            topControls.setLayoutParams(topParams);
        }
        // Shifting by half the left-right difference centres the bar in the safe area. For
        // example, left 100 and right 0 moves it 50 px right.
        topControls.setTranslationX((Math.max(0, left) - Math.max(0, right)) * 0.5f);
        layoutBenchmarkDriverLabel();
    }

    void setBenchmarkDriverInfo(String information) {
        if (detached) {
            return;
        }
        String normalized = normalized(information);
        // Repeated identical info returns early, so the live region is not re-announced.
        if (benchmarkDriverInfo.equals(normalized)) {
            return;
        }
        benchmarkDriverInfo = normalized;
        benchmarkDriverLabel.setText(normalized);
        benchmarkDriverLabel.setContentDescription(normalized);
        updateBenchmarkDriverLabel();
    }

    void setBenchmarkResultVisible(boolean visible) {
        if (detached || benchmarkResultVisible == visible) {
            return;
        }
        benchmarkResultVisible = visible;
        updateBenchmarkDriverLabel();
        if (menu != null) {
            menu.setMessage(menuInformation());
        }
    }

    /**
     * Every real transition clears the FPS baseline and pending polls so figures never span an
     * inactive gap. Becoming active posts an immediate first sample.
     */
    void setActive(boolean active) {
        if (detached || this.active == active) {
            return;
        }
        this.active = active;
        updateControllerState();
        updateBenchmarkDriverLabel();
        removeCallbacks(sampleFrames);
        sampleNanos = 0L;
        sampleCount = -1L;
        if (this.active) {
            post(sampleFrames);
        }
    }

    void setRuntimeInputReady(boolean ready) {
        if (detached) {
            return;
        }
        runtimeInputReady = ready;
        updateControllerState();
    }

    /**
     * The toast appears only on a connect with announce set; disconnects are silent.
     */
    void setPhysicalControllerConnected(boolean connected, boolean announce) {
        if (detached) {
            return;
        }
        physicalControllerConnected = connected;
        updateControllerState();
        if (connected && announce) {
            Toast.makeText(
                    getContext(),
                    useEnglishText ? "Controller connected" : "Controller collegato",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    void setControllerSuppressed(boolean suppressed) {
        if (detached || controllerSuppressed == suppressed) {
            return;
        }
        controllerSuppressed = suppressed;
        updateControllerState();
    }

    void resetVirtualController() {
        controller.resetInput();
    }

    /**
     * progress is in tenths of a percent, clamped to 0..1000, so 537 with status "Loading" gives
     * "Loading · 53.7%". The first real FPS reading clears this text.
     */
    void updateRuntimeProgress(int progress, String status) {
        if (detached) {
            return;
        }
        int clamped = Math.max(0, Math.min(1000, progress));
        runtimeStatus = String.format(Locale.ROOT, "%s · %.1f%%", normalized(status), clamped / 10.0);
        if (menu != null) {
            menu.setMessage(menuInformation());
        }
    }

    /**
     * Frame reports outside an active, attached period, or with a negative number, are ignored.
     */
    void recordPresentedFrame(long frameNumber) {
        if (!active || detached || frameNumber < 0L) {
            return;
        }
        samplePresentedFrames(frameNumber, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Calling this again while a menu is open does nothing. Input is disabled before the dialog
     * appears, so held virtual buttons stop reaching the runtime.
     */
    void showGameMenu() {
        if (detached || menu != null) {
            return;
        }
        callbacks.onGameMenuOpened();
        controller.setInputEnabled(false);
        menu = new AlertDialog.Builder(getContext())
                .setTitle(gameTitle)
                .setMessage(menuInformation())
                .setNegativeButton(
                        useEnglishText ? "Continue" : "Continua",
                        (dialog, which) -> {
                        }
                )
                .setPositiveButton(
                        useEnglishText ? "Exit game" : "Esci dal gioco",
                        (dialog, which) -> {
                            // Held virtual inputs are released before exit is requested.
                            resetVirtualController();
                            if (!callbacks.requestRuntimeExit()) {
                                Toast.makeText(
                                        getContext(),
                                        useEnglishText
                                                ? "Unable to exit the game"
                                                : "Impossibile uscire dal gioco",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                )
                .create();
        // This listener also runs when detach dismisses the dialog, and the detached check then
        // skips the state recomputation.
        menu.setOnDismissListener(dialog -> {
            menu = null;
            if (!detached) {
                updateControllerState();
                updateBenchmarkDriverLabel();
            }
        });
        // menu is already non-null here, so this call hides the benchmark label behind the dialog.
        updateBenchmarkDriverLabel();
        menu.show();
        // The positive button exists only after show(), so this call must follow it.
        menu.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.rgb(255, 69, 58));
        Window window = menu.getWindow();
        if (window != null) {
            // Removing the dim and forcing an opaque background at alpha 1 keeps the dialog
            // readable while the game stays undimmed behind it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.rgb(30, 32, 36)));
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.alpha = 1f;
            window.setAttributes(attributes);
            window.getDecorView().setAlpha(1f);
        }
    }

    void detach() {
        if (detached) {
            return;
        }
        // Setting the flag first makes the dismiss listener below skip its updates.
        detached = true;
        benchmarkResultVisible = false;
        benchmarkDriverLabel.setVisibility(GONE);
        controller.setInputEnabled(false);
        removeCallbacks(sampleFrames);
        if (menu != null) {
            menu.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This stops polling when the view leaves the window. After detach, setActive returns
        // early, but detach has already removed the callbacks.
        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutBenchmarkDriverLabel();
    }

    private void updateBenchmarkDriverLabel() {
        // The label shows only if every condition holds, so any setter that changes one of them
        // must call this method.
        boolean visible = !detached
                && active
                && menu == null
                && benchmarkResultVisible
                && !benchmarkDriverInfo.isEmpty();
        benchmarkDriverLabel.setVisibility(visible ? VISIBLE : GONE);
    }

    private void layoutBenchmarkDriverLabel() {
        // This guard returns while the label field is still unassigned.
        if (benchmarkDriverLabel == null) {
            return;
        }
        RuntimeViewport viewport = RuntimeViewport.fit(
                getWidth(),
                getHeight(),
                insetLeft,
                insetTop,
                insetRight,
                insetBottom
        );
        // A zero-size viewport, such as before the first layout, leaves the previous placement
        // untouched.
        if (viewport.width == 0 || viewport.height == 0) {
            return;
        }

        // Width alone sets the scale because the viewport is always 16:9.
        float scale = viewport.width / (float) RuntimeViewport.LOGICAL_WIDTH;
        int width = Math.round(LOGICAL_BENCHMARK_LABEL_WIDTH * scale);
        int height = Math.round(LOGICAL_BENCHMARK_LABEL_HEIGHT * scale);
        // The label is centred within the viewport, not the whole view: a 1280-wide viewport at
        // left 0 with a 747-px label gives left 266.
        int left = viewport.left + (viewport.width - width) / 2;
        int top = viewport.top + Math.round(LOGICAL_BENCHMARK_LABEL_TOP * scale);
        LayoutParams params = (LayoutParams) benchmarkDriverLabel.getLayoutParams();
        // Returning when nothing changed stops setLayoutParams from re-triggering layout. Text
        // size and padding are updated only alongside a placement change.
        if (
                params.width == width
                        && params.height == height
                        && params.leftMargin == left
                        && params.topMargin == top
        ) {
            return;
        }

        LayoutParams placed = new LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        placed.leftMargin = left;
        placed.topMargin = top;
        benchmarkDriverLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                LOGICAL_BENCHMARK_LABEL_TEXT_SIZE * scale
        );
        int padding = Math.round(LOGICAL_BENCHMARK_LABEL_PADDING * scale);
        benchmarkDriverLabel.setPadding(padding, padding, padding, padding);
        benchmarkDriverLabel.setLayoutParams(placed);
    }

    private void updateControllerState() {
        // The controller hides for a physical pad or suppression. Otherwise it stays visible but
        // may be input-disabled, for example before input is ready or while the menu is open.
        controller.setVisibility(
                physicalControllerConnected || controllerSuppressed ? GONE : VISIBLE
        );
        controller.setInputEnabled(
                active
                        && runtimeInputReady
                        && !physicalControllerConnected
                        && !controllerSuppressed
                        && menu == null
        );
    }

    /**
     * The first line is always platform and resolution, for example "PS4 · 1920 × 1080". ID and
     * version lines follow only when present, and status and benchmark info follow after blank
     * lines.
     */
    private String menuInformation() {
        StringBuilder message = new StringBuilder(platformName)
                .append(" · ")
                .append(resolution.width)
                .append(" × ")
                .append(resolution.height);
        if (!titleId.isEmpty()) {
            message.append("\nTitle ID: ").append(titleId);
        }
        if (!contentId.isEmpty()) {
            message.append("\nContent ID: ").append(contentId);
        }
        if (!version.isEmpty()) {
            message.append(useEnglishText ? "\nVersion: " : "\nVersione: ").append(version);
        }
        if (!runtimeStatus.isEmpty()) {
            message.append("\n\n").append(runtimeStatus);
        }
        if (benchmarkResultVisible && !benchmarkDriverInfo.isEmpty()) {
            message.append("\n\n").append(benchmarkDriverInfo);
        }
        return message.toString();
    }

    private void sampleFrames() {
        if (!active || detached) {
            return;
        }
        // A negative count skips only this sample, and polling continues.
        long currentFrameCount = callbacks.getPresentedFrameCount();
        if (currentFrameCount >= 0L) {
            samplePresentedFrames(currentFrameCount, SystemClock.elapsedRealtimeNanos());
        }
        postDelayed(sampleFrames, 500L);
    }

    private void samplePresentedFrames(long currentFrameCount, long currentNanos) {
        // A baseline is compared only when one exists and the count has not gone backwards. A
        // decrease, or the first call, just stores a new baseline.
        long elapsedNanos = currentNanos - sampleNanos;
        if (sampleCount >= 0L
                && currentFrameCount >= sampleCount
                && sampleNanos != 0L) {
            if (elapsedNanos < FPS_UPDATE_INTERVAL_NANOS) {
                return;
            }
            // With zero frames the label keeps its placeholder. Otherwise, 27 frames over 460 ms
            // gives 27e9 / 460e6 = 58.7 FPS.
            if (currentFrameCount > 0L) {
                double fps = (currentFrameCount - sampleCount) * 1_000_000_000d / elapsedNanos;
                fpsLabel.setText(String.format(Locale.ROOT, "%.1f FPS", fps));
                fpsLabel.setContentDescription(String.format(
                        Locale.ROOT,
                        useEnglishText
                                ? "Frames per second: %.1f"
                                : "Presentazioni al secondo: %.1f",
                        fps
                ));
                // Once frames are measured, the progress text is dropped from later menu messages.
                runtimeStatus = "";
            }
        }
        sampleCount = currentFrameCount;
        sampleNanos = currentNanos;
    }

    private GradientDrawable panelBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(30, 32, 36));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Color.WHITE);
        return background;
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * This converts dp to pixels with the current display density, rounded, so 44 at density 2.75
     * gives 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

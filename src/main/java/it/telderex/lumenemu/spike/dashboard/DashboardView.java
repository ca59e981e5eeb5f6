/*
 * Builds the dashboard screen in code: a game library grid and a settings page share one content
 * area, with a header bar overlaid at the top and a navigation bar at the bottom. Callers push
 * state in through the public setters, such as games, errors, storage and display settings.
 * Filters kept in shared preferences choose which games are visible, and user actions leave
 * through the Listener. When the view is wider than tall, vertical drags collapse one bar and
 * reveal the other, animated so that scroll position stays steady while bottom padding shrinks.
 * Touch events for the grid and settings page are re-based on the content position captured at
 * touch-down.
 */
package it.telderex.lumenemu.spike.dashboard;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import it.telderex.lumenemu.spike.R;
import it.telderex.lumenemu.spike.RuntimeDisplaySettings;
import it.telderex.lumenemu.spike.catalog.GameCompatibilityCatalog;
import it.telderex.lumenemu.spike.model.GameRecord;
import it.telderex.lumenemu.spike.theme.LumenTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Root view whose padding equals the system-bar and cutout insets. It hosts a shell FrameLayout
 * holding the content area and both bars, plus a 1×1 transparent marker text. It also listens for
 * touch-mode changes so the bars are shown again whenever the user leaves touch mode.
 */
public final class DashboardView extends FrameLayout
        implements ViewTreeObserver.OnTouchModeChangeListener {
    /**
     * Used for the grid's horizontal and vertical spacing, as the extra bottom padding under the
     * grid, and as part of the row height in the scroll-offset estimate.
     */
    private static final int GRID_SPACING_DP = 16;
    /**
     * Card height in dp. ResponsiveGridView.contentScrollOffset assumes every row is this tall
     * plus spacing, so it must match the height createCard gives the cards.
     */
    private static final int CARD_HEIGHT_DP = 132;
    /**
     * Preferred card width in dp, used only to work out how many grid columns fit (between one and
     * four).
     */
    private static final int TARGET_CARD_WIDTH_DP = 300;
    /**
     * Key under which the ConsoleFilter enum name is stored in the "dashboard_filters"
     * preferences; it is read back with valueOf in the constructor.
     */
    private static final String PREFERENCE_CONSOLE = "console";
    private static final String PREFERENCE_HIDE_DEMO = "hide_demo";

    /** Receives user intents from the dashboard UI. */
    public interface Listener {
        /**
         * Called only after the detail dialog has dismissed itself, and only when the dialog was
         * built with play enabled.
         */
        void onPlay(GameRecord game);
        /**
         * Called only after the user confirms the second, permanent-delete dialog; the detail
         * dialog is dismissed first.
         */
        void onDeleteGame(GameRecord game);
        void onChooseRomRoot();

        /** Completes a pending ROM folder move. */
        default void onFinishRomMove() {}

        /** Copies or moves games from a chosen folder into private app storage. */
        void onMoveRomsToPrivate();

        void onChooseVulkanDriver();
        void onManageSaves();
        /**
         * Fired only for user changes; updates pushed in through setDisplaySettings are suppressed
         * by the updatingDisplaySettings flag.
         */
        void onShowFpsChanged(boolean enabled);
        /**
         * Receives the slider progress from 0 to 100, and only when the change came from the user.
         */
        void onControllerOpacityChanged(int percent);
    }

    /**
     * Per-card view cache stored as the card's tag, so recycled cards skip view lookups and can
     * tell whether their artwork is still current.
     */
    private static final class GameCardHolder {
        final ImageView artwork;
        final TextView title;
        final TextView badge;
        /**
         * Identity of the newest artwork request for this card; a load callback draws only if its
         * own token is still stored here, so late results for a recycled card are dropped.
         */
        Object artworkToken;
        /**
         * Game whose artwork is shown or pending; compared by reference so rebinding the same
         * record skips reloading, and cleared when a load is refused so the next bind retries.
         */
        GameRecord artworkGame;

        GameCardHolder(ImageView artwork, TextView title, TextView badge) {
            this.artwork = artwork;
            this.title = title;
            this.badge = badge;
        }
    }

    private final GameAdapter gameAdapter;
    private final ArtworkLoader artworkLoader = new ArtworkLoader();
    private final Listener listener;
    private final GameCompatibilityCatalog compatibilityCatalog;
    private final boolean runtimeAvailable;
    /**
     * Reused each frame for both glow rectangles; only its shader is swapped between the two
     * draws.
     */
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SharedPreferences filterPreferences;
    private final AccessibilityManager accessibilityManager;
    private final DashboardScrollGesture scrollGesture;
    private final FrameLayout content;
    private final CollapsibleBar headerBar;
    private final TextView routeTitle;
    private final TextView routeSubtitle;
    private final LinearLayout libraryFilters;
    private final Button consoleFilterButton;
    private final CheckBox hideDemoCheckbox;
    private final FrameLayout libraryPage;
    private final ResponsiveGridView gamesGrid;
    private final LinearLayout emptyLibrary;
    private final TextView emptyTitle;
    private final TextView emptyBody;
    private final SettingsScrollView settingsPage;
    private final CollapsibleBar navigationBar;
    private final Button libraryButton;
    private final Button settingsButton;
    private final TextView harnessMarker;
    /**
     * Reused clip rectangle for the content area, refilled on every bar presentation update
     * instead of allocating a new one.
     */
    private final Rect contentClip = new Rect();
    /**
     * These settings controls are created inside buildSettingsPage, which the constructor calls,
     * so they cannot be final; the public setters that touch them rely on construction having
     * finished.
     */
    private Button chooseRomRootButton;
    private Button moveRomsButton;
    private Button finishRomMoveButton;
    private Button vulkanDriverButton;
    private Switch showFpsSwitch;
    private SeekBar controllerOpacitySlider;
    private TextView controllerOpacityLabel;
    /**
     * Set while setDisplaySettings writes to the switch and slider, so their change listeners do
     * not echo the values back through the Listener.
     */
    private boolean updatingDisplaySettings;
    /**
     * Full-size radial gradients built in onSizeChanged; both stay null until the view has a
     * positive size, and onDraw skips drawing while either is null.
     */
    private Shader mintGlow;
    private Shader warmGlow;
    private TextView rootStatus;
    private boolean showingSettings;
    private List<GameRecord> games = Collections.emptyList();
    private List<GameRecord> visibleGames = Collections.emptyList();
    /**
     * Only ever written in the shown code; setRomStorage and setSelectedRomStorageUnavailable
     * assign it.
     */
    private boolean appOwnedRoot = true;
    private boolean libraryOperationInProgress;
    private String activeStorageLabel = "Private app storage";
    private DashboardGameFilter.ConsoleFilter consoleFilter;
    private boolean hideDemo;
    /**
     * Set when a bar animation shrinks the active page's bottom padding; the page's next onLayout
     * uses it once to measure the resulting scroll jump.
     */
    private boolean awaitingInsetLayout;
    /**
     * Target states of the two bars, not their animated positions; updateContentInsets sizes
     * padding from these, while the bars' collapseFraction values carry the current animation
     * state.
     */
    private boolean headerHidden;
    private boolean navigationHidden;

    /**
     * Screen Y of the touched list's top edge at ACTION_DOWN, computed as rawY minus local Y;
     * later events in the same gesture are re-based on it.
     */
    private float gestureContentOriginY;
    private ValueAnimator barsAnimator;
    /**
     * Interpolated fraction of the running bar animation, from 0 to 1; it drives the fade-out of
     * insetScrollCorrection.
     */
    private float animationProgress;
    /**
     * Vertical offset in pixels added to the content's translation to hide a scroll jump; it
     * decays to zero as animationProgress goes from insetCorrectionProgress to 1.
     */
    private float insetScrollCorrection;
    /**
     * animationProgress at the moment insetScrollCorrection was last captured, so the decay
     * spreads over only the remaining part of the animation.
     */
    private float insetCorrectionProgress;

    public DashboardView(Context context, GameCompatibilityCatalog compatibilityCatalog,
                         boolean runtimeAvailable, Listener listener) {
        super(context);
        this.compatibilityCatalog = compatibilityCatalog;
        this.runtimeAvailable = runtimeAvailable;
        this.listener = listener;
        // Restores the saved filters. A stored console name that is no longer an enum constant
        // makes valueOf throw IllegalArgumentException, and the filter falls back to ALL.
        filterPreferences = context.getSharedPreferences("dashboard_filters", Context.MODE_PRIVATE);
        try {
            consoleFilter = DashboardGameFilter.ConsoleFilter.valueOf(
                    filterPreferences.getString(PREFERENCE_CONSOLE,
                            DashboardGameFilter.ConsoleFilter.ALL.name()));
        } catch (IllegalArgumentException ignored) {
            consoleFilter = DashboardGameFilter.ConsoleFilter.ALL;
        }
        hideDemo = filterPreferences.getBoolean(PREFERENCE_HIDE_DEMO, false);
        accessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // The gesture tracker gets the platform touch slop and a 24 dp value; it returns a
        // direction that observeContentGesture turns into bar states.
        scrollGesture = new DashboardScrollGesture(
                ViewConfiguration.get(context).getScaledTouchSlop(), LumenTheme.dp(context, 24));
        // FrameLayout skips onDraw by default; this flag is needed for the glow gradients to be
        // painted over the background colour.
        setWillNotDraw(false);
        setBackgroundColor(LumenTheme.CANVAS);

        // The shell is what receives padding-free layout inside the inset padding; content, header
        // bar and navigation bar are its overlapping children, and the bars move over the content
        // by translation.
        FrameLayout shell = new FrameLayout(context);
        addView(shell, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(context);
        LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentParams.leftMargin = LumenTheme.dp(context, 20);
        contentParams.rightMargin = LumenTheme.dp(context, 20);
        shell.addView(content, contentParams);

        // The header bar is added after the content so it draws above it; true makes it slide
        // upward when collapsed.
        headerBar = new CollapsibleBar(context, true);
        shell.addView(headerBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ResponsiveHeader expects exactly two children, the title group first and the trailing
        // controls second, and switches to a stacked layout when they do not fit side by side.
        LinearLayout header = new ResponsiveHeader(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(LumenTheme.dp(context, 60));
        header.setPadding(0, LumenTheme.dp(context, 8), 0, LumenTheme.dp(context, 8));
        LayoutParams headerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.leftMargin = LumenTheme.dp(context, 24);
        headerParams.rightMargin = LumenTheme.dp(context, 24);
        headerBar.addView(header, headerParams);

        LinearLayout titleGroup = new LinearLayout(context);
        titleGroup.setOrientation(LinearLayout.HORIZONTAL);
        titleGroup.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titleGroup, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        routeTitle = text(context, "Library", 23, LumenTheme.TEXT_PRIMARY, true);
        markAsHeading(routeTitle);
        LinearLayout.LayoutParams routeTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        routeTitleParams.rightMargin = LumenTheme.dp(context, 20);
        titleGroup.addView(routeTitle, routeTitleParams);
        routeSubtitle = text(context, "No games available", 13, LumenTheme.TEXT_SECONDARY, false);
        routeSubtitle.setMaxLines(2);
        routeSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        titleGroup.addView(routeSubtitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout trailingControls = new LinearLayout(context);
        trailingControls.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(trailingControls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        libraryFilters = new LinearLayout(context);
        libraryFilters.setGravity(Gravity.CENTER_VERTICAL);
        trailingControls.addView(libraryFilters);

        // The label is computed from the restored consoleFilter, so a saved filter shows correctly
        // from the first frame.
        consoleFilterButton = navigationButton(context, consoleFilterLabel());
        consoleFilterButton.setTextSize(13);
        consoleFilterButton.setMinWidth(0);
        consoleFilterButton.setMinimumWidth(0);
        consoleFilterButton.setMinHeight(LumenTheme.dp(context, 48));
        consoleFilterButton.setPadding(LumenTheme.dp(context, 12), 0, LumenTheme.dp(context, 12), 0);
        consoleFilterButton.setOnClickListener(view -> showConsoleFilter());
        libraryFilters.addView(consoleFilterButton,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        hideDemoCheckbox = new CheckBox(context);
        hideDemoCheckbox.setText("Hide demo");
        hideDemoCheckbox.setTextSize(13);
        hideDemoCheckbox.setTextColor(LumenTheme.TEXT_PRIMARY);
        // Tint list with a checked state first and an empty state set as the fallback: mint when
        // checked, secondary text colour otherwise.
        hideDemoCheckbox.setButtonTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{LumenTheme.MINT, LumenTheme.TEXT_SECONDARY}));
        hideDemoCheckbox.setMinHeight(LumenTheme.dp(context, 48));
        // Set before the change listener is attached, so restoring the saved value does not
        // trigger a preference write and refresh.
        hideDemoCheckbox.setChecked(hideDemo);
        hideDemoCheckbox.setContentDescription("Hide demo (Succi benchmark)");
        // Every toggle persists both filters and rebuilds the visible list.
        hideDemoCheckbox.setOnCheckedChangeListener((button, checked) -> {
            hideDemo = checked;
            saveFiltersAndRefresh();
        });
        LinearLayout.LayoutParams hideDemoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hideDemoParams.leftMargin = LumenTheme.dp(context, 8);
        libraryFilters.addView(hideDemoCheckbox, hideDemoParams);

        TextView brand = text(context, "Lumen emu", 12, LumenTheme.MINT, true);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brandParams.leftMargin = LumenTheme.dp(context, 16);
        trailingControls.addView(brand, brandParams);

        libraryPage = new FrameLayout(context);
        content.addView(libraryPage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The grid gets extra bottom padding later from updateContentInsets, so the last row can
        // scroll clear of the navigation bar; clipToPadding false lets rows draw into that
        // padding.
        gamesGrid = new ResponsiveGridView(context);
        gamesGrid.setClipToPadding(false);
        gamesGrid.setPadding(LumenTheme.dp(context, 4), LumenTheme.dp(context, 4), LumenTheme.dp(context, 4),
                LumenTheme.dp(context, 16));
        gamesGrid.setHorizontalSpacing(LumenTheme.dp(context, GRID_SPACING_DP));
        gamesGrid.setVerticalSpacing(LumenTheme.dp(context, GRID_SPACING_DP));
        gamesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gamesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gamesGrid.setVerticalScrollBarEnabled(false);
        gamesGrid.setOverScrollMode(OVER_SCROLL_NEVER);
        gameAdapter = new GameAdapter();
        gamesGrid.setAdapter(gameAdapter);
        gamesGrid.setContentDescription("Games in library");
        libraryPage.addView(gamesGrid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Shown in place of the grid whenever no game passes the filters; refreshVisibleGames
        // rewrites its title, body and spoken description for each empty case.
        emptyLibrary = new LinearLayout(context);
        emptyLibrary.setOrientation(LinearLayout.VERTICAL);
        emptyLibrary.setPadding(LumenTheme.dp(context, 24), LumenTheme.dp(context, 24),
                LumenTheme.dp(context, 24), LumenTheme.dp(context, 24));
        emptyLibrary.setBackground(LumenTheme.rounded(context, LumenTheme.SURFACE,
                18, LumenTheme.BORDER, 1));
        emptyLibrary.setContentDescription("No games were found in the active ROM folder.");
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.leftMargin = LumenTheme.dp(context, 4);
        emptyParams.rightMargin = LumenTheme.dp(context, 4);
        emptyParams.topMargin = LumenTheme.dp(context, 4);
        libraryPage.addView(emptyLibrary, emptyParams);
        emptyTitle = text(context, "Loading library…", 22, LumenTheme.TEXT_PRIMARY, true);
        emptyLibrary.addView(emptyTitle);
        emptyBody = text(context, "Scanning the single app-owned ROM folder.", 17,
                LumenTheme.TEXT_SECONDARY, false);
        LinearLayout.LayoutParams emptyBodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyBodyParams.topMargin = LumenTheme.dp(context, 8);
        emptyLibrary.addView(emptyBody, emptyBodyParams);

        // Built hidden; showSettings swaps the visibility of the library and settings pages.
        settingsPage = buildSettingsPage(context);
        settingsPage.setVisibility(GONE);
        content.addView(settingsPage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setPadding(LumenTheme.dp(context, 16), LumenTheme.dp(context, 8),
                LumenTheme.dp(context, 16), LumenTheme.dp(context, 8));
        navigation.setBackground(LumenTheme.rounded(context, LumenTheme.SURFACE,
                0, LumenTheme.BORDER, 1));
        // Added after the content and header so it draws on top; false makes it slide downward
        // when collapsed. It is pinned to the bottom with a fixed 64 dp inner height.
        navigationBar = new CollapsibleBar(context, false);
        shell.addView(navigationBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        navigationBar.addView(navigation, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LumenTheme.dp(context, 64)));

        libraryButton = navigationButton(context, "Library");
        // Both navigation buttons go through showSettings, which also resets the bars and
        // announces the new page title.
        libraryButton.setOnClickListener(view -> showSettings(false, true));
        navigation.addView(libraryButton, weightedButtonParameters(context, false));
        settingsButton = navigationButton(context, "Settings");
        settingsButton.setOnClickListener(view -> showSettings(true, true));
        navigation.addView(settingsButton, weightedButtonParameters(context, true));

        // A 1 dp transparent text marked important for accessibility, so setHarnessMarker can
        // expose a string to accessibility queries without it being visible.
        harnessMarker = text(context, "", 1, Color.TRANSPARENT, false);
        harnessMarker.setSingleLine(true);
        harnessMarker.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LayoutParams markerParams = new LayoutParams(1, 1);
        markerParams.gravity = Gravity.TOP | Gravity.START;
        addView(harnessMarker, markerParams);

        // Bar heights and the content size are only known after layout, so every shell layout
        // re-applies bar translation, content clip and bottom paddings.
        shell.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            updateBarPresentation();
            updateContentInsets();
        });
        // Sets the initial title, subtitle and button states before any games arrive.
        updateRoute();
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events arrive while touch exploration is on; drag-to-hide is cancelled and both
        // bars are forced visible so every control stays reachable.
        if (isTouchExplorationEnabled()) {
            scrollGesture.cancel();
            setBarsHidden(false, false, false);
        }
        return super.dispatchHoverEvent(event);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Uses the combined system-bar and display-cutout insets as padding; the insets are
        // returned unchanged, so children still receive them.
        int[] safeInsets = Api30Insets.read(insets);
        updateSafeInsets(safeInsets[0], safeInsets[1], safeInsets[2], safeInsets[3]);
        return insets;
    }

    private void updateSafeInsets(int left, int top, int right, int bottom) {
        // Padding is only set when it differs, because setPadding requests a layout and repeated
        // inset dispatches would otherwise relayout for nothing.
        if (getPaddingLeft() != left || getPaddingTop() != top
                || getPaddingRight() != right || getPaddingBottom() != bottom) {
            setPadding(left, top, right, bottom);
        }
    }

    private static final class Api30Insets {
        static int[] read(WindowInsets insets) {
            // Union of system bars and display cutout for each edge, returned as left, top, right,
            // bottom.
            Insets safeInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            return new int[]{
                    safeInsets.left,
                    safeInsets.top,
                    safeInsets.right,
                    safeInsets.bottom
            };
        }
    }

    private static final class Api28Insets {
        static int[] readDisplayCutout(WindowInsets insets) {
            if (insets.getDisplayCutout() == null) return new int[]{0, 0, 0, 0};
            return new int[]{
                    insets.getDisplayCutout().getSafeInsetLeft(),
                    insets.getDisplayCutout().getSafeInsetTop(),
                    insets.getDisplayCutout().getSafeInsetRight(),
                    insets.getDisplayCutout().getSafeInsetBottom()
            };
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, because the observer belongs to the window
        // the view is attached to.
        getViewTreeObserver().addOnTouchModeChangeListener(this);
        // Asks for a fresh inset dispatch so the safe-area padding is set as soon as the view has
        // a window.
        requestApplyInsets();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnTouchModeChangeListener(this);
        scrollGesture.cancel();
        // Bars are reset without animation so a later reattach starts with both visible.
        setBarsHidden(false, false, false);
        artworkLoader.close();
        super.onDetachedFromWindow();
    }

    @Override
    public void onTouchModeChanged(boolean inTouchMode) {
        // Leaving touch mode means keyboard or D-pad navigation; bars are revealed so focused
        // controls inside them are not hidden.
        if (!inTouchMode) {
            scrollGesture.cancel();
            setBarsHidden(false, false, false);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero or negative size happens when the view is collapsed; the gradients are dropped so
        // onDraw skips them.
        if (width <= 0 || height <= 0) {
            mintGlow = null;
            warmGlow = null;
            return;
        }
        // A size change invalidates bar heights and scroll positions, so any drag is cancelled and
        // the bars return to fully shown at once.
        scrollGesture.cancel();
        setBarsHidden(false, false, false);
        // Radius is 72% of the longer side. For a 2400×1080 view that is 1728 px, and the mint
        // glow is centred at (2016, 43.2), near the top-right corner.
        float radius = Math.max(width, height) * 0.72f;
        mintGlow = new RadialGradient(width * 0.84f, height * 0.04f, radius,
                new int[]{LumenTheme.withAlpha(LumenTheme.MINT, 0.18f), Color.TRANSPARENT},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        // Second glow sits near the bottom-left corner; its violet centre passes through a faint
        // amber stop at 48% of the radius before fading to transparent.
        warmGlow = new RadialGradient(width * 0.04f, height * 0.92f, radius,
                new int[]{LumenTheme.withAlpha(LumenTheme.VIOLET, 0.13f),
                        LumenTheme.withAlpha(LumenTheme.AMBER, 0.04f), Color.TRANSPARENT},
                new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both glows are drawn over the full view bounds, mint first and the warm one above it,
        // after the normal background.
        if (mintGlow == null || warmGlow == null) return;
        glowPaint.setShader(mintGlow);
        canvas.drawRect(0, 0, getWidth(), getHeight(), glowPaint);
        glowPaint.setShader(warmGlow);
        canvas.drawRect(0, 0, getWidth(), getHeight(), glowPaint);
    }

    public void setGames(List<GameRecord> value) {
        // Stores a private unmodifiable copy so later changes to the caller's list cannot alter
        // what the adapter shows; a successful load also clears any earlier error.
        games = Collections.unmodifiableList(new ArrayList<>(value));
        libraryError = null;
        refreshVisibleGames();
    }

    private void refreshVisibleGames() {
        // The adapter reads visibleGames directly, so it must be replaced before
        // notifyDataSetChanged.
        visibleGames = DashboardGameFilter.apply(games, consoleFilter, hideDemo);
        gameAdapter.notifyDataSetChanged();
        boolean hasGames = !visibleGames.isEmpty();
        gamesGrid.setVisibility(hasGames ? VISIBLE : GONE);
        emptyLibrary.setVisibility(hasGames ? GONE : VISIBLE);
        // With nothing in the grid there is nothing to scroll, so the bars are forced visible
        // without animation.
        if (!hasGames) {
            setBarsHidden(false, false, false);
            // Message precedence: a library error wins, then a truly empty library, then the case
            // where games exist but every one is filtered out.
            if (libraryError != null) {
                emptyTitle.setText("Library unavailable");
                emptyBody.setText(libraryError);
            } else if (games.isEmpty()) {
                emptyTitle.setText("No games in the library");
                emptyBody.setText("No games were found in the active ROM folder. Choose the folder whose direct children are extracted games. Folder names do not need to match TITLE_ID.");
            } else {
                emptyTitle.setText("No games match these filters");
                emptyBody.setText("Choose PS4 + PS5 or uncheck Hide demo to show more titles.");
            }
            // The spoken description is rebuilt from the new texts, as "title. body".
            emptyLibrary.setContentDescription(emptyTitle.getText()
                    + ". " + emptyBody.getText());
        }
        updateRoute();
    }

    /** Shows a library error in place of the game list. */
    public void setLibraryError(String error) {
        // The error is set before games are emptied so refreshVisibleGames picks the error message
        // over the empty-library one.
        libraryError = error;
        games = Collections.emptyList();
        refreshVisibleGames();
    }

    /**
     * Holds the message shown in the empty panel; non-null only between setLibraryError and the
     * next setGames.
     */
    private String libraryError;

    private String consoleFilterLabel() {
        // ALL gets a combined label; every other filter shows its enum name. The down-arrow marks
        // the button as opening a menu.
        String value = consoleFilter == DashboardGameFilter.ConsoleFilter.ALL
                ? "PS4 + PS5" : consoleFilter.name();
        return value + " ▾";
    }

    private void showConsoleFilter() {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(
                getContext(), consoleFilterButton);
        for (DashboardGameFilter.ConsoleFilter filter
                : DashboardGameFilter.ConsoleFilter.values()) {
            // Item ids and order are the enum ordinals, so the click handler maps an item back
            // with values()[id].
            menu.getMenu().add(0, filter.ordinal(), filter.ordinal(),
                    filter == DashboardGameFilter.ConsoleFilter.ALL
                            ? "PS4 + PS5" : filter.name())
                    .setCheckable(true).setChecked(filter == consoleFilter);
        }
        // Makes the group exclusive, so only the current filter is shown checked.
        menu.getMenu().setGroupCheckable(0, true, true);
        menu.setOnMenuItemClickListener(item -> {
            consoleFilter = DashboardGameFilter.ConsoleFilter.values()[item.getItemId()];
            saveFiltersAndRefresh();
            return true;
        });
        menu.show();
    }

    private void saveFiltersAndRefresh() {
        // apply() writes the preferences asynchronously; the in-memory fields have already
        // changed, so the refresh does not wait for it.
        filterPreferences.edit()
                .putString(PREFERENCE_CONSOLE, consoleFilter.name())
                .putBoolean(PREFERENCE_HIDE_DEMO, hideDemo)
                .apply();
        refreshVisibleGames();
        // After a filter change the grid jumps back to its first item, since the old position may
        // point past the new, shorter list.
        if (!visibleGames.isEmpty()) gamesGrid.setSelection(0);
    }

    /** Displays the active ROM folder and its storage label. */
    public void setRomStorage(java.io.File directory, String label,
                              boolean appOwned) {
        setRomStorage(directory.getAbsolutePath(), label, appOwned);
    }

    public void setRomStorage(String romDirectory, String label,
                              boolean appOwned) {
        appOwnedRoot = appOwned;
        activeStorageLabel = label;
        // The status shows the label on the first line and the directory path on the second; it is
        // selectable so the path can be copied.
        rootStatus.setText("Active: " + label + "\n" + romDirectory);
        chooseRomRootButton.setText("Choose library folder…");
        chooseRomRootButton.setContentDescription(
                getContext().getString(R.string.rom_direct_settings_description));
        // The library subtitle does not use the storage label, so the route is only refreshed when
        // the settings page, which shows it, is open.
        if (showingSettings) updateRoute();
    }

    /** Marks the selected ROM folder as unavailable. */
    public void setSelectedRomStorageUnavailable() {
        appOwnedRoot = false;
        activeStorageLabel = "Selected ROM folder unavailable";
        rootStatus.setText("Active: " + activeStorageLabel
                + "\n" + getContext().getString(R.string.rom_direct_unavailable_description));
        chooseRomRootButton.setText("Choose library folder…");
        chooseRomRootButton.setContentDescription(
                "Choose the active library folder using Android's file picker.");
        if (showingSettings) updateRoute();
    }

    /** Asks the user to choose the ROM folder again. */
    public void setRomFolderSelectionRequired() {
        // Reuses the unavailable state for the button and flags, then replaces the label and
        // status with the reselection strings.
        setSelectedRomStorageUnavailable();
        activeStorageLabel = getContext().getString(R.string.rom_folder_reselection_title);
        rootStatus.setText(getContext().getString(R.string.rom_folder_reselection_message));
        if (showingSettings) updateRoute();
    }


    /** Disables the ROM folder controls while a folder change is running. */
    public void setRomSelectionInProgress(boolean changing) {
        // The folder buttons are disabled, but only the choose button is dimmed and relabelled
        // while a change runs.
        chooseRomRootButton.setEnabled(!changing);
        moveRomsButton.setEnabled(!changing);
        finishRomMoveButton.setEnabled(!changing);
        chooseRomRootButton.setAlpha(changing ? 0.58f : 1f);
        chooseRomRootButton.setText(changing
                ? "Changing library folder…" : "Choose library folder…");
    }

    public void setPendingRomMove(boolean pending) {
        // The finish-move button stays hidden until a caller reports a pending move.
        finishRomMoveButton.setVisibility(pending ? VISIBLE : GONE);
    }

    public void showRomSelectionError(String message) {
        new AlertDialog.Builder(getContext())
                .setTitle("Homebrew library was not changed")
                .setMessage(message)
                .setPositiveButton("Close", null)
                .show();
    }

    public void setHarnessMarker(String marker) {
        harnessMarker.setText(marker);
        harnessMarker.setContentDescription(marker);
    }

    /**
     * Builds the scrolling settings column and assigns the control fields that later setters
     * update. Panels are added in order: library folder, saved games, graphics driver, render
     * resolution, audio and display.
     */
    private SettingsScrollView buildSettingsPage(Context context) {
        SettingsScrollView page = new SettingsScrollView(context);
        // fillViewport lets the column stretch to the page height when it is shorter;
        // clipToPadding false lets panels scroll under the bottom padding that updateContentInsets
        // sets for the bars.
        page.setFillViewport(true);
        page.setClipToPadding(false);
        page.setVerticalScrollBarEnabled(false);
        page.setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(LumenTheme.dp(context, 4), LumenTheme.dp(context, 4), LumenTheme.dp(context, 4),
                LumenTheme.dp(context, 24));
        page.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout storage = settingsPanel(context, column, "Homebrew library");
        storage.addView(text(context,
                "For compatible homebrew only. PKG contents must already be extracted into folders; Lumen does not open or extract PKG files.",
                15, LumenTheme.TEXT_SECONDARY, false));
        addSettingsControl(context, storage, text(context,
                context.getString(R.string.rom_direct_settings_description), 13,
                LumenTheme.TEXT_SECONDARY, false));
        rootStatus = text(context, "Active: Private app storage", 13,
                LumenTheme.MINT, true);
        rootStatus.setTextIsSelectable(true);
        addSettingsControl(context, storage, rootStatus);
        chooseRomRootButton = settingsButton(context, "Choose library folder…");
        chooseRomRootButton.setOnClickListener(view -> listener.onChooseRomRoot());
        addSettingsControl(context, storage, chooseRomRootButton);
        moveRomsButton = settingsButton(context, "Copy or move games into app storage…");
        moveRomsButton.setContentDescription(
                context.getString(R.string.rom_move_settings_description));
        moveRomsButton.setOnClickListener(view -> listener.onMoveRomsToPrivate());
        addSettingsControl(context, storage, moveRomsButton);
        finishRomMoveButton = settingsButton(context,
                context.getString(R.string.rom_move_pending_action));
        finishRomMoveButton.setVisibility(GONE);
        finishRomMoveButton.setOnClickListener(view -> listener.onFinishRomMove());
        addSettingsControl(context, storage, finishRomMoveButton);

        LinearLayout saves = settingsPanel(context, column, "Saved games");
        saves.addView(text(context, "Export, import or delete saved games for PS4 and PS5.", 15,
                LumenTheme.TEXT_SECONDARY, false));
        Button manageSavesButton = settingsButton(context, "Manage saved games…");
        manageSavesButton.setOnClickListener(view -> listener.onManageSaves());
        addSettingsControl(context, saves, manageSavesButton);

        LinearLayout driver = settingsPanel(context, column, "Graphics driver");
        driver.addView(text(context, "Applies to the next game session.", 15,
                LumenTheme.TEXT_SECONDARY, false));
        // Starts disabled with a loading label; in the shown code only
        // setDriverSelectionInProgress(false) enables it, and setVulkanDriver only changes its
        // text.
        vulkanDriverButton = settingsButton(context, "Loading drivers…");
        vulkanDriverButton.setEnabled(false);
        vulkanDriverButton.setOnClickListener(view -> listener.onChooseVulkanDriver());
        addSettingsControl(context, driver, vulkanDriverButton);

        LinearLayout resolutionPanel = settingsPanel(context, column, "Render resolution");
        Button resolutionButton = settingsButton(context,
                RuntimeDisplaySettings.resolution(context).label());
        // Builds the choices on each click from the enum's labels and pre-selects the currently
        // stored resolution by ordinal.
        resolutionButton.setOnClickListener(view -> {
            RuntimeDisplaySettings.Resolution[] values =
                    RuntimeDisplaySettings.Resolution.values();
            String[] labels = new String[values.length];
            for (int index = 0; index < values.length; index++) {
                labels[index] = values[index].label();
            }
            new AlertDialog.Builder(context)
                    .setTitle("Render resolution")
                    .setSingleChoiceItems(labels,
                            RuntimeDisplaySettings.resolution(context).ordinal(),
                            (dialog, selected) -> {
                                // The chosen index maps straight back to the enum, is stored, and
                                // is mirrored on the button before the dialog closes.
                                RuntimeDisplaySettings.setResolution(context, values[selected]);
                                resolutionButton.setText(labels[selected]);
                                dialog.dismiss();
                            })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        addSettingsControl(context, resolutionPanel, resolutionButton);
        addSettingsControl(context, resolutionPanel, text(context,
                "Applies to all games on next launch. At 720p, internal resolution varies by scene and effect.",
                15, LumenTheme.TEXT_SECONDARY, false));

        LinearLayout audio = settingsPanel(context, column, "Audio");
        Switch gameAudio = new Switch(context);
        gameAudio.setText("Game audio");
        gameAudio.setTextColor(LumenTheme.TEXT_PRIMARY);
        gameAudio.setTextSize(16);
        gameAudio.setMinHeight(LumenTheme.dp(context, 52));
        // Game audio is read from and written to RuntimeDisplaySettings directly; it does not pass
        // through the Listener.
        gameAudio.setChecked(RuntimeDisplaySettings.gameAudio(context));
        gameAudio.setOnCheckedChangeListener((button, enabled) ->
                RuntimeDisplaySettings.setGameAudio(context, enabled));
        audio.addView(gameAudio);

        LinearLayout display = settingsPanel(context, column, "Display");
        showFpsSwitch = new Switch(context);
        showFpsSwitch.setText("Show FPS");
        showFpsSwitch.setTextColor(LumenTheme.TEXT_PRIMARY);
        showFpsSwitch.setTextSize(16);
        showFpsSwitch.setMinHeight(LumenTheme.dp(context, 52));
        showFpsSwitch.setSwitchPadding(LumenTheme.dp(context, 16));
        // Suppressed while setDisplaySettings is writing, so only real user toggles reach the
        // Listener.
        showFpsSwitch.setOnCheckedChangeListener((button, enabled) -> {
            if (!updatingDisplaySettings) listener.onShowFpsChanged(enabled);
        });
        display.addView(showFpsSwitch);
        controllerOpacityLabel = text(context, "Virtual controller opacity · 50%", 16,
                LumenTheme.TEXT_PRIMARY, false);
        addSettingsControl(context, display, controllerOpacityLabel);
        controllerOpacitySlider = new SeekBar(context);
        controllerOpacitySlider.setMax(100);
        controllerOpacitySlider.setMinHeight(LumenTheme.dp(context, 48));
        controllerOpacitySlider.setContentDescription("Virtual controller opacity");
        controllerOpacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates for every change, including programmatic ones, while the
                // Listener hears only user drags outside setDisplaySettings.
                updateControllerOpacityLabel(progress);
                if (fromUser && !updatingDisplaySettings) {
                    listener.onControllerOpacityChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        display.addView(controllerOpacitySlider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        display.addView(text(context, "0% transparent · 100% opaque", 13,
                LumenTheme.TEXT_SECONDARY, false));
        return page;
    }

    /**
     * Creates a rounded panel with a heading, adds it to the parent with a 12 dp top gap, and
     * returns it so callers can append controls below the heading.
     */
    private LinearLayout settingsPanel(Context context, LinearLayout parent, String title) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(LumenTheme.dp(context, 16), LumenTheme.dp(context, 16), LumenTheme.dp(context, 16),
                LumenTheme.dp(context, 16));
        panel.setBackground(LumenTheme.rounded(context, LumenTheme.SURFACE, 12,
                LumenTheme.BORDER, 1));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = LumenTheme.dp(context, 12);
        parent.addView(panel, parameters);

        TextView heading = text(context, title, 17, LumenTheme.TEXT_PRIMARY, true);
        markAsHeading(heading);
        panel.addView(heading);
        return panel;
    }

    private Button settingsButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(LumenTheme.TEXT_PRIMARY);
        button.setBackground(LumenTheme.rounded(context, LumenTheme.RAISED,
                12, LumenTheme.BORDER, 1));
        button.setMinHeight(LumenTheme.dp(context, 46));
        LumenTheme.removeDefaultElevation(button);
        return button;
    }

    /**
     * Adds a full-width control with a 12 dp gap above it; plain description texts added with
     * addView get no gap.
     */
    private void addSettingsControl(Context context, LinearLayout parent, View control) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = LumenTheme.dp(context, 12);
        parent.addView(control, parameters);
    }

    public void setVulkanDriver(String label) {
        // Adds an ellipsis to the label, since the button opens a chooser.
        vulkanDriverButton.setText(label + "\u2026");
    }

    /** Disables the driver button while a driver selection is in progress. */
    public void setDriverSelectionInProgress(boolean busy) {
        vulkanDriverButton.setEnabled(!busy);
        vulkanDriverButton.setAlpha(busy ? 0.58f : 1f);
    }

    public void setDisplaySettings(boolean fpsEnabled, int opacityPercent) {
        // The flag is cleared in finally so an exception in a setter cannot leave user changes
        // permanently suppressed.
        updatingDisplaySettings = true;
        try {
            showFpsSwitch.setChecked(fpsEnabled);
            // Clamps into the slider range: 130 becomes 100 and -5 becomes 0; the label is then
            // taken from the slider's actual progress.
            int clamped = Math.max(0, Math.min(100, opacityPercent));
            controllerOpacitySlider.setProgress(clamped);
            updateControllerOpacityLabel(controllerOpacitySlider.getProgress());
        } finally {
            updatingDisplaySettings = false;
        }
    }

    private void updateControllerOpacityLabel(int percent) {
        controllerOpacityLabel.setText("Virtual controller opacity · " + percent + "%");
        // Gives accessibility services the percentage as the slider's state instead of the raw
        // progress value.
        controllerOpacitySlider.setStateDescription(percent + "%");
    }

    private void showSettings(boolean value, boolean announceChange) {
        // Switching pages cancels any drag and shows both bars at once, so the new page starts
        // with both bars visible.
        scrollGesture.cancel();
        setBarsHidden(false, false, false);
        showingSettings = value;
        libraryPage.setVisibility(value ? GONE : VISIBLE);
        settingsPage.setVisibility(value ? VISIBLE : GONE);
        updateRoute();
        // The title text is announced only for user-driven switches, which are the only callers
        // that pass true.
        if (announceChange) routeTitle.announceForAccessibility(routeTitle.getText());
    }

    private void observeContentGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // rawY minus local Y is the touched view's top in screen coordinates. For example,
                // rawY 600 and local Y 500 give an origin of 100.
                gestureContentOriginY = event.getRawY() - event.getY();
                // Bar hiding starts only when there is something to scroll, the view is wider than
                // tall, and touch exploration is off; otherwise any earlier gesture is dropped.
                if ((showingSettings || !visibleGames.isEmpty())
                        && getWidth() > getHeight() && !isTouchExplorationEnabled()) {
                    scrollGesture.start(event.getRawX(), event.getRawY());
                } else {
                    scrollGesture.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch exploration can turn on in the middle of a gesture; in that case bars are
                // restored immediately instead of tracking the move.
                if (isTouchExplorationEnabled()) {
                    scrollGesture.cancel();
                    setBarsHidden(false, false, false);
                    break;
                }
                int direction = scrollGesture.move(event.getRawX(), event.getRawY());
                if (direction != 0) {
                    // A positive direction hides the header and shows the navigation bar, a
                    // negative one does the reverse, and zero leaves the bars alone. Repeats are
                    // filtered out by setBarsHidden.
                    setBarsHidden(direction > 0, direction < 0, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger or the end of the gesture stops tracking; bars keep whatever state
            // they reached.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                scrollGesture.cancel();
                break;
            default:
                break;
        }
    }

    private boolean isTouchExplorationEnabled() {
        return accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Feeds the bar gesture tracker and returns a copy of the event positioned relative to the
     * content origin captured at touch-down, so moving content does not disturb scrolling.
     */
    private MotionEvent stableContentEvent(MotionEvent event) {
        // The gesture is observed on the original event, using raw coordinates, before the copy is
        // shifted.
        observeContentGesture(event);
        MotionEvent stableEvent = MotionEvent.obtain(event);
        // Moves the copy so its Y becomes rawY minus the saved origin. With origin 100, a finger
        // at rawY 580 while content has translated up 60 gives Y 480 instead of 540, so the list
        // sees a 20 px upward move, not a 40 px downward one.
        stableEvent.offsetLocation(0f,
                event.getRawY() - gestureContentOriginY - event.getY());
        return stableEvent;
    }

    private void setBarsHidden(boolean headerShouldHide, boolean navigationShouldHide,
                               boolean animated) {
        // Only animated requests are skipped when nothing changes; immediate requests always
        // re-apply so they also finish any running animation.
        if (animated && headerHidden == headerShouldHide && navigationHidden == navigationShouldHide) {
            return;
        }
        headerHidden = headerShouldHide;
        navigationHidden = navigationShouldHide;
        // The visible correction is read before the old animator is cancelled and the progress
        // reset, so the content keeps its current offset and only starts decaying again from here.
        float liveContentOffset = currentInsetCorrection();
        if (barsAnimator != null) {
            ValueAnimator active = barsAnimator;
            // The field is cleared before cancel, because cancel also runs onAnimationEnd; the end
            // listener sees a different animator and returns without snapping the bars.
            barsAnimator = null;
            active.cancel();
        }
        insetScrollCorrection = liveContentOffset;
        insetCorrectionProgress = 0f;
        animationProgress = 0f;

        final float startHeader = headerBar.collapseFraction;
        final float startNavigation = navigationBar.collapseFraction;
        final float endHeader = headerShouldHide ? 1f : 0f;
        final float endNavigation = navigationShouldHide ? 1f : 0f;
        // The immediate path is also used when system animations are off: bars jump to their ends,
        // the correction is dropped and padding is updated.
        if (!animated || !ValueAnimator.areAnimatorsEnabled()) {
            insetScrollCorrection = 0f;
            awaitingInsetLayout = false;
            headerBar.setCollapseFraction(endHeader);
            navigationBar.setCollapseFraction(endNavigation);
            updateBarPresentation();
            updateContentInsets();
            return;
        }

        // The animation runs in two phases over one value range: first the bar being hidden
        // collapses, then the other bar expands. When hiding the header this is the header's
        // remaining collapse distance, otherwise the navigation bar's.
        final float changingHeaderDistance = headerShouldHide
                ? 1f - startHeader : 1f - startNavigation;
        // Distance for the second phase: the collapse fraction the other bar still has to lose to
        // become fully shown.
        final float changingNavigationDistance = headerShouldHide
                ? startNavigation : startHeader;
        // Duration scales with the distance travelled at 140 ms per full bar. Hiding the header
        // from rest gives 1 + 0 = 1, so 140 ms; swapping from a hidden header to a hidden
        // navigation bar gives 1 + 1 = 2, so 280 ms.
        final float duration = changingHeaderDistance + changingNavigationDistance;
        barsAnimator = ValueAnimator.ofFloat(0f, duration);
        // Padding is set for the target state before starting, so a shrinking padding flags
        // awaitingInsetLayout while barsAnimator is already non-null.
        updateContentInsets();
        barsAnimator.setDuration(Math.max(1, Math.round(duration * 140f)));
        barsAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        barsAnimator.addUpdateListener(animator -> {
            animationProgress = animator.getAnimatedFraction();
            float value = (float) animator.getAnimatedValue();
            // Values below changingHeaderDistance move the collapsing bar, and the remainder moves
            // the expanding bar. With distances 1 and 1, a value of 1.5 leaves one bar fully
            // hidden and the other half revealed.
            float headerAnimation = Math.min(changingHeaderDistance, value);
            float navigationAnimation = Math.max(0f, value - changingHeaderDistance);
            headerBar.setCollapseFraction(headerShouldHide
                    ? startHeader + headerAnimation
                    : startHeader - navigationAnimation);
            navigationBar.setCollapseFraction(navigationShouldHide
                    ? startNavigation + headerAnimation
                    : startNavigation - navigationAnimation);
            updateBarPresentation();
        });
        barsAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Ignores end callbacks from animators that have been replaced or cancelled; only
                // the current animator snaps the bars to their final state.
                if (barsAnimator != animation) return;
                barsAnimator = null;
                insetScrollCorrection = 0f;
                awaitingInsetLayout = false;
                headerBar.setCollapseFraction(endHeader);
                navigationBar.setCollapseFraction(endNavigation);
                updateBarPresentation();
            }
        });
        barsAnimator.start();
    }

    private void updateBarPresentation() {
        // Visible heights shrink as the bars collapse; together with the correction they place and
        // clip the content between the bars' current edges.
        int topOccupied = headerBar.visibleHeight();
        int bottomOccupied = navigationBar.visibleHeight();
        headerBar.updateTranslation();
        navigationBar.updateTranslation();

        float correction = currentInsetCorrection();
        // The content starts below the visible part of the header, shifted by any scroll
        // correction.
        content.setTranslationY(topOccupied + correction);
        // The clip is in content coordinates: a correction of -40 moves the content up 40 px, so
        // the clip starts 40 px down and content never draws above the header's visible edge.
        int top = Math.max(0, Math.round(-correction));
        // The bottom edge lands at the top of the visible navigation bar on screen; the max keeps
        // the rectangle from inverting when the space is smaller than the correction.
        int bottom = Math.max(top, Math.round(
                content.getHeight() - topOccupied - bottomOccupied - correction));
        contentClip.set(0, top, content.getWidth(), bottom);
        content.setClipBounds(contentClip);
    }

    /** Scroll correction still applied to the content, fading out as the bar animation runs. */
    private float currentInsetCorrection() {
        // Returns zero once the animation has finished. Otherwise the captured offset decays
        // linearly over the remaining progress: -40 captured at 0.25 is -20 at 0.625 and 0 at 1.
        if (animationProgress >= 1f) return 0f;
        return insetScrollCorrection * (1f - animationProgress)
                / (1f - insetCorrectionProgress);
    }

    /** Offsets the content by the scroll jump caused by shrinking insets during a bar animation. */
    private void compensateInsetScroll(int previousScrollY, int currentScrollY) {
        // Runs at most once per padding shrink, at the next layout of the active page.
        if (!awaitingInsetLayout) return;
        awaitingInsetLayout = false;
        // Only a scroll position that moved backward during a live animation needs hiding; forward
        // moves and layouts with no animator running are ignored.
        if (barsAnimator == null || animationProgress >= 1f || currentScrollY >= previousScrollY) {
            return;
        }

        // Adds the backward jump to whatever correction is already showing. A scroll going from
        // 500 to 460 adds -40, keeping the content visually still; the decay then restarts from
        // the current progress.
        insetScrollCorrection = currentInsetCorrection()
                + currentScrollY - previousScrollY;
        insetCorrectionProgress = animationProgress;
        updateBarPresentation();
    }

    private void updateContentInsets() {
        // Uses the bars' full heights for the target states rather than their animated visible
        // heights, so padding jumps straight to its final value at the start of an animation.
        int visibleBars = (headerHidden ? 0 : headerBar.getHeight())
                + (navigationHidden ? 0 : navigationBar.getHeight());
        // The grid keeps one spacing of extra room below the last row in addition to the bar
        // heights; the settings page relies on its column's own bottom padding instead.
        int gridBottomPadding = LumenTheme.dp(getContext(), GRID_SPACING_DP) + visibleBars;
        if (barsAnimator != null) {
            int currentPadding = showingSettings
                    ? settingsPage.getPaddingBottom() : gamesGrid.getPaddingBottom();
            int targetPadding = showingSettings ? visibleBars : gridBottomPadding;
            // Only a shrinking padding can pull the scroll position back, so only that case arms
            // the one-shot compensation.
            if (targetPadding < currentPadding) awaitingInsetLayout = true;
        }
        // Paddings are only set when they change, because each setPadding requests another layout
        // pass.
        if (gamesGrid.getPaddingBottom() != gridBottomPadding) {
            gamesGrid.setPadding(gamesGrid.getPaddingLeft(), gamesGrid.getPaddingTop(),
                    gamesGrid.getPaddingRight(), gridBottomPadding);
        }
        if (settingsPage.getPaddingBottom() != visibleBars) {
            settingsPage.setPadding(0, 0, 0, visibleBars);
        }
    }

    private void updateRoute() {
        // Filters only make sense for the library, so they are hidden on the settings page; the
        // filter button is marked selected whenever it narrows the list.
        libraryFilters.setVisibility(showingSettings ? GONE : VISIBLE);
        consoleFilterButton.setText(consoleFilterLabel());
        consoleFilterButton.setSelected(consoleFilter != DashboardGameFilter.ConsoleFilter.ALL);
        consoleFilterButton.setContentDescription("Filter games by console: "
                + (consoleFilter == DashboardGameFilter.ConsoleFilter.ALL
                ? "PS4 + PS5" : consoleFilter.name()));
        if (showingSettings) {
            routeTitle.setText("Settings");
            routeSubtitle.setText("One ROM folder • " + activeStorageLabel);
        } else {
            routeTitle.setText("Library");
            int visible = visibleGames.size();
            // A filtered list reports both counts, for example "3 of 10 games shown"; otherwise 0,
            // 1 and larger counts get their own wording.
            if (visible != games.size()) {
                routeSubtitle.setText(visible + " of " + games.size() + " games shown");
            } else {
                routeSubtitle.setText(visible == 0 ? "No games available"
                        : visible == 1 ? "1 game in the library" : visible + " games in the library");
            }
        }
        libraryButton.setSelected(!showingSettings);
        settingsButton.setSelected(showingSettings);
    }

    private void showDetails(GameRecord game) {
        // Card taps do nothing while a library operation is running, so no details dialog can open
        // on a game being changed.
        if (libraryOperationInProgress) return;
        GameCompatibilityCatalog.Entry entry = compatibilityFor(game);
        new DetailDialog(getContext(), game, entry, runtimeAvailable).show();
    }

    /** Dims the library and blocks game details and folder changes during a library operation. */
    public void setLibraryOperationInProgress(boolean inProgress) {
        libraryOperationInProgress = inProgress;
        // Dims the grid and blocks the folder buttons; card taps are blocked through the flag
        // checked in showDetails.
        gamesGrid.setAlpha(inProgress ? 0.58f : 1f);
        chooseRomRootButton.setEnabled(!inProgress);
        moveRomsButton.setEnabled(!inProgress);
    }

    private GameCompatibilityCatalog.Entry compatibilityFor(GameRecord game) {
        // The bundled benchmark always uses its fixed catalog entry; every other game is looked up
        // by title id and version.
        return game.isBundledBenchmark()
                ? GameCompatibilityCatalog.bundledSucciBenchmark()
                : compatibilityCatalog.resolve(game.getTitleId(), game.getVersion());
    }

    /**
     * Shared text factory: sizes are in sp, font padding is removed for tighter layout, and strong
     * selects the bold default typeface.
     */
    private static TextView text(Context context, String value, float sizeSp,
                                 int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private static void markAsHeading(View view) {
        view.setAccessibilityHeading(true);
    }

    /**
     * Status accent colours: playable is mint, demo benchmark is blue, boots-only and not-playable
     * are red, and every other status falls back to amber.
     */
    private int compatibilityColor(GameCompatibilityCatalog.Status status) {
        switch (status) {
            case PLAYABLE: return LumenTheme.MINT;
            case DEMO_BENCHMARK: return LumenTheme.BLUE;
            case BOOTS_ONLY:
            case NOT_PLAYABLE: return LumenTheme.RED;
            default: return LumenTheme.AMBER;
        }
    }

    /**
     * Settings scroller that feeds the bar gesture, receives re-based touch events and accounts
     * for the overlaid bars when bringing focused children into view.
     */
    private final class SettingsScrollView extends ScrollView {
        SettingsScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top,
                                int right, int bottom) {
            // The scroll position is sampled before and after layout so a jump caused by shrinking
            // padding can be measured and hidden.
            int previousScrollY = getScrollY();
            super.onLayout(changed, left, top, right, bottom);
            if (showingSettings) compensateInsetScroll(previousScrollY, getScrollY());
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            MotionEvent stableEvent = stableContentEvent(event);
            try {
                // The copy is recycled in finally because MotionEvent.obtain allocates a pooled
                // event that the caller owns.
                return super.dispatchTouchEvent(stableEvent);
            } finally {
                stableEvent.recycle();
            }
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
            if (getChildCount() == 0) return 0;
            // The part of the page not covered by the bars; with a 600 px page, a 60 px header and
            // a 64 px navigation bar, this is 476 px.
            int visibleHeight = Math.max(0, getHeight() - headerBar.visibleHeight()
                    - navigationBar.visibleHeight());
            int viewportTop = getScrollY();
            int viewportBottom = viewportTop + visibleHeight;
            int delta = 0;
            // A rect reaching below the viewport scrolls down: a tall rect aligns its top, a short
            // one its bottom. With viewport 100–576 and a rect at 560–620, the delta is 44.
            if (rect.bottom > viewportBottom && rect.top > viewportTop) {
                delta = rect.height() > visibleHeight
                        ? rect.top - viewportTop : rect.bottom - viewportBottom;
            } else if (rect.top < viewportTop && rect.bottom < viewportBottom) {
                delta = rect.height() <= visibleHeight
                        ? rect.top - viewportTop : rect.bottom - viewportBottom;
            }
            // Limits the delta to the remaining scroll range: at most up to the child's bottom
            // plus bottom padding, and never above scroll position zero.
            int maximumDelta = Math.max(0, getChildAt(0).getBottom()
                    + getPaddingBottom() - getHeight()) - viewportTop;
            return Math.max(-viewportTop, Math.min(delta, maximumDelta));
        }
    }

    private static final class ResponsiveHeader extends LinearLayout {
        ResponsiveHeader(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        /** Stacks the title above the trailing controls when both do not fit on one row. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View titleGroup = getChildAt(0);
            View trailingControls = getChildAt(1);
            // The trailing controls are measured with no width limit to learn their natural width
            // before deciding the layout.
            trailingControls.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // Minimum title width is 240 dp scaled by the font scale, so larger text stacks
            // sooner. At density 2 and scale 1 that is 480 px; with 300 px of controls, any width
            // under 780 px stacks.
            int minimumTitleWidth = Math.round(LumenTheme.dp(getContext(), 240)
                    * getResources().getConfiguration().fontScale);
            // An unspecified width never stacks, because there is no limit to compare against.
            boolean stacked = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && available < trailingControls.getMeasuredWidth() + minimumTitleWidth;
            int orientation = stacked ? VERTICAL : HORIZONTAL;
            if (getOrientation() != orientation) {
                setOrientation(orientation);
            }
            LinearLayout.LayoutParams titleParams =
                    (LinearLayout.LayoutParams) titleGroup.getLayoutParams();
            // Child layout params are rewritten before super.onMeasure so the same measure pass
            // uses them: a weighted zero-width title in a row, or a full-width title above
            // right-aligned controls.
            titleParams.width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            titleParams.weight = stacked ? 0f : 1f;
            ((LinearLayout.LayoutParams) trailingControls.getLayoutParams()).gravity =
                    stacked ? Gravity.END : Gravity.CENTER_VERTICAL;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final class ResponsiveGridView extends GridView {
        /**
         * Column count from the last size change; starts at 0 so the first size always applies a
         * count.
         */
        private int lastColumns;

        ResponsiveGridView(Context context) {
            super(context);
        }

        /**
         * Estimates the grid's scroll offset as completed rows times row height minus the first
         * child's top. With position 6, 3 columns and rows of 296 px, a child top of -40 gives
         * 632.
         */
        private int contentScrollOffset() {
            if (getChildCount() == 0) return 0;
            int spacing = LumenTheme.dp(getContext(), GRID_SPACING_DP);
            int rowHeight = LumenTheme.dp(getContext(), CARD_HEIGHT_DP) + spacing;
            // The max guards against division by zero before the first size change sets
            // lastColumns.
            return (getFirstVisiblePosition() / Math.max(1, lastColumns)) * rowHeight
                    - getChildAt(0).getTop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top,
                                int right, int bottom) {
            int previousContentOffset = contentScrollOffset();
            super.onLayout(changed, left, top, right, bottom);
            // Compensation applies only to the page on screen, matching the check in
            // SettingsScrollView.onLayout.
            if (!showingSettings) {
                compensateInsetScroll(previousContentOffset, contentScrollOffset());
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            MotionEvent stableEvent = stableContentEvent(event);
            try {
                return super.dispatchTouchEvent(stableEvent);
            } finally {
                stableEvent.recycle();
            }
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            int available = width - getPaddingLeft() - getPaddingRight();
            int spacing = LumenTheme.dp(getContext(), GRID_SPACING_DP);
            // Fits as many target-width cards as possible with spacing, clamped to 1–4 columns. At
            // density 2: (1900 + 32) / (600 + 32) = 3 columns.
            int columns = Math.max(1, Math.min(4, (available + spacing)
                    / (LumenTheme.dp(getContext(), TARGET_CARD_WIDTH_DP) + spacing)));
            // setNumColumns is only called when the count changes, so size changes that keep the
            // column count do not reset the grid.
            if (columns != lastColumns) {
                lastColumns = columns;
                setNumColumns(columns);
            }
        }
    }

    /**
     * Bar container that slides off its edge as collapseFraction goes from 0, fully shown, to 1,
     * fully hidden; the owner drives the fraction and reads visibleHeight to place the content.
     */
    private static final class CollapsibleBar extends FrameLayout {
        private final boolean slideUp;
        private float collapseFraction;

        CollapsibleBar(Context context, boolean slideUp) {
            super(context);
            this.slideUp = slideUp;
            // Clickable so taps on the bar's empty areas are consumed instead of falling through
            // to the content underneath; the container itself is kept out of focus and
            // accessibility.
            setClickable(true);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setCollapseFraction(float value) {
            collapseFraction = Math.max(0f, Math.min(1f, value));
            // Becomes INVISIBLE, not GONE, only at full collapse, so it keeps its measured height
            // for later animation and padding maths.
            setVisibility(collapseFraction == 1f ? View.INVISIBLE : View.VISIBLE);
            // Controls are hidden from accessibility and blocked from focus as soon as the bar
            // starts moving, not only once it is fully gone.
            setControlsHidden(collapseFraction > 0f);
            updateTranslation();
        }

        int visibleHeight() {
            // Rounded on-screen height left; a 64 px bar at fraction 0.25 shows 48 px.
            return Math.round(getHeight() * (1f - collapseFraction));
        }

        void updateTranslation() {
            // The header moves up and the navigation bar moves down by the collapsed part of their
            // height.
            setTranslationY((slideUp ? -1f : 1f) * getHeight() * collapseFraction);
        }

        void setControlsHidden(boolean hidden) {
            setImportantForAccessibility(hidden
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setDescendantFocusability(hidden ? FOCUS_BLOCK_DESCENDANTS : FOCUS_BEFORE_DESCENDANTS);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // While any part of the bar is collapsed, touches are consumed without reaching its
            // children, so half-hidden buttons cannot be pressed.
            return collapseFraction > 0f || super.dispatchTouchEvent(event);
        }
    }

    private static Button navigationButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(17);
        button.setTextColor(LumenTheme.navigationTextColors());
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(LumenTheme.navigationBackground(context));
        LumenTheme.removeDefaultElevation(button);
        return button;
    }

    /**
     * Equal-weight buttons with a 5 dp margin on the inner side: the leading button gets it on the
     * right, trailing buttons on the left.
     */
    private static LinearLayout.LayoutParams weightedButtonParameters(Context context,
                                                                       boolean trailing) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (trailing) parameters.leftMargin = LumenTheme.dp(context, 5);
        else parameters.rightMargin = LumenTheme.dp(context, 5);
        return parameters;
    }

    private final class GameAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter always reads the current filtered list, so refreshVisibleGames must
            // replace it before notifying.
            return visibleGames.size();
        }

        @Override
        public GameRecord getItem(int position) {
            return visibleGames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions get INVALID_ROW_ID; other ids come from the library id's
            // hash, so two games whose ids collide share an id.
            return position < 0 || position >= getCount()
                    ? AdapterView.INVALID_ROW_ID : getItem(position).getLibraryId().hashCode();
        }

        @Override
        public View getView(int position, View reused, ViewGroup parent) {
            GameCardHolder holder;
            View card;
            // A view is reused only if it is a card built by createCard, recognised by its holder
            // tag.
            if (reused instanceof FrameLayout && reused.getTag() instanceof GameCardHolder) {
                card = reused;
                holder = (GameCardHolder) reused.getTag();
            } else {
                card = createCard(parent.getContext());
                holder = (GameCardHolder) card.getTag();
            }

            GameRecord game = getItem(position);
            GameCompatibilityCatalog.Entry entry = compatibilityFor(game);
            int accent = compatibilityColor(entry.getStatus());
            holder.title.setText(game.getTitle());
            holder.badge.setText(game.getConsoleSystem().name() + " · "
                    + entry.getStatus().getLabel());
            holder.badge.setTextColor(accent);
            holder.badge.setBackground(LumenTheme.rounded(getContext(),
                    LumenTheme.withAlpha(LumenTheme.CANVAS, 0.88f), 10,
                    LumenTheme.withAlpha(accent, 0.72f), 1));

            // Artwork is reloaded only when the card is bound to a different record instance. A
            // fresh token and a flat placeholder are set first, so a stale bitmap never shows.
            if (holder.artworkGame != game) {
                holder.artworkGame = game;
                Object token = new Object();
                holder.artworkToken = token;
                holder.artwork.setImageDrawable(new ColorDrawable(LumenTheme.RAISED));
                // The callback checks the token before drawing, so a card rebound while a load was
                // in flight ignores the older result.
                if (!artworkLoader.load(game, bitmap -> {
                    if (holder.artworkToken == token) holder.artwork.setImageBitmap(bitmap);
                })) {
                    // When load returns false the card forgets its game, so the next bind of this
                    // card tries again.
                    holder.artworkGame = null;
                }
            }
            card.setContentDescription(game.getTitle() + ", "
                    + entry.getStatus().getLabel() + ". Opens game details.");
            // Click, focus and background are reset on every bind because recycled cards still
            // carry the previous game's listeners and focus style.
            card.setOnClickListener(view -> showDetails(game));
            card.setOnFocusChangeListener((view, gained) -> view.setBackground(
                    LumenTheme.rounded(getContext(), gained ? LumenTheme.RAISED : LumenTheme.SURFACE,
                            18, gained ? LumenTheme.MINT : LumenTheme.BORDER, gained ? 2 : 1)));
            card.setBackground(LumenTheme.rounded(getContext(), LumenTheme.SURFACE,
                    18, LumenTheme.BORDER, 1));
            return card;
        }

        private View createCard(Context context) {
            // Card that clips its children to an 18 dp rounded rectangle matching its background,
            // so the artwork's corners do not show past the border.
            FrameLayout card = new FrameLayout(context) {
                private final Path clipPath = new Path();

                @Override
                protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                    super.onSizeChanged(width, height, oldWidth, oldHeight);
                    float radius = LumenTheme.dp(getContext(), 18);
                    // The path is rebuilt on every size change, since the rounded rectangle
                    // depends on the final width and height.
                    clipPath.rewind();
                    clipPath.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    // Clipping is scoped with save and restoreToCount so it affects only the
                    // children, not the card's background.
                    int saved = canvas.save();
                    canvas.clipPath(clipPath);
                    super.dispatchDraw(canvas);
                    canvas.restoreToCount(saved);
                }
            };
            card.setClickable(true);
            card.setFocusable(true);
            card.setPadding(LumenTheme.dp(context, 3), LumenTheme.dp(context, 3), LumenTheme.dp(context, 3),
                    LumenTheme.dp(context, 3));
            // Fixed height from CARD_HEIGHT_DP, which the grid's scroll-offset estimate depends
            // on.
            card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    LumenTheme.dp(context, CARD_HEIGHT_DP)));

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            card.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView artwork = new ImageView(context);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The artwork has no description of its own; the card's description already names the
            // game.
            artwork.setContentDescription(null);
            row.addView(artwork, new LinearLayout.LayoutParams(LumenTheme.dp(context, 126),
                    ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setPadding(LumenTheme.dp(context, 14), LumenTheme.dp(context, 14),
                    LumenTheme.dp(context, 12), LumenTheme.dp(context, 14));
            row.addView(textColumn, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            TextView title = text(context, "", 17, LumenTheme.TEXT_PRIMARY, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Space spacer = new Space(context);
            // Weighted spacer that pushes the badge to the bottom of the text column.
            textColumn.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

            TextView badge = text(context, "", 11, LumenTheme.AMBER, true);
            badge.setMaxLines(2);
            badge.setPadding(LumenTheme.dp(context, 8), LumenTheme.dp(context, 4), LumenTheme.dp(context, 8),
                    LumenTheme.dp(context, 4));
            textColumn.addView(badge, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.setTag(new GameCardHolder(artwork, title, badge));
            return card;
        }
    }

    /**
     * Modal details for one game, with Close, Delete and Play actions; deletion goes through a
     * second confirmation, and both Play and Delete dismiss this dialog before calling the
     * Listener.
     */
    private final class DetailDialog extends Dialog {
        private final GameRecord game;
        private final GameCompatibilityCatalog.Entry compatibility;
        private final boolean playEnabled;

        DetailDialog(Context context, GameRecord game,
                     GameCompatibilityCatalog.Entry compatibility, boolean playEnabled) {
            super(context);
            this.game = game;
            this.compatibility = compatibility;
            this.playEnabled = playEnabled;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(buildContent());
            Window window = getWindow();
            if (window != null) {
                // A transparent window background lets the rounded content background show its
                // corners, and the dim behind is raised to 72%.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.72f;
                window.setAttributes(attributes);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            Window window = getWindow();
            if (window != null) {
                // Size is capped by fixed maximums and by screen margins. At density 2 on a
                // 2400×1080 screen: width min(1240, 2304) = 1240 and height min(860, 1016) = 860.
                int width = Math.min(LumenTheme.dp(getContext(), 620),
                        DashboardView.this.getResources().getDisplayMetrics().widthPixels
                                - LumenTheme.dp(getContext(), 48));
                int height = Math.min(LumenTheme.dp(getContext(), 430),
                        DashboardView.this.getResources().getDisplayMetrics().heightPixels
                                - LumenTheme.dp(getContext(), 32));
                window.setLayout(width, height);
            }
        }

        private View buildContent() {
            Context context = getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(LumenTheme.rounded(context, LumenTheme.SURFACE,
                    18, LumenTheme.BORDER, 1));

            ScrollView scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(false);
            // The scroll body takes all height left over after the action row, so the buttons stay
            // visible when the text is long.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(LumenTheme.dp(context, 24), LumenTheme.dp(context, 24),
                    LumenTheme.dp(context, 24), LumenTheme.dp(context, 12));
            scroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            body.addView(header);
            TextView title = text(context, game.getTitle(), 30,
                    LumenTheme.TEXT_PRIMARY, true);
            title.setMaxLines(3);
            markAsHeading(title);
            header.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            int accent = compatibilityColor(compatibility.getStatus());
            TextView status = text(context, compatibility.getStatus().getLabel(), 13,
                    accent, true);
            status.setSingleLine(true);
            status.setPadding(LumenTheme.dp(context, 10), LumenTheme.dp(context, 5),
                    LumenTheme.dp(context, 10), LumenTheme.dp(context, 5));
            status.setBackground(LumenTheme.rounded(context, LumenTheme.withAlpha(accent, 0.13f),
                    11, LumenTheme.withAlpha(accent, 0.68f), 1));
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.leftMargin = LumenTheme.dp(context, 12);
            header.addView(status, statusParams);

            TextView versionHeading = sectionHeading(context, "VERSION");
            LinearLayout.LayoutParams versionHeadingParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            versionHeadingParams.topMargin = LumenTheme.dp(context, 22);
            body.addView(versionHeading, versionHeadingParams);
            // An empty version string is shown as "Unknown", and an empty summary gets a
            // placeholder sentence below.
            body.addView(text(context,
                    game.getVersion().isEmpty() ? "Unknown" : game.getVersion(), 17,
                    LumenTheme.TEXT_PRIMARY, true));

            TextView descriptionHeading = sectionHeading(context, "DESCRIPTION");
            LinearLayout.LayoutParams descriptionHeadingParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionHeadingParams.topMargin = LumenTheme.dp(context, 16);
            body.addView(descriptionHeading, descriptionHeadingParams);
            body.addView(text(context,
                    compatibility.getSummary().isEmpty()
                            ? "Description not available yet." : compatibility.getSummary(),
                    17, LumenTheme.TEXT_SECONDARY, false));

            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(LumenTheme.dp(context, 24), 0, LumenTheme.dp(context, 24),
                    LumenTheme.dp(context, 20));
            root.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Button closeButton = actionButton(context, "Close", false, true);
            closeButton.setOnClickListener(view -> dismiss());
            actions.addView(closeButton, weightedButtonParameters(context, false));

            Button deleteButton = actionButton(context, "Delete permanently", false, true);
            deleteButton.setTextColor(LumenTheme.RED);
            deleteButton.setContentDescription("Permanently delete " + game.getTitle());
            // The confirmation text differs: the bundled benchmark says it stays removed, while a
            // real game shows the full folder path that will be deleted.
            deleteButton.setOnClickListener(view -> new AlertDialog.Builder(context)
                    .setTitle("Delete " + game.getTitle() + " permanently?")
                    .setMessage(game.isBundledBenchmark()
                            ? "This removes the included benchmark and its results from the library. It will stay removed after restarting or updating the app."
                            : "All game files in this folder will be permanently deleted:\n\n"
                            + game.getGameDirectory().getAbsolutePath()
                            + "\n\nSaved games and app settings are kept.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete permanently", (dialog, which) -> {
                        dismiss();
                        listener.onDeleteGame(game);
                    })
                    .show());
            actions.addView(deleteButton, weightedButtonParameters(context, true));

            // When play is unavailable, the button is disabled, relabelled, and given a spoken
            // reason that depends on the game's console system.
            Button playButton = actionButton(context, playEnabled ? "Play" : "Unavailable",
                    true, playEnabled);
            playButton.setEnabled(playEnabled);
            playButton.setContentDescription(playEnabled
                    ? game.isBundledBenchmark()
                    ? "Play. Opens Succi's in-game test menu."
                    : "Play. Starts the selected game."
                    : game.getConsoleSystem() == GameRecord.ConsoleSystem.PS5
                    ? "Unavailable. The complete PS5 runtime is not available."
                    : "Unavailable. This build does not contain the full runtime.");
            playButton.setOnClickListener(view -> {
                // Repeats the enabled check in the handler, so a click reaching a disabled button
                // still cannot start a game.
                if (!playEnabled) return;
                dismiss();
                listener.onPlay(game);
            });
            actions.addView(playButton, weightedButtonParameters(context, true));
            return root;
        }

        private TextView sectionHeading(Context context, String value) {
            return text(context, value, 12, LumenTheme.TEXT_SECONDARY, true);
        }

        private Button actionButton(Context context, String label, boolean prominent,
                                    boolean enabled) {
            Button button = new Button(context);
            button.setText(label);
            button.setAllCaps(false);
            button.setTextSize(16);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Prominent and enabled buttons get canvas-coloured text on a solid mint fill; a
            // prominent but disabled button gets faint mint with no border; the rest use the
            // raised surface with a border.
            button.setTextColor(prominent && enabled ? LumenTheme.CANVAS
                    : enabled ? LumenTheme.TEXT_PRIMARY : LumenTheme.TEXT_SECONDARY);
            button.setBackground(LumenTheme.rounded(context, prominent && enabled
                            ? LumenTheme.MINT
                            : prominent ? LumenTheme.withAlpha(LumenTheme.MINT, 0.16f) : LumenTheme.RAISED,
                    12, prominent ? 0 : LumenTheme.BORDER, prominent ? 0 : 1));
            button.setMinHeight(LumenTheme.dp(context, 48));
            LumenTheme.removeDefaultElevation(button);
            return button;
        }
    }
}

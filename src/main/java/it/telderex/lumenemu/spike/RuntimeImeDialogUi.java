/*
 * Shows a text-entry dialog over the Activity when the native side asks for one, and reports
 * edits, acceptance and cancellation back through Callbacks, tagged with a generation number. Only
 * one session is live at a time: imeGeneration, imeEditor and imeDialog are set together when a
 * dialog is built and cleared together by dismissImeDialog. Text and cursor changes are merged
 * into one posted update per UI-thread turn. While a dialog is up, the Activity's soft input
 * adjust mode is forced to "nothing", and the saved mode is put back only after the keyboard
 * reports hidden. The owning Activity must forward onResume, onPause and onDestroy; pausing or
 * destroying closes any open dialog and reports it as cancelled.
 */
package it.telderex.lumenemu.spike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RuntimeImeDialogUi {
    private static final String TAG = "LumenAndroidRuntime";

    /**
     * Every call carries the generation of the session it concerns, and isAvailable is checked
     * before any other call is made. The result of update is ignored, while the result of accept
     * decides whether the dialog closes.
     */
    interface Callbacks {
        boolean isAvailable();
        boolean update(long generation, String text, int cursor);
        boolean accept(long generation, String text, int cursor);
        void cancel(long generation);
    }

    private final Activity activity;
    private final Callbacks callbacks;
    /**
     * These are kept as single instances so that removeCallbacks can find and drop an earlier
     * posting of the same object; a new method reference on each call would not match.
     */
    private final Runnable publishImeEdit = this::publishCurrentImeEdit;
    private final Runnable restoreImeSurfaceMode = this::restoreImeSurfaceModeWhenHidden;

    /**
     * Zero means no session is open; otherwise this is the generation of the dialog now shown.
     */
    private long imeGeneration;
    private ImeEditText imeEditor;
    private Dialog imeDialog;
    private boolean imeUiResumed;
    private boolean imeUiDestroyed;
    /**
     * -1 means the Activity's soft input mode has not been saved; any other value is the mode to
     * put back.
     */
    private int imeActivitySoftInputMode = -1;

    RuntimeImeDialogUi(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * A restore that was waiting for the keyboard to hide stops polling while paused, so resuming
     * starts it again.
     */
    void onResume() {
        imeUiResumed = true;
        restoreImeSurfaceModeWhenHidden();
    }

    void onPause() {
        imeUiResumed = false;
        dismissImeDialog(true);
    }

    void onDestroy() {
        imeUiResumed = false;
        imeUiDestroyed = true;
        dismissImeDialog(true);
    }

    /**
     * Returns false when nothing is open; otherwise closes the dialog and reports cancel for its
     * generation.
     */
    boolean cancelActive() {
        if (imeGeneration == 0) return false;
        dismissImeDialog(true);
        return true;
    }

    /**
     * Callable from any thread; all work runs on the UI thread. Generation 0 closes the current
     * dialog without a cancel report, and a repeat of the active generation is ignored instead of
     * rebuilding the dialog.
     */
    public void onNativeImeDialog(long generation, String initialText, String label,
                                  String hint, int initialCursorUtf16, int maxUtf16Length,
                                  int semanticKind, int flags, int actionKind) {
        activity.runOnUiThread(() -> {
            // When the Activity cannot host a dialog, the request is cancelled at once so the
            // native side is not left waiting.
            if (!imeUiResumed || imeUiDestroyed
                    || activity.isFinishing() || activity.isDestroyed()) {
                if (generation != 0 && callbacks.isAvailable()) {
                    callbacks.cancel(generation);
                }
                return;
            }
            if (generation == imeGeneration) return;
            // The previous session is closed without a cancel report before the new request is
            // even checked.
            dismissImeDialog(false);
            if (generation == 0) return;
            // Rejects a limit outside 0..2048 or initial text longer than the limit; for example,
            // a limit of 10 with 12 characters of initial text is cancelled.
            if (!callbacks.isAvailable() || maxUtf16Length < 0
                    || maxUtf16Length > 2048
                    || initialText == null || initialText.length() > maxUtf16Length) {
                if (callbacks.isAvailable()) callbacks.cancel(generation);
                return;
            }

            // Bit 1 selects multiline, bit 4 password and bit 32 no suggestions; password always
            // implies no suggestions.
            final boolean multiline = (flags & 1) != 0;
            final boolean password = (flags & 4) != 0;
            final boolean noSuggestions =
                    password || (flags & 32) != 0;
            final Dialog dialog =
                    new Dialog(activity, android.R.style.Theme_Material_Dialog_Alert);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final ImeEditText editor = new ImeEditText(dialog.getContext());
            editor.setSingleLine(!multiline);
            // Kind 4 keeps the numeric class even with a password, which only adds the numeric
            // password variation; otherwise password wins over kinds 2 and 3, and plain text gets
            // sentence capitals unless bit 2 is set.
            int inputType;
            if (semanticKind == 4) { // Number
                inputType = password
                        ? InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            } else if (password) inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            else if (semanticKind == 2) inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI;
            else if (semanticKind == 3) inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            else inputType = (flags & 2) != 0
                    ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            // The multi-line and no-suggestion flags are text flags, so they are added only for
            // non-numeric kinds.
            if (multiline && semanticKind != 4) {
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
            editor.setInputType(noSuggestions && semanticKind != 4
                    ? inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : inputType);
            if (password) {
                editor.setTransformationMethod(
                        PasswordTransformationMethod.getInstance());
            }
            // Action kinds 1, 2 and 3 map to Send, Search and Go; any other value gives Done with
            // the label "Confirm".
            String actionLabel = "Confirm";
            int imeAction = EditorInfo.IME_ACTION_DONE;
            if (actionKind == 1) {
                actionLabel = "Send";
                imeAction = EditorInfo.IME_ACTION_SEND;
            } else if (actionKind == 2) {
                actionLabel = "Search";
                imeAction = EditorInfo.IME_ACTION_SEARCH;
            } else if (actionKind == 3) {
                actionLabel = "Go";
                imeAction = EditorInfo.IME_ACTION_GO;
            }
            // No extract UI and no fullscreen keep the keyboard from replacing the dialog with its
            // own full-screen editor.
            int options = imeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            // With the default action on a multiline field, Enter inserts a newline instead of
            // acting as Done.
            if (multiline && actionKind == 0) {
                options |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
            if (noSuggestions) options |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            editor.setImeOptions(semanticKind == 1
                    ? options | EditorInfo.IME_FLAG_FORCE_ASCII
                    : options);
            // The only filter, so it replaces any default filters; it caps length in UTF-16 units
            // and blocks unpaired surrogates.
            editor.setFilters(new InputFilter[]{
                    new Utf16LengthFilter(maxUtf16Length)});
            editor.setHint(hint);
            editor.setText(initialText);
            // A negative cursor goes to the end, a large one is clamped, and a cursor inside a
            // surrogate pair moves before it.
            editor.setSelection(normalizeImeCursor(initialText, initialCursorUtf16));
            editor.setShowSoftInputOnFocus(true);
            editor.setTextSize(18.0f);
            editor.setTextColor(0xFFFFFFFF);
            editor.setHintTextColor(0xFFB6BCC6);
            editor.setPadding(imeDp(8), imeDp(4), imeDp(8), imeDp(4));
            editor.setMinLines(1);
            editor.setMaxLines(multiline ? 3 : 1);
            editor.setMinimumHeight(imeDp(48));
            GradientDrawable fieldBackground = new GradientDrawable();
            fieldBackground.setColor(0xFF303640);
            fieldBackground.setCornerRadius(imeDp(4));
            fieldBackground.setStroke(imeDp(1), 0xFF929BAA);
            editor.setBackground(fieldBackground);
            editor.setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

            LinearLayout panel = new LinearLayout(dialog.getContext());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(imeDp(8), imeDp(8),
                    imeDp(8), imeDp(8));
            GradientDrawable panelBackground = new GradientDrawable();
            panelBackground.setColor(0xFF20252D);
            panelBackground.setCornerRadius(imeDp(8));
            panel.setBackground(panelBackground);

            LinearLayout header = new LinearLayout(dialog.getContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(dialog.getContext());
            title.setText(label == null || label.isEmpty() ? "Keyboard" : label);
            title.setTextSize(16.0f);
            title.setTextColor(0xFFFFFFFF);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            Button cancel = makeImeButton(dialog.getContext(),
                    activity.getString(android.R.string.cancel));
            Button accept = makeImeButton(dialog.getContext(), actionLabel);
            header.addView(cancel);
            header.addView(accept);
            panel.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            panel.addView(editor, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imeDp(48)));
            dialog.setContentView(panel);

            // Session state is published only after the views are built; every listener below
            // compares against its captured generation so that events from a replaced dialog are
            // ignored.
            imeGeneration = generation;
            imeEditor = editor;
            imeDialog = dialog;
            // Selection moves are reported as well as text changes, so a cursor move alone still
            // sends an update.
            editor.selectionChanged = this::scheduleImeEdit;
            editor.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s,
                        int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s,
                        int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    scheduleImeEdit();
                }
            });
            // On a default-action multiline field Enter is left unhandled so it inserts a newline.
            // For a key event only ACTION_UP accepts, but ACTION_DOWN also returns true so it is
            // consumed; a null event, as from the keyboard's action button, accepts at once.
            editor.setOnEditorActionListener((v, action, event) -> {
                boolean enterKey = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (multiline && enterKey && actionKind == 0) return false;
                if (action != EditorInfo.IME_ACTION_DONE
                        && action != EditorInfo.IME_ACTION_SEND
                        && action != EditorInfo.IME_ACTION_SEARCH
                        && action != EditorInfo.IME_ACTION_GO && !enterKey) {
                    return false;
                }
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    acceptImeDialog(generation);
                }
                return true;
            });
            // Outside touches do nothing; Back cancels, and the listener reports cancel only if
            // this dialog is still the current one.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(canceled -> {
                if (imeGeneration == generation) dismissImeDialog(true);
            });
            // Buttons are wired once the dialog is shown. The window gets a transparent background
            // so the rounded panel shows, loses the not-focusable flags so the editor can receive
            // the keyboard, and lays out over the full screen.
            dialog.setOnShowListener(shown -> {
                accept.setOnClickListener(clicked -> acceptImeDialog(generation));
                cancel.setOnClickListener(clicked -> {
                    if (imeGeneration == generation) dismissImeDialog(true);
                });
                Window window = dialog.getWindow();
                if (window != null) {
                    holdImeSurfaceSize();
                    window.setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    window.addFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                    window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    // Every insets change, such as the keyboard opening, resizes and repositions
                    // the dialog; the direct call covers the current insets and requestApplyInsets
                    // triggers a fresh pass.
                    window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                        sizeImeDialog(generation, dialog, editor, header,
                                multiline, insets);
                        return insets;
                    });
                    sizeImeDialog(generation, dialog, editor, header, multiline,
                            window.getDecorView().getRootWindowInsets());
                    window.getDecorView().requestApplyInsets();
                }
                editor.requestFocus();
                // By the time this posted task runs the session may have been replaced or
                // dismissed, so it rechecks before asking for the keyboard.
                editor.post(() -> {
                    if (imeGeneration != generation || imeEditor != editor
                            || !dialog.isShowing() || !editor.requestFocus()) return;
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            });
            // The surface mode is held before showing as well as in the show listener; if show
            // throws, the session is torn down and reported as cancelled.
            try {
                holdImeSurfaceSize();
                dialog.show();
            } catch (RuntimeException error) {
                Log.e(TAG, "LUMEN_ANDROID_IME_UI_V1 FAIL java=show", error);
                dismissImeDialog(true);
            }
        });
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 8 becomes 22.
     */
    private int imeDp(int dp) {
        return Math.round(dp
                * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Zeroing the minimum sizes stops the platform defaults from making the header buttons large;
     * height is the larger of 40dp and font height plus 8dp.
     */
    private Button makeImeButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(14.0f);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(imeDp(8), 0, imeDp(8), 0);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFF404957));
        int fontHeight = button.getPaint().getFontMetricsInt().bottom
                - button.getPaint().getFontMetricsInt().top;
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Math.max(imeDp(40), fontHeight + imeDp(8))));
        return button;
    }

    /**
     * Ignores calls for a session that is no longer current. Side and top insets come from system
     * bars and cutout, while the bottom takes the largest of bars, the dialog's keyboard inset and
     * the Activity's keyboard inset.
     */
    private void sizeImeDialog(long generation, Dialog dialog, ImeEditText editor,
            LinearLayout header, boolean multiline, WindowInsets insets) {
        if (imeGeneration != generation || imeDialog != dialog) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        Rect usable = new Rect();
        usable.set(activity.getWindowManager().getCurrentWindowMetrics().getBounds());
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (insets != null) {
            Insets staticInsets = insets.getInsets(
                    WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left = staticInsets.left;
            right = staticInsets.right;
            top = staticInsets.top;
            bottom = Math.max(staticInsets.bottom,
                    insets.getInsets(WindowInsets.Type.ime()).bottom);
        }
        WindowInsets decorInsets = activity.getWindow().getDecorView()
                .getRootWindowInsets();
        bottom = Math.max(bottom, decorInsets == null ? 0
                : decorInsets.getInsets(WindowInsets.Type.ime()).bottom);
        int horizontalMargin = imeDp(8);
        int verticalMargin = imeDp(8);
        // Can go negative on a short screen; the maximum below still never drops under the minimum
        // field height.
        int available = usable.height() - top - bottom;
        int headerHeight = Math.max(imeDp(40), header.getMeasuredHeight());
        ViewGroup.LayoutParams editorLayout = editor.getLayoutParams();
        int fieldHeight = editor.getCompoundPaddingTop()
                + editor.getCompoundPaddingBottom();
        // At density 2 with 16 px padding and a 40 px line: minimum is max(96, 56) = 96, multiline
        // desired is 16 + 120 = 136, and with 600 px available the maximum is 600 - 32 - 80 - 32 =
        // 456, so the field gets 136.
        int minimumFieldHeight = Math.max(imeDp(48),
                fieldHeight + editor.getLineHeight());
        int desiredFieldHeight = Math.max(minimumFieldHeight,
                fieldHeight + editor.getLineHeight() * (multiline ? 3 : 1));
        int maximumFieldHeight = Math.max(minimumFieldHeight,
                available - verticalMargin * 2 - headerHeight - imeDp(16));
        fieldHeight = Math.max(minimumFieldHeight,
                Math.min(desiredFieldHeight, maximumFieldHeight));
        if (editorLayout.height != fieldHeight) {
            editorLayout.height = fieldHeight;
            editor.setLayoutParams(editorLayout);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is capped at 720dp and kept at least 1; x shifts by half the side-inset
        // difference, so left 100 and right 0 gives x = 50, centring the dialog in the area
        // between insets.
        int desiredWidth = Math.max(1, Math.min(imeDp(720),
                usable.width() - left - right
                    - horizontalMargin * 2));
        int horizontalAdjustment = (left - right) / 2;
        int desiredY = top + verticalMargin;
        // Attributes are written only when something differs, so repeated insets passes do not
        // issue window updates that change nothing.
        if (params.width != desiredWidth
                || params.height != WindowManager.LayoutParams.WRAP_CONTENT
                || params.x != horizontalAdjustment
                || params.y != desiredY
                || params.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
            params.width = desiredWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.y = desiredY;
            params.x = horizontalAdjustment;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
        }
    }

    /**
     * Any pending restore is dropped first. The original mode is saved only on the first hold, so
     * later holds do not overwrite it with the already-changed mode.
     */
    private void holdImeSurfaceSize() {
        Window window = activity.getWindow();
        window.getDecorView().removeCallbacks(restoreImeSurfaceMode);
        if (imeActivitySoftInputMode == -1) {
            imeActivitySoftInputMode =
                    window.getAttributes().softInputMode;
        }
        // Keeps the Activity's state bits but replaces its adjust mode with
        // "nothing", so the keyboard does not resize the Activity window.
        window.setSoftInputMode((imeActivitySoftInputMode
                & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Acts only when a mode was saved and no session is open. It restores when destroyed or when
     * the keyboard is reported hidden; otherwise, while resumed, it checks again every 32 ms,
     * including when insets are not yet available.
     */
    private void restoreImeSurfaceModeWhenHidden() {
        if (imeActivitySoftInputMode == -1 || imeGeneration != 0) return;
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        decor.removeCallbacks(restoreImeSurfaceMode);
        WindowInsets insets = decor.getRootWindowInsets();
        if (imeUiDestroyed || (insets != null
                && !insets.isVisible(WindowInsets.Type.ime()))) {
            window.setSoftInputMode(imeActivitySoftInputMode);
            imeActivitySoftInputMode = -1;
        } else if (imeUiResumed) {
            // Retry until the keyboard is reported hidden.
            decor.postDelayed(restoreImeSurfaceMode, 32);
        }
    }

    /**
     * Removing and reposting means a burst of changes in one turn produces a single update
     * carrying the final text and cursor.
     */
    private void scheduleImeEdit() {
        ImeEditText editor = imeEditor;
        if (editor == null) return;
        editor.removeCallbacks(publishImeEdit);
        editor.post(publishImeEdit);
    }

    /**
     * Reads text and selection end at run time, not when the change was scheduled.
     */
    private void publishCurrentImeEdit() {
        ImeEditText editor = imeEditor;
        if (editor == null || imeGeneration == 0
                || !callbacks.isAvailable()) return;
        String text = editor.getText().toString();
        callbacks.update(imeGeneration, text,
                normalizeImeCursor(text, editor.getSelectionEnd()));
    }

    /**
     * A true result closes the dialog without a cancel report; false keeps it open with an error
     * on the field so the user can edit.
     */
    private void acceptImeDialog(long generation) {
        ImeEditText editor = imeEditor;
        if (editor == null || generation != imeGeneration
                || !callbacks.isAvailable()) return;
        String text = editor.getText().toString();
        if (callbacks.accept(generation, text,
                normalizeImeCursor(text, editor.getSelectionEnd()))) {
            dismissImeDialog(false);
        } else {
            editor.setError("This text cannot be accepted.");
        }
    }

    /**
     * State is cleared before any teardown so listeners that fire meanwhile see no session and do
     * nothing. The generation is saved so cancel can still be reported for it after the keyboard
     * is hidden, the dialog dismissed and the surface mode restore attempted.
     */
    private void dismissImeDialog(boolean notifyCancelled) {
        long generation = imeGeneration;
        ImeEditText editor = imeEditor;
        Dialog dialog = imeDialog;
        imeGeneration = 0;
        imeEditor = null;
        imeDialog = null;
        if (editor != null) {
            editor.selectionChanged = null;
            editor.removeCallbacks(publishImeEdit);
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        restoreImeSurfaceModeWhenHidden();
        if (notifyCancelled && generation != 0 && callbacks.isAvailable()) {
            callbacks.cancel(generation);
        }
    }

    /**
     * For "a" followed by one emoji (length 3), cursor 2 sits between the two surrogate halves and
     * becomes 1; cursor -1 becomes 3.
     */
    private static int normalizeImeCursor(CharSequence text, int cursor) {
        cursor = cursor < 0 ? text.length() : Math.min(cursor, text.length());
        if (cursor > 0 && cursor < text.length()
                && Character.isHighSurrogate(text.charAt(cursor - 1))
                && Character.isLowSurrogate(text.charAt(cursor))) {
            --cursor;
        }
        return cursor;
    }

    /**
     * selectionChanged is null while the superclass constructor runs and after dismissal, so the
     * override checks it before running.
     */
    private static final class ImeEditText extends EditText {
        Runnable selectionChanged;

        ImeEditText(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int start, int end) {
            super.onSelectionChanged(start, end);
            Runnable listener = selectionChanged;
            if (listener != null) listener.run();
        }
    }

    /**
     * Returning the replaced part of destination keeps the old text, rejecting the edit; returning
     * null accepts the source unchanged.
     */
    private static final class Utf16LengthFilter implements InputFilter {
        private final int limit;

        Utf16LengthFilter(int limit) {
            this.limit = limit;
        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart,
                int sourceEnd, Spanned destination, int destinationStart,
                int destinationEnd) {
            // Rejects an edit whose start or end would split an existing surrogate pair.
            if (normalizeImeCursor(destination, destinationStart)
                    != destinationStart
                    || normalizeImeCursor(destination, destinationEnd)
                    != destinationEnd) {
                return destination.subSequence(destinationStart,
                        destinationEnd);
            }
            // Rejects inserted text holding a high surrogate without a following low one, or a
            // lone low surrogate.
            for (int i = sourceStart; i < sourceEnd; ++i) {
                char unit = source.charAt(i);
                if (Character.isHighSurrogate(unit)) {
                    if (++i >= sourceEnd
                            || !Character.isLowSurrogate(source.charAt(i))) {
                        return destination.subSequence(destinationStart,
                                destinationEnd);
                    }
                } else if (Character.isLowSurrogate(unit)) {
                    return destination.subSequence(destinationStart,
                            destinationEnd);
                }
            }
            // Room left after the replaced range is removed: limit 10, current length 8, replacing
            // 2 units leaves 4.
            int remaining = limit - (destination.length()
                    - (destinationEnd - destinationStart));
            if (remaining < 0) {
                return destination.subSequence(destinationStart,
                        destinationEnd);
            }
            if (sourceEnd - sourceStart <= remaining) return null;
            // Truncates to the room left and backs off one unit if the cut would strand a high
            // surrogate; with 1 unit left and one emoji typed, nothing is inserted.
            int accepted = sourceStart + remaining;
            if (accepted > sourceStart
                    && Character.isHighSurrogate(source.charAt(accepted - 1))) {
                --accepted;
            }
            return source.subSequence(sourceStart, accepted);
        }
    }
}

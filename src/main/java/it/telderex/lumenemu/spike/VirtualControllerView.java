/*
 * The on-screen controller that RuntimeOverlayView lays over the game: a d-pad, four face buttons,
 * L1/R1/L2/R2, L3/R3, options, touchpad and two sticks, drawn in code and placed inside the safe
 * area. Each finger holds the control it first touched until it lifts; buttons are reported as
 * pressed while at least one finger holds them, sticks as two axes from 0 to 255 centred at 128.
 * Disabling input releases everything that is held and ignores touches until it is enabled again.
 * Opacity comes from the view's alpha, which the overlay sets.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Controls are indexed 0 to 15 for buttons and 16 and 17 for the two sticks. The position and
 * radius arrays span all 18, while holders covers only the buttons, so any control index at or
 * above LEFT_STICK is handled as a stick.
 */
final class VirtualControllerView extends View {
    /**
     * The sink hears only about changes. A button is reported pressed when its first holder
     * arrives and released when its last holder leaves. An axis is reported only when its rounded
     * value differs from the stored one. onVirtualControllerReset is called only from resetInput,
     * after the release callbacks.
     */
    interface InputSink {
        void onVirtualButton(int id, boolean pressed);

        void onVirtualAxis(int id, int value);

        void onVirtualControllerReset();
    }

    static final int BUTTON_DPAD_UP = 0;
    static final int BUTTON_DPAD_DOWN = 1;
    static final int BUTTON_DPAD_LEFT = 2;
    static final int BUTTON_DPAD_RIGHT = 3;
    static final int BUTTON_CROSS = 4;
    static final int BUTTON_CIRCLE = 5;
    static final int BUTTON_SQUARE = 6;
    static final int BUTTON_TRIANGLE = 7;
    static final int BUTTON_L1 = 8;
    static final int BUTTON_R1 = 9;
    static final int BUTTON_L2 = 10;
    static final int BUTTON_R2 = 11;
    static final int BUTTON_L3 = 12;
    static final int BUTTON_R3 = 13;
    static final int BUTTON_OPTIONS = 14;
    static final int BUTTON_TOUCHPAD = 15;
    /**
     * Each stick's Y axis is its X axis plus one; moveStick, release and onDraw all rely on that
     * pairing.
     */
    static final int AXIS_LEFT_X = 0;
    static final int AXIS_LEFT_Y = 1;
    static final int AXIS_RIGHT_X = 2;
    static final int AXIS_RIGHT_Y = 3;
    /**
     * This is the rest value for every axis: axes starts at it, and releasing a stick sets both of
     * its axes back to it.
     */
    static final int AXIS_CENTER = 128;

    /**
     * This must match the length of LABELS, the BUTTON_* ids 0 to 15 and the size of holders,
     * because the stick indexes start right after it.
     */
    private static final int BUTTON_COUNT = 16;
    /** Control indexes above the buttons: the left and the right stick. */
    private static final int LEFT_STICK = BUTTON_COUNT;
    private static final int RIGHT_STICK = BUTTON_COUNT + 1;
    /**
     * Indexed by button id, so the order must follow the BUTTON_* values.
     */
    private static final String[] LABELS = {
            "▲", "▼", "◀", "▶", "✕", "○", "□", "△",
            "L1", "R1", "L2", "R2", "L3", "R3", "OPT", "PAD"
    };

    private final InputSink sink;
    /**
     * One paint is shared by every circle in onDraw, and its colour is set again before each draw.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its text size is set in layoutControls from the layout unit, so the labels scale with the
     * controls.
     */
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Centre x, centre y and radius of each button, then of each stick's ring. */
    private final float[] centerX = new float[BUTTON_COUNT + 2];
    private final float[] centerY = new float[BUTTON_COUNT + 2];
    private final float[] radius = new float[BUTTON_COUNT + 2];
    /**
     * Counts the pointers currently holding each button. Two fingers on one button therefore
     * produce a single press and a single release.
     */
    private final int[] holders = new int[BUTTON_COUNT];
    /** Current axis values, in AXIS_* order. */
    private final int[] axes = {AXIS_CENTER, AXIS_CENTER, AXIS_CENTER, AXIS_CENTER};
    /** Pointer id to the control index that the pointer holds. */
    private final SparseIntArray held = new SparseIntArray();
    /**
     * When false, onTouchEvent returns false straight away, so the view does not consume touches.
     */
    private boolean inputEnabled = true;
    /**
     * These margins are subtracted from the view's bounds in layoutControls. They are zero until
     * setSafeInsets is called.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    /**
     * Text is centred horizontally on each button's x; onDraw handles the vertical centring
     * itself.
     */
    VirtualControllerView(Context context, InputSink sink) {
        super(context);
        this.sink = sink;
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Releasing before the flag is cleared sends a release for every held button and recentres
     * every held stick, so the sink is not left holding inputs while touches are ignored. Enabling
     * again changes only the flag.
     */
    void setInputEnabled(boolean enabled) {
        if (!enabled) {
            releaseAll();
        }
        inputEnabled = enabled;
    }

    /**
     * Lays the controls out again at once using the current size, then redraws them at their new
     * positions.
     */
    void setSafeInsets(int left, int top, int right, int bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        layoutControls();
        invalidate();
    }

    /** Releases everything that is held, then tells the sink that the controller was reset. */
    void resetInput() {
        releaseAll();
        sink.onVirtualControllerReset();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutControls();
    }

    /** Places the controls in a landscape pad layout scaled to the safe area. */
    private void layoutControls() {
        float left = insetLeft;
        float top = insetTop;
        float right = getWidth() - insetRight;
        float bottom = getHeight() - insetBottom;
        // One unit is a tenth of the safe area's shorter side. For example, a 2000×1000 safe area
        // gives unit 100, so face buttons get radius 70 and stick rings radius 150. Math.max keeps
        // unit at zero when the insets exceed the view, so no radius goes negative.
        float unit = Math.max(0f, Math.min(right - left, bottom - top) / 10f);
        float middle = (left + right) / 2f;
        // The d-pad and the face buttons each form a diamond of four circles, one unit from a
        // centre that sits 2.5 units in from the side and 6.2 units up from the bottom.
        place(BUTTON_DPAD_UP, left + 2.5f * unit, bottom - 7.2f * unit, 0.7f * unit);
        place(BUTTON_DPAD_DOWN, left + 2.5f * unit, bottom - 5.2f * unit, 0.7f * unit);
        place(BUTTON_DPAD_LEFT, left + 1.5f * unit, bottom - 6.2f * unit, 0.7f * unit);
        place(BUTTON_DPAD_RIGHT, left + 3.5f * unit, bottom - 6.2f * unit, 0.7f * unit);
        place(BUTTON_TRIANGLE, right - 2.5f * unit, bottom - 7.2f * unit, 0.7f * unit);
        place(BUTTON_CROSS, right - 2.5f * unit, bottom - 5.2f * unit, 0.7f * unit);
        place(BUTTON_SQUARE, right - 3.5f * unit, bottom - 6.2f * unit, 0.7f * unit);
        place(BUTTON_CIRCLE, right - 1.5f * unit, bottom - 6.2f * unit, 0.7f * unit);
        // Shoulder buttons sit one unit below the top edge, with L2 and R2 outermost.
        place(BUTTON_L2, left + 1.0f * unit, top + 1.0f * unit, 0.7f * unit);
        place(BUTTON_L1, left + 2.6f * unit, top + 1.0f * unit, 0.7f * unit);
        place(BUTTON_R1, right - 2.6f * unit, top + 1.0f * unit, 0.7f * unit);
        place(BUTTON_R2, right - 1.0f * unit, top + 1.0f * unit, 0.7f * unit);
        // The stick clicks, touchpad and options share a row one unit above the bottom edge;
        // touchpad and options sit one unit either side of the middle.
        place(BUTTON_L3, left + 5.0f * unit, bottom - 1.0f * unit, 0.6f * unit);
        place(BUTTON_R3, right - 5.0f * unit, bottom - 1.0f * unit, 0.6f * unit);
        place(BUTTON_TOUCHPAD, middle - 1.0f * unit, bottom - 1.0f * unit, 0.6f * unit);
        place(BUTTON_OPTIONS, middle + 1.0f * unit, bottom - 1.0f * unit, 0.6f * unit);
        // The stick rings share the columns of the d-pad and face buttons but sit below them.
        // Their top at 3.8 units up clears the lower buttons' edge at 4.5 units.
        place(LEFT_STICK, left + 2.5f * unit, bottom - 2.3f * unit, 1.5f * unit);
        place(RIGHT_STICK, right - 2.5f * unit, bottom - 2.3f * unit, 1.5f * unit);
        text.setTextSize(0.5f * unit);
    }

    private void place(int control, float x, float y, float size) {
        centerX[control] = x;
        centerY[control] = y;
        radius[control] = size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sticks are drawn first so the buttons paint over them. The knob is offset by (value −
        // 128) / 127 of the ring radius, so at value 255 the knob centre lies on the ring's edge
        // and at 1 on the opposite edge.
        for (int stick = LEFT_STICK; stick <= RIGHT_STICK; stick++) {
            int axis = stick == LEFT_STICK ? AXIS_LEFT_X : AXIS_RIGHT_X;
            fill.setColor(Color.argb(90, 255, 255, 255));
            canvas.drawCircle(centerX[stick], centerY[stick], radius[stick], fill);
            fill.setColor(Color.argb(220, 255, 255, 255));
            canvas.drawCircle(
                    centerX[stick] + (axes[axis] - AXIS_CENTER) / 127f * radius[stick],
                    centerY[stick] + (axes[axis + 1] - AXIS_CENTER) / 127f * radius[stick],
                    radius[stick] * 0.45f, fill);
        }
        // Any button with a holder is drawn in the highlight colour. The baseline is shifted by
        // half of ascent plus descent so the label sits centred on the circle.
        for (int button = 0; button < BUTTON_COUNT; button++) {
            fill.setColor(holders[button] > 0
                    ? Color.argb(240, 93, 224, 192) : Color.argb(170, 255, 255, 255));
            canvas.drawCircle(centerX[button], centerY[button], radius[button], fill);
            canvas.drawText(LABELS[button], centerX[button],
                    centerY[button] - (text.ascent() + text.descent()) / 2f, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also means that, for a gesture starting while input is disabled,
        // this view gets none of its later events.
        if (!inputEnabled) {
            return false;
        }
        // The action index is used only by the pointer-down and pointer-up cases, which are the
        // ones where it names the pointer concerned.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                grab(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each pointer holding a stick updates it.
                // Pointers holding a button or nothing are skipped, because a finger never slides
                // onto another control.
                for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                    int control = held.get(event.getPointerId(pointer), -1);
                    if (control >= LEFT_STICK) {
                        moveStick(control, event.getX(pointer), event.getY(pointer));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release(event.getPointerId(index));
                break;
            // A cancelled gesture releases every pointer: held buttons report released and sticks
            // are recentred.
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            default:
                break;
        }
        // The view redraws after every handled event, even when nothing changed.
        invalidate();
        return true;
    }

    /** The pointer takes the nearest control within reach of its first touch. */
    private void grab(int pointer, float x, float y) {
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int control = 0; control < centerX.length; control++) {
            float distance = (float) Math.hypot(x - centerX[control], y - centerY[control]);
            // Reach is 1.25 times a control's radius, and where reaches overlap the closest centre
            // wins. For example, with unit 100, a touch 80 from a face button centre (radius 70,
            // reach 87.5) grabs that button.
            if (distance <= radius[control] * 1.25f && distance < nearestDistance) {
                nearest = control;
                nearestDistance = distance;
            }
        }
        // A touch outside every reach holds nothing, so this pointer's later moves and its lift do
        // nothing.
        if (nearest < 0) {
            return;
        }
        held.put(pointer, nearest);
        // A stick jumps to the touch point at once. A button reports pressed only when its holder
        // count goes from 0 to 1.
        if (nearest >= LEFT_STICK) {
            moveStick(nearest, x, y);
        } else if (holders[nearest]++ == 0) {
            sink.onVirtualButton(nearest, true);
        }
    }

    /**
     * Offsets are measured in ring radii, so a touch on the ring's edge gives ±1. For example,
     * with radius 150, a touch 75 right of centre gives offset 0.5, and X becomes round(128 +
     * 63.5) = 192.
     */
    private void moveStick(int stick, float x, float y) {
        int axis = stick == LEFT_STICK ? AXIS_LEFT_X : AXIS_RIGHT_X;
        setAxis(axis, (x - centerX[stick]) / radius[stick]);
        setAxis(axis + 1, (y - centerY[stick]) / radius[stick]);
    }

    /** Offset from -1 to 1 (clamped) becomes 1..255 around the 128 centre. */
    private void setAxis(int axis, float offset) {
        int value = Math.round(AXIS_CENTER + Math.max(-1f, Math.min(1f, offset)) * 127f);
        // Only changed values reach the sink, so finger jitter that rounds to the same value sends
        // nothing.
        if (axes[axis] != value) {
            axes[axis] = value;
            sink.onVirtualAxis(axis, value);
        }
    }

    private void release(int pointer) {
        // An unknown pointer gives -1, so it is only removed from held and reports nothing.
        int control = held.get(pointer, -1);
        held.delete(pointer);
        // Releasing a stick recentres both of its axes, and each axis is reported only if it had
        // moved.
        if (control >= LEFT_STICK) {
            int axis = control == LEFT_STICK ? AXIS_LEFT_X : AXIS_RIGHT_X;
            setAxis(axis, 0f);
            setAxis(axis + 1, 0f);
        } else if (control >= 0 && --holders[control] == 0) {
            sink.onVirtualButton(control, false);
        }
    }

    private void releaseAll() {
        // release deletes the entry, so taking the key at position 0 on each round drains held.
        // Every control reports to the sink just as it would on an individual lift.
        while (held.size() > 0) {
            release(held.keyAt(0));
        }
        invalidate();
    }
}

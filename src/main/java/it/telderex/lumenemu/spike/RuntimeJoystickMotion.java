/*
 * Calls the applier on the target only for an ACTION_MOVE whose source includes every
 * SOURCE_JOYSTICK bit, and returns whether it did so.
 */
package it.telderex.lumenemu.spike;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.function.Consumer;

/**
 * Hands joystick move events to the given applier.
 */
final class RuntimeJoystickMotion {
    private RuntimeJoystickMotion() {}

    static <T> boolean dispatch(T target, int source, int action,
                                Consumer<T> applier) {
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && action == MotionEvent.ACTION_MOVE) {
            applier.accept(target);
            return true;
        }
        return false;
    }
}

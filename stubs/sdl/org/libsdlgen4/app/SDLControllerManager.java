/*
 * Stand-in for SDL's controller glue (org.libsdlgen4.app), not SDL. The host has no physical
 * joystick, so motion from one is left unhandled.
 */
package org.libsdlgen4.app;

import android.view.MotionEvent;

public class SDLControllerManager {
    public static boolean handleJoystickMotionEvent(MotionEvent event) {
        return false;
    }
}

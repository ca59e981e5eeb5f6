/*
 * Stand-in for SDL 3's controller glue (org.libsdl3.app), not SDL: the org.libsdlgen4.app
 * stand-in under the package that the PS5 runtime uses.
 */
package org.libsdl3.app;

public class SDLControllerManager extends org.libsdlgen4.app.SDLControllerManager {
}

/*
 * Stand-in for SDL 3's Java glue (org.libsdl3.app), not SDL: the same host activity as the
 * org.libsdlgen4.app stand-in, under the package that the PS5 runtime uses.
 */
package org.libsdl3.app;

public class SDLActivity extends org.libsdlgen4.app.SDLActivity {
}

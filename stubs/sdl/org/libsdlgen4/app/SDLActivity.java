/*
 * Stand-in for SDL's Java glue (org.libsdlgen4.app), not SDL. It loads the libraries that
 * getLibraries names (a failure sets mBrokenLibraries), shows mLayout holding the game surface
 * mSurface, and runs the last library's main function, named by getMainFunction, with
 * getArguments on a game thread; when main returns the activity finishes on the UI thread. It
 * does not wait for surface callbacks.
 */
package org.libsdlgen4.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    protected boolean mBrokenLibraries;
    protected RelativeLayout mLayout;
    protected SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[] {"main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mainLibrary = null;
        try {
            System.loadLibrary("sdl_main_bridge");
            for (String library : getLibraries()) {
                System.loadLibrary(library);
                mainLibrary = library;
            }
        } catch (UnsatisfiedLinkError | SecurityException failure) {
            Log.e(TAG, "SDL libraries could not be loaded", failure);
            mBrokenLibraries = true;
            return;
        }
        mLayout = new RelativeLayout(this);
        mSurface = new SurfaceView(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        String library = libraryPath(mainLibrary);
        new Thread(() -> {
            int status = nativeRunMain(library, getMainFunction(), getArguments());
            Log.i(TAG, "SDL main returned " + status);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    finish();
                }
            });
        }, "SDLThread").start();
    }

    /** The loaded file of a library, looked up the way System.loadLibrary found it. */
    private static String libraryPath(String name) {
        String file = System.mapLibraryName(name);
        for (String directory : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File candidate = new File(directory, file);
            if (candidate.isFile()) {
                return candidate.getAbsolutePath();
            }
        }
        return file;
    }

    private static native int nativeRunMain(String library, String function, String[] arguments);
}

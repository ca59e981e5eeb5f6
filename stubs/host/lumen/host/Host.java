/*
 * Host stand-in, not app code: the parts of the Android device that Robolectric leaves out and
 * the app relies on. install gives the device its 4 KiB page size, makes a folder the primary
 * storage volume and serves it through StorageDocumentsProvider; grantAllFilesAccess is what the
 * user does on the system's all-files access screen.
 */
package lumen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;

public final class Host {
    private Host() {
    }

    public static void install(Context context, File folder) throws IOException {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        // The app runs as the user that owns its files, as it does on a device.
        int uid = (Integer) Files.getAttribute(context.getFilesDir().toPath(), "unix:uid");
        ShadowProcess.setUid(uid);
        context.getApplicationInfo().uid = uid;
        File volume = folder.getCanonicalFile();
        if (!volume.isDirectory() && !volume.mkdirs()) {
            throw new IOException("cannot create the storage volume " + volume);
        }
        StorageDocumentsProvider.volume = volume;
        // Environment.isExternalStorageManager asks about the primary volume, for the app's uid.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(volume.getPath());
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(),
                context.getPackageName());
        StorageManager storage = context.getSystemService(StorageManager.class);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolume("emulated;0", volume, volume,
                "Internal shared storage", true, false, true, false, false, 0L,
                UserHandle.getUserHandleForUid(Process.myUid()), null, null,
                Environment.MEDIA_MOUNTED));
        ProviderInfo provider = new ProviderInfo();
        provider.authority = StorageDocumentsProvider.AUTHORITY;
        provider.packageName = "com.android.externalstorage";
        provider.name = StorageDocumentsProvider.class.getName();
        provider.exported = true;
        provider.grantUriPermissions = true;
        provider.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        provider.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(provider);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        // As on a device, all-files access waits for the user's grant in the system settings.
        shadowOf((Application) context.getApplicationContext())
                .denyPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        setAllFilesAccess(context, AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Runs the main looper and the activity's library worker until neither has work left, as the
     * device would while the user waits.
     */
    public static void settle(Activity activity) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quietRounds = 0, round = 0; quietRounds < 2 && round < 500; round++) {
            looper.idle();
            try {
                Field field = activity.getClass().getDeclaredField("libraryExecutor");
                field.setAccessible(true);
                ExecutorService executor = (ExecutorService) field.get(activity);
                if (!executor.isShutdown()) {
                    executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
                }
                Thread.sleep(20);
            } catch (NoSuchFieldException | RejectedExecutionException ignored) {
                // Nothing to wait for besides the looper.
            } catch (ReflectiveOperationException | InterruptedException | TimeoutException
                    | java.util.concurrent.ExecutionException failure) {
                throw new IllegalStateException(failure);
            }
            quietRounds = looper.isIdle() ? quietRounds + 1 : 0;
        }
    }

    public static void grantAllFilesAccess(Context context) {
        setAllFilesAccess(context, AppOpsManager.MODE_ALLOWED);
    }

    private static void setAllFilesAccess(Context context, int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), mode);
    }
}

/*
 * Host stand-in, not app code: the parts of the Android device that Robolectric leaves out and
 * the app relies on. install gives the device its 4 KiB page size, makes a folder the primary
 * storage volume and serves it through StorageDocumentsProvider; grantAllFilesAccess is what the
 * user does on the system's all-files access screen.
 */
package lumen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowOs;

public final class Host {
    private Host() {
    }

    public static void install(Context context, File folder) throws IOException {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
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
    }

    public static void grantAllFilesAccess(Context context) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }
}

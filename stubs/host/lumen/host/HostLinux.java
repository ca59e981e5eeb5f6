/*
 * Host stand-in, not app code: the system calls that Robolectric's libcore leaves out. The
 * process environment (environ returns null and setenv does nothing there) starts from this JVM's
 * environment; rename, chmod and lstat act on the file system.
 */
package lumen.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>(System.getenv());

    @Implementation
    protected String[] environ() {
        return ENVIRONMENT.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
    }

    @Implementation
    protected String getenv(String name) {
        return ENVIRONMENT.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // Only this map changes. Processes started from the JVM keep the JVM's environment, unlike
        // libcore, where setenv changes the environment they inherit.
        if (overwrite) {
            ENVIRONMENT.put(name, value);
        } else {
            ENVIRONMENT.putIfAbsent(name, value);
        }
    }

    @Implementation
    protected void unsetenv(String name) {
        ENVIRONMENT.remove(name);
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            // Every failure becomes EIO here, where libcore reports the system call's own errno,
            // such as ENOENT or EXDEV.
            throw new ErrnoException("rename", OsConstants.EIO, failure);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // Only the nine permission bits are applied. Setuid, setgid and sticky bits in mode are
        // dropped, unlike chmod(2).
        for (int bit = 0; bit < 9; bit++) {
            if ((mode & (0400 >> bit)) != 0) {
                permissions.add(bits[bit]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException failure) {
            throw new ErrnoException("chmod", OsConstants.EIO, failure);
        }
    }

    /** The path itself, not a link's target: its type and permission bits, owner and size. */
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        try {
            Map<String, Object> unix = Files.readAttributes(Paths.get(path), "unix:*",
                    LinkOption.NOFOLLOW_LINKS);
            return new StructStat((Long) unix.get("dev"), (Long) unix.get("ino"),
                    (Integer) unix.get("mode"), (Integer) unix.get("nlink"),
                    (Integer) unix.get("uid"), (Integer) unix.get("gid"), (Long) unix.get("rdev"),
                    (Long) unix.get("size"), seconds(unix.get("lastAccessTime")),
                    seconds(unix.get("lastModifiedTime")), seconds(unix.get("ctime")), 0, 0);
        } catch (NoSuchFileException missing) {
            throw new ErrnoException("lstat", OsConstants.ENOENT, missing);
        } catch (IOException failure) {
            throw new ErrnoException("lstat", OsConstants.EIO, failure);
        }
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000;
    }
}

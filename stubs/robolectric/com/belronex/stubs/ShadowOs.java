// Stand-in for what Robolectric lacks: android.system.Os.rename, which does nothing on this host,
// moves the file as Android's rename(2) does, replacing the target whole.
package com.belronex.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            // Every failure becomes EIO here, whereas Android's Os.rename reports the actual
            // errno, such as ENOENT.
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}

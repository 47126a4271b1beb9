package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.UserDataStorage;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Storages are kept as serialized files in the app's files dir, one file a storage name
 */
public final class IOUtils {

    /**
     * @param createIfMissing give a new instance when the storage is not stored or can't be read
     * @return the stored object, a new one or null
     */
    public static <T> T loadStorage(Context context, Class<T> storageClass, String name, boolean createIfMissing) {
        // One file for each name in getFilesDir; the same name always means the same file.
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Any read failure, a class mismatch included, is logged and then handled like a
                // missing file.
                return storageClass.cast(in.readObject());
            } catch (Exception e) {
                CoreLog.e("ElteNix", "Can't read " + name, e);
            }
        }
        if (!createIfMissing) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor; without one the failure is
            // thrown unchecked.
            return storageClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param throwOnError pass a failure on to the caller instead of logging it
     */
    public static void saveStorage(Context context, Object storage, String name, boolean throwOnError) throws IOException {
        // An existing file is overwritten, not appended to.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
            out.writeObject(storage);
        } catch (IOException e) {
            // With throwOnError false, the failure is only logged and the call returns normally.
            if (throwOnError) {
                throw e;
            }
            CoreLog.e("ElteNix", "Can't save " + name, e);
        }
    }

    public static boolean isStorageExist(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    public static void deleteStorage(Context context, String name) {
        // The result is not checked; deleting a missing file is no error.
        new File(context.getFilesDir(), name).delete();
    }

    /**
     * Loads the old single-user data storage
     */
    public static UserDataStorage loadDataStorage(Context context) {
        return loadStorage(context, UserDataStorage.class, UserDataStorage.NAME, true);
    }
}

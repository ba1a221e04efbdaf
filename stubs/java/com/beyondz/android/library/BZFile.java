// Stand-in for the maker's helper library (com.beyondz.android.library): files kept in the app's
// data folder (Context.getFilesDir()), asset copies and serialized objects.
package com.beyondz.android.library;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class BZFile {
    private BZFile() {
    }

    /** The app data folder, ending with a separator so relative paths can be appended. */
    public static String getAppDataFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static boolean copyAssetsFileTo(Context context, String assetPath, String targetPath, boolean overwrite) {
        File target = new File(targetPath);
        if (target.exists() && !overwrite) {
            return true;
        }
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                return writeFile(target, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean deleteFileFromAppDataFolder(Context context, String relativePath) {
        File file = new File(context.getFilesDir(), relativePath);
        return file.exists() && delete(file);
    }

    public static boolean isFileExistInAppDataFolder(Context context, String relativePath) {
        return new File(context.getFilesDir(), relativePath).exists();
    }

    public static boolean saveFileToAppDataFolder(Context context, byte[] data, String relativePath) {
        if (data == null) {
            return false;
        }
        try {
            return writeFile(new File(context.getFilesDir(), relativePath), new ByteArrayInputStream(data));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveSerializableObjectToAppDataFolder(Context context, Serializable object, String relativePath) {
        File file = new File(context.getFilesDir(), relativePath);
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Null when the file is absent or cannot be read back. */
    public static Object loadSerializableObjectFromAppDataFolder(Context context, String relativePath) {
        File file = new File(context.getFilesDir(), relativePath);
        if (!file.isFile()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Null when the file is absent. */
    public static InputStream openDataResourceInputStream(Context context, String relativePath) {
        try {
            return new FileInputStream(new File(context.getFilesDir(), relativePath));
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean writeFile(File target, InputStream in) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return true;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}

/*
 * Static file helpers: creating and emptying folders, deleting recursively, copying files and
 * ZipResourceFile entries to disk, saving bitmaps, and small string helpers. Copies to disk pass
 * through writeStreamToFile and copyStreamChunked. Before writing, each writer creates a missing
 * parent directory through ensureDirectory, so that method's path-length limit applies to them.
 * Streams opened here are closed here, except the one openStream hands back.
 */
package com.torbera.vivothemeeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

/**
 * Utilities related to files
 */
class FileUtils {

    private final static int BUFFER_SIZE = 8192;
    static Random random = new Random();

    /**
     * Create directory if it does not exist. If a file with the given file name exists but isn't a directory, delete it first
     */
    static void ensureDirectory(File directory) {
        if (directory.exists() && !directory.isDirectory())
            FileUtils.deleteRecursively(directory);

        // The directory is only created when its absolute path is shorter than 200 characters. A
        // longer path stays missing, so a later write into it throws.
        if (!directory.exists() && directory.getAbsolutePath().length() < 200)
            directory.mkdirs();
    }

    /**
     * Prepare a directory by removing all files within it
     */
    static void prepareDirectory(File directory) {
        if (directory != null) {
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    // An existing directory is kept, and only its contents are removed.
                    for (File child : directory.listFiles())
                        FileUtils.deleteRecursively(child);
                } else {
                    // A plain file in the way is replaced by an empty directory, with no length
                    // check on this path.
                    FileUtils.deleteRecursively(directory);
                    directory.mkdirs();
                }

            } else if (directory.getAbsolutePath().length() < 200) {
                directory.mkdirs();
            }
        }
    }

    /**
     * Delete a file or folders.
     *
     * @return true if the file or folder did not exist or was deleted successfully
     */
    static boolean deleteRecursively(File rootFile) {
        try {
            if (rootFile.exists()) {
                // Renaming to the path with the current time in milliseconds appended frees the
                // original name before any contents are removed.
                File tempFile = new File(rootFile.getAbsolutePath() + System.currentTimeMillis());
                boolean renamed = rootFile.renameTo(tempFile);
                if (renamed)
                    rootFile = tempFile;
                // If the rename failed, the original path is deleted in place.
                if (rootFile.exists()) {
                    if (rootFile.isDirectory()) {
                        for (File child : rootFile.listFiles()) {
                            FileUtils.deleteRecursively(child);
                        }
                    }
                    // Only the root's delete result is returned. A child that failed to delete
                    // shows up as the root directory failing to delete because it is not empty.
                    return rootFile.delete();
                }
            }
        } catch (Exception e) {
            // Any exception is reported as false rather than thrown.
            return false;
        }
        return true;
    }

    static void copyFile(File source, File target) throws IOException {
        if (!target.getParentFile().exists())
            FileUtils.ensureDirectory(target.getParentFile());

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            writeStreamToFile(inputStream, target);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Each side is truncated toward zero, and any side that ends up zero or negative is clamped to
     * 1, because createScaledBitmap needs positive sizes. For example, 100x3 at scale 0.25 gives
     * 25x0, which becomes 25x1.
     */
    static void saveScaledBitmap(Bitmap bitmap, File target, float scale, Bitmap.CompressFormat format) throws IOException {
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);
        if (height > 0 && width > 0)
            saveBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), target, format);
        else //smallest image possible
            saveBitmap(Bitmap.createScaledBitmap(bitmap, width <= 0 ? 1 : width, height <= 0 ? 1 : height, true), target, format);
    }

    static void saveBitmap(Bitmap bitmap, File target, Bitmap.CompressFormat format) throws IOException {
        if (!target.getParentFile().exists())
            FileUtils.ensureDirectory(target.getParentFile());

        // Any existing target is removed first, and the stream below is opened without append.
        if (target.exists())
            FileUtils.deleteRecursively(target);

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target, false);
            // Uses quality 100. PNG compression ignores the quality value.
            bitmap.compress(format, 100, outputStream);
        } finally {
            if (outputStream != null)
                outputStream.close();
        }
    }

    static void copyEntry(ZipResourceFile zipFile, ZipResourceFile.ZipEntryRO zipEntry, File target) throws IOException {
        if (!target.getParentFile().exists())
            FileUtils.ensureDirectory(target.getParentFile());
        // The entry's mFileName is used as the lookup name inside the zip.
        copyEntryToFile(zipFile, zipEntry.mFileName, target);
    }

    static void copyEntryToFile(ZipResourceFile zipFile, String name, File target) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = zipFile.getInputStream(name);
            FileUtils.writeStreamToFile(inputStream, target);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Returns null on an IOException, and also when BitmapFactory cannot decode the data.
     */
    static Bitmap loadBitmap(ZipResourceFile zipFile, String name) {
        Bitmap bitmap = null;
        try (InputStream inputStream = zipFile.getInputStream(name)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            //Ignore - bitmap will be null
        }

        return bitmap;
    }

    /**
     * The caller owns the returned stream and must close it. It is null if opening failed.
     */
    static InputStream openStream(ZipResourceFile zipFile, String name) {
        InputStream inputStream = null;
        try {
            inputStream = zipFile.getInputStream(name);
        } catch (IOException e) {
            //Ignore - stream will be null
        }

        return inputStream;
    }

    /**
     * Write a file to disk
     *
     * @param target The file to write out
     */
    private static void writeStreamToFile(InputStream inputStream, File target) throws IOException {
        OutputStream outputStream = null;
        try {
            if (!target.getParentFile().exists())
                FileUtils.ensureDirectory(target.getParentFile());

            // Opening without append truncates any existing file. The input stream is left open
            // for the caller.
            outputStream = new FileOutputStream(target, false);
            copyStreamChunked(inputStream, outputStream);
        } finally {
            if (outputStream != null)
                outputStream.close();
        }
    }

    private static void copyStreamChunked(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        // Only the bytes actually read are written, so a short last chunk is copied correctly. The
        // stream is neither flushed nor closed here.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    static String stripExtension(String fileName) {
        // Cuts at the last dot anywhere in the string, so "a.b.png" gives "a.b" and "dir.v2/file"
        // gives "dir". A name with no dot is returned unchanged.
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    static String stackTraceToString(Exception e) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(byteOut);
        e.printStackTrace(out);
        // Closing the PrintStream flushes the trace into byteOut before it is converted with the
        // platform default charset.
        out.close();
        return byteOut.toString();
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Works like copyStreamChunked with a 1024-byte buffer, and leaves both streams open.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

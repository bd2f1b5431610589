/*
 * Checks that content URIs under CustomAPEZProvider's authority return the same bytes as the
 * matching entries read straight from the stub main and patch obb files. read drains a stream into
 * a byte array and closes it. entry opens a stub archive by name and reads one entry, which gives
 * the expected bytes for each request.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * CustomAPEZProvider serves the entries of the expansion files under its authority, the patch
 * file's entries over the main file's.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionProviderTest {

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copyStream(in, out);
        in.close();
        return out.toByteArray();
    }

    private static byte[] entry(String obb, String name) throws IOException {
        // Stub archives are named main or patch, then version 1, then the package name. They sit
        // in the stubs folder, relative to the working directory.
        try (ZipFile zip = new ZipFile(new File("stubs", obb + ".1.com.torbera.vivothemeeditor.obb"))) {
            return read(zip.getInputStream(zip.getEntry(name)));
        }
    }

    @Test
    public void servesExpansionEntriesByPath() throws Exception {
        AppTestSupport.prepareDevice(true);
        String authority = new CustomAPEZProvider().getAuthority();
        // The provider is registered under the authority it reports itself, so the resolver routes
        // content URIs with that authority to it.
        Robolectric.setupContentProvider(CustomAPEZProvider.class, authority);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String base = "content://" + authority + "/";

        assertArrayEquals(entry("main", "key"), read(resolver.openInputStream(Uri.parse(base + "key"))));
        // For this path the expected bytes come from the patch file.
        assertArrayEquals(entry("patch", "icons_masks/Round/Preview.png"),
                read(resolver.openInputStream(Uri.parse(base + "icons_masks/Round/Preview.png"))));
        // The space in the folder name is percent-encoded in the URI and has to come back out as
        // the plain entry name. This request goes through openFileDescriptor rather than
        // openInputStream.
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(base + "toggle/Power%20Off/power_off_square.png"), "r");
        assertArrayEquals(entry("patch", "toggle/Power Off/power_off_square.png"),
                read(new FileInputStream(descriptor.getFileDescriptor())));
        descriptor.close();

        // A path with no entry must raise FileNotFoundException; reaching fail means something was
        // served.
        try {
            resolver.openInputStream(Uri.parse(base + "no/such.png"));
            fail("a missing entry was served");
        } catch (FileNotFoundException expected) {
        }
    }
}

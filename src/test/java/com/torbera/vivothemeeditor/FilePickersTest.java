/*
 * Checks the visibility rules of the three filter classes behind the app's file pickers, using
 * real files made in a temporary folder. Each filter is built as an anonymous subclass whose
 * instance initializer sets the inherited mode field. That way the same filter class is tested in
 * both file mode and folder mode.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * What the three file pickers list: fonts (.ttf, through the picker's own checks), themes (.itz)
 * and folders (everything).
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates an empty file under the rule's folder so each check sees a real file on disk.
     * createNewFile leaves an existing file in place.
     */
    private File file(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.createNewFile();
        return file;
    }

    @Test
    public void fontPickerListsTtfFilesAndFoldersWithinThePickersChecks() throws Exception {
        // The anonymous subclass's initializer fixes mode before any check, so this object is
        // tested in file mode only.
        FilePickers.FontFileFilter files = new FilePickers.FontFileFilter() {{ mode = MODE_FILE; }};
        // Extension matching ignores case, so .TTF passes like .ttf.
        assertTrue(files.isItemVisible(file("Roboto.TTF")));
        assertTrue(files.isItemVisible(file("a.ttf")));
        assertFalse(files.isItemVisible(file("a.otf")));
        // A name that is only ttf, with no dot, is rejected.
        assertFalse(files.isItemVisible(file("ttf")));
        assertTrue(files.isItemVisible(folder.newFolder("fonts.d")));
        // hidden files stay hidden, as the picker decides
        assertFalse(files.isItemVisible(file(".hidden.ttf")));

        FilePickers.FontFileFilter folders = new FilePickers.FontFileFilter() {{ mode = MODE_DIR; }};
        // In folder mode a file is hidden even with a matching extension, while a folder shows.
        assertFalse(folders.isItemVisible(file("a.ttf")));
        assertTrue(folders.isItemVisible(folder.getRoot()));
    }

    @Test
    public void themePickerListsItzFilesAndFolders() throws Exception {
        FilePickers.ThemeFileFilter files = new FilePickers.ThemeFileFilter() {{ mode = MODE_FILE; }};
        assertTrue(files.isItemVisible(file("Ocean.ITZ")));
        // Unlike the font filter, the theme filter shows a hidden .itz file.
        assertTrue(files.isItemVisible(file(".hidden.itz")));
        assertFalse(files.isItemVisible(file("Ocean.zip")));
        assertFalse(files.isItemVisible(file("itz")));
        assertTrue(files.isItemVisible(folder.newFolder("themes")));

        FilePickers.ThemeFileFilter folders = new FilePickers.ThemeFileFilter() {{ mode = MODE_DIR; }};
        // In folder mode the theme filter still shows a file that is not .itz.
        assertTrue(folders.isItemVisible(file("Ocean.zip")));
    }

    @Test
    public void folderPickerListsEverything() throws Exception {
        // The folder filter shows plain files, hidden ones included, as well as folders.
        FilePickers.FolderFilter any = new FilePickers.FolderFilter() {{ mode = MODE_DIR; }};
        assertTrue(any.isItemVisible(file("a.zip")));
        assertTrue(any.isItemVisible(file(".hidden")));
        assertTrue(any.isItemVisible(folder.getRoot()));
    }
}

/*
 * Shows the list of loaded theme previews and an Open button, and turns either choice into a theme
 * ready to edit. Tapping a list entry copies that theme's extracted folder from themesDir into
 * selectedThemeDir. A picked file goes through the picker activity and onActivityResult, which
 * extracts it into that same folder. Both paths end in openTheme, which records the choice in the
 * shared MainActivity.appSettings, reads the description and moves on. The list reads
 * ThemeBuilder.themesPreview on every adapter call, so it shows whatever that shared list holds
 * when it is drawn.
 */
package com.torbera.vivothemeeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Home screen: lists ThemeBuilder.themesPreview, or opens a .itz file picked from anywhere, and
 * goes on to EditFragment with the chosen theme in selectedThemeDir.
 */
public class ThemeSelectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.select_theme));

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_theme_select, container, false);
        ListView themesList = (ListView) layout.findViewById(R.id.themesList);
        Button openButton = (Button) layout.findViewById(R.id.openThemeButton);

        // List positions are indexes into themesPreview, and onItemClick below uses them directly.
        themesList.setAdapter(new ThemesAdapter());
        themesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry's directory is the archive in the input folder, and its extracted
                // folder under themesDir carries the archive's name.
                File archive = ThemeBuilder.themesPreview.get(i).getDirectory();
                try {
                    FileUtils.prepareDirectory(MainActivity.appSettings.selectedThemeDir);
                    // For an entry whose archive is Blue.itz, the folder themesDir/Blue.itz is
                    // copied into selectedThemeDir.
                    copyFolder(new File(MainActivity.appSettings.themesDir, archive.getName()), MainActivity.appSettings.selectedThemeDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                openTheme(archive);
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 here must match the check in onActivityResult.
                Intent intent = new Intent(getActivity(), FilePickers.themefilePickerActivity.class);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                // Pick a file
                intent.putExtra("nononsense.intent.MODE", AbstractFilePickerFragment.MODE_FILE);
                // The picker opens at the root of external storage and, with the flags above,
                // returns a single file and offers no way to make a new folder.
                intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
                startActivityForResult(intent, 0);
            }
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a different request code does nothing and leaves the current
        // selection as it was.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            File archive = Utils.getFileForUri(data.getData());
            FileUtils.prepareDirectory(MainActivity.appSettings.selectedThemeDir);
            // Here the picked archive itself is extracted into selectedThemeDir, whereas a list
            // tap copies a folder that was already extracted.
            ArchiveUtil.extractFile(archive, MainActivity.appSettings.selectedThemeDir);
            openTheme(archive);
        }
    }

    /**
     * Takes the theme in selectedThemeDir as the one to edit, then shows the interstitial, whose
     * close handler opens EditFragment; without ads, or once the loaded ad has been shown,
     * EditFragment opens straight away.
     */
    private void openTheme(File archive) {
        MainActivity.appSettings.selectedFile = archive;
        // selectedName is the archive's name without its extension; the export writes its .itz
        // under this name.
        MainActivity.appSettings.selectedName = FileUtils.stripExtension(archive.getName());
        ThemeDescription.readDescription();

        MainActivity main = (MainActivity) getActivity();
        // Verified users never see the ad, and an ad that is still loading is skipped rather than
        // waited for.
        if (main.interstitialAd != null && main.interstitialAd.isLoaded() && !MainActivity.appSettings.verified)
            main.interstitialAd.show();
        else
            main.showFragment(new EditFragment(), true);
    }

    /**
     * Mirrors source into target depth first: each subfolder recurses with the same name under
     * target, and each file goes through FileUtils.copyFile. Files already in target are never
     * removed here.
     */
    private static void copyFolder(File source, File target) throws IOException {
        for (File child : source.listFiles()) {
            if (child.isDirectory())
                copyFolder(child, new File(target, child.getName()));
            else
                FileUtils.copyFile(child, new File(target, child.getName()));
        }
    }

    private class ThemesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null themesPreview counts as no entries, so the list shows empty instead of
            // failing.
            return ThemeBuilder.themesPreview == null ? 0 : ThemeBuilder.themesPreview.size();
        }

        @Override
        public Object getItem(int i) {
            return ThemeBuilder.themesPreview.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A recycled row is reused, and only its text and image are replaced.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            ThemeEntry theme = ThemeBuilder.themesPreview.get(i);
            ((TextView) view.findViewById(R.id.themeName)).setText(theme.getName());
            // Glide loads the preview off the main thread and, for a recycled row, replaces the
            // load still pending for that image view.
            Glide.with(getContext()).load(theme.getPreviewFile()).into((ImageView) view.findViewById(R.id.themePreview));
            return view;
        }
    }
}

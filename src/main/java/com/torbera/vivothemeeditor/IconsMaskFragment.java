/*
 * Lets the user pick an app-icon mask and a folder mask for the theme held in
 * MainActivity.themeData. Both lists come from the "icons_masks" and "folder_masks" folders of the
 * APK expansion zip and sit behind two fixed rows. onCreateView opens the zip, builds the
 * adapters, restores the saved spinner rows and wires the buttons. Done writes both rows and the
 * custom folder icon back into themeData, and Cancel only pops the back stack. Choosing the folder
 * spinner's custom row opens a chooser: an installed icon pack, parsed on a worker thread by
 * IconPackAdapter and shown in a searchable list, or a gallery image cropped square by UCrop over
 * two onActivityResult round trips. Either path saves a temp file in appSettings.tempDir as
 * FolderMaskAdapter's custom icon, and the chooser's cancel options return the spinner to row 0.
 */
package com.torbera.vivothemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads and writes the static MainActivity.themeData directly and sets MainActivity's toolbar
 * title, so it only works inside that activity.
 */
public class IconsMaskFragment extends Fragment {
    /**
     * Never assigned, so it holds 0; onActivityResult uses it to tell the gallery result apart
     * from the UCrop result, which uses request code 1.
     */
    private static int PICK_IMAGE_REQUEST;

    /**
     * Feeds the app-icon spinner, whose rows are two fixed entries followed by one row per
     * iconsMasks entry.
     */
    IconMaskAdapter iconsMaskAdapter;
    /**
     * Feeds the folder spinner and also owns the custom folder icon file that Done saves.
     */
    FolderMaskAdapter folderMaskAdapter;
    /**
     * Row source of the icon-pack chooser; it queries the installed packs once, when the
     * fragment's view is created.
     */
    AppListAdapter appListAdapter;
    AlertDialog alertDialog = null;
    /**
     * Holds the icon-pack list dialog once handleMessage has created it on the UI thread, so a
     * pick from its list can dismiss it.
     */
    AlertDialog previewDialog = null;
    /**
     * Each entry's name is used as a folder prefix for the mask's image paths; app spinner row n
     * from 2 up maps to index n - 2.
     */
    List<ZipResourceFile.ZipEntryRO> iconsMasks;
    /**
     * Folder spinner rows from 3 up read index position - 2, because row 2 is the custom icon row.
     */
    List<ZipResourceFile.ZipEntryRO> folderMasks;
    /**
     * Kept as a field because the dialog callbacks and onActivityResult move it back to row 0.
     */
    Spinner folderSpinner = null;
    Context context;
    /**
     * False until the folder spinner's first onItemSelected call, so only later picks of the
     * custom row open the source chooser.
     */
    Boolean customSelected = false;
    /**
     * Stays null when the expansion file cannot be opened; the adapters then have no mask rows and
     * never read from it.
     */
    ZipResourceFile maskLibrary = null;


    /**
     * Builds the editor view: it opens the expansion zip on the calling thread, restores the saved
     * choices from MainActivity.themeData, and only then attaches the folder listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set Activity title
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icons_mask));
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_icons_mask, container, false);
        final Spinner appsSpinner = (Spinner) v.findViewById(R.id.appsIconsMaskSpinner);
        folderSpinner = (Spinner) v.findViewById(R.id.foldersIconsMaskSpinner);

        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        Button doneButton = (Button) v.findViewById(R.id.doneButton);
        // Cached for the adapters and onActivityResult; the dialog code calls getContext()
        // directly instead.
        context = getContext();
        try {
            // Version numbers come from ExpansionFileInfo; an IOException leaves maskLibrary null,
            // and the lists below fall back to empty.
            maskLibrary = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo.mainVersion, com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without the expansion file the lists are empty, so only the two fixed rows show.
        iconsMasks = maskLibrary == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : maskLibrary.getEntriesAt("icons_masks");
        folderMasks = maskLibrary == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : maskLibrary.getEntriesAt("folder_masks");

        // Passing true makes the mask rows show each entry's Preview.png.
        iconsMaskAdapter = new IconMaskAdapter(context, true);
        // Bound to the activity; its mask rows load each entry's folder_icon.png.
        folderMaskAdapter = new FolderMaskAdapter(getActivity(), false);
        // True adds a leading "none" row that getAppInfo reports as null, which the pick handler
        // treats as no pack chosen.
        appListAdapter = new AppListAdapter(context, true);
        // Seeds the custom row with the file an earlier Done saved, so Done writes it back
        // unchanged if nothing new is picked.
        folderMaskAdapter.setCustomIcon(MainActivity.themeData.fontFile);

        appsSpinner.setAdapter(iconsMaskAdapter);
        folderSpinner.setAdapter(folderMaskAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves themeData untouched, so anything chosen here is discarded.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the raw row position. Row 0 is labelled current and row 1 stock, and row
                // n from 2 up is iconsMasks[n - 2]; e.g. row 4 stores 4.
                MainActivity.themeData.alpha = appsSpinner.getSelectedItemPosition();
                // Same row scheme for folders, except that row 2 is the custom icon.
                MainActivity.themeData.offsetX = folderSpinner.getSelectedItemPosition();
                // May be null when no custom icon was picked or the saved file had vanished when
                // its row was drawn.
                MainActivity.themeData.fontFile = folderMaskAdapter.getCustomIcon();
                // Close the fragment
                getFragmentManager().popBackStack();
            }
        });


        // Selections are restored before the folder listener is attached. The spinner still
        // delivers the initial selection later, and customSelected absorbs it. A saved set past
        // the empty lists of a missing expansion file keeps row 0.
        if (MainActivity.themeData.alpha < iconsMaskAdapter.getCount())
            appsSpinner.setSelection(MainActivity.themeData.alpha);
        if (MainActivity.themeData.offsetX < folderMaskAdapter.getCount())
            folderSpinner.setSelection(MainActivity.themeData.offsetX);

        // Only the folder spinner reacts to selection; Done just reads the app spinner's position.
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                // Row 2 is the custom icon row. customSelected is set only at the end of this
                // method, so the first callback, for the restored or default row, never opens the
                // chooser, while each later pick of row 2 does.
                if (i == 2 && customSelected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Not cancelable, so the user must take one of the three items, and each one
                    // either continues the flow or resets the spinner.
                    builder.setTitle(R.string.from_where_icon).setCancelable(false)
                            .setItems(new CharSequence[]
                                            {getString(R.string.icon_pack),
                                                    getString(R.string.gallery),
                                                    getString(R.string.cancel)},
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The 'which' argument contains the index position
                                            // of the selected item
                                            switch (which) {
                                                // Icon pack: lists the installed packs. The leading
                                                // none row only produces a toast.
                                                case 0:
                                                    AlertDialog.Builder appBuilder = new AlertDialog.Builder(getContext());
                                                    appBuilder.setTitle(R.string.select_icon_pack).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            // Moving back to row 0 fires onItemSelected with
                                                            // position 0, which skips the chooser.
                                                            folderSpinner.setSelection(0);
                                                        }
                                                    }).setAdapter(appListAdapter, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, final int appIndex) {
                                                            appListAdapter.getAppInfo(appIndex);
                                                            // Index 0 is the adapter's none row and returns
                                                            // null, so only a real pack gets past this check.
                                                            if (appListAdapter.getAppInfo(appIndex) != null) {
                                                                if (appIndex > 0) {
                                                                    // Indeterminate dialog that stays up while the
                                                                    // worker thread below parses the pack; handleMessage
                                                                    // dismisses it.
                                                                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Loading", "Please wait...\r\nProcessing the icon pack", true);

                                                                    // Created here on the UI thread, so handleMessage
                                                                    // runs there and can create and show the dialog the
                                                                    // worker prepared.
                                                                    final Handler messageHandler = new Handler() {
                                                                        @Override
                                                                        public void handleMessage(Message msg) {
                                                                            super.handleMessage(msg);
                                                                            // msg.obj carries the finished AlertDialog.Builder;
                                                                            // the dialog is kept so that an icon pick can close
                                                                            // it.
                                                                            previewDialog = ((AlertDialog.Builder) msg.obj).create();
                                                                            progressDialog.dismiss();
                                                                            previewDialog.show();
                                                                        }
                                                                    };

                                                                    // Parsing a pack's icon list can take a while, so
                                                                    // the adapter and dialog contents are prepared off
                                                                    // the UI thread and handed back through
                                                                    // messageHandler.
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            // The constructor does all the parsing: it reads the
                                                                            // pack's drawable list and keeps only names that
                                                                            // resolve to drawables.
                                                                            final IconPackAdapter iconPack = new IconPackAdapter(getContext(), appListAdapter.getAppInfo(appIndex));

                                                                            AlertDialog.Builder iconsBuilder = new AlertDialog.Builder(getContext());
                                                                            LayoutInflater inflaterInflater = LayoutInflater.from(getContext());
                                                                            LinearLayout dialogLayout = (LinearLayout) inflaterInflater.inflate(R.layout.fragment_pack_icon_picker, null);
                                                                            final EditText searchText = (EditText) dialogLayout.findViewById(R.id.searchEditText);
                                                                            ImageView clearButton = (ImageView) dialogLayout.findViewById(R.id.clearSearchButton);
                                                                            final ListView iconsList = (ListView) dialogLayout.findViewById(R.id.iconsListView);

                                                                            searchText.addTextChangedListener(new TextWatcher() {
                                                                                @Override
                                                                                public void afterTextChanged(Editable s) {
                                                                                    // Each edit re-filters the list; an empty string
                                                                                    // matches every name, which restores the full list.
                                                                                    iconPack.filter(s.toString());
                                                                                }

                                                                                @Override
                                                                                public void beforeTextChanged(CharSequence s,
                                                                                                              int start, int count, int after) {
                                                                                }

                                                                                @Override
                                                                                public void onTextChanged(CharSequence s, int start,
                                                                                                          int before, int count) {

                                                                                }
                                                                            });

                                                                            clearButton.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {
                                                                                    // Fires afterTextChanged with an empty string, so
                                                                                    // the full list comes back.
                                                                                    searchText.setText("");
                                                                                }
                                                                            });

                                                                            // iconPosition indexes the current filtered list,
                                                                            // which is also what getIconName reads, so a pick
                                                                            // made after searching resolves the right name.
                                                                            iconsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                                @Override
                                                                                public void onItemClick(AdapterView<?> adapterView, View view, final int iconPosition, long l) {
                                                                                    ApplicationInfo info = appListAdapter.getAppInfo(appIndex);
                                                                                    if (info != null) {
                                                                                        Resources resources = null;
                                                                                        int iconResId = -1;
                                                                                        Drawable drawable = null;

                                                                                        try {
                                                                                            // Names are resolved against the pack's own
                                                                                            // resources, not this app's.
                                                                                            resources = getContext().getPackageManager().getResourcesForApplication(info);
                                                                                            // getIdentifier returns 0 when the name is not a
                                                                                            // drawable of the pack, for instance the "(Current)"
                                                                                            // text of row 0. drawable then stays null and
                                                                                            // nothing is saved.
                                                                                            iconResId = resources.getIdentifier(iconPack.getIconName(iconPosition), "drawable", info.packageName);

                                                                                            if (iconResId > 0) {
                                                                                                drawable = ResourcesCompat.getDrawable(resources, iconResId, null);
                                                                                            }
                                                                                        } catch (PackageManager.NameNotFoundException e) {
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        // The Drawable only shows that the resource loads.
                                                                                        // The file gets the bytes openRawResource returns
                                                                                        // for that id, not a re-encoded copy of the
                                                                                        // Drawable.
                                                                                        if (drawable != null) {
                                                                                            try {
                                                                                                // The temp file name starts with folder_icon; its
                                                                                                // path becomes the custom icon that Done later
                                                                                                // stores.
                                                                                                File tmpFile = File.createTempFile("folder_icon", "", com.torbera.vivothemeeditor.MainActivity.appSettings.tempDir);
                                                                                                FileOutputStream iconOutput = new FileOutputStream(tmpFile);
                                                                                                com.torbera.vivothemeeditor.FileUtils.copyStream(resources.openRawResource(iconResId), iconOutput);
                                                                                                folderMaskAdapter.setCustomIcon(tmpFile);
                                                                                                folderMaskAdapter.notifyDataSetChanged();
                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Runs whether or not an icon was saved, so picking
                                                                                    // row 0 or an unresolvable name just closes the list
                                                                                    // and keeps the previous custom icon.
                                                                                    if (previewDialog != null) {
                                                                                        previewDialog.dismiss();
                                                                                    }
                                                                                }
                                                                            });

                                                                            // The list shows a fixed row 0 followed by
                                                                            // filteredNames.
                                                                            iconsList.setAdapter(iconPack);
                                                                            iconsBuilder.setTitle(R.string.select_icon_for_app);
                                                                            iconsBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                    dialog.dismiss();
                                                                                    // Back to row 0, so the custom row is not left
                                                                                    // selected after the user backs out.
                                                                                    folderSpinner.setSelection(0);

                                                                                }
                                                                            });

                                                                            iconsBuilder.setView(dialogLayout);
                                                                            // Only the builder crosses threads; create() and
                                                                            // show() happen in handleMessage.
                                                                            messageHandler.sendMessage(messageHandler.obtainMessage(0, iconsBuilder));
                                                                        }
                                                                    }).start();
                                                                }
                                                            } else {
                                                                // Reached for the none row at index 0; the spinner
                                                                // stays on the custom row.
                                                                Toast.makeText(getContext(), R.string.toast_select_icons_pack, Toast.LENGTH_SHORT).show();

                                                            }
                                                        }
                                                    }).show();

                                                    break;
                                                // Gallery: the result comes back to onActivityResult
                                                // with PICK_IMAGE_REQUEST and then goes through
                                                // UCrop.
                                                case 1:
                                                    Intent imgPickerIntent = new Intent(Intent.ACTION_PICK,
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    imgPickerIntent.setType("image/*");
                                                    startActivityForResult(imgPickerIntent, PICK_IMAGE_REQUEST);
                                                    break;
                                                // Cancel item: dropping back to row 0 leaves the
                                                // custom icon file as it was.
                                                case 2:
                                                    folderSpinner.setSelection(0);
                                                    break;
                                            }
                                        }
                                    });
                    builder.create().show();
                }
                customSelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return v;
    }

    /**
     * Handles two round trips in order: the gallery pick starts a square UCrop into a new temp
     * file, and the crop result (request 1) becomes the custom icon. Any other outcome, including
     * a cancelled pick or crop, returns the folder spinner to row 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri inputUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setActiveWidgetColor(0xFF3BB3C2);
            options.setToolbarColor(0xFF3BB3C2);
            options.setStatusBarColor(0xFF47D4E6);
            try {
                // Crop target; UCrop writes the cropped image into this empty temp file.
                File tmpFile = File.createTempFile("folder_icon", "", com.torbera.vivothemeeditor.MainActivity.appSettings.tempDir);
                if (tmpFile != null) {
                    // A 1:1 aspect ratio forces a square icon, and request code 1 routes the crop
                    // result to the branch below.
                    UCrop.of(inputUri, Uri.fromFile(tmpFile))
                            .withOptions(options)
                            .withAspectRatio(1, 1)
                            .start(context, this, 1);
                }
            } catch (Exception e) {
                // A failure before UCrop starts, such as the temp file not being created, drops
                // the custom choice.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                folderSpinner.setSelection(0);
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // UCrop reports the output Uri it was given, which is the temp file created in the
            // pick branch.
            Uri imageUri = UCrop.getOutput(data);
            if (imageUri != null) {
                try {
                    folderMaskAdapter.setCustomIcon(new File(imageUri.getPath()));
                    folderMaskAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    folderSpinner.setSelection(0);
                }
            }
        } else {
            // Covers a cancelled gallery pick or crop (result other than RESULT_OK) and a missing
            // data intent.
            folderSpinner.setSelection(0);
        }
    }

    /**
     * Folder spinner rows: 0 current, 1 stock, 2 the custom icon file, then folder masks from the
     * expansion zip. It also holds the custom icon that both pick paths set and Done reads.
     */
    private class FolderMaskAdapter extends BaseAdapter {
        private Context context;
        private boolean usePreview;
        /**
         * Cleared to null by getView when the file no longer exists.
         */
        private File customIcon = null;


        FolderMaskAdapter(Context c, boolean up) {
            context = c;
            usePreview = up;
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        File getCustomIcon() {
            return customIcon;
        }

        /**
         * Notifies itself, so the custom row redraws with the new file.
         */
        void setCustomIcon(File icon) {
            this.customIcon = icon;
            notifyDataSetChanged();
        }

        public int getCount() {
            // Two fixed rows come before the zip entries, so with no expansion file the count is
            // 2.
            return folderMasks.size() + 2; //returns total of items in the list
        }

        /**
         * Returns null for the two fixed rows; positions from 2 up map to folderMasks[position -
         * 2].
         */
        public ZipResourceFile.ZipEntryRO getEntry(int position) {
            if (position < 2)
                return null;
            return folderMasks.get(position - 2);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            // Fixed rows are a bare TextView; a recycled view is reused only when it is already a
            // TextView.
            if (position == 0 || position == 1) {
                TextView defaultView = (convertView instanceof TextView) ? (TextView) convertView : null;
                if (defaultView == null) {
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    defaultView = new TextView(context);
                    defaultView.setGravity(Gravity.CENTER);
                    defaultView.setLayoutParams(lp);
                }
                if (position == 0)
                    defaultView.setText(R.string.current_item);
                else
                    defaultView.setText(R.string.stock);
                return defaultView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                // An image row cannot reuse a recycled TextView from a fixed row, so a fresh item
                // layout is inflated in that case.
                if (vi == null)
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                else if (vi instanceof TextView) {
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                }
                ImageView ic = (ImageView) vi.findViewById(R.id.iconImage);
                TextView iconLabel = (TextView) vi.findViewById(R.id.iconText);
                context.getAssets();
                if (position == 2) {
                    iconLabel.setText(R.string.custom);
                    try {
                        if (customIcon != null) {
                            // A vanished file is forgotten here, so a later Done saves null for
                            // the custom icon.
                            if (!customIcon.exists()) {
                                customIcon = null;
                                ic.setImageDrawable(null);
                            }
                            // Glide loads the file asynchronously into the row's ImageView.
                            Glide.with(context).load(customIcon).into(ic);
                        } else {
                            ic.setImageDrawable(null);
                        }
                    } catch (Exception e) {
                        ic.setImageDrawable(null);
                    }
                } else {
                    // The label is the part of the entry name between its first separator and its
                    // last character; e.g. "folder_masks/round/" shows "round".
                    iconLabel.setText(folderMasks.get(position - 2).mFileName.substring(folderMasks.get(position - 2).mFileName.indexOf(File.separator) + 1, folderMasks.get(position - 2).mFileName.length() - 1));
                    // The entry name acts as a folder prefix, and the row image is that folder's
                    // folder_icon.png; if the read or decode fails, the icon is cleared.
                    try (InputStream in = maskLibrary.getInputStream(folderMasks.get(position - 2).mFileName + "folder_icon.png")) {
                        ic.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        ic.setImageDrawable(null);
                    }
                }
                return vi;
            }
        }
    }

    /**
     * App-icon spinner rows: 0 current, 1 stock, then one row per icon mask entry, drawing its
     * Preview.png or folder_icon.png depending on usePreview.
     */
    private class IconMaskAdapter extends BaseAdapter {
        private Context context;
        private boolean usePreview;

        IconMaskAdapter(Context c, boolean up) {
            context = c;
            usePreview = up;
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        public int getCount() {
            return iconsMasks.size() + 2; //returns total of items in the list
        }

        /**
         * Positions from 2 up map straight to iconsMasks[position - 2]; e.g. row 2 is the first
         * mask.
         */
        public ZipResourceFile.ZipEntryRO getEntry(int position) {
            if (position < 2)
                return null;
            return iconsMasks.get(position - 2);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            if (position == 0 || position == 1) {
                TextView defaultView = (convertView instanceof TextView) ? (TextView) convertView : null;
                if (defaultView == null) {
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    defaultView = new TextView(context);
                    defaultView.setGravity(Gravity.CENTER);
                    defaultView.setLayoutParams(lp);
                }
                if (position == 0)
                    defaultView.setText(R.string.current_item);
                else
                    defaultView.setText(R.string.stock);
                return defaultView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                if (vi == null)
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                else if (vi instanceof TextView) {
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                }
                ImageView ic = (ImageView) vi.findViewById(R.id.iconImage);
                TextView iconLabel = (TextView) vi.findViewById(R.id.iconText);
                context.getAssets();
                // Same label rule as the folder rows: the text between the first separator and the
                // trailing character of the entry name.
                iconLabel.setText(iconsMasks.get(position - 2).mFileName.substring(iconsMasks.get(position - 2).mFileName.indexOf(File.separator) + 1, iconsMasks.get(position - 2).mFileName.length() - 1));

                // The mask image is read from inside the entry's folder; if it is missing or
                // cannot be decoded, the icon is left empty.
                try (InputStream in = maskLibrary.getInputStream(iconsMasks.get(position - 2).mFileName + (usePreview ? "Preview.png" : "folder_icon.png"))) {
                    ic.setImageDrawable(Drawable.createFromStream(in, null));
                } catch (Exception e) {
                    ic.setImageDrawable(null);
                }
                return vi;
            }
        }
    }


    /**
     * Lists all the apps on the device that can display icons
     */

    private class AppListAdapter extends BaseAdapter {
        private Context context;
        private PackageManager packageManager;
        /**
         * Installed packages that answer any of the theme intents, each package once, in query
         * order.
         */
        private List<ApplicationInfo> apps;
        /**
         * When true, row 0 is a "none" entry and apps[i] appears at row i + 1.
         */
        private boolean showDefault;

        @Override
        public Object getItem(int i) {
            return getAppInfo(i);
        }

        /**
         * Queries each theme action separately, joins the results and keeps one entry per package,
         * so a pack that declares several actions appears once.
         */
        public AppListAdapter(Context c, boolean sd) {
            context = c;
            showDefault = sd;
            packageManager = context.getPackageManager();

            // Collect all the apps that can display icons

            List<ResolveInfo> adwApps = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List<ResolveInfo> goApps = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> atomApps = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> novaApps = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> nextApps = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> turboApps = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"), PackageManager.GET_META_DATA);


            List<ResolveInfo> allResolvedApps = new ArrayList<>(adwApps);
            allResolvedApps.addAll(goApps);
            allResolvedApps.addAll(atomApps);
            allResolvedApps.addAll(novaApps);
            allResolvedApps.addAll(nextApps);
            allResolvedApps.addAll(turboApps);
            apps = new ArrayList<>();

            // Linear scan against the apps already added; a package whose ApplicationInfo lookup
            // throws is left out.
            for (ResolveInfo ri : allResolvedApps) {
                boolean alreadyInList = false;
                try {
                    for (ApplicationInfo app : apps) {
                        if (app.packageName.equals(ri.activityInfo.packageName)) {
                            alreadyInList = true;
                            break;
                        }
                    }
                    if (!alreadyInList)
                        apps.add(packageManager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_META_DATA));
                } catch (Exception e) {
                    // Nothing happens
                }
            }
        }

        public int getCount() {
            if (showDefault)
                return apps.size() + 1;
            else
                return apps.size();
        }

        /**
         * With showDefault, index 0 gives null and index i gives apps[i - 1]; e.g. index 3 returns
         * the third app.
         */
        public ApplicationInfo getAppInfo(int index) {
            if (showDefault) {
                if (index == 0)
                    return null;
                else
                    return (apps.get(index - 1));
            }
            return (apps.get(index));
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            int arrayPosition = position;

            if (showDefault) {
                // Shifts past the none row, so position 1 draws apps[0].
                arrayPosition = position - 1;

                if (position == 0) {
                    TextView defaultView = (convertView instanceof TextView) ? (TextView) convertView : null;
                    if (defaultView == null) {
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                        defaultView = new TextView(context);
                        defaultView.setGravity(Gravity.CENTER);
                        defaultView.setLayoutParams(lp);

                    }
                    defaultView.setText(R.string.non_selected);
                    return defaultView;
                }
                // A recycled "none" row cannot be reused for an app row
                if (vi instanceof TextView)
                    vi = null;
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            if (vi == null)
                vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView ic = (ImageView) vi.findViewById(R.id.iconImage);
            TextView appName = (TextView) vi.findViewById(R.id.iconText);

            // Icon and label are the app's own, as the package manager reports them, not images
            // from inside the pack.
            ic.setImageDrawable(apps.get(arrayPosition).loadIcon(packageManager));
            appName.setText(apps.get(arrayPosition).loadLabel(packageManager));

            return vi;
        }
    }

    /**
     * Lists the drawable names one icon pack declares and filters them by search text. Row 0 is a
     * fixed current entry, so row n shows filteredNames[n - 1]. The constructor does all the
     * parsing and runs on the pick flow's worker thread.
     */
    private class IconPackAdapter extends BaseAdapter {
        private Context context;
        private ApplicationInfo packInfo;
        private Resources resources = null;
        /**
         * Every declared name that resolves to a drawable in the pack, in file order; only the
         * constructor adds to it.
         */
        private List<String> iconNames = new ArrayList<>();
        /**
         * The subset of iconNames that matches the last filter; it starts as a full copy.
         */
        private List<String> filteredNames;

        @Override
        public Object getItem(int i) {
            return getIconName(i);
        }

        public IconPackAdapter(Context c, ApplicationInfo pi) {
            context = c;
            packInfo = pi;
            XmlPullParser xrp = null;
            InputStream input = null;

            // Looks for the icon list in three places, in order: an XML resource named drawable,
            // the asset drawable.xml, then the asset icons/res/xml/drawable.xml. The first one
            // found is parsed.
            try {
                resources = c.getPackageManager().getResourcesForApplication(packInfo);
                // getIdentifier returns 0 when the pack has no such resource, which sends the
                // search to the assets.
                int resId = resources.getIdentifier("drawable", "xml", packInfo.packageName);
                if (resId > 0) {
                    xrp = resources.getXml(resId);
                } else {
                    try {
                        input = resources.getAssets().open("drawable.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xrp = factory.newPullParser();
                        xrp.setInput(input, "utf-8");
                    } catch (IOException e) {
                        // Second asset location, tried only when opening the first one failed.
                        try {
                            input = resources.getAssets().open("icons/res/xml/drawable.xml");
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            xrp = factory.newPullParser();
                            xrp.setInput(input, "utf-8");
                        } catch (IOException ioe) {
                            // Doesn't exist
                        }
                    }
                }

                // Lists all the icons in the pack
                if (xrp != null) {
                    int eventType = xrp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Only item tags whose single attribute is named drawable count; e.g. an
                        // item with just drawable="ic_phone" yields ic_phone, while an item that
                        // carries a second attribute is skipped.
                        if (eventType == XmlPullParser.START_TAG &&
                                xrp.getName().equals("item") &&
                                xrp.getAttributeCount() == 1 &&
                                xrp.getAttributeName(0).equals("drawable")) {
                            String iconName = xrp.getAttributeValue(0);
                            // Names that don't resolve to a drawable in the pack are dropped, so
                            // every listed name has a drawable id.
                            if (resources.getIdentifier(iconName, "drawable", packInfo.packageName) > 0)
                                iconNames.add(iconName);
                        }
                        eventType = xrp.next();
                    }
                } else {
                    // Built on a worker thread, so the message shows on the UI thread.
                    IconPackLoader.showMessage(c, "Can't load the icon pack data!\r\nPlease report us");
                }
            } catch (final PackageManager.NameNotFoundException | IOException e) {
                // Stop there
            } catch (final XmlPullParserException e) {
                // A parse error keeps whatever names were collected before it.
                IconPackLoader.showMessage(c, "Can't parse the icon pack data!\r\nPlease report us");
            } finally {
                // Passes the stream and parser to IconPackLoader.close on every path, including
                // the failures above.
                IconPackLoader.close(input, xrp);
            }

            // Copied after the finally block, so the list starts with every name collected, even
            // if parsing stopped early.
            filteredNames = new ArrayList<>(iconNames);
        }

        /**
         * Underscores in each name count as spaces and the query is lowercased; e.g. name ic_phone
         * and query "Phone" compare "ic phone" with "phone" and match. An empty query keeps every
         * name.
         */
        public void filter(final String text) {
            List<String> matchingNames = new ArrayList<>();
            for (String name : iconNames) {
                if (name.replace('_', ' ').contains(text.toLowerCase())) {
                    matchingNames.add(name);
                }
            }

            // Replaces the list rather than editing it, then notifies so the ListView rebinds.
            filteredNames = matchingNames;
            notifyDataSetChanged();
        }

        public int getCount() {
            // One extra row for the fixed row 0.
            return filteredNames.size() + 1;
        }

        /**
         * Row 0 returns the "(Current)" text, not a pack name; the other rows shift by one into
         * filteredNames.
         */
        public String getIconName(int position) {
            if (position == 0)
                return "(Current)";
            return filteredNames.get(position - 1);
        }

        /**
         * Returns null when the name has no drawable id in the pack.
         */
        public Drawable loadDrawable(String name) {
            int iconResId = resources.getIdentifier(name, "drawable", packInfo.packageName);
            if (iconResId > 0) {
                return ResourcesCompat.getDrawable(resources, iconResId, null);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            // Row 0 is a plain centered TextView; a recycled TextView is reused for it, and any
            // other recycled view is replaced.
            if (position == 0) {
                TextView defaultView = (convertView instanceof TextView) ? (TextView) convertView : null;
                if (defaultView == null) {
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    defaultView = new TextView(context);
                    defaultView.setGravity(Gravity.CENTER);
                    defaultView.setLayoutParams(lp);
                }
                defaultView.setText(R.string.current_item);
                return defaultView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                if (vi == null)
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                else if (vi instanceof TextView) {
                    // A recycled TextView from row 0 lacks the icon and label views, so a fresh
                    // item layout is inflated.
                    vi = inflater.inflate(R.layout.app_spinneritem, parent, false);
                }
                ImageView ic = (ImageView) vi.findViewById(R.id.iconImage);
                TextView iconName = (TextView) vi.findViewById(R.id.iconText);

                // The label swaps underscores for spaces, the same form filter() matches against.
                iconName.setText((filteredNames.get(position - 1)).replace('_', ' '));
                // The drawable is loaded from the pack's resources each time the row is bound;
                // nothing is cached.
                ic.setImageDrawable(loadDrawable(filteredNames.get(position - 1)));
                return vi;
            }
        }
    }

}

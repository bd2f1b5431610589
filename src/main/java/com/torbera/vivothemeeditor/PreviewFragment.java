/*
 * Lets the user edit a theme's preview images: one cover image plus four horizontal strips for
 * settings, lockscreen, launcher and contact previews. When the view is created, images in the
 * selected theme's "preview" folder are copied to temp files and sorted into four lists by name,
 * and each list backs an ImageAdapter whose last slot is an "add" tile. Tapping a tile or the
 * cover starts a gallery pick and then a uCrop crop, and onActivityResult routes each stage by
 * request code before storing the cropped file. Done hands the cover and the lists to
 * MainActivity.themeData.iconStyle on a worker thread, reporting progress through a
 * PausableHandler and a progress dialog.
 */
package com.torbera.vivothemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class PreviewFragment extends Fragment {
    Context context;
    ProgressDialog progressDialog;
    private File coverFile;
    private List<File> settingsFiles;
    private List<File> lockscreenFiles;
    private List<File> launcherFiles;
    private List<File> contactFiles;
    private ImageView coverImageView;
    private ImageAdapter settingsAdapter;
    private ImageAdapter lockscreenAdapter;
    private ImageAdapter launcherAdapter;
    private ImageAdapter contactsAdapter;
    private ImageAdapter placeholderAdapter;

    /**
     * Stays null until Done is pressed; each press builds a new handler before the worker thread
     * that uses it is started.
     */
    private PausableHandler handler;

    public PreviewFragment() {
        handler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists start empty each time the view is created and are filled again from the theme
        // folder, so edits not yet stored by Done are dropped.
        coverFile = null;
        settingsFiles = new ArrayList<>();
        lockscreenFiles = new ArrayList<>();
        launcherFiles = new ArrayList<>();
        contactFiles = new ArrayList<>();

        LinearLayout fragmentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_preview, container, false);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_preview_images));

        context = getContext();
        coverImageView = (ImageView) fragmentLayout.findViewById(R.id.coverImageView);
        TwoWayView settingsList = (TwoWayView) fragmentLayout.findViewById(R.id.iconsList);
        TwoWayView lockscreenList = (TwoWayView) fragmentLayout.findViewById(R.id.lockscreenList);
        TwoWayView launcherList = (TwoWayView) fragmentLayout.findViewById(R.id.launcherList);
        TwoWayView contactsList = (TwoWayView) fragmentLayout.findViewById(R.id.contactsList);
        Button cancelEditing = (Button) fragmentLayout.findViewById(R.id.cancelButton);
        Button doneEditing = (Button) fragmentLayout.findViewById(R.id.doneButton);

        // The index order here must match listArr and adapterArr, because the same index is packed
        // into request codes and decoded again in onActivityResult.
        final List<File>[] fileList = new List[4];
        fileList[0] = settingsFiles;
        fileList[1] = lockscreenFiles;
        fileList[2] = launcherFiles;
        fileList[3] = contactFiles;
        // Without a preview folder every list stays empty and each strip shows only its add tile.
        if (new File(MainActivity.appSettings.selectedThemeDir, "preview").exists()) {
            File[] previewFiles = new File(MainActivity.appSettings.selectedThemeDir, "preview").listFiles();
            for (File child : previewFiles) {
                // Either name, in any letter case, becomes the cover; if both are present,
                // whichever listFiles returns later replaces the earlier one.
                if(child.getName().equalsIgnoreCase("preview_lockscreen_0.jpg") || child.getName().equalsIgnoreCase("en_US_lockscreen_0.jpg")) {
                    try {
                        // All editing works on temp copies, so removing or replacing an image here
                        // leaves the file in the theme folder untouched.
                        File imageFile = File.createTempFile("preview_cover", "", MainActivity.appSettings.tempDir);
                        FileUtils.copyFile(child, imageFile);
                        coverFile = imageFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // Names without an underscore, or starting with one, are skipped. The
                        // first matching word wins, checked in the order settings, lockscreen,
                        // launcher, contact; for example "preview_lockscreen_1.jpg" goes to
                        // lockscreenFiles, while a name containing both "settings" and "launcher"
                        // goes to settingsFiles.
                        if (child.getName().indexOf("_") > 0) {
                            if (child.getName().contains("settings")) {
                                File imageFile = File.createTempFile("preview_settings", "", MainActivity.appSettings.tempDir);
                                FileUtils.copyFile(child, imageFile);
                                settingsFiles.add(imageFile);
                            } else if (child.getName().contains("lockscreen")) {
                                File imageFile = File.createTempFile("preview_lockscreen", "", MainActivity.appSettings.tempDir);
                                FileUtils.copyFile(child, imageFile);
                                lockscreenFiles.add(imageFile);
                            } else if (child.getName().contains("launcher")) {
                                File imageFile = File.createTempFile("preview_launcher", "", MainActivity.appSettings.tempDir);
                                FileUtils.copyFile(child, imageFile);
                                launcherFiles.add(imageFile);
                            } else if (child.getName().contains("contact")) {
                                File imageFile = File.createTempFile("preview_contact", "", MainActivity.appSettings.tempDir);
                                FileUtils.copyFile(child, imageFile);
                                contactFiles.add(imageFile);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        settingsAdapter = new ImageAdapter(context, settingsFiles);
        lockscreenAdapter = new ImageAdapter(context, lockscreenFiles);
        launcherAdapter = new ImageAdapter(context, launcherFiles);
        contactsAdapter = new ImageAdapter(context, contactFiles);

        final TwoWayView[] listArr = new TwoWayView[4];
        listArr[0] = settingsList;
        listArr[1] = lockscreenList;
        listArr[2] = launcherList;
        listArr[3] = contactsList;

        final ImageAdapter[] adapterArr = new ImageAdapter[5];
        adapterArr[0] = settingsAdapter;
        adapterArr[1] = lockscreenAdapter;
        adapterArr[2] = launcherAdapter;
        adapterArr[3] = contactsAdapter;
        adapterArr[4] = placeholderAdapter;

        // The cover is shown only if its copy can still be read; otherwise the field is cleared so
        // that a tap opens the picker instead of the remove/edit dialog.
        if (coverFile != null && coverFile.exists() && coverFile.canRead()) {
            Glide.with(this).load(coverFile).into(coverImageView);
        } else {
            if (coverFile != null) {
                coverFile = null;
            }
        }
        settingsList.setAdapter(settingsAdapter);
        lockscreenList.setAdapter(lockscreenAdapter);
        launcherList.setAdapter(launcherAdapter);
        contactsList.setAdapter(contactsAdapter);

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no cover, the gallery opens directly. Request code 0 marks a cover pick,
                // and its crop result returns as code 1.
                if (coverFile == null) {
                    Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    imageChooserIntent.setType("image/*");
                    startActivityForResult(imageChooserIntent, 0);
                } else {
                    if (coverFile != null) {
                        new AlertDialog.Builder(context)
                                .setMessage("Do you want to remove or edit the image?")
                                .setCancelable(false)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remove only clears the field and shows the add image again; a
                                // null cover is what Done later stores.
                                coverFile = null;
                                Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(coverImageView);
                            }
                        }).setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                imageChooserIntent.setType("image/*");
                                startActivityForResult(imageChooserIntent, 0);
                            }
                        }).show();
                    }
                }
            }
        });

        // Request code layout: bits 14-15 = stage (2 = pick, 3 = crop), bits 10-13 = list, bits 0-9 = position (1023 = append)
        for (int i = 0; i < listArr.length; i++) {
            final int listIndex = i;
            listArr[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                    // The last tile is the add tile, because getFile returns null for the position
                    // equal to the list size.
                    if (adapterArr[listIndex].getFile(pos) == null) {
                        Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        imageChooserIntent.setType("image/*");
                        // Append request: for the launcher strip (index 2) this is 0x8000 + 1023 +
                        // 2 * 0x400 = 0x8BFF, which decodes as stage 2, list 2, position 1023.
                        startActivityForResult(imageChooserIntent, 0x8000 + 1023 + (listIndex & 0x000f) * 0x400);
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setMessage("Do you want to remove or edit the image?")
                                .setCancelable(false)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pos is the position captured when the tile was clicked. After
                                // removal the adapter is notified so that the strip shrinks and
                                // the add tile moves left.
                                fileList[listIndex].remove(pos);
                                adapterArr[listIndex].notifyDataSetChanged();
                            }
                        }).setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                imageChooserIntent.setType("image/*");
                                // Replace request: for position 3 in the settings strip (index 0)
                                // this gives 0x8003. Only 10 bits hold the position, and 1023
                                // itself is read back as an append.
                                startActivityForResult(imageChooserIntent, 0x8000 + (pos & 0x3FF) + (listIndex & 0x000f) * 0x400);
                            }
                        }).show();
                    }
                }
            });
        }
        cancelEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the editor without writing anything to themeData, so every change made
                // here is discarded.
                getFragmentManager().popBackStack();
            }
        });
        doneEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create the handler
                handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        // what codes sent by the worker: 0 means success, 1 means failure with the
                        // error text in obj, and 2 means a progress update with text in obj.
                        switch (msg.what) {
                            case 0: {
                                progressDialog.dismiss();
                                break;
                            }
                            case 1: {
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                builder.create().show();
                                break;
                            }
                            case 2: {
                                // The obj text is joined directly onto the please_wait string,
                                // with no separator added.
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                            }
                        }
                    }
                };
                // The dialog exists before the thread starts, so messages 0 and 1 always have a
                // dialog to dismiss.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The cover file and the lists are handed over by reference, not
                            // copied, so themeData holds the same objects this fragment edited.
                            MainActivity.themeData.iconStyle.lockscreenFile = coverFile;
                            MainActivity.themeData.iconStyle.settingsFiles = settingsFiles;
                            MainActivity.themeData.iconStyle.lockscreenFiles = lockscreenFiles;
                            MainActivity.themeData.iconStyle.launcherFiles = launcherFiles;
                            MainActivity.themeData.iconStyle.contactFiles = contactFiles;
                            // Leaves the editor only after the data is stored. Any exception
                            // raised in this block is sent as message 1, which closes the progress
                            // dialog and shows the error.
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                });
                thread.start();
            }
        });

        return fragmentLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stage one of a cover edit: the picked image is sent to uCrop with a 9:16 ratio and JPEG
        // output, writing into a new temp file. The crop result comes back with request code 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri gallerySelected = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFF3BB3C2);
            options.setToolbarColor(0xFF3BB3C2);
            options.setStatusBarColor(0xFF47D4E6);
            options.withAspectRatio(9, 16);

            try {
                File imageFile = File.createTempFile("preview_cover", "", MainActivity.appSettings.tempDir);
                if (imageFile != null) {
                    UCrop.of(gallerySelected, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(context, this, 1);
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Uri outUri = UCrop.getOutput(data);
            if (outUri != null) {
                try {
                    // The old cover file is deleted only if it is not the file already stored in
                    // themeData, compared by canonical path, so a saved cover stays on disk. Any
                    // error here is ignored.
                    if (coverFile != null && (MainActivity.themeData.iconStyle.lockscreenFile == null || (!coverFile.getCanonicalPath().equals(MainActivity.themeData.iconStyle.lockscreenFile.getCanonicalPath())))) {
                        coverFile.delete();
                    }
                } catch (Exception e) {
                }
                try {
                    // The crop output file becomes the new cover, and it is what Done later
                    // stores.
                    coverFile = new File(outUri.getPath());
                    Glide.with(this).load(coverFile).into(coverImageView);
                } catch (Exception e) {
                }
            }
        } else if ((requestCode >> 14) == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Uri gallerySelected = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFF3BB3C2);
            options.setToolbarColor(0xFF3BB3C2);
            options.setStatusBarColor(0xFF47D4E6);
            options.withAspectRatio(9, 16);

            try {
                File imageFile = File.createTempFile("preview_image", "", MainActivity.appSettings.tempDir);
                if (imageFile != null) {
                    UCrop.of(gallerySelected, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(context, this, 0xC000 + (requestCode & 0x3FFF));
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if ((requestCode >> 14) == 3 && resultCode == Activity.RESULT_OK && data != null) {
            final List<File>[] fileList = new List[4];
            fileList[0] = settingsFiles;
            fileList[1] = lockscreenFiles;
            fileList[2] = launcherFiles;
            fileList[3] = contactFiles;

            final ImageAdapter[] adapterArr = new ImageAdapter[5];
            adapterArr[0] = settingsAdapter;
            adapterArr[1] = lockscreenAdapter;
            adapterArr[2] = launcherAdapter;
            adapterArr[3] = contactsAdapter;
            adapterArr[4] = placeholderAdapter;

            // Decodes the values packed at pick time. For example, 0xCBFF gives listIndex (0xCBFF
            // >> 10) & 0xF = 2 and pos 0x3FF = 1023, so the crop is appended to launcherFiles.
            int listIndex = (requestCode >> 10) & 0x000f;
            int pos = requestCode & 0x03FF;

            Uri outUri = UCrop.getOutput(data);
            if (outUri != null) {
                try {
                    if (pos == 1023) {
                        fileList[listIndex].add(new File(outUri.getPath()));
                    } else {
                        // Replaces the image at the edited position. If that position is out of
                        // range, set throws, the catch swallows the error, and the list stays as
                        // it was.
                        fileList[listIndex].set(pos, new File(outUri.getPath()));
                    }
                } catch (Exception e) {
                }
                // The adapter reads the same list object, so this notify alone makes the strip
                // show the added or replaced image.
                adapterArr[listIndex].notifyDataSetChanged();
            }
        }
    }


    /**
     * Wraps the given list by reference, so changes made to it elsewhere appear after
     * notifyDataSetChanged. Every position past the last file is shown as the add tile.
     */
    static class ImageAdapter extends BaseAdapter {
        private Context context;
        private List<File> files;

        ImageAdapter(Context context, List<File> filesList) {
            this.context = context;
            this.files = filesList;
        }

        @Override
        public int getCount() {
            // One extra slot holds the add tile, so an empty list still reports a count of 1.
            return files.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getFile(position);
        }

        public File getFile(int position) {
            // A position equal to the size marks the add tile and returns null; positions beyond
            // that are passed to List.get.
            return position == files.size() ? null : files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // if it's not recycled, initialize some attributes
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                // Tiles are 48 by 85 dp, converted to pixels for the current screen density, which
                // is close to the 9:16 crop ratio.
                imageView.setLayoutParams(new TwoWayView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.f, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85.f, context.getResources().getDisplayMetrics())));
            }
            if (position == files.size()) {
                // A load still pending for a recycled view would replace the add image later.
                Glide.clear(imageView);
                imageView.setImageResource(R.drawable.add_image);
            } else {
                try {
                    // Only exceptions thrown while starting the load are caught here, and they
                    // leave the tile blank.
                    Glide.with(context).load(new File(files.get(position).getAbsolutePath())).into(imageView);
                } catch (Exception e) {
                    imageView.setImageBitmap(null);
                }
            }
            return imageView;
        }
    }
}

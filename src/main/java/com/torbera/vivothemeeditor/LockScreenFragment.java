/*
 * Lets the user pick, crop and preview the lock screen image of the theme being edited, then store
 * it. Browse opens the gallery with request code 0. onActivityResult sends the picked image to
 * UCrop with request code 1 and copies the crop result into a temp file that becomes selectedFile.
 * Done writes selectedFile on a worker thread and reports through a PausableHandler that drives a
 * progress dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * Edits themeData.previewFile. A picked image is cropped to a 9:16 JPEG, and private copies are
 * kept in tempDir. The selection reaches themeData only through Done, so Cancel and Remove change
 * nothing stored until Done is pressed.
 */
public class LockScreenFragment extends Fragment {

    Context context;
    ImageView previewImage;
    /**
     * The working selection: a temp copy, the original previewFile when that file is missing, or
     * null after Remove or a failed copy.
     */
    File selectedFile = null;
    /**
     * Assigned in Done before the worker starts, so every message the handler gets finds a dialog
     * to update or dismiss.
     */
    ProgressDialog progressDialog;
    private PausableHandler resultHandler = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_lock_screen, container, false);
        context = getContext();
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_lock_screen));
        previewImage = (ImageView)layout.findViewById(R.id.selectedImageView);
        Button remove = (Button)layout.findViewById(R.id.removeButton);
        Button browse = (Button)layout.findViewById(R.id.browseButton);
        Button cancel = (Button)layout.findViewById(R.id.cancelButton);
        Button done = (Button)layout.findViewById(R.id.doneButton);
        selectedFile = MainActivity.themeData.previewFile;
        // If previewFile is set but the file is gone, selectedFile keeps that path and the
        // ImageView gets no image.
        if (selectedFile != null) {
            if (selectedFile.exists()) {
                try {
                    // Copy locally, avoid any further changes
                    File lock = File.createTempFile("wallpaper", "", MainActivity.appSettings.tempDir);
                    FileUtils.copyFile(selectedFile, lock);
                    selectedFile = lock;
                    Glide.with(context).load(selectedFile).into(previewImage);
                } catch (IOException ex) {
                    selectedFile = null;
                    Glide.with(context).load(R.drawable.no_pic).into(previewImage);
                }
            }
        }
        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                // Request code 0 routes the pick result to the first branch of onActivityResult.
                startActivityForResult(pickIntent, 0);
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No file is deleted here; a later Done stores null as the preview file.
                selectedFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewImage);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is made on each Done press: what 0 closes the dialog, 1 closes it
                // and shows msg.obj in an error dialog, 2 appends msg.obj to the please-wait text.
                resultHandler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0 : // Mean everything is fine.
                                progressDialog.dismiss();
                                break;
                            case 1 : // Mean some error happened
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                                break;
                            case 2 : // Mean to update progressDialog title with msg.obj
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // The last argument true makes the dialog indeterminate, since no percentage is
                // ever reported.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Message 2 comes first, so the dialog text changes from
                            // starting_process to please_wait directly followed by saving_data.
                            resultHandler.sendMessage(resultHandler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The selection is stored before getFragmentManager().popBackStack() is called. Message 0 is sent
                            // only if neither throws.
                            MainActivity.themeData.previewFile = selectedFile;
                            getFragmentManager().popBackStack();
                            resultHandler.sendEmptyMessage(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The stack trace text becomes msg.obj, which case 1 appends after
                            // error_happened and a colon.
                            resultHandler.sendMessage(resultHandler.obtainMessage(1, FileUtils.stackTraceToString(ex)));
                        }
                    }
                }).start();
            }
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the gallery pick started by Browse, 1 is the UCrop screen started
        // below.
        if (requestCode == 0) { // Browse result
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // UCrop writes a JPEG in a fixed 9:16 frame; the colour values only style its
                    // screen.
                    UCrop.Options options = new UCrop.Options();
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setActiveWidgetColor(0xFF3BB3C2);
                    options.setToolbarColor(0xFF3BB3C2);
                    options.setStatusBarColor(0xFF47D4E6);
                    options.withAspectRatio(9.0f, 16.0f);
                    try {
                        // The crop destination is an empty temp file in tempDir named with the
                        // lockscreen prefix, a generated number and no extension.
                        File cropFile = File.createTempFile("lockscreen", "", MainActivity.appSettings.tempDir);
                        if (cropFile != null) {
                            Uri destUri = Uri.fromFile(cropFile);
                            UCrop.of(uri, destUri)
                                    .withOptions(options)
                                    .start(context, this, 1);
                        }
                    } catch (Exception ex) {
                        // Any failure here, such as createTempFile failing, ends with a toast and
                        // keeps the current selection.
                        Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == 1) { // Crop Image result
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        try {
                            // The previous selection is deleted unless it is the very file stored
                            // in themeData, compared by canonical path. Example: if previewFile
                            // was missing in onCreateView, selectedFile still equals it and
                            // survives; a temp copy from an earlier crop is deleted.
                            if (selectedFile != null && !(MainActivity.themeData.previewFile != null && (selectedFile.getCanonicalPath().equals(MainActivity.themeData.previewFile.getCanonicalPath())))) {
                                selectedFile.delete();
                            }
                        } catch (Exception ex) {

                        }

                        // The crop output is copied once more into a fresh temp file. If the copy
                        // fails, the previous preview stays and a bad-format toast is shown.
                        try {
                            // Copy locally, avoid any further changes
                            File lock = File.createTempFile("lockscreen", "", MainActivity.appSettings.tempDir);
                            // getPath() needs a file URI, which holds because destUri was built
                            // with Uri.fromFile.
                            FileUtils.copyFile(new File(resultUri.getPath()), lock);
                            selectedFile = lock;
                            Glide.with(context).load(Uri.fromFile(selectedFile)).into(previewImage);
                        } catch (Exception ex) {
                            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
}

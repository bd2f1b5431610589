/*
 * Lets the user choose, crop and save the notification panel background image. On creation it
 * copies the theme's current image into a temp file and shows it, so later replacing or deleting
 * that file does not touch the theme's original. Browse opens the gallery with request code 0.
 * onActivityResult then sends the picked image to UCrop with request code 1 and keeps a copy of
 * the crop in backgroundFile. Remove clears the selection. Done stores backgroundFile into
 * MainActivity.themeData.imageFile on a worker thread and reports progress through a
 * PausableHandler using message codes 2 (status text), 1 (error) and 0 (finished).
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class NotificationBackgroundFragment extends Fragment
{
	ProgressDialog progressDialog;
	File backgroundFile = null;
	ZipResourceFile expansionFile = null;
	ImageView imageView;
	Context context;
	private PausableHandler handler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notifications_panel_background));
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_notification_background, container, false);
		context = getContext();
		imageView = (ImageView)rootView.findViewById(R.id.selectedImageView);
		Button removeButton = (Button)rootView.findViewById(R.id.removeButton);
		Button browseButton = (Button)rootView.findViewById(R.id.browseButton);
		Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
		try {
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		backgroundFile = MainActivity.themeData.imageFile;

		if (backgroundFile !=null &&backgroundFile.exists())
		{
			try{
				// The copy lives in the app temp dir, so the delete in the crop step, which spares
				// only the theme's own file, acts on this copy rather than the original.
				File file = File.createTempFile("notificationBG", "", MainActivity.appSettings.tempDir);
				FileUtils.copyFile(backgroundFile, file);
				backgroundFile = file;
				Glide.with(context).load(backgroundFile).into(imageView);
			}
			catch (IOException e)
			{
				// If the copy fails, the selection is cleared and the placeholder is shown, so
				// pressing Done would store null as the theme image.
				backgroundFile = null;
				Glide.with(context).load(R.drawable.no_pic).into(imageView);
			}
		}

		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 0);
			}
		});
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing only the reference means Done saves null as the theme image; the old
				// temp file is not deleted here.
				backgroundFile = null;
				Glide.with(context).load(R.drawable.no_pic).into(imageView);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new handler is built on every Done click and replaces the field before the
				// worker thread starts, so that thread always posts to this click's handler.
				handler = new PausableHandler() {
					@Override
					protected void processMessage(Message msg) {
						switch (msg.what) {
							case 2:
								progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
								break;
							case 1:
								progressDialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
										.setCancelable(false)
										.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
											}
										});
								builder.create().show();
								break;
							case 0:
								progressDialog.dismiss();
								break;
						}
					}
				};
				// The dialog is assigned before the worker starts, because message codes 2, 1 and
				// 0 all use progressDialog when they are processed.
				progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
				Thread processThread = new Thread(new Runnable() {
					public void run() {
						try {
							handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
							// The two files are compared by object identity, not path, and the
							// assignment also stores null when the user removed the image.
							if (backgroundFile != MainActivity.themeData.imageFile) {
								MainActivity.themeData.imageFile = backgroundFile;
							}
							getFragmentManager().popBackStack();
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
						}
					}
				});
				processThread.start();
			}
		});
		return rootView;
	}
	// Request code 0: image picked from the gallery, 1: image cropped by UCrop
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// After a gallery pick, the chosen URI is cropped by UCrop into a new temp file, and the
		// crop result comes back here with request code 1.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			if(data != null)
			{
				Uri sourceUri = data.getData();
				UCrop.Options options = new UCrop.Options();
				options.setCompressionFormat(Bitmap.CompressFormat.PNG);
				options.setActiveWidgetColor(0xFFFF6C00);
				options.setToolbarColor(0xFFFF6C00);
				options.setStatusBarColor(0xFFF65024);
				// Forces a portrait 9:16 crop, and the output is PNG as set above.
				options.withAspectRatio(9,16);

				try {
					File tmpFile = File.createTempFile("notificationBG", "", MainActivity.appSettings.tempDir);
					if(tmpFile!=null)
					{
						UCrop.of(sourceUri, Uri.fromFile(tmpFile)).withOptions(options).start(context,this,1);
					}
				} catch (Exception e) {
					// Any failure while creating the temp file or launching UCrop is reported to
					// the user as a bad image format.
					Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			if(data != null)
			{
				final Uri resultUri = UCrop.getOutput(data);
				if(resultUri!=null)
				{
					try
					{
						// Drops the previous selection before replacing it, unless it is the
						// theme's saved image. Canonical paths make two different File objects for
						// the same file compare equal. Errors here are swallowed so that a failed
						// delete does not block the new image.
						if(backgroundFile!=null&&(MainActivity.themeData.imageFile==null||!backgroundFile.getCanonicalPath().equals(MainActivity.themeData.imageFile.getCanonicalPath())))
						{
							backgroundFile.delete();
						}
					} catch (Exception e ){}
					try
					{
						File tmpFile = File.createTempFile("notificationBG", "", MainActivity.appSettings.tempDir);
						// The crop output is copied again into its own temp file, and that copy,
						// not UCrop's output, becomes the selection that Done will save.
						FileUtils.copyFile(new File(resultUri.getPath()),tmpFile);
						backgroundFile = tmpFile;
						Glide.with(context).load(backgroundFile).into(imageView);
					} catch (Exception e ){
						Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}

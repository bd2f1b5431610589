/*
 * Lets the user pick, crop, preview or remove a wallpaper image and saves the choice in
 * MainActivity.themeData.backgroundFile. The fragment works on a private copy: an existing
 * background is copied into appSettings.tempDir. Browse opens the gallery with request 0.
 * onActivityResult passes the picked image to uCrop with request 1, then copies the crop into a
 * new temp file that becomes wallpaperFile. Remove sets wallpaperFile to null, and Cancel leaves
 * themeData unchanged. Done stores wallpaperFile from a background thread, which reports progress
 * or errors to a PausableHandler.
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

public class WallpaperFragment extends Fragment
{
	ImageView previewView;
	/**
	 * The working choice: null means no wallpaper, otherwise a temp copy or the original file.
	 */
	File wallpaperFile = null;
	Context context;
	ProgressDialog progressDialog;
	private PausableHandler handler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_wallpaper, container, false);
		context = getContext();
		((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_wallpaper));

		previewView = (ImageView) layout.findViewById(R.id.selectedImageView);
		final Button removeButton = (Button)layout.findViewById(R.id.removeButton);
		final Button browseButton = (Button)layout.findViewById(R.id.browseButton);
		final Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);
		final Button doneButton = (Button)layout.findViewById(R.id.doneButton);


		// When backgroundFile is set but missing on disk, it is kept as it is and no preview is
		// loaded.
		wallpaperFile = MainActivity.themeData.backgroundFile;
		if(wallpaperFile!=null && wallpaperFile.exists())
		{
			try
			{
				// Copying first means the preview, and any later deletion in onActivityResult, act
				// on the copy instead of the saved file.
				File copy = File.createTempFile("wallpaper", "", MainActivity.appSettings.tempDir);
				FileUtils.copyFile(wallpaperFile, copy);
				wallpaperFile = copy;
				Glide.with(context).load(wallpaperFile).into(previewView);
			}
			catch (IOException e)
			{
				// If the copy fails, the fragment starts with no wallpaper, so Done would clear
				// the background unless a new image is picked.
				wallpaperFile = null;
				Glide.with(context).load(R.drawable.no_pic).into(previewView);
			}
		}

		browseButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					photoPickerIntent.setType("image/*");
					// Request code 0 selects the first branch of onActivityResult.
					startActivityForResult(photoPickerIntent, 0);
				}
			}
		);

		removeButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Only clears the working value; themeData is changed only by Done.
					wallpaperFile = null;
					Glide.with(context).load(R.drawable.no_pic).into(previewView);
				}
			}
		);

		cancelButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Leaves themeData untouched; any temp copies made here remain in tempDir.
					getFragmentManager().popBackStack();
				}
			}
		);

		doneButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Message codes: 0 dismisses the progress dialog. 1 dismisses it and shows an
					// alert with msg.obj as the error text. 2 appends msg.obj to the please-wait
					// text.
					handler = new PausableHandler()
					{
						@Override
						protected void processMessage(Message msg)
						{
							AlertDialog.Builder builder;

							// Process incoming messages here
							switch (msg.what)
							{
							case 0:
								progressDialog.dismiss();
								break;
							case 1:
								progressDialog.dismiss();
								builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(context.getString(R.string.error_happened)+" : "+msg.obj)
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
									}
								});
								builder.create().show();
								break;
							case 2:
								progressDialog.setMessage(context.getString(R.string.please_wait)+msg.obj);
								break;
							}
						}
					};



					// Indeterminate and created before the thread starts, so the handler's dismiss
					// calls find progressDialog set.
					progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
							context.getString(R.string.starting_process), true);

					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
								// Stored before the fragment is popped. Success sends 0, and any
								// exception sends 1 with the stack trace as text.
								MainActivity.themeData.backgroundFile = wallpaperFile;
								getFragmentManager().popBackStack();
								handler.sendEmptyMessage(0);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
							}
						}
					}).start();

				}
			}
		);

		return layout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// The picked image is cropped to JPEG at 9:16 into a new temp file.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK && imageReturnedIntent!=null)
		{
			Uri selectedImage = imageReturnedIntent.getData();
			UCrop.Options options = new UCrop.Options();
			options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
			options.setActiveWidgetColor(0xFF3BB3C2);
			options.setToolbarColor(0xFF3BB3C2);
			options.setStatusBarColor(0xFF47D4E6);
			options.withAspectRatio(9, 16);
			
			try
			{
				// If the target file cannot be created, the exception shows the bad-format toast
				// and no crop starts.
				File tmpFile = File.createTempFile("wallpaper", "", MainActivity.appSettings.tempDir);
				if(tmpFile!=null)
				{
					// Request code 1 routes the cropped result back to the second branch below.
					UCrop.of(selectedImage, Uri.fromFile(tmpFile)).withOptions(options).start(context, this, 1);
				}
			}
			catch(Exception e)
			{
				Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
			}

		}
		else if(requestCode == 1 && resultCode == Activity.RESULT_OK && imageReturnedIntent!=null)
		{				
			final Uri resultUri = UCrop.getOutput(imageReturnedIntent);
			if(resultUri != null)
			{
				try
				{
					// The previous working file is deleted unless it is the saved background,
					// compared by canonical path. Errors are ignored, so a failed delete does not
					// stop the new image from loading.
					if( wallpaperFile!=null && ( MainActivity.themeData.backgroundFile==null || !wallpaperFile.getCanonicalPath().equals(MainActivity.themeData.backgroundFile.getCanonicalPath()) ) )
					{
						wallpaperFile.delete();
					}
				}catch(Exception e)
				{
					// ignore
				}

				try
				{	
					// The crop output is copied into another temp file, so wallpaperFile stays
					// inside tempDir. If the copy fails, the preview is left unchanged and a
					// bad-format toast is shown.
					File copy = File.createTempFile("wallpaper", "", MainActivity.appSettings.tempDir);
					// The crop output URI was built with Uri.fromFile, so getPath gives the
					// cropped file on disk.
					FileUtils.copyFile(new File(resultUri.getPath()), copy);
					wallpaperFile = copy;
					Glide.with(context).load(Uri.fromFile(wallpaperFile)).into(previewView);
				}
				catch(Exception e)
				{
					Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
				}
			}
		}

	}
}

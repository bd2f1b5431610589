/*
 * Shows the export screen where the user confirms a theme name and output folder, then builds and
 * installs the theme on a background thread. Choices are written straight into the shared
 * MainActivity.appSettings fields (selectedName, outputDir, defaultDir) rather than kept in the
 * fragment. Finish checks the name and folder, then starts a thread that calls
 * ThemeBuilder.buildTheme with the expansion zip and installHandler. The handler turns message
 * codes 0 (done), 1 (error text in obj) and 2 (progress text in obj) into dialog updates on the UI
 * thread. Accepting the success dialog returns home and starts a clearing thread that reports
 * through clearHandler with the same codes.
 */
package com.torbera.vivothemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;

import java.io.File;
import java.io.IOException;

public class ExportThemeFragment extends Fragment
{
	/**
	 * processProgress covers the build thread and clearProgress the clearing thread; each is
	 * dismissed by its own handler on code 0 or 1.
	 */
	ProgressDialog processProgress, clearProgress;
	ZipResourceFile expansionFile = null;
	Context context;
	EditText pathEditText;
	android.support.v4.app.FragmentActivity activity;
	/**
	 * Both handlers are created inside click callbacks on the UI thread, so their processMessage
	 * runs there even though the worker threads send the messages.
	 */
	private PausableHandler installHandler = null, clearHandler = null;

	@Override public View onCreateView ( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.export_theme));

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_output, container, false);

		this.context = getContext();
		this.activity = getActivity();

		try
		{
			// If this throws, expansionFile stays null and that null is still handed to
			// buildTheme on export.
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		// If this yields null, the fallbacks below move outputDir on to externalStorageDir.
		MainActivity.appSettings.defaultDir = AppDataStore.getObject("appData.defultDir", "", File.class);

		CheckBox chkDescription = (CheckBox) rootView.findViewById(R.id.chkEditDescription);
		CheckBox chkEditFileName = (CheckBox) rootView.findViewById(R.id.chkEditFileName);

		final EditText nameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
		final CheckBox defaultPathCheckBox = (CheckBox) rootView.findViewById(R.id.defaultPathCheckBox);
		pathEditText = (EditText) rootView.findViewById(R.id.pathEditText);
		final Button pathButton = (Button) rootView.findViewById(R.id.pathButton);
		Button buttonBack = (Button) rootView.findViewById(R.id.backButton);
		Button buttonFinish = (Button) rootView.findViewById(R.id.finishButton);

		// Fallback order for the output folder is the previous choice, then defaultDir, then
		// external storage; getAbsolutePath just below needs a non-null result.
		if ( MainActivity.appSettings.outputDir == null)
			MainActivity.appSettings.outputDir = MainActivity.appSettings.defaultDir;

		if ( MainActivity.appSettings.outputDir == null)
			MainActivity.appSettings.outputDir = MainActivity.externalStorageDir;

		// The name restarts from the theme description's label on every view creation, replacing
		// any name typed on an earlier visit.
		MainActivity.appSettings.selectedName = MainActivity.themeDescription.getLabel();
		nameEditText.setText(MainActivity.appSettings.selectedName);

		pathEditText.setText(MainActivity.appSettings.outputDir.getAbsolutePath());

		chkDescription.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking marks themeData dirty; unchecking clears the flag, even if something
				// else had set it.
				MainActivity.themeData.dirty = isChecked;
			}
		});
		chkEditFileName.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// This box gates name and path editing; the path field and picker also need the
				// default-path box unchecked.
				nameEditText.setEnabled(isChecked);
				defaultPathCheckBox.setEnabled(isChecked);
				pathEditText.setEnabled(isChecked && !defaultPathCheckBox.isChecked());
				pathButton.setEnabled(isChecked && !defaultPathCheckBox.isChecked());
			}
		});
		defaultPathCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pathEditText.setEnabled(!isChecked);
				pathButton.setEnabled(!isChecked);

				// Unchecking with an empty path field falls back to defaultDir, otherwise the
				// typed text becomes the folder. Later edits to the path field do not change
				// outputDir; only this listener and the picker result set it.
				if(isChecked)
					MainActivity.appSettings.outputDir = MainActivity.appSettings.defaultDir;

				else
					MainActivity.appSettings.outputDir = pathEditText.getText().toString().isEmpty() ?
						MainActivity.appSettings.defaultDir : new File(pathEditText.getText().toString());
			}
		});
		nameEditText.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override public void afterTextChanged(Editable editable)
			{
				// Keeps selectedName in step with every edit, so Finish checks the current text.
				MainActivity.appSettings.selectedName = editable.toString();
			}
		});
		pathButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				Intent intent = new Intent(activity, FilePickers.folderFilePickerActivity.class);

				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
				intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);

				// Pick a directory
				intent.putExtra("nononsense.intent.MODE", AbstractFilePickerFragment.MODE_DIR);

				// The picker always opens at the external storage root, not at the current
				// outputDir.
				intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

				// Request code 0 is what onActivityResult matches.
				startActivityForResult(intent, 0);
			}
		});
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				getFragmentManager().popBackStack();
			}
		});
		buttonFinish.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Only an empty name is rejected; a name of spaces passes.
				if ( MainActivity.appSettings.selectedName.equals("") )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.not_valid_theme_name).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick ( final DialogInterface dialog , final int id )
						{
						}
					});
					builder.create().show();
				}
				else if ( MainActivity.appSettings.outputDir == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(context.getResources().getString(R.string.not_valid_output_directory)).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick ( final DialogInterface dialog , final int id )
						{
						}
					});
					builder.create().show();
				}
				else
				{
					((MainActivity) getActivity()).setupSecondaryInterstitialAd();

					// Each Finish press replaces installHandler; onPause and onResume act on
					// whichever one is current.
					installHandler = new PausableHandler()
					{
						@Override
						protected void processMessage ( Message msg )
						{
							switch ( msg.what )
							{
								// Code 0 is sent by the worker only after buildTheme returns
								// normally.
								case 0:
									processProgress.dismiss();

									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage(R.string.theme_installed).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										public void onClick ( final DialogInterface dialog , final int id )
										{
											dialog.dismiss();
											((MainActivity) activity).returnToHome();

											clearHandler = new PausableHandler()
											{
												@Override
												protected void processMessage ( Message msg )
												{
													switch ( msg.what )
													{
														case 0:
															clearProgress.dismiss();
															((MainActivity) activity).returnToHome();
															break;
														case 1:
															clearProgress.dismiss();
															AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
															builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
															{
																public void onClick ( final DialogInterface dialog , final int id )
																{
																}
															});
															builder.create().show();
															break;
														case 2:
															clearProgress.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
															break;
														default:
															break;
													}
												}
											};

											// Shown before the clearing thread starts, so
											// clearHandler always finds clearProgress set when it
											// dismisses or updates it.
											clearProgress = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);

											// Clearing runs off the UI thread; on success the
											// handler dismisses the dialog and returns home.
											new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														ThemeBuilder.init();

														ThemeBuilder.init();

														clearHandler.sendEmptyMessage(0);
													}
													catch ( Exception e )
													{
														e.printStackTrace();
														clearHandler.sendMessage(installHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
													}
												}
											}).start();
										}
									});
									builder.create().show();
									break;
								case 1:
									processProgress.dismiss();
									AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
									errorBuilder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										public void onClick ( final DialogInterface dialog , final int id )
										{
										}
									});
									errorBuilder.create().show();
									break;
								// The obj text is appended right after the please-wait string with
								// no separator.
								case 2:
									processProgress.setMessage(getResources().getString(R.string.please_wait) + msg.obj);
									break;
								default:
									break;
							}
						}
					};

					// Shown before the worker starts, so no message code finds processProgress
					// null.
					processProgress = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.starting_process), true);

					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ThemeBuilder builder = new ThemeBuilder();

								// buildTheme receives installHandler, through which code 2
								// progress messages can be posted while it runs.
								builder.buildTheme(context, ExportThemeFragment.this.expansionFile, installHandler);

								// Any exception from buildTheme skips this and is reported as code
								// 1, with the stack trace text as obj.
								installHandler.sendEmptyMessage(0);
							}
							catch ( Exception e )
							{
								e.printStackTrace();
								installHandler.sendMessage(installHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
							}
						}
					}).start();
				}
			}
		});

		// Setting the text again after the watcher is attached makes afterTextChanged write the
		// same value back into selectedName.
		nameEditText.setText(MainActivity.appSettings.selectedName);

		try
		{
			// This is a reference comparison: it is true only when outputDir is the very File
			// object held in defaultDir, as set by the fallback or the default-path listener; a
			// separate File with the same path counts as custom. setChecked runs that listener
			// only when the state actually changes.
			if (MainActivity.appSettings.outputDir == MainActivity.appSettings.defaultDir)
			{
				defaultPathCheckBox.setChecked(true);
			}
			else
			{
				defaultPathCheckBox.setChecked(false);
				pathEditText.setText(MainActivity.appSettings.outputDir.getAbsolutePath());
			}
		}
		catch (Exception ex)
		{
			defaultPathCheckBox.setChecked(true);
		}

		// Applies the edit-file-name rule once for the initial states, because the default-path
		// listener run by setChecked ignores chkEditFileName.
		pathEditText.setEnabled(chkEditFileName.isChecked() && !defaultPathCheckBox.isChecked());
		pathButton.setEnabled(chkEditFileName.isChecked() && !defaultPathCheckBox.isChecked());

		return rootView;
	}

	@Override public void onPause ()
	{
		// installHandler buffers its messages here until onResume resumes it; clearHandler is never
		// paused.
		if ( installHandler != null )
			installHandler.pause();

		super.onPause();
	}

	@Override public void onResume ()
	{
		super.onResume();

		if ( installHandler != null )
			installHandler.resume();
	}

	@Override
	public void onActivityResult ( int requestCode , int resultCode , Intent data )
	{
		// Request code 0 matches the folder picker started from pathButton; cancelled picks leave
		// the path as it was.
		if ( requestCode == 0 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// pathButton is only enabled while the default-path box is unchecked, so the
				// picked folder agrees with that state.
				Uri fileUri = Uri.fromFile(com.nononsenseapps.filepicker.Utils.getFileForUri(data.getData()));
				pathEditText.setText(fileUri.getPath());
				MainActivity.appSettings.outputDir = new File(fileUri.getPath());
			}
		}
	}
}

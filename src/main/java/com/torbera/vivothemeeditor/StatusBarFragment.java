/*
 * Shows three spinners for choosing battery, signal and Wi-Fi icon sets from the app's APK
 * expansion zip, and stores each choice as a spinner position. onCreateView opens the zip and
 * lists the entries under status_bar/battery, status_bar/signal and status_bar/wifi. It hands each
 * list to a StatusBarIconAdapter along with five icon file names. Each adapter draws its rows only
 * when asked and reads the images through the shared iconRepository field, so that field must be
 * set before any spinner draws. Done writes the three positions into MainActivity.themeData red,
 * green and blue and pops the back stack; Cancel only pops.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StatusBarFragment extends Fragment
{
	Context context;
	/**
	 * The adapters and item lists are rebuilt each time onCreateView runs, so they always match
	 * the zip opened in that call.
	 */
	StatusBarIconAdapter batteryAdapter = null;
	StatusBarIconAdapter signalAdapter = null;
	StatusBarIconAdapter wifiAdapter = null;
	/**
	 * These hold the directory listings from the expansion zip, or empty lists when the zip could
	 * not be opened.
	 */
	List<ZipResourceFile.ZipEntryRO> batteryItems;
	List<ZipResourceFile.ZipEntryRO> signalItems;
	List<ZipResourceFile.ZipEntryRO> wifiItems;

	/**
	 * It stays null when opening throws on first creation. The item lists are then empty, so
	 * getView never reaches the code that reads images.
	 */
	ZipResourceFile iconRepository = null;

	/**
	 * Lists two fixed text rows at positions 0 and 1, then one row per entry. An entry row shows
	 * icons read from iconRepository, each at the entry's mFileName plus one name from iconFiles.
	 */
	class StatusBarIconAdapter extends BaseAdapter
	{
		private Context context;
		private List<ZipResourceFile.ZipEntryRO> entries;
		private String category;
		private String iconType;
		/**
		 * Must hold either exactly one name, drawn in the middle image, or at least five, drawn
		 * left to right. getView reads indices 0 to 4 in the second case.
		 */
		private String[] iconFiles;

		StatusBarIconAdapter(Context context,String category,String iconType,List<ZipResourceFile.ZipEntryRO> entries,String[] iconFiles)
		{
			super();
			this.context = context;
			this.category = category;
			this.iconType = iconType;
			this.iconFiles = iconFiles;
			this.entries = entries;
		}

		@Override
		public int getCount()
		{
			// The two fixed rows come before the entries, so an empty list still gives a count of
			// 2 and position p shows entry p-2.
			return this.entries.size()+2;
		}

		@Override
		public Object getItem(int position)
		{
			return getEntry(position);
		}

		public ZipResourceFile.ZipEntryRO getEntry(int position)
		{
			// Fixed rows have no entry. For example, position 5 maps to entries index 3.
			if(position<2)
				return null;

			return this.entries.get(position-2);
		}

		@Override
		public long getItemId(int position)
		{
			// All rows share id 0, so positions, not ids, identify a choice.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup)
		{
			if(position==0 || position==1)
			{
				// return textview for first 2 items, a recycled one given this row's label
				if(view instanceof TextView)
				{
					((TextView)view).setText(position==0 ? R.string.current_item : R.string.stock);
					return view;
				}

				// Fixed rows are 50dp tall, converted to pixels with the screen density; for
				// example, 50dp becomes 100px at density 2.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
				TextView txt=new TextView(context);
				txt.setGravity(Gravity.CENTER);
				txt.setLayoutParams(params);
				if(position==0)
				{
					txt.setText(R.string.current_item);
				}
				else
				{
					txt.setText(R.string.stock);
				}

				return txt;
			}

			LayoutInflater inflater = LayoutInflater.from(context);
			// A recycled TextView from a fixed row has no image views, so it is replaced by a
			// fresh inflation rather than reused.
			if (view == null) 
			{
				view = inflater.inflate(R.layout.sbar_icons_spinneritem, viewgroup, false);
			}
			else
			{
				if(view instanceof TextView)
				{
					view = inflater.inflate(R.layout.sbar_icons_spinneritem, viewgroup, false);
				}
			}

			ImageView icon0 = ((ImageView)view.findViewById(R.id.imageView1));
			ImageView icon1 = ((ImageView)view.findViewById(R.id.imageView2));
			ImageView icon2 = ((ImageView)view.findViewById(R.id.imageView3));
			ImageView icon3 = ((ImageView)view.findViewById(R.id.imageView4));
			ImageView icon4 = ((ImageView)view.findViewById(R.id.imageView5));

			// With a single name, only the centre view icon2 is set; the other four image views
			// are not touched.
			if(iconFiles.length==1)
			{
				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[0]))
				{
					// The path is mFileName and the file name joined directly, with no separator added.
					icon2.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					// Any exception while opening or decoding clears this slot, so a recycled row
					// does not keep an image from another entry.
					icon2.setImageDrawable(null);
				}

			}
			else
			{
				// Each of the five names is read in its own try block, so one missing file blanks
				// only its own slot.
				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[0]))
				{
					icon0.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					icon0.setImageDrawable(null);
				}

				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[1]))
				{
					icon1.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					icon1.setImageDrawable(null);
				}

				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[2]))
				{
					icon2.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					icon2.setImageDrawable(null);
				}

				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[3]))
				{
					icon3.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					icon3.setImageDrawable(null);
				}

				try (InputStream in = iconRepository.getInputStream(this.entries.get(position-2).mFileName+iconFiles[4]))
				{
					icon4.setImageDrawable(Drawable.createFromStream(in, null));
				}
				catch(Exception e)
				{
					icon4.setImageDrawable(null);
				}
			}
			return view;
		}

	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_status_bar));

		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_status_bar, container, false);

		final Spinner batterySpinner = (Spinner)layout.findViewById(R.id.batterySpinner);
		final Spinner signalSpinner = (Spinner)layout.findViewById(R.id.signalSpinner);
		final Spinner wifiSpinner = (Spinner)layout.findViewById(R.id.wifiSpinner);
		final Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);
		final Button doneButton = (Button)layout.findViewById(R.id.doneButton);

		context = this.getContext();

		try
		{
			// An IOException is only printed, which leaves iconRepository as it was: null on first
			// creation.
			iconRepository = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
		} catch (IOException e)
		{
			e.printStackTrace();
		}


		// Without the expansion file the lists are empty, so only the two fixed rows show.
		batteryItems = iconRepository == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : iconRepository.getEntriesAt("status_bar/battery");
		signalItems = iconRepository == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : iconRepository.getEntriesAt("status_bar/signal");
		wifiItems = iconRepository == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : iconRepository.getEntriesAt("status_bar/wifi");

		// Spinners
		batteryAdapter = new StatusBarIconAdapter(context, "status_bar", "battery", batteryItems, new String[]{ "vivo_battery_20_03_white.png", "vivo_battery_20_10_white.png", "vivo_battery_20_19_white.png", "vivo_battery_charge_20_14_white.png", "vivo_battery_charge_20_19_white.png" });
		signalAdapter = new StatusBarIconAdapter(context, "status_bar", "signal", signalItems, new String[]{ "vivo_signal_0_white.png", "vivo_signal_1_white.png", "vivo_signal_2_white.png", "vivo_signal_3_white.png", "vivo_signal_4_white.png" });
		wifiAdapter = new StatusBarIconAdapter(context, "status_bar", "wifi", wifiItems, new String[]{ "vivo_wifi_signal_0_white.png", "vivo_wifi_signal_1_white.png", "vivo_wifi_signal_2_white.png", "vivo_wifi_signal_3_white.png", "vivo_wifi_signal_4_white.png" });
		// The spinners display through the adapters, which read images only when rows are drawn;
		// this is why iconRepository must already be assigned.
		batterySpinner.setAdapter(batteryAdapter);
		signalSpinner.setAdapter(signalAdapter);
		wifiSpinner.setAdapter(wifiAdapter);

		// Buttons
		cancelButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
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
					// Positions include the two fixed rows: 0 is the current item, 1 is stock, and
					// 2 onward is the entry at position minus two.
					MainActivity.themeData.red= batterySpinner.getSelectedItemPosition();
					MainActivity.themeData.green= signalSpinner.getSelectedItemPosition();
					MainActivity.themeData.blue= wifiSpinner.getSelectedItemPosition();
					getFragmentManager().popBackStack();
				}
			}
		);
		// Restored after the adapters are set, so the stored numbers index the new lists. If the
		// zip's entries changed, the same number can select a different set.
		batterySpinner.setSelection(MainActivity.themeData.red);
		signalSpinner.setSelection(MainActivity.themeData.green);
		wifiSpinner.setSelection(MainActivity.themeData.blue);
		return layout;
	}
}

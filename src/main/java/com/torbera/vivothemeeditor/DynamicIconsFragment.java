/*
 * Lets the user pick a calendar, weather and clock icon set from the APK expansion zip, each in
 * its own spinner. onCreateView opens the zip, lists the entries under three folders and wraps
 * each list in an IconAdapter together with the image names to preview. It then restores the saved
 * selections from MainActivity.themeData. Done writes the three selected positions into
 * themeData's width, height and paddingLeft and pops the back stack; Cancel only pops. The inner
 * adapter reads its previews through this fragment's expansionFile field, so that field must be
 * set before the spinners draw.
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

public class DynamicIconsFragment extends Fragment {

    /**
     * Adapter positions from 2 upward map to these entries, offset by 2.
     */
    List<ZipResourceFile.ZipEntryRO> calendarFiles, weatherFiles, clockFiles;
    IconAdapter calendarAdapter, weatherAdapter, clockAdapter;

    Context context;
    /**
     * Stays null if opening the zip fails, and the lists below then stay empty.
     */
    ZipResourceFile expansionFile = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_dynamic_icons, container, false);

        final Spinner calendarSpinner = (Spinner) layout.findViewById(R.id.calendarSpinner);
        final Spinner weatherSpinner = (Spinner) layout.findViewById(R.id.weatherSpinner);
        final Spinner clockSpinner = (Spinner) layout.findViewById(R.id.clockSpinner);
        Button cancel = (Button) layout.findViewById(R.id.cancelButton);
        Button done = (Button) layout.findViewById(R.id.doneButton);

        context = getContext();

        try {
            // An IOException is printed and otherwise ignored.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without the expansion file the lists are empty, so only the two fixed rows show.
        calendarFiles = expansionFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("dynamic_icons/calendar");
        clockFiles = expansionFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("dynamic_icons/clock");
        weatherFiles = expansionFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("dynamic_icons/weather");

        // Calendar rows preview five images across the row. Weather and clock rows preview one
        // image in the middle slot.
        calendarAdapter = new IconAdapter(context, "dynamic_icons", "calendar",
                calendarFiles, new String[]{"1.png", "8.png", "16.png", "25.png", "30.png"});
        weatherAdapter = new IconAdapter(context, "dynamic_icons", "weather",
                weatherFiles, new String[]{"dynamic_weather_bg.png"});
        clockAdapter = new IconAdapter(context, "dynamic_icons", "clock",
                clockFiles, new String[]{"clock_dial.png"});

        calendarSpinner.setAdapter(calendarAdapter);
        weatherSpinner.setAdapter(weatherAdapter);
        clockSpinner.setAdapter(clockAdapter);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicIconsFragment.this.getFragmentManager().popBackStack();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions are stored rather than entry names, so a saved value only selects the
                // same set while the folder listing keeps its order. Position 0 is the current
                // item and 1 is stock.
                MainActivity.themeData.width = calendarSpinner.getSelectedItemPosition();
                MainActivity.themeData.height = weatherSpinner.getSelectedItemPosition();
                MainActivity.themeData.paddingLeft = clockSpinner.getSelectedItemPosition();
                DynamicIconsFragment.this.getFragmentManager().popBackStack();
            }
        });

        // Restores the earlier choice after the adapters are attached, so the stored positions
        // index into the full lists.
        calendarSpinner.setSelection(MainActivity.themeData.width);
        weatherSpinner.setSelection(MainActivity.themeData.height);
        clockSpinner.setSelection(MainActivity.themeData.paddingLeft);

        return layout;
    }

    /**
     * Lists two fixed text rows followed by one preview row per zip entry.
     */
    class IconAdapter extends BaseAdapter {
        private Context context;
        private String folder, name;
        private String fileNames[];
        private List<ZipResourceFile.ZipEntryRO> entries;

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        IconAdapter(Context context, String folder, String name, List<ZipResourceFile.ZipEntryRO> entries, String[] fileNames) {
            this.context = context;
            this.folder = folder;
            this.name = name;
            this.fileNames = fileNames;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            // The 2 accounts for the fixed rows, so an empty folder still yields a count of 2.
            return entries.size() + 2;
        }

        public ZipResourceFile.ZipEntryRO getEntry(int position) {
            // Returns null for the fixed rows. For example, position 3 returns entries.get(1).
            return position < 2 ? null : entries.get(position - 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fixed rows are plain TextViews 50dp high. A recycled TextView is given this row's
            // label.
            if (position == 0 || position == 1) {
                if (convertView instanceof TextView) {
                    ((TextView) convertView).setText(position == 0 ? R.string.current_item : R.string.stock);
                    return convertView;
                } else {
                    // The 50dp height is converted to pixels with the display density, so a
                    // density of 2.0 gives 100 px.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                    context.getResources().getDisplayMetrics()));

                    TextView tv = new TextView(context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(params);

                    if (position == 0) {
                        tv.setText(R.string.current_item);
                    } else {
                        tv.setText(R.string.stock);
                    }
                    return tv;
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);

                if (convertView == null) {
                    // not recycled: inflate a new item view
                    convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
                } else if (convertView instanceof TextView) {
                    // A recycled fixed row is a bare TextView with no image views, so a fresh item
                    // layout is inflated instead.
                    convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
                }
                ImageView iv1 = (ImageView) convertView.findViewById(R.id.imageView1);
                ImageView iv2 = (ImageView) convertView.findViewById(R.id.imageView2);
                ImageView iv3 = (ImageView) convertView.findViewById(R.id.imageView3);
                ImageView iv4 = (ImageView) convertView.findViewById(R.id.imageView4);
                ImageView iv5 = (ImageView) convertView.findViewById(R.id.imageView5);

                if (fileNames.length == 1) {
                    // The image name is appended directly to the entry's mFileName. Any failure to
                    // open or decode clears the slot, so a missing image leaves a blank slot
                    // instead of breaking the row.
                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[0])) {
                        iv3.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv3.setImageDrawable(null);
                    }
                } else {
                    // With more than one name, the first five names fill iv1 to iv5 in order. This
                    // matches the five calendar names given above.
                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[0])) {
                        iv1.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv1.setImageDrawable(null);
                    }

                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[1])) {
                        iv2.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv2.setImageDrawable(null);
                    }

                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[2])) {
                        iv3.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv3.setImageDrawable(null);
                    }

                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[3])) {
                        iv4.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv4.setImageDrawable(null);
                    }

                    try (InputStream in = expansionFile.getInputStream(entries.get(position - 2).mFileName + fileNames[4])) {
                        iv5.setImageDrawable(Drawable.createFromStream(in, null));
                    } catch (Exception e) {
                        iv5.setImageDrawable(null);
                    }
                }

                return convertView;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Selection is read and restored by position only.
            return 0;
        }
    }

}

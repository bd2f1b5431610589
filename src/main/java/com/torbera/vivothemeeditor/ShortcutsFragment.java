/*
 * Shows the shortcut icons of the theme in a grid, lets the user edit each one in a dialog, and
 * writes the edited set back to MainActivity.themeData.themeDefaults. onCreateView opens the
 * expansion zip and builds a working array of ThemeItems from the defaults. It then wires every
 * button, the grid adapter and the per-item dialog to that one array. Custom icons are entries in
 * the expansion zip, tinted with a shortcut's accent or text color when drawn. Done passes the
 * array to themeDefaults on a background thread and reports progress and errors through a
 * PausableHandler to a ProgressDialog.
 */
package com.torbera.vivothemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;

import java.io.IOException;
import java.util.List;

public class ShortcutsFragment extends Fragment {
    /**
     * Created by the Done click; after that only the handler's processMessage dismisses it or
     * changes its message.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onCreateView and not replaced when opening fails; the grid loads custom icons from it
     * and the spinner rows load their images from it.
     */
    ZipResourceFile expansionFile;
    /**
     * Replaced on every Done click; the worker thread posts its status codes to it.
     */
    private PausableHandler handler;
    /**
     * Taken from getContext() in onCreateView and used later by every listener, dialog and adapter
     * built here.
     */
    Context context;

    public ShortcutsFragment() {
        this.expansionFile = null;
        this.handler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getContext();
        try {
            // The zip versions come from ExpansionFileInfo. On IOException the trace is printed
            // and the screen still opens, but only the "(Current)" and "(Stock)" icons can be
            // drawn.
            this.expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this.context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_shortcuts_panel_icons));
        // The working array has the same length as the defaults array, and each slot holds a new
        // ThemeItem built from the matching default. All edits go to these objects, and the
        // defaults array is replaced only when Done's thread calls setShortcuts.
        final ThemeItem[] shortcuts = new ThemeItem[MainActivity.themeData.themeDefaults.getShortcuts().length];
        for (int i = 0; i < MainActivity.themeData.themeDefaults.getShortcuts().length; i++) {
            shortcuts[i] = new ThemeItem(MainActivity.themeData.themeDefaults.getShortcuts()[i]);
        }
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_notification_shortcuts, container, false);
        final Button onColorButton = (Button) view.findViewById(R.id.onColorButton);
        Button offColorButton = (Button) view.findViewById(R.id.offColorButton);
        GridView gridView = (GridView) view.findViewById(R.id.shortcutsGridView);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        Button doneButton = (Button) view.findViewById(R.id.doneButton);
        // getView draws from this working array, while getCount reads the length of the defaults
        // array; the two lengths match because the working array was sized from it.
        final ShortcutGridAdapter gridAdapter = new ShortcutGridAdapter(this.context, shortcuts);
        gridView.setAdapter(gridAdapter);
        onColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.b.b(ShortcutsFragment.this.context, -16347444, new com.b.b.a_2() {
                    @Override
                    public void a(int color) {
                        // Every int handed to the callback becomes the accent color of all working
                        // items. The grid is then refreshed because its custom icons are tinted
                        // with that color.
                        for (ThemeItem shortcut : shortcuts) {
                            shortcut.setAccentColor(color);
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });
        offColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.b.b(ShortcutsFragment.this.context, -4408132, new com.b.b.a_2() {
                    @Override
                    public void a(int color) {
                        // Only the text color changes here, and the grid is not refreshed because
                        // its cells use only the accent color; the text color appears in the edit
                        // dialog's second image.
                        for (ThemeItem shortcut : shortcuts) {
                            shortcut.setTextColor(color);
                        }
                    }
                }).show();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog edits a new ThemeItem built from the clicked slot, so its changes
                // reach shortcuts[position] only when the dialog's Done button stores it; Cancel
                // leaves the slot as it was.
                final ThemeItem item = new ThemeItem(shortcuts[position]);
                LinearLayout dialogView = (LinearLayout) LayoutInflater.from(ShortcutsFragment.this.context).inflate(R.layout.fragment_shortcut_edit, null);
                final Spinner iconSpinner = (Spinner) dialogView.findViewById(R.id.iconSpinner);
                final View onColorView = dialogView.findViewById(R.id.onColorView);
                final Button onColorButton = (Button) dialogView.findViewById(R.id.onColorButton);
                final View offColorView = dialogView.findViewById(R.id.offColorView);
                final Button offColorButton = (Button) dialogView.findViewById(R.id.offColorButton);
                final IconSpinnerAdapter spinnerAdapter = new IconSpinnerAdapter(item);
                iconSpinner.setAdapter(spinnerAdapter);
                // Selects the row whose label equals the item's stored label, using the index
                // mapping of indexOfLabel.
                iconSpinner.setSelection(spinnerAdapter.indexOfLabel(item.getLabel()));
                onColorView.setBackgroundColor(item.getAccentColor());
                offColorView.setBackgroundColor(item.getTextColor());
                iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Selecting a row stores that row's label. For rows 0 and 1 this is the
                        // fixed "(Current)" or "(Stock)" that the grid and the build compare with.
                        item.setLabel(spinnerAdapter.getLabel(pos));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                onColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each int passed back becomes the item's accent color and repaints its
                        // preview. It also refreshes the spinner, whose image rows read the item's
                        // colors at draw time.
                        new com.b.b(ShortcutsFragment.this.context, item.getAccentColor(), new com.b.b.a_2() {
                            @Override
                            public void a(int color) {
                                item.setAccentColor(color);
                                onColorView.setBackgroundColor(color);
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
                offColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as the accent handler, but for the text color used by the second
                        // image of each spinner row.
                        new com.b.b(ShortcutsFragment.this.context, item.getTextColor(), new com.b.b.a_2() {
                            @Override
                            public void a(int color) {
                                item.setTextColor(color);
                                offColorView.setBackgroundColor(color);
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShortcutsFragment.this.context);
                dialogBuilder.setTitle(R.string.edit_shortcut_icon);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Replacing the slot with the edited item makes the grid draw the icon of
                        // the newly chosen label on refresh.
                        shortcuts[position] = item;
                        gridAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.show();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; the working array is dropped and the defaults keep their
                // old items.
                ShortcutsFragment.this.getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 0 means saved and dismisses the progress dialog; 1 means failure,
                // and it dismisses the dialog and shows msg.obj, the stack trace text, in an
                // alert; 2 adds msg.obj to the please-wait text.
                ShortcutsFragment.this.handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0: {
                                ShortcutsFragment.this.progressDialog.dismiss();
                                break;
                            }
                            case 1: {
                                ShortcutsFragment.this.progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ShortcutsFragment.this.context);
                                // Because setCancelable(false) blocks the back key, OK is the only
                                // way out; its empty listener lets the AlertDialog close itself as
                                // its buttons do by default.
                                builder.setMessage(ShortcutsFragment.this.context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(ShortcutsFragment.this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                builder.create().show();
                                break;
                            }
                            case 2: {
                                ShortcutsFragment.this.progressDialog.setMessage(ShortcutsFragment.this.context.getString(R.string.please_wait) + msg.obj);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                };
                // The dialog is assigned before the thread starts, so it exists by the time the
                // worker posts its first message.
                ShortcutsFragment.this.progressDialog = ProgressDialog.show(ShortcutsFragment.this.context, ShortcutsFragment.this.context.getString(R.string.loading), ShortcutsFragment.this.context.getString(R.string.starting_process), true);
                // The save runs off the UI thread. Any exception becomes a code 1 message that
                // carries the trace from FileUtils.stackTraceToString.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ShortcutsFragment.this.handler.sendMessage(ShortcutsFragment.this.handler.obtainMessage(2, ShortcutsFragment.this.context.getString(R.string.saving_data)));
                            // The defaults now refer to this working array itself, so later reads
                            // of getShortcuts return the edited ThemeItems.
                            MainActivity.themeData.themeDefaults.setShortcuts(shortcuts);
                            ShortcutsFragment.this.handler.sendEmptyMessage(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ShortcutsFragment.this.handler.sendMessage(ShortcutsFragment.this.handler.obtainMessage(1, FileUtils.stackTraceToString(ex)));
                        }
                    }
                }).start();
                // Returns to the previous screen right after the thread starts; the progress and
                // error dialogs still appear through the handler.
                ShortcutsFragment.this.getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * Lists the icon choices for one shortcut. Rows 0 and 1 are fixed text rows, and row n from 2
     * on is items[n - 2], an entry name under "toggle/" plus the item's path. Each entry row shows
     * two images tinted with the item's accent and text colors, read at draw time.
     */
    private class IconSpinnerAdapter extends BaseAdapter {
        private Context context;
        /**
         * The item's path, used as the folder suffix after "toggle/" when entries are listed.
         */
        private String shortcutName;
        private ThemeItem shortcut;
        /**
         * Entry names in the order getEntriesAt returns them; an empty array when listing fails.
         */
        private String[] items;

        @Override
        public Object getItem(int position) {
            return getLabel(position);
        }

        IconSpinnerAdapter(ThemeItem item) {
            this.context = ShortcutsFragment.this.getContext();
            this.shortcut = item;
            this.shortcutName = item.getPath();
            ZipResourceFile expansionFile = null;
            try {
                // This adapter opens its own zip handle to list entries, but getView reads images
                // through the fragment's expansionFile.
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this.context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If iconList is null, as it is when the expansion file can't be opened, size() throws
            // below. The catch then leaves items empty, so only the two fixed rows remain.
            List<ZipResourceFile.ZipEntryRO> iconList = expansionFile == null ? null : expansionFile.getEntriesAt("toggle/" + this.shortcutName);
            try {
                this.items = new String[iconList.size()];
                for (int i = 0; i < iconList.size(); i++) {
                    this.items[i] = iconList.get(i).mFileName;
                }
            } catch (Exception e) {
                this.items = new String[]{};
            }
        }

        @Override
        public int getCount() {
            // Two fixed rows plus one per entry, so three entries give five rows.
            return this.items.length + 2;
        }

        public String getLabel(int position) {
            if (position == 0) {
                return "(Current)";
            }
            if (position == 1) {
                return "(Stock)";
            }
            // Rows from 2 on are shifted by two, so position 4 returns items[2].
            return items[position - 2];
        }

        /**
         * The reverse of getLabel: a label equal to items[1] gives 3, and a label matching no row
         * gives -1. A null label throws in equals.
         */
        int indexOfLabel(String label) {
            if (label.equals("(Current)")) {
                return 0;
            }
            if (label.equals("(Stock)")) {
                return 1;
            }
            for (int i = 0; i < items.length; i++) {
                if (label.equals(this.items[i])) {
                    return i + 2;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            LayoutInflater inflater;
            // The fixed rows are plain TextViews, and a recycled view is reused for them only if
            // it is a TextView.
            if (position == 0 || position == 1) {
                if (!(convertView instanceof TextView)) {
                    convertView = null;
                }
                if (convertView == null) {
                    // A full-width row 50dp tall.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.context.getResources().getDisplayMetrics()));
                    tv = new TextView(this.context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(lp);
                } else {
                    tv = (TextView) convertView;
                }
                if (position == 0) {
                    // The shown text comes from string resources, while getLabel and the grid
                    // compare the literal "(Current)" and "(Stock)".
                    tv.setText(R.string.current_item);
                } else {
                    tv.setText(R.string.stock);
                }
                return tv;
            }
            // Entry rows inflate shortcut2_spinneritem when there is no view to recycle or the
            // recycled view is a fixed-row TextView.
            inflater = LayoutInflater.from(this.context);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.shortcut2_spinneritem, parent, false);
            } else if (convertView instanceof TextView) {
                convertView = inflater.inflate(R.layout.shortcut2_spinneritem, parent, false);
            }
            ImageView on = (ImageView) convertView.findViewById(R.id.imageView1);
            ImageView off = (ImageView) convertView.findViewById(R.id.imageView2);
            // The entries are listed again on every call and indexed with position - 2, the same
            // offset getLabel uses.
            List<ZipResourceFile.ZipEntryRO> icons = ShortcutsFragment.this.expansionFile.getEntriesAt("toggle/" + this.shortcutName);
            try {
                // The filter's add color is the item's accent color and is applied to the first
                // image.
                LightingColorFilter colorFilter = new LightingColorFilter(-16777216, this.shortcut.getAccentColor());
                String iconName = icons.get(position - 2).mFileName;
                Drawable onDrawable = Drawable.createFromStream(FileUtils.openStream(ShortcutsFragment.this.expansionFile, iconName), null);
                onDrawable.setColorFilter(colorFilter);
                Glide.with(this.context).load("").placeholder(onDrawable).diskCacheStrategy(DiskCacheStrategy.RESULT).into(on);
            } catch (Exception e) {
                // On any failure, such as a missing entry or an unreadable stream, the image is
                // cleared so a recycled row shows no stale icon.
                on.setImageDrawable(null);
            }
            try {
                // Same steps as the first image, but the add color is the item's text color and
                // the result goes into the second image.
                LightingColorFilter colorFilter = new LightingColorFilter(-16777216, this.shortcut.getTextColor());
                String iconName = icons.get(position - 2).mFileName;
                Drawable offDrawable = Drawable.createFromStream(FileUtils.openStream(ShortcutsFragment.this.expansionFile, iconName), null);
                offDrawable.setColorFilter(colorFilter);
                Glide.with(this.context).load("").placeholder(offDrawable).diskCacheStrategy(DiskCacheStrategy.RESULT).into(off);
            } catch (Exception e) {
                off.setImageDrawable(null);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Draws one 100dp square cell per shortcut, showing the item's path as text with an icon above
     * it chosen by the item's label.
     */
    class ShortcutGridAdapter extends BaseAdapter {
        private Context context;
        /**
         * The working array is kept by reference, so a slot replaced by the edit dialog appears
         * after notifyDataSetChanged.
         */
        private Object[] shortcuts;

        ShortcutGridAdapter(Context context, Object[] shortcuts) {
            this.context = context;
            this.shortcuts = shortcuts;
        }

        @Override
        public int getCount() {
            return MainActivity.themeData.themeDefaults.getShortcuts().length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the default item at i, not the one in the working array that getView draws.
            return MainActivity.themeData.themeDefaults.getShortcuts()[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            Resources r = this.context.getResources();
            if (convertView == null) {
                textView = new TextView(this.context);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                // Padding is 4dp and cells are 100dp squares.
                int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, r.getDisplayMetrics());
                textView.setPadding(dp4, dp4, dp4, dp4);
                textView.setMaxLines(1);
                textView.setTextSize(11.0f);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setBackgroundResource(R.drawable.border);
                textView.setCompoundDrawablePadding(dp4);
                int dimensions = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, r.getDisplayMetrics());
                textView.setLayoutParams(new AbsListView.LayoutParams(dimensions, dimensions));
            } else {
                // This adapter only ever creates TextViews, so a recycled view can be cast back
                // safely.
                textView = (TextView) convertView;
            }
            ThemeItem shortcut = (ThemeItem) this.shortcuts[position];
            textView.setText(shortcut.getPath());
            try {
                // Icons are scaled to 75dp squares inside the 100dp cells; at a density of 2.0
                // that is 150px.
                int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.0f, r.getDisplayMetrics());
                // "(Current)" and "(Stock)" use drawables bundled with the app; any other label is
                // an entry name loaded from the expansion zip.
                if (shortcut.getLabel().equals("(Current)")) {
                    // If the resource is not a BitmapDrawable the cast throws, and the catch below
                    // clears the icon.
                    Bitmap currentBitmap = ((BitmapDrawable) android.support.v4.content.res.ResourcesCompat.getDrawable(r, R.drawable.current, null)).getBitmap();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, widthHeight, widthHeight, true);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), scaledBitmap), null, null);
                } else if (shortcut.getLabel().equals("(Stock)")) {
                    Bitmap stockBitmap = ((BitmapDrawable) android.support.v4.content.res.ResourcesCompat.getDrawable(r, R.drawable.stock, null)).getBitmap();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(stockBitmap, widthHeight, widthHeight, true);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), scaledBitmap), null, null);
                } else {
                    Bitmap customBitmap = FileUtils.loadBitmap(ShortcutsFragment.this.expansionFile, shortcut.getLabel());
                    // The custom icon is recolored with the accent color, which is why changing
                    // the accent refreshes the grid.
                    Bitmap resultedBitmap = ThemeDefaults.tintDarkPixels(customBitmap, shortcut.getAccentColor());
                    // Custom icons are scaled with filtering off, unlike the bundled ones.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultedBitmap, widthHeight, widthHeight, false);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), scaledBitmap), null, null);
                }
            } catch (Exception e) {
                // the icon is optional; the label is shown without it or a recycled cell's icon
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return textView;
        }
    }
}

/*
 * Lets the user assign a replacement icon to each launcher activity on the device, writing the
 * choice straight into MainActivity.themeData.iconEntries. The activity list comes from
 * ActivityListAdapter. Tapping a row opens a source chooser with three actions: a dialog of
 * drawables from the icon pack chosen in the spinner (AppListAdapter finds the packs,
 * PackIconAdapter reads one), a gallery pick followed by a square UCrop crop, or a reset of the
 * row. selectedIconPosition carries the tapped row from that chooser to the pack dialog or to
 * onActivityResult, and is set back to -1 after a pack pick or a cropped image is handled. A deep
 * snapshot taken when the view is created lets Cancel restore the entries, while Done keeps the
 * edits already made.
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
import android.graphics.Bitmap;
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

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPickerFragment extends Fragment {
    /**
     * Set in onCreateView from getContext() and used by the dialogs, adapters and toasts created
     * afterwards.
     */
    Context context;
    /**
     * Replaced each time a pack is picked in the spinner; the search box in the pack dialog
     * filters whichever adapter is current.
     */
    PackIconAdapter packIconAdapter;
    AppListAdapter appAdapter;
    ActivityListAdapter activityAdapter;
    /**
     * Created anew on each pack selection; the delayed runnable reads this field when it runs and
     * sends the finished dialog builder to it.
     */
    Handler handler;

    /**
     * Row in activityAdapter's current filtered list that the next chosen icon applies to, or -1
     * when no row is pending. It must survive from the chooser dialog until the pack dialog click,
     * or through the gallery and crop activities until onActivityResult.
     */
    int selectedIconPosition = -1;
    /**
     * Stays null until the first pack chosen in the spinner has finished loading; the chooser
     * refuses the icon-pack option while it is null.
     */
    AlertDialog iconPickerDialog = null;
    /**
     * Request code of the gallery pick, which onActivityResult tells apart from the crop's code 1.
     * No assignment to it appears here, so it holds Java's default of 0.
     */
    private static int pickImageRequestCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is attached by the caller.
        // The host activity must be a MainActivity because of the cast that sets the toolbar
        // title.
        final LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_icons_custom, container, false);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_icons_manually));

        final Spinner iconPackSpinner = (Spinner) rootLayout.findViewById(R.id.iconPackSpinner);
        final EditText searchEditText = (EditText) rootLayout.findViewById(R.id.searchEditText);
        final ImageView clearSearchButton = (ImageView) rootLayout.findViewById(R.id.clearSearchButton);
        final ListView appListView = (ListView) rootLayout.findViewById(R.id.appsListView);
        Button cancelButton = (Button) rootLayout.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootLayout.findViewById(R.id.doneButton);

        context = getContext();
        // The app adapter has a leading none row at position 0, so pack positions start at 1. The
        // activity adapter has no such row, so its positions index the filtered activities
        // directly.
        appAdapter = new AppListAdapter(context, true);
        activityAdapter = new ActivityListAdapter(context, false);

        // Each entry is deep-copied before any edit so Cancel can restore the list. A plain entry,
        // which holds only an app's per-activity children, is copied by name, and its children are
        // deep-copied through a component entry that shares them.
        final List<IconPackLoader.IconEntry> savedIconEntries = new ArrayList<>();
        for (IconPackLoader.IconEntry entry : MainActivity.themeData.iconEntries) {
            // A copy that throws is dropped silently, so the snapshot then lacks that entry.
            try {
                if (entry instanceof IconPackLoader.ComponentIconEntry)
                    savedIconEntries.add(new IconPackLoader.ComponentIconEntry((IconPackLoader.ComponentIconEntry) entry));
                else if (entry instanceof IconPackLoader.FileIconEntry)
                    savedIconEntries.add(new IconPackLoader.FileIconEntry((IconPackLoader.FileIconEntry) entry));
                else {
                    IconPackLoader.IconEntry savedEntry = entry.copy();
                    savedEntry.children = new IconPackLoader.ComponentIconEntry(entry.createComponent(null, null)).children;
                    savedIconEntries.add(savedEntry);
                }
            } catch (Exception ignored) {
            }
        }

        iconPackSpinner.setAdapter(appAdapter);
        // An empty query matches every label, so this fills the filtered lists with all launcher
        // activities before the list view first reads them.
        activityAdapter.filterActivities("");
        appListView.setAdapter(activityAdapter);

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit re-filters the activity list with a case-insensitive substring match
                // on the stored labels.
                activityAdapter.filterActivities(editable.toString());
            }
        });

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A fresh chooser is built per tap. setItems closes the dialog whenever an item is
                // picked, and index 3 (Cancel) matches no case below, so it only closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.from_where_icon).setCancelable(true)
                        .setItems(new CharSequence[]{
                                getString(R.string.icon_pack),
                                getString(R.string.gallery),
                                getString(R.string.current_item),
                                getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichItem) {
                                switch (whichItem) {
                                    case 0: // from icon pack
                                        // Spinner position 0 is the none row, so a real pack must
                                        // be selected and its dialog finished building;
                                        // selectedIconPosition is only set when the dialog is
                                        // actually shown.
                                        if (iconPackSpinner.getSelectedItemPosition() > 0 && iconPickerDialog != null) {
                                            selectedIconPosition = position;
                                            iconPickerDialog.show();
                                        } else {
                                            Toast.makeText(context, R.string.toast_select_icons_pack, Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case 1: // from gallery
                                        selectedIconPosition = position;

                                        // The picked image comes back to this fragment's
                                        // onActivityResult under pickImageRequestCode, where it is
                                        // handed to UCrop.
                                        Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        pickImageIntent.setType("image/*");
                                        startActivityForResult(pickImageIntent, pickImageRequestCode);
                                        break;
                                    case 2: // current item
                                        selectedIconPosition = position;

                                        if (selectedIconPosition == -1) { // app not selected
                                            return;
                                        }

                                        // Resolved against the list as currently filtered, so the
                                        // position refers to the row that was tapped only while
                                        // the search text is unchanged.
                                        ResolveInfo resolveInfo = activityAdapter.getResolveInfo(selectedIconPosition);
                                        if (resolveInfo == null) {
                                            return;
                                        }

                                        // Finds the first entry named after the activity's package
                                        // and removes that package's child for this activity, if
                                        // any, which drops a per-activity icon. The loop breaks
                                        // right after remove, so the for-each iterator is never
                                        // advanced past the change and no
                                        // ConcurrentModificationException arises. entryIdx stays
                                        // -1 when the package has no entry.
                                        int entryIdx = -1;
                                        for (int i = 0; i < MainActivity.themeData.iconEntries.size(); i++) {
                                            if (MainActivity.themeData.iconEntries.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                                entryIdx = i;
                                                for (IconPackLoader.IconEntry entry : MainActivity.themeData.iconEntries.get(entryIdx).children) {
                                                    if (entry.name.equals(resolveInfo.activityInfo.name)) {
                                                        MainActivity.themeData.iconEntries.get(entryIdx).children.remove(entry);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }

                                        // An activity whose icon attribute is 0 has no icon of its
                                        // own and shows the application icon, so its icon lives on
                                        // the package entry itself rather than in a child keyed by
                                        // activity name. A reset replaces that package entry with
                                        // its copy(). When no package entry exists, there is
                                        // nothing to reset.
                                        if (resolveInfo.activityInfo.icon == 0 && entryIdx != -1) {
                                            MainActivity.themeData.iconEntries.set(entryIdx
                                                    , MainActivity.themeData.iconEntries.get(entryIdx).copy());
                                        }

                                        // Goes through the overridden notifyDataSetChanged, which
                                        // re-applies the current search query before redrawing, so
                                        // rows reload their icons through
                                        // IconPackLoader.getActivityIcon without losing the
                                        // filter.
                                        activityAdapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        });
                builder.create().show();
            }
        });

        iconPackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {
                // Position 0 is the none row; selecting it leaves iconPickerDialog and
                // packIconAdapter as they were.
                if (position > 0) {
                    // Indeterminate progress dialog, closed by handleMessage below once the dialog
                    // builder arrives.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "Loading",
                            "Please wait...\r\nProcessing the icon pack", true);

                    // Created on the UI thread inside this listener, so handleMessage runs there
                    // too; it turns the builder carried in msg.obj into iconPickerDialog and then
                    // closes the progress dialog.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            super.handleMessage(inputMessage);
                            iconPickerDialog = ((AlertDialog.Builder) inputMessage.obj).create();
                            progressDialog.dismiss();
                        }
                    };

                    // A second Handler on the same UI thread runs the build one second later,
                    // after the progress dialog has had a chance to appear. The pack's XML is
                    // parsed inside PackIconAdapter's constructor within this runnable, on that
                    // thread.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    // position is the spinner position captured at selection time
                                    // and is above 0, so getAppInfo returns that pack and never
                                    // the null none row.
                                    packIconAdapter = new PackIconAdapter(context, appAdapter.getAppInfo(position));
                                    AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(context);

                                    LinearLayout pickerLayout = (LinearLayout) LayoutInflater
                                            .from(context)
                                            .inflate(R.layout.fragment_pack_icon_picker, null);

                                    final EditText searchEditText = (EditText) pickerLayout.findViewById(R.id.searchEditText);
                                    final ImageView iconClearSearchButton = (ImageView) pickerLayout.findViewById(R.id.clearSearchButton);
                                    final ListView iconsListView = (ListView) pickerLayout.findViewById(R.id.iconsListView);

                                    searchEditText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        }

                                        @Override
                                        public void afterTextChanged(final Editable editable) {
                                            // Filtering replaces only the name list inside the
                                            // current packIconAdapter; row 0 stays the (Current)
                                            // row.
                                            packIconAdapter.filterIcons(editable.toString());
                                        }
                                    });

                                    iconClearSearchButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            searchEditText.setText("");
                                        }
                                    });

                                    iconsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // This listener's position is the row in the icon list
                                            // and shadows the spinner position. The pack stored in
                                            // the entry is read from the spinner again at click
                                            // time; if the spinner has gone back to none, appInfo
                                            // is null and no entry changes.
                                            ApplicationInfo appInfo = appAdapter.getAppInfo(iconPackSpinner.getSelectedItemPosition());

                                            // only when an app was selected
                                            if (selectedIconPosition != -1) {
                                                ResolveInfo resolveInfo = activityAdapter.getResolveInfo(selectedIconPosition);
                                                if (resolveInfo != null && appInfo != null) {
                                                    // Same lookup as the current-item branch: the old
                                                    // child for this activity is removed first, so a new
                                                    // choice replaces it instead of adding a second
                                                    // child.
                                                    int entryIdx = -1;
                                                    for (int i = 0; i < MainActivity.themeData.iconEntries.size(); i++) {
                                                        if (MainActivity.themeData.iconEntries.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                                            entryIdx = i;
                                                            for (IconPackLoader.IconEntry entry : MainActivity.themeData.iconEntries.get(entryIdx).children) {
                                                                if (entry.name.equals(resolveInfo.activityInfo.name)) {
                                                                    MainActivity.themeData.iconEntries.get(entryIdx).children.remove(entry);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }

                                                    // Row 0 of the icon list is (Current); any other row
                                                    // k maps to filteredIconNames.get(k - 1), for
                                                    // example row 3 gives index 2.
                                                    String iconName = packIconAdapter.getIconName(position);
                                                    if (!iconName.equals("(Current)")) {
                                                        // A package without an entry gets a fresh IconEntry
                                                        // appended at the end, and entryIdx points at it.
                                                        if (entryIdx == -1) {
                                                            MainActivity.themeData.iconEntries.add(new IconPackLoader.IconEntry(resolveInfo.activityInfo.packageName));
                                                            entryIdx = MainActivity.themeData.iconEntries.size() - 1;
                                                        }
                                                        // An activity with icon 0 takes its icon from the
                                                        // package entry, which is replaced by
                                                        // createComponent's result carrying the icon name
                                                        // and the pack's package; any other activity gets a
                                                        // child ComponentIconEntry keyed by its class name.
                                                        if (resolveInfo.activityInfo.icon == 0)
                                                            MainActivity.themeData.iconEntries.set(entryIdx
                                                                    , MainActivity.themeData.iconEntries.get(entryIdx).createComponent(iconName, appInfo.packageName));
                                                        else {
                                                            MainActivity.themeData.iconEntries.get(entryIdx).children.add(new IconPackLoader.ComponentIconEntry(resolveInfo.activityInfo.name, iconName, appInfo.packageName));
                                                        }
                                                    } else if (resolveInfo.activityInfo.icon == 0 && entryIdx != -1) {
                                                        // With no package entry there is nothing to reset.
                                                        MainActivity.themeData.iconEntries.set(entryIdx
                                                                , MainActivity.themeData.iconEntries.get(entryIdx).copy());
                                                    }

                                                    activityAdapter.notifyDataSetChanged();
                                                }
                                            }
                                            // Reset even when nothing was applied, so the next
                                            // chooser tap starts with no pending row. The dialog
                                            // is dismissed here because a click inside its custom
                                            // list view does not close an AlertDialog by itself.
                                            selectedIconPosition = -1;
                                            if (iconPickerDialog != null)
                                                iconPickerDialog.dismiss();
                                        }
                                    });
                                    iconsListView.setAdapter(packIconAdapter);

                                    pickerBuilder.setTitle(R.string.select_icon_for_app);
                                    pickerBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelling the pack dialog drops the pending row
                                            // without changing any entry.
                                            selectedIconPosition = -1;
                                            dialog.dismiss();
                                        }
                                    });
                                    pickerBuilder.setView(pickerLayout);

                                    // obtainMessage(0, pickerBuilder) carries the builder as
                                    // msg.obj; the dialog itself is created in handleMessage.
                                    handler.sendMessage(handler.obtainMessage(0, pickerBuilder));
                                }
                            }, 1000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in the snapshot list as a whole, restoring the entries as they were copied
                // when the view was created.
                MainActivity.themeData.iconEntries = savedIconEntries;
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits were written into themeData as they were made, so Done only leaves the
                // screen.
                getFragmentManager().popBackStack();
            }
        });

        return rootLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // First stage: the gallery returns a content Uri, which is passed to UCrop for a 1:1 crop
        // saved as PNG into a new temp file under MainActivity.appSettings.tempDir.
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && null != intent) {
            Uri selectedImage = intent.getData();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFF3BB3C2);
            options.setToolbarColor(0xFF3BB3C2);
            options.setStatusBarColor(0xFF47D4E6);

            // Any exception while creating the temp file or starting UCrop is reported with the
            // bad image format toast and nothing else changes.
            try {
                // crop request code is 1
                UCrop.of(selectedImage, Uri.fromFile(File.createTempFile("icon", "", MainActivity.appSettings.tempDir)))
                        .withOptions(options)
                        .withAspectRatio(1, 1)
                        .start(context, this, 1);
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        }

        // Second stage: UCrop returns under request code 1. Its output Uri was built with
        // Uri.fromFile, so getPath gives the cropped file's location on disk.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != intent) {
            final Uri resultUri = UCrop.getOutput(intent);
            if (resultUri != null) {
                try {
                    if (selectedIconPosition != -1) {
                        ResolveInfo resolveInfo = activityAdapter.getResolveInfo(selectedIconPosition);
                        if (resolveInfo != null) {
                            // Same lookup and child removal as the other two paths, followed by
                            // appending a package entry when none exists.
                            int entryIdx = -1;
                            for (int i = 0; i < MainActivity.themeData.iconEntries.size(); i++) {
                                if (MainActivity.themeData.iconEntries.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                    entryIdx = i;

                                    for (IconPackLoader.IconEntry entry : MainActivity.themeData.iconEntries.get(entryIdx).children) {
                                        if (entry.name.equals(resolveInfo.activityInfo.name)) {
                                            MainActivity.themeData.iconEntries.get(entryIdx).children.remove(entry);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }

                            if (entryIdx == -1) {
                                MainActivity.themeData.iconEntries.add(new IconPackLoader.IconEntry(resolveInfo.activityInfo.packageName));
                                entryIdx = MainActivity.themeData.iconEntries.size() - 1;
                            }

                            // Icon 0 means the activity shows the package icon, so the package
                            // entry is replaced by createFile's result; otherwise a FileIconEntry
                            // child keyed by the activity class name is added.
                            if (resolveInfo.activityInfo.icon == 0)
                                MainActivity.themeData.iconEntries.set(entryIdx, MainActivity.themeData.iconEntries.get(entryIdx).createFile(new File(resultUri.getPath())));
                            else
                                MainActivity.themeData.iconEntries.get(entryIdx).children.add(new IconPackLoader.FileIconEntry(resolveInfo.activityInfo.name, new File(resultUri.getPath())));

                            activityAdapter.notifyDataSetChanged();
                        }
                    }
                    // Reached only when nothing above threw, since the catch below swallows any
                    // failure without clearing the pending row.
                    selectedIconPosition = -1;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Lists the installed apps that answer any of six launcher icon-pack theme intents, one row
     * per package, for the pack spinner.
     */
    private class AppListAdapter extends BaseAdapter {
        private Context context;
        private boolean includeNone;
        private PackageManager packageManager;
        /**
         * One ApplicationInfo per package, in the order the six queries returned them.
         */
        private List<ApplicationInfo> packApps;

        AppListAdapter(Context context, boolean includeNone) {
            this.context = context;
            this.includeNone = includeNone;

            packageManager = context.getPackageManager();

            List<ResolveInfo> launcherActivities1 = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List<ResolveInfo> launcherActivities2 = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> launcherActivities3 = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> launcherActivities4 = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> launcherActivities5 = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> launcherActivities6 = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"), PackageManager.GET_META_DATA);

            // The six results are joined in a fixed order; a pack answering several intents
            // appears several times here, and the loop below keeps only its first occurrence.
            List<ResolveInfo> launcherActivities = new ArrayList<>(launcherActivities1);
            launcherActivities.addAll(launcherActivities2);
            launcherActivities.addAll(launcherActivities3);
            launcherActivities.addAll(launcherActivities4);
            launcherActivities.addAll(launcherActivities5);
            launcherActivities.addAll(launcherActivities6);

            packApps = new ArrayList<>();

            // Linear duplicate check by package name; a package whose ApplicationInfo cannot be
            // fetched throws and is skipped.
            for (ResolveInfo info : launcherActivities) {
                try {
                    boolean hasPack = false;
                    for (ApplicationInfo app : packApps) {
                        if (app.packageName.equals(info.activityInfo.packageName)) {
                            hasPack = true;
                            break;
                        }
                    }

                    if (!hasPack) {
                        packApps.add(packageManager.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA));
                    }
                } catch (Exception ignored) {
                }
            }
        }

        public ApplicationInfo getAppInfo(int position) {
            // With includeNone, position 0 is the none row and returns null, and position p maps
            // to packApps.get(p - 1); for example with three packs, positions 1 to 3 map to
            // indices 0 to 2. Without it, positions map directly.
            return (includeNone) ? (position != 0) ? packApps.get(position - 1) : null : packApps.get(position);
        }

        @Override
        public int getCount() {
            // One extra row for the none entry when includeNone is set.
            return (includeNone) ? packApps.size() + 1 : packApps.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the listeners in this fragment work from positions instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (includeNone) {
                if (position == 0) {
                    // Row 0 is a plain centred TextView 50 dp tall; a recycled TextView is reused
                    // for it as is.
                    if (convertView instanceof TextView) {
                        return convertView;
                    } else {

                        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));

                        TextView textView = new TextView(context);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(layoutParams);
                        textView.setText(R.string.non_selected);

                        return textView;
                    }
                }

                // Shift to packApps indexing. A recycled TextView lacks iconImage and iconText, so
                // it is dropped and the row layout is inflated instead.
                position--;

                if (convertView instanceof TextView) {
                    convertView = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);
            TextView iconText = (TextView) convertView.findViewById(R.id.iconText);

            iconImage.setImageDrawable(packApps.get(position).loadIcon(packageManager));
            iconText.setText(packApps.get(position).loadLabel(packageManager));
            return convertView;
        }
    }

    /**
     * Launcher activities sorted by display name, with a case-insensitive label search. Labels are
     * loaded once and kept index-aligned with the activities.
     */
    private class ActivityListAdapter extends BaseAdapter {
        private Context context;
        private boolean includeNone;
        private PackageManager packageManager;
        private List<ResolveInfo> launcherActivities;
        private List<ResolveInfo> filteredActivities;
        private List<String> labels;
        private List<String> filteredLabels;

        /**
         * Last query applied, so a plain notifyDataSetChanged can rebuild the same filtered view.
         */
        private String filterQuery = "";

        ActivityListAdapter(Context context, boolean includeNone) {
            this.context = context;
            this.includeNone = includeNone;

            packageManager = context.getPackageManager();

            Intent startupIntent = new Intent(Intent.ACTION_MAIN, null);
            startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            launcherActivities = packageManager.queryIntentActivities(startupIntent, 0);
            // Sorting happens before the labels are built, so labels.get(i) belongs to
            // launcherActivities.get(i), which filterActivities relies on.
            Collections.sort(launcherActivities, new ResolveInfo.DisplayNameComparator(packageManager));

            filteredActivities = new ArrayList<>(launcherActivities);

            labels = new ArrayList<>();
            for (ResolveInfo info : launcherActivities) {
                labels.add(info.activityInfo.loadLabel(packageManager).toString());
            }
            filteredLabels = new ArrayList<>(labels);
        }

        @Override
        public void notifyDataSetChanged() {
            // Any outside refresh re-runs the filter, which notifies through super; calling this
            // method from filterActivities would recurse, so it uses the super call.
            filterActivities(filterQuery);
        }

        void filterActivities(String query) {
            List<ResolveInfo> filteredList = new ArrayList<>();
            List<String> filteredLabelList = new ArrayList<>();

            for (int i = 0; i < labels.size(); i++) {
                // Both sides are lower-cased with the default locale, and an empty query matches
                // every label; for example cam keeps both Camera and Webcam.
                if (labels.get(i).toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(launcherActivities.get(i));
                    filteredLabelList.add(labels.get(i));
                }
            }

            // The new lists replace the old pair before notifying, so the view reads matching
            // activities and labels.
            filterQuery = query;
            filteredActivities = filteredList;
            filteredLabels = filteredLabelList;
            super.notifyDataSetChanged();
        }

        public ResolveInfo getResolveInfo(int position) {
            // Same none-row mapping as AppListAdapter.getAppInfo; this fragment builds it with
            // includeNone false, so positions index filteredActivities directly.
            return (includeNone) ? (position != 0) ? filteredActivities.get(position - 1) : null : filteredActivities.get(position);
        }

        @Override
        public int getCount() {
            return (includeNone) ? filteredActivities.size() + 1 : filteredActivities.size();
        }

        @Override
        public Object getItem(int position) {
            return getResolveInfo(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same none-row handling as AppListAdapter.getView.
            if (includeNone) {
                if (position == 0) {
                    if (convertView instanceof TextView) {
                        return convertView;
                    } else {

                        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));

                        TextView textView = new TextView(context);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(layoutParams);
                        textView.setText(R.string.non_selected);

                        return textView;
                    }
                }

                position--;

                if (convertView instanceof TextView) {
                    convertView = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);
            TextView iconText = (TextView) convertView.findViewById(R.id.iconText);

            // The icon comes from IconPackLoader by package and activity class name, not from the
            // ResolveInfo's own icon.
            iconImage.setImageDrawable(IconPackLoader.getActivityIcon(context, filteredActivities.get(position).activityInfo.packageName
                    , filteredActivities.get(position).activityInfo.name));
            iconText.setText(filteredLabels.get(position));

            return convertView;
        }
    }

    /**
     * Reads the icon names an icon pack declares in its drawable.xml and shows them, with their
     * drawables, below a leading (Current) row.
     */
    private class PackIconAdapter extends BaseAdapter {
        private Context context;
        private ApplicationInfo packInfo;
        /**
         * Stays null if the pack's resources cannot be loaded; iconNames is then empty and only
         * row 0 exists, so loadIconDrawable is never reached with it.
         */
        private Resources packResources = null;
        private List<String> iconNames = new ArrayList<>();
        private List<String> filteredIconNames;

        public PackIconAdapter(Context context, ApplicationInfo packInfo) {
            this.context = context;
            this.packInfo = packInfo;

            XmlPullParser parser = null;
            InputStream inputStream = null;
            try {
                packResources = context.getPackageManager().getResourcesForApplication(packInfo);
                // Lookup order: a compiled res/xml resource named drawable, then
                // assets/drawable.xml, then assets/icons/res/xml/drawable.xml; the first that
                // opens supplies the parser. getIdentifier returns 0 when the resource is absent.
                int id = packResources.getIdentifier("drawable", "xml", packInfo.packageName);
                if (id > 0) {
                    parser = packResources.getXml(id);
                } else {
                    try {
                        inputStream = packResources.getAssets().open("drawable.xml");

                        // Asset files are plain XML text, so a namespace-aware pull parser is
                        // created for them, unlike the compiled resource parser above.
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        parser.setInput(inputStream, "utf-8");
                    } catch (IOException e1) {
                        try {
                            // alternative path
                            inputStream = packResources.getAssets().open("icons/res/xml/drawable.xml");

                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            parser = factory.newPullParser();
                            parser.setInput(inputStream, "utf-8");
                        } catch (IOException ignored) {
                        }
                    }
                }

                // Collects each item tag whose only attribute is drawable and whose value names an
                // existing drawable in the pack. For example an item with both component and
                // drawable attributes is skipped, while an item with just drawable set to calendar
                // adds calendar if the pack has it. Document order and duplicates are kept.
                if (parser != null) {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                            if (parser.getAttributeCount() == 1 && parser.getAttributeName(0).equals("drawable")) {
                                String drawableName = parser.getAttributeValue(0);
                                if (packResources.getIdentifier(drawableName, "drawable", packInfo.packageName) > 0) {
                                    iconNames.add(drawableName);
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                } else {
                    // None of the three sources opened: an alert is shown and the list stays
                    // empty.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Can't load the icon pack data!\r\nPlease report us")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.create().show();
                }
            } catch (PackageManager.NameNotFoundException | IOException ignored) {
            } catch (XmlPullParserException e) {
                // Reached on malformed XML; names collected before the error stay in the list. A
                // missing package or an I/O error is caught above with no message.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Can't parse the icon pack data!\r\nPlease report us")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.create().show();
            } finally {
                // Runs on every path, including the resource-parser case where inputStream is
                // still null.
                IconPackLoader.close(inputStream, parser);
            }

            // Built after parsing so the list starts unfiltered, even when parsing failed part
            // way.
            filteredIconNames = new ArrayList<>(iconNames);
        }

        public void filterIcons(String query) {
            List<String> filteredList = new ArrayList<>();

            for (String iconName : iconNames) {
                // Underscores in the name become spaces and only the query is lower-cased: query
                // Cal finds calendar_2 as calendar 2, but query calendar_2 matches nothing, since
                // the name it is compared with holds a space there.
                if (iconName.replace('_', ' ').contains(query.toLowerCase())) {
                    filteredList.add(iconName);
                }
            }

            filteredIconNames = filteredList;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for (Current) at position 0.
            return filteredIconNames.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getIconName(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public String getIconName(int position) {
            // (Current) is the marker the pack dialog's click handler checks to reset an icon
            // instead of assigning one.
            return (position == 0) ? "(Current)" : filteredIconNames.get(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // Row 0 is a centred TextView 50 dp tall; a recycled TextView is reused for it as
                // is.
                if (convertView instanceof TextView) {
                    return convertView;
                } else {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));

                    TextView tv = new TextView(context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(layoutParams);
                    tv.setText(R.string.current_item);
                    return tv;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // A recycled (Current) TextView lacks the row's image and label views, so it is
            // replaced by a fresh inflation.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            else if (convertView instanceof TextView)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);

            ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);
            TextView iconText = (TextView) convertView.findViewById(R.id.iconText);

            // Labels show underscores as spaces; position - 1 skips the (Current) row.
            iconText.setText(filteredIconNames.get(position - 1).replace('_', ' '));
            iconImage.setImageDrawable(loadIconDrawable(filteredIconNames.get(position - 1)));

            return convertView;
        }

        public Drawable loadIconDrawable(String iconName) {
            // Returns null when the name no longer resolves or the drawable fails to load, which
            // leaves the row's image empty.
            int resId = packResources.getIdentifier(iconName, "drawable", packInfo.packageName);
            if (resId > 0) {
                try {
                    return ResourcesCompat.getDrawable(packResources, resId, null);
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}

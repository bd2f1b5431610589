/*
 * Reads an icon pack's appfilter list into MainActivity.themeData.iconEntries and answers icon
 * lookups from that shared list. The list is flat and keyed by package name, and each entry's
 * children hold icons for single activities. loadIconPack replaces the list, so lookups reflect
 * only the pack read last. getPackageIcon and getActivityIcon resolve an entry's drawable name in
 * the pack's resources or read a FileIconEntry's image file, and fall back to the installed app's
 * own icon. The bitmap variants return a bitmap only when the lookup yields a BitmapDrawable.
 */
package com.torbera.vivothemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {


    /**
     * Tree node keyed by name: a package name at the top level, or an activity name as a child.
     */
    static class IconEntry {
        public List<IconEntry> children = new ArrayList<IconEntry>();
        public String name;

        public IconEntry(String name) {
            this.name = name;
        }

        /**
         * Keeps only the name, so the returned entry has an empty child list.
         */
        public IconEntry copy() {
            return new IconEntry(this.name);
        }

        /**
         * The new entry shares this entry's child list instead of copying it, so changes made
         * through either one show in both.
         */
        public ComponentIconEntry createComponent(String drawableName, String packageName) {
            ComponentIconEntry component = new ComponentIconEntry(this.name, drawableName, packageName);
            component.children = this.children;
            return component;
        }

        public FileIconEntry createFile(File file) {
            FileIconEntry fileEntry = new FileIconEntry(this.name, file);
            fileEntry.children = this.children;
            return fileEntry;
        }
    }

    static class ComponentIconEntry extends IconEntry {
        public String drawableName;
        public String packageName;

        public ComponentIconEntry(String name, String drawableName, String packageName) {
            super(name);
            this.drawableName = drawableName;
            this.packageName = packageName;
        }

        /**
         * Deep copy in which each child is copied by its own type. Every child must be a
         * ComponentIconEntry or a FileIconEntry, because any other child is cast to FileIconEntry.
         */
        public ComponentIconEntry(ComponentIconEntry item) {
            super(item.name);
            this.drawableName = item.drawableName;
            this.packageName = item.packageName;
            for (int i = 0; i < item.children.size(); i++) {
                IconEntry child = item.children.get(i);
                if (child instanceof ComponentIconEntry)
                    this.children.add(new ComponentIconEntry((ComponentIconEntry) child));
                else
                    this.children.add(new FileIconEntry((FileIconEntry) child));
            }
        }
    }

    /**
     * Icon taken from an image file on disk instead of from a drawable in the pack's resources.
     */
    static class FileIconEntry extends IconEntry {
        public File file;

        public FileIconEntry(String name, File file) {
            super(name);
            this.file = file;
        }

        /**
         * Deep copy with the same child rules as the ComponentIconEntry copy.
         */
        public FileIconEntry(FileIconEntry item) {
            super(item.name);
            this.file = item.file;
            for (int i = 0; i < item.children.size(); i++) {
                IconEntry child = item.children.get(i);
                if (child instanceof ComponentIconEntry)
                    this.children.add(new ComponentIconEntry((ComponentIconEntry) child));
                else
                    this.children.add(new FileIconEntry((FileIconEntry) child));
            }
        }


    }

    /**
     * Entries are replaced before anything is read, so a missing or unreadable pack leaves an
     * empty list. Failures show an AlertDialog on the UI thread of context, so it must be an
     * Activity.
     */
    static void loadIconPack(final Context context, ApplicationInfo info, boolean checkAppInstalled) {
        MainActivity.themeData.iconEntries = new ArrayList<IconEntry>();
        // Fetched once per load and consulted only when checkAppInstalled is true.
        List<ApplicationInfo> installedAppsList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        // The appfilter's asset stream or resource parser, closed once it is read.
        InputStream stream = null;
        XmlPullParser xmlParser = null;
        try {
            // If the pack is not installed, NameNotFoundException ends the load with no message
            // and an empty list.
            Resources apkResources = context.getPackageManager().getResourcesForApplication(info);
            // The list is looked up in three places, in order: res/xml/appfilter in the pack, then
            // assets/appfilter.xml, then assets/icons/res/xml/appfilter.xml. If none opens,
            // xmlParser stays null.
            int appFilterId = apkResources.getIdentifier("appfilter", "xml", info.packageName);
            if (appFilterId > 0) {
                xmlParser = apkResources.getXml(appFilterId);
            } else {
                try {
                    stream = apkResources.getAssets().open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    xmlParser = factory.newPullParser();
                    // The asset is read as UTF-8 by a namespace-aware pull parser.
                    xmlParser.setInput(stream, "utf-8");
                } catch (IOException e) {
                    try {
                        stream = apkResources.getAssets().open("icons/res/xml/appfilter.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xmlParser = factory.newPullParser();
                        xmlParser.setInput(stream, "utf-8");
                    } catch (IOException e1) {
                        xmlParser = null;
                    }
                }
            }

            final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Launcher activities are queried once and used to see whether a named activity is
            // found and has its own icon.
            List<ResolveInfo> launcherActivities = context.getPackageManager().queryIntentActivities(launcherIntent, 0);

            if (xmlParser != null) {
                int eventType = xmlParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Only item tags are read, and every other tag is skipped.
                        if (xmlParser.getName().equals("item")) {
                            String componentName = null;
                            String drawableName = null;
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeName(i).equals("component"))
                                    componentName = xmlParser.getAttributeValue(i);
                                else if (xmlParser.getAttributeName(i).equals("drawable"))
                                    drawableName = xmlParser.getAttributeValue(i);
                            }
                            // Without a drawable attribute, the name is derived from the text
                            // inside the braces. For example, ComponentInfo{com.a/com.a.Main}
                            // gives com_a_com_a_main, which is kept only if the pack has a
                            // drawable with that name. With no brace, indexOf returns -1, which
                            // becomes 0, so the search for the closing brace starts at the
                            // beginning.
                            if (drawableName == null && componentName != null) {
                                int indexOfBegin = componentName.indexOf("{");
                                indexOfBegin++;
                                int indexOfEnd = componentName.indexOf("}", indexOfBegin);
                                if (indexOfEnd > indexOfBegin) {
                                    drawableName = componentName.substring(indexOfBegin, indexOfEnd).toLowerCase(Locale.ROOT).replace('.', '_').replace('/', '_');
                                    int drawableId = apkResources.getIdentifier(drawableName, "drawable", info.packageName);
                                    if (drawableId <= 0)
                                        drawableName = null;
                                }
                            }
                            if (drawableName != null && componentName != null) {
                                // The string is split on slash or braces. For example,
                                // ComponentInfo{com.a/com.a.Main} gives ComponentInfo, com.a and
                                // com.a.Main, because split drops trailing empty strings. A result
                                // of length 2 names a package only.
                                String[] componentInfo = componentName.split("/|\\{|\\}");
                                String packageName = null;
                                String activityName = null;

                                // Any other format leaves packageName null, and the item is
                                // skipped.
                                if (componentInfo.length > 0 && componentInfo[0].equalsIgnoreCase("ComponentInfo")) {
                                    if (componentInfo.length == 2) {
                                        packageName = componentInfo[1];
                                    } else if (componentInfo.length == 3) {
                                        packageName = componentInfo[1];
                                        activityName = componentInfo[2];
                                    }
                                }

                                if (packageName != null) {
                                    //check if app is installed
                                    boolean appInstalled = false;
                                    // When the check is off, every package counts as installed.
                                    if (checkAppInstalled) {
                                        for (int j = 0; j < installedAppsList.size(); j++) {
                                            if (installedAppsList.get(j).packageName.equals(packageName)) {
                                                appInstalled = true;
                                                break;
                                            }
                                        }
                                    } else
                                        appInstalled = true;

                                    if (appInstalled) {
                                        //find the matching launcher activity
                                        ActivityInfo activityInfo = null;
                                        for (ResolveInfo resolveInfo : launcherActivities) {
                                            // A null activityName never equals a name, so
                                            // activityInfo stays null for items that name no
                                            // activity.
                                            if (resolveInfo.activityInfo.packageName.equals(packageName) && resolveInfo.activityInfo.name.equals(activityName)) {
                                                activityInfo = resolveInfo.activityInfo;
                                                break;
                                            }
                                        }

                                        // Marks that this package already had an entry, so no
                                        // second top-level entry is added for it.
                                        Boolean done = false;

                                        //Search for existing parent icon
                                        for (IconEntry entry : MainActivity.themeData.iconEntries) {
                                            // New top-level entries are added only when none
                                            // matches, so each package has at most one.
                                            if (entry.name.equals(packageName)) {
                                                // A child is added when the activity isn't found
                                                // among launchers or has its own icon. An activity
                                                // with icon 0 instead updates the package drawable
                                                // below.
                                                if (activityInfo == null || activityInfo.icon > 0) {
                                                    if (activityName != null) {
                                                        //icon for this specific activity
                                                        entry.children.add(new ComponentIconEntry(activityName, drawableName, info.packageName));
                                                    }
                                                }
                                                if (entry instanceof ComponentIconEntry) {
                                                    // The item names no activity, or the activity has no
                                                    // own icon (0), so it shows the package icon. Later
                                                    // items overwrite the package drawable, and the last
                                                    // one wins.
                                                    if (activityName == null || activityInfo != null && activityInfo.icon == 0) {
                                                        //activity uses the package icon
                                                        ComponentIconEntry componentEntry = (ComponentIconEntry) entry;
                                                        componentEntry.drawableName = drawableName;
                                                        // packageName is set to the icon pack, where the
                                                        // drawable lives, and not to the app the icon is
                                                        // for.
                                                        componentEntry.packageName = info.packageName;
                                                    }
                                                }
                                                done = true;
                                                break;
                                            }
                                        }

                                        if (!done) {//Parent entry doesn't already exist
                                            ComponentIconEntry entry = null;
                                            // The parent carries a drawable only when the item names
                                            // no activity or the activity has no own icon. Otherwise
                                            // its fields are null and lookups fall back to the app's
                                            // own icon.
                                            if (activityName == null || activityInfo != null && activityInfo.icon == 0) {
                                                entry = new ComponentIconEntry(packageName, drawableName, info.packageName);
                                            } else {
                                                entry = new ComponentIconEntry(packageName, null, null);
                                                if (activityName != null) {
                                                    //icon for this specific activity
                                                    entry.children.add(new ComponentIconEntry(activityName, drawableName, info.packageName));
                                                }
                                            }
                                            // Appended in appfilter order, which decides which
                                            // entry the lookups meet first.
                                            MainActivity.themeData.iconEntries.add(entry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Advances to the next parse event; the loop ends at END_DOCUMENT.
                    eventType = xmlParser.next();
                }
            } else {
                // No appfilter could be opened, so the list stays empty.
                showMessage(context, context.getString(R.string.cant_load_icon_pack));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (XmlPullParserException e) {
            // Entries added before the parse error stay in the list.
            showMessage(context, context.getString(R.string.cant_parse_icon_pack));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so whichever source was opened is released.
            close(stream, xmlParser);
        }
    }

    /**
     * Closes an icon pack list's asset stream, or its resource parser when it came from the pack's
     * res/xml.
     */
    static void close(InputStream stream, XmlPullParser parser) {
        // Parsers from getXml are XmlResourceParser instances and are closed directly. For factory
        // parsers, the asset stream is closed instead.
        if (parser instanceof XmlResourceParser)
            ((XmlResourceParser) parser).close();
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Shows the message in an AlertDialog on the activity's UI thread, since icon pack lists are
     * read off it.
     */
    static void showMessage(final Context context, final CharSequence message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the Runnable, so the dialog is created on the UI thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog can't be cancelled by back or an outside tap, so the OK button, which
                // only dismisses it, is the way to close it.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Scans top-level entries named packageName. A pack drawable that can't be resolved moves on
     * to later entries; null drawable fields or an unreadable file stop the scan. It then falls
     * back to the installed app's icon, and returns null if the app isn't installed.
     */
    static Drawable getPackageIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        for (IconEntry iconEntry : MainActivity.themeData.iconEntries) {
            if (iconEntry.name.equals(packageName)) {
                if (iconEntry instanceof ComponentIconEntry) {
                    ComponentIconEntry entry = (ComponentIconEntry) iconEntry;
                    if (entry.drawableName != null && entry.packageName != null) {
                        try {
                            Resources res = pm.getResourcesForApplication(entry.packageName);
                            int drawableId = res.getIdentifier(entry.drawableName, "drawable", entry.packageName);
                            if (drawableId > 0)
                                return ResourcesCompat.getDrawable(res, drawableId, null);
                            // The drawable isn't in the pack, so the scan tries any later entry
                            // with the same name.
                            continue;
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                    }
                } else if (iconEntry instanceof FileIconEntry) {
                    FileIconEntry entry = (FileIconEntry) iconEntry;
                    if (entry.file != null && entry.file.exists() && entry.file.canRead())
                        return Drawable.createFromPath(entry.file.getPath());
                } else {
                    continue;
                }
                break; // If this entry is for this package then break, and continue to default icon
            }
        }
        try {
            // Fallback to the app's own icon from the package manager.
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null)
                return info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Reached when no pack icon applied and the package isn't installed.
        return null;

    }

    /**
     * Returns null when there is no icon or when the icon isn't a BitmapDrawable.
     */
    public static Bitmap getPackageBitmap(Context context, String packageName) {
        Drawable icon = getPackageIcon(context, packageName);

        if (icon != null) {
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
        }

        return null;
    }

    /**
     * Looks first for a child entry matching the activity, then for the package entry when the
     * activity has no icon of its own, and last for the activity's own icon.
     */
    public static Drawable getActivityIcon(Context context, String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo activityInfo = null;
        try {
            // If the activity isn't found, activityInfo stays null, the package fallback is
            // skipped and the method returns null unless a child entry matched.
            activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        for (IconEntry packageEntry : MainActivity.themeData.iconEntries) {
            if (packageEntry.name.equals(packageName)) {
                //packageEntry is this package
                for (IconEntry activityEntry : packageEntry.children) {
                    // Follows the same rules as getPackageIcon: an unresolved drawable moves to
                    // the next child, while null fields or an unreadable file leave the child
                    // loop.
                    if (activityEntry.name.equals(activityName)) {
                        if (activityEntry instanceof ComponentIconEntry) {
                            ComponentIconEntry entry = (ComponentIconEntry) activityEntry;
                            if (entry.drawableName != null && entry.packageName != null) {
                                try {
                                    Resources res = pm.getResourcesForApplication(entry.packageName);
                                    int drawableId = res.getIdentifier(entry.drawableName, "drawable", entry.packageName);
                                    if (drawableId > 0)
                                        return ResourcesCompat.getDrawable(res, drawableId, null);
                                    continue;
                                } catch (PackageManager.NameNotFoundException e) {
                                    continue;
                                }
                            }
                        } else if (activityEntry instanceof FileIconEntry) {
                            FileIconEntry entry = (FileIconEntry) activityEntry;
                            if (entry.file != null && entry.file.exists() && entry.file.canRead())
                                return Drawable.createFromPath(entry.file.getPath());
                        } else {
                            continue;
                        }
                        break;
                    }
                }
                //If no specific activity has been found, continue to package
                if (activityInfo != null && activityInfo.icon == 0) {
                    if (packageEntry instanceof ComponentIconEntry) {
                        ComponentIconEntry entry = (ComponentIconEntry) packageEntry;
                        if (entry.drawableName != null && entry.packageName != null) {
                            try {
                                Resources res = pm.getResourcesForApplication(entry.packageName);
                                int drawableId = res.getIdentifier(entry.drawableName, "drawable", entry.packageName);
                                if (drawableId > 0)
                                    return ResourcesCompat.getDrawable(res, drawableId, null);
                                // This continue moves to the next top-level entry, not the next
                                // child.
                                continue;
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }
                        }
                        // With null drawable fields, the scan ends and the activity's own icon is
                        // used.
                        break;
                    } else if (packageEntry instanceof FileIconEntry) {
                        FileIconEntry entry = (FileIconEntry) packageEntry;
                        if (entry.file != null && entry.file.exists() && entry.file.canRead())
                            return Drawable.createFromPath(entry.file.getPath());
                        break;
                    }

                }

            }
        }

        // ActivityInfo.loadIcon falls back to the application's icon when the activity declares
        // none.
        if (activityInfo != null)
            return activityInfo.loadIcon(pm);
        else
            return null;
    }

    /**
     * Returns null when there is no icon or when the icon isn't a BitmapDrawable.
     */
    public static Bitmap getActivityBitmap(Context context, String packageName, String activityName) {
        Drawable icon = getActivityIcon(context, packageName, activityName);

        if (icon != null) {
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
        }

        return null;
    }
}

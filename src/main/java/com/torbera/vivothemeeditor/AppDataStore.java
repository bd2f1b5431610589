/*
 * Keeps the app's settings and saved objects in one SharedPreferences file, reached only through
 * static methods. init must run before any other call, since preferences stays null until then and
 * every read or write goes through it. Booleans and strings go straight to the file. Objects
 * become JSON text through the one shared Gson instance and are read back the same way. A File is
 * written as its path, and an icon entry is wrapped with the name of its concrete class so that a
 * subclass comes back as itself.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Static store over one SharedPreferences file. Objects are kept as JSON text, and the default
 * given to a read is the JSON text used when the key is missing, so "" reads back as null.
 */
class AppDataStore {

    /**
     * Bound by init; calling init again points every method at the newly named file.
     */
    private static SharedPreferences preferences;

    /**
     * A File is kept as its path, since its fields can't be read by reflection.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(File.class, new TypeAdapter<File>() {
        @Override
        public void write(JsonWriter out, File file) throws IOException {
            // Only the path string is stored, so a relative path stays relative when it is read
            // back.
            out.value(file.getPath());
        }

        @Override
        public File read(JsonReader in) throws IOException {
            // nullSafe around this adapter handles a JSON null in both directions, so read and
            // write never receive a null File.
            return new File(in.nextString());
        }
    }.nullSafe()).registerTypeAdapterFactory(new TypeAdapterFactory() {
        /**
         * An icon entry is kept with the name of its kind, so a component or file entry reads
         * back as one.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Matches only when the declared type is exactly IconEntry, such as the elements of a
            // list of entries; a field declared as one of the subclasses is left to plain
            // reflection.
            if (type.getRawType() != IconPackLoader.IconEntry.class)
                return null;
            // Kept so that the delegate lookup below skips this factory and gets the reflective
            // adapter, rather than this same wrapper again without end.
            final TypeAdapterFactory factory = this;
            return (TypeAdapter<T>) new TypeAdapter<IconPackLoader.IconEntry>() {
                @Override
                public void write(JsonWriter out, IconPackLoader.IconEntry entry) throws IOException {
                    // Writes an object with kind first and entry second, which is the order read
                    // depends on.
                    out.beginObject().name("kind").value(entry.getClass().getSimpleName()).name("entry");
                    adapter(entry.getClass()).write(out, entry);
                    out.endObject();
                }

                @Override
                public IconPackLoader.IconEntry read(JsonReader in) throws IOException {
                    in.beginObject();
                    // The field names are never checked: the first field is taken as kind and the
                    // second as entry, just as write produces them.
                    in.nextName();
                    String kind = in.nextString();
                    // A kind that matches neither subclass falls back to reading the fields as
                    // IconEntry itself.
                    Class<?> type = IconPackLoader.IconEntry.class;
                    for (Class<?> entryType : new Class<?>[]{IconPackLoader.ComponentIconEntry.class, IconPackLoader.FileIconEntry.class})
                        if (entryType.getSimpleName().equals(kind))
                            type = entryType;
                    in.nextName();
                    IconPackLoader.IconEntry entry = adapter(type).read(in);
                    in.endObject();
                    return entry;
                }

                private TypeAdapter<IconPackLoader.IconEntry> adapter(Class<?> type) {
                    return (TypeAdapter<IconPackLoader.IconEntry>) gson.getDelegateAdapter(factory, TypeToken.get(type));
                }
            }.nullSafe();
        }
    }).create();

    static void init(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    static <T> T getObject(String key, String defaultValue, Class<T> type) {
        return gson.fromJson(preferences.getString(key, defaultValue), type);
    }

    /**
     * Reads the theme list written by putObject.
     */
    static List<ThemeEntry> getValue(String key, String defaultValue) {
        // The anonymous TypeToken keeps the element type, so the list holds ThemeEntry objects;
        // passing a plain List class would give Gson's generic maps instead.
        return gson.fromJson(preferences.getString(key, defaultValue), new TypeToken<List<ThemeEntry>>() {
        }.getType());
    }

    /**
     * apply changes the in-memory values at once and writes the file later, so a get made right
     * after this sees the new value.
     */
    static void putObject(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    static void clearAll() {
        preferences.edit().clear().apply();
    }
}

/*
 * Stand-in for ActiveAndroid's ActiveAndroid entry class (no registry serves ActiveAndroid): opens
 * the SQLite database, creates the tables of the app's Model classes and wraps transactions.
 * Written for this app from its call sites.
 */
package com.activeandroid;

import android.content.Context;

import com.activeandroid.annotation.Table;
import com.activeandroid.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * Entry point of the ORM. The Model classes are found by scanning the classes of the app's
 * package (the context's package name and its subpackages) on the class path, or in the APK's
 * dex file on a device.
 */
public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";
    private static final String TABLE_DESCRIPTOR = "Lcom/activeandroid/annotation/Table;";

    private static List<Class<? extends Model>> sModels;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the table of every @Table Model class of the app that does
     * not exist yet. Calling it again starts over with the new context.
     */
    public static void initialize(Context context, boolean loggingEnabled) {
        Log.setEnabled(loggingEnabled);
        Model.clearObservers();
        // In this stub a second initialize closes and reopens the database. ActiveAndroid's Cache
        // instead returns early when it is already initialized.
        Cache.initialize(context);
        for (Class<? extends Model> type : findModels(context)) {
            Cache.getTableInfo(type);
            Log.d(TAG, "Table " + type.getAnnotation(Table.class).name() + " for " + type.getName());
        }
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    /**
     * The @Table Model classes of the app's package; found once, as the classes do not change.
     */
    @SuppressWarnings("unchecked")
    private static synchronized List<Class<? extends Model>> findModels(Context context) {
        if (sModels != null) {
            return sModels;
        }
        final ClassLoader loader = Model.class.getClassLoader();
        final String packageName = context.getPackageName();
        final String path = packageName.replace('.', '/');
        final List<String> names = new ArrayList<>();
        try {
            for (URL root : Collections.list(loader.getResources(path))) {
                final URLConnection connection = root.openConnection();
                if (connection instanceof JarURLConnection) {
                    // An uncached JarFile of our own, so closing it leaves the class loader's alone.
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().startsWith(path + "/") && entry.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    addIfTable(names, entry.getName(), readAll(in));
                                }
                            }
                        }
                    }
                } else if ("file".equals(root.getProtocol())) {
                    addClassFiles(names, new File(root.toURI()), path);
                }
            }
            if (names.isEmpty() && context.getPackageCodePath() != null
                    && new File(context.getPackageCodePath()).isFile()) {
                // On a device the classes are in the APK's dex, not in class path directories.
                final DexFile dex = new DexFile(context.getPackageCodePath());
                for (String name : Collections.list(dex.entries())) {
                    if (name.startsWith(packageName + ".") && !name.matches(".*\\$\\d.*")) {
                        names.add(name);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            android.util.Log.e(TAG, "Scanning for Model classes failed", e);
        }

        final List<Class<? extends Model>> models = new ArrayList<>();
        for (String name : names) {
            try {
                final Class<?> type = Class.forName(name, false, loader);
                if (Model.class.isAssignableFrom(type) && type.isAnnotationPresent(Table.class)) {
                    models.add((Class<? extends Model>) type);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // Classes that cannot be loaded hold no tables.
            }
        }
        sModels = models;
        return models;
    }

    private static void addClassFiles(List<String> names, File dir, String path) throws IOException {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClassFiles(names, file, path + "/" + file.getName());
            } else if (file.getName().endsWith(".class")) {
                try (InputStream in = new FileInputStream(file)) {
                    addIfTable(names, path + "/" + file.getName(), readAll(in));
                }
            }
        }
    }

    /**
     * Only class files that mention the @Table annotation are loaded, which keeps the scan quick.
     */
    private static void addIfTable(List<String> names, String classFile, byte[] bytes) {
        if (new String(bytes, StandardCharsets.ISO_8859_1).contains(TABLE_DESCRIPTOR)) {
            names.add(classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

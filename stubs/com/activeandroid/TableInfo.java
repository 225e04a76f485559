/*
 * Part of the ActiveAndroid stand-in (no registry serves ActiveAndroid): what one Model class
 * stores, read from its @Table and @Column annotations, and the conversion between its fields and
 * SQLite values. Written for this app from its models.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Table of a Model class. Column types: String and enums (by name) as TEXT; int, long, boolean
 * (0/1), Date (epoch milliseconds) and Model references (the referenced row's Id) as INTEGER;
 * float and double as REAL.
 */
public final class TableInfo {
    static final String ID = "Id";

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        final Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        mType = type;
        mTableName = table.name();

        // Superclass columns first, each class in declaration order.
        final List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                mFields.add(field);
                mColumns.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * CREATE TABLE IF NOT EXISTS with the Id key, the column types, UNIQUE ... ON CONFLICT and
     * foreign key clauses.
     */
    String getCreateSql() {
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                .append(mTableName).append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            final Field field = mFields.get(i);
            final Column column = field.getAnnotation(Column.class);
            final Class<?> type = field.getType();
            sql.append(", \"").append(mColumns.get(i)).append("\" ").append(sqlType(type));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(type)) {
                final Table target = type.getAnnotation(Table.class);
                sql.append(" REFERENCES \"").append(target.name()).append("\"(\"").append(ID)
                        .append("\") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    /**
     * The Model classes this table's foreign keys point to.
     */
    @SuppressWarnings("unchecked")
    List<Class<? extends Model>> getReferencedTypes() {
        final List<Class<? extends Model>> types = new ArrayList<>();
        for (Field field : mFields) {
            if (Model.class.isAssignableFrom(field.getType())) {
                types.add((Class<? extends Model>) field.getType());
            }
        }
        return types;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Column type not supported: " + type.getName());
    }

    /**
     * The column values of a model, without its Id.
     */
    ContentValues toValues(Model model) {
        final ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                // Quoted, as ContentValues keys go into the SQL as they are.
                final String name = '"' + mColumns.get(i) + '"';
                final Object value = mFields.get(i).get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Model) {
                    final Long id = ((Model) value).getId();
                    if (id == null) {
                        values.putNull(name);
                    } else {
                        values.put(name, id);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Builds one model per cursor row and closes the cursor. Each column is read from the first
     * result column of that name, so in a SELECT * join the FROM table's Id and columns win over
     * the joined tables' ones. Referenced models are loaded along with the row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Model> List<T> readAll(Cursor cursor) {
        final List<T> models = new ArrayList<>();
        try {
            final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            final String[] names = cursor.getColumnNames();
            for (int i = 0; i < names.length; i++) {
                if (!index.containsKey(names[i])) {
                    index.put(names[i], i);
                }
            }
            final Integer idIndex = index.get(ID);
            while (cursor.moveToNext()) {
                final T model = (T) mType.getDeclaredConstructor().newInstance();
                if (idIndex != null) {
                    model.mId = cursor.getLong(idIndex);
                }
                for (int i = 0; i < mFields.size(); i++) {
                    final Integer col = index.get(mColumns.get(i));
                    if (col == null) {
                        continue;
                    }
                    final Field field = mFields.get(i);
                    final Class<?> type = field.getType();
                    if (cursor.isNull(col)) {
                        if (!type.isPrimitive()) {
                            field.set(model, null);
                        }
                    } else if (type == String.class) {
                        field.set(model, cursor.getString(col));
                    } else if (type.isEnum()) {
                        field.set(model, Enum.valueOf((Class) type, cursor.getString(col)));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(model, cursor.getInt(col));
                    } else if (type == long.class || type == Long.class) {
                        field.set(model, cursor.getLong(col));
                    } else if (type == float.class || type == Float.class) {
                        field.set(model, cursor.getFloat(col));
                    } else if (type == double.class || type == Double.class) {
                        field.set(model, cursor.getDouble(col));
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(model, cursor.getInt(col) != 0);
                    } else if (type == Date.class) {
                        field.set(model, new Date(cursor.getLong(col)));
                    } else {
                        field.set(model, Model.load((Class<? extends Model>) type, cursor.getLong(col)));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }
}

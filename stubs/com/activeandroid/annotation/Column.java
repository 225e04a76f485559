/*
 * Stand-in for ActiveAndroid's @Column (no registry serves ActiveAndroid): marks a Model field as
 * a table column, with the unique/replace and cascade attributes the app sets. Written for this
 * app from its call sites.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A persisted field. Model-typed fields become foreign keys to the referenced table's Id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Column name; when empty the field name is used.
     */
    String name() default "";

    /**
     * Adds a UNIQUE constraint to the column.
     */
    boolean unique() default false;

    /**
     * What SQLite does when a row breaks the UNIQUE constraint (only with unique = true).
     */
    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /**
     * What happens to this row when the referenced row is deleted (only on Model-typed fields).
     */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    /**
     * SQLite conflict resolution clauses.
     */
    enum ConflictAction {
        /**
         * ActiveAndroid's own ConflictAction also has ROLLBACK, FAIL and IGNORE, and its
         * ForeignKeyAction more actions.
         */
        ABORT, REPLACE
    }

    /**
     * SQLite foreign key actions.
     */
    enum ForeignKeyAction {
        NO_ACTION, CASCADE
    }
}

/*
 * Stand-in for ActiveAndroid's @Table (no registry serves ActiveAndroid): names the SQLite table
 * that holds the rows of a Model subclass. Written for this app from its call sites.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model subclass as a table; its primary key column is always {@code Id}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Table name as the app's SQL strings refer to it.
     */
    String name();
}

/*
 * Empty marker interface with no methods; Header implements it to tag list items.
 */
package com.cynorio.ui.listItemTemplate;

public interface Connectable {
}

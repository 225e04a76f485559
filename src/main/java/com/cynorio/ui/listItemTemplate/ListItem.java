/*
 * Empty base class for list item types such as Header; it adds no state or behavior of its own.
 */
package com.cynorio.ui.listItemTemplate;

public class ListItem {
}

/*
 * Checks the ordered, null-tolerant list comparison in Lists and the null-safe equals of this
 * package's Objects, which is not java.util.Objects since no import names it.
 */
package com.cynorio.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The comparisons the order map uses to keep its pins when the same route loads again.
 */
public class ListsTest {

    @Test
    public void listsAreEqualElementByElementInOrder() {
        List<String> route = Arrays.asList("Pickup", "Station");

        assertTrue(Lists.equalLists(route, Arrays.asList("Pickup", "Station")));
        // Order matters: the same elements swapped compare as different, and so does a shorter
        // list.
        assertFalse(Lists.equalLists(route, Arrays.asList("Station", "Pickup")));
        assertFalse(Lists.equalLists(route, Collections.singletonList("Pickup")));
        // A null list equals only another null.
        assertFalse(Lists.equalLists(route, null));
        assertTrue(Lists.equalLists(null, null));
    }

    @Test
    public void objectsCompareNullSafely() {
        assertTrue(Objects.equals(null, null));
        assertFalse(Objects.equals(null, "a"));
        assertFalse(Objects.equals("a", null));
        assertTrue(Objects.equals("a", "a"));
    }
}

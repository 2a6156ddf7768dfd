/*
 * Checks ModelChanges.Builder. Its add calls chain, and each item is sorted into its own added,
 * updated or deleted list in call order. A set that has already been built does not change when
 * the builder gets more items later.
 */
package com.solnonia.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelChangesTest {

    @Test
    public void builderCollectsEachKindOfChangeInOrder() {
        ModelChanges.Builder<String> builder = new ModelChanges.Builder<>();
        // The calls are interleaved to show that each list keeps only its own kind in call order:
        // "a" and then "c" for added.
        builder.addCreated("a").addUpdated("b").addCreated("c").addDeleted("d");

        ModelChanges<String> changes = builder.build();

        assertEquals(Arrays.asList("a", "c"), changes.getAdded());
        assertEquals(Collections.singletonList("b"), changes.getUpdated());
        assertEquals(Collections.singletonList("d"), changes.getDeleted());
        assertTrue(changes.hasChanges());
    }

    @Test
    public void aBuiltChangeSetKeepsWhatItHadWhenBuilt() {
        ModelChanges.Builder<String> builder = new ModelChanges.Builder<>();
        // This set is built before any add, so the later addUpdated must not appear in it.
        ModelChanges<String> empty = builder.build();
        builder.addUpdated("later");

        assertFalse(empty.hasChanges());
        assertTrue(builder.build().hasChanges());
    }
}

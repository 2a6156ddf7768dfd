/*
 * Checks that CheckState.fromValue turns each state's stored value back into that state, maps
 * "FALSE" to DEFECTIVE, and falls back to NEUTRAL for null or unrecognised text.
 */
package com.solnonia.vtlib.form.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckStateTest {

    @Test
    public void storedPointValuesParseToTheirState() {
        for (CheckState state : CheckState.values()) {
            assertEquals(state, CheckState.fromValue(state.getValue()));
        }
        assertEquals(CheckState.DEFECTIVE, CheckState.fromValue("FALSE"));
        assertEquals(CheckState.NEUTRAL, CheckState.fromValue(null));
        assertEquals(CheckState.NEUTRAL, CheckState.fromValue("unknown"));
    }
}

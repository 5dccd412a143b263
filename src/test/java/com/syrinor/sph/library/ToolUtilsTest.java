/*
 * Checks the reading rules. isNumber accepts only a whole signed decimal, so units, prefixes,
 * empty text and replies such as OK fail. getWeight pulls the first number out of text and gives
 * empty text when there is none.
 */
package com.syrinor.sph.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolUtilsTest {

    @Test
    public void readingRules() {
        for (String number : new String[]{"12.5", "-0.30", "+100"}) {
            assertTrue(number, ToolUtils.isNumber(number));
        }
        for (String text : new String[]{"", "12.5kg", "W12.5", "OK", "->"}) {
            assertFalse(text, ToolUtils.isNumber(text));
        }
        assertEquals("12.5", ToolUtils.getWeight("W12.5kg"));
        assertEquals("-3.20", ToolUtils.getWeight("W:-3.20kg"));
        assertEquals("", ToolUtils.getWeight("W:kg"));
    }
}

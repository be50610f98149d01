/*
 * Checks fixed inputs against expected outputs for the common package's helpers: address
 * validation, percent decoding, emptiness of values, size formatting and substring removal.
 */
package com.lanvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    @Test
    public void emailAddressesAreChecked() {
        EmailAddressValidator validator = new EmailAddressValidator();
        // The display-name form, comma-separated lists and one-letter parts are all accepted.
        for (String good : new String[] {"ann@example.com", "Ann <ann@mail.example.com>", "x, ann@example.com", "a.b@c.d"}) {
            assertTrue(good, validator.isValid(good));
        }
        for (String bad : new String[] {"", "ann@example", "@example.com", "a@b@c.com", "ann@.com", "ann@example.com.", "ann.example.com"}) {
            assertFalse(bad, validator.isValid(bad));
        }
        // fixText of an address that fails the check gives an empty string.
        assertEquals("", validator.fixText("ann@example"));
    }

    @Test
    public void urlDecodeTurnsOnlyPercentEscapes() {
        // Both %4A and %4a give J, so hex digits are read in either case, and + stays + instead of
        // becoming a space.
        assertEquals("a b+cJJ", CommonFunctions.URLdecode("a%20b+c%4A%4a"));
        // Malformed escapes stay as they are: a lone %, the non-hex %zz and the cut-off %4.
        assertEquals("100% %zz %4", CommonFunctions.URLdecode("100% %zz %4"));
    }

    @Test
    public void emptyStringsIncludeEmptySoapValues() {
        // Besides null and empty, the SOAP empty markers anyType{} and STRING{} count as empty,
        // but a single space does not.
        for (String empty : new String[] {null, "", "anyType{}", "STRING{}"}) {
            assertTrue(empty, CommonFunctions.isEmptyString(empty));
        }
        assertFalse(CommonFunctions.isEmptyString(" "));
        assertFalse(CommonFunctions.isEmptyString("The file is not available"));
    }

    @Test
    public void sizesTakeTheirUnit() {
        // Zero shows a decimal, 0.0 b, while 999 shows none, and 1536 / 1024 gives 1.5 Kb.
        assertEquals("0.0 b", CommonFunctions.getSizeAsString(0));
        assertEquals("999 b", CommonFunctions.getSizeAsString(999));
        assertEquals("1.5 Kb", CommonFunctions.getSizeAsString(1536));
        assertEquals("10 Kb", CommonFunctions.getSizeAsString(10240));
        // 1048575 is one byte under 1024 Kb and shows as 0.9 Mb, so the fraction is cut, not
        // rounded.
        assertEquals("0.9 Mb", CommonFunctions.getSizeAsString(1048575));
        // 5 << 40 bytes is 5 × 1024 Gb, shown as 5120 Gb because no larger unit is used.
        assertEquals("5120 Gb", CommonFunctions.getSizeAsString(5L << 40));
    }

    @Test
    public void removeStringCutsEveryMatch() throws Exception {
        assertEquals("1234567", CommonFunctions.removeString("1,234,567", ","));
        // Removal repeats: aabb loses its middle ab, what remains is ab again, and that goes too.
        assertEquals("", CommonFunctions.removeString("aabb", "ab"));
        assertEquals("abc", CommonFunctions.removeString("abc", "x"));
        // On a daemon thread, so a cut that never ends fails the test instead of hanging it.
        assertEquals("abc", CompletableFuture.supplyAsync(() -> CommonFunctions.removeString("abc", "")).get(10, TimeUnit.SECONDS));
    }
}

/*
 * Checks EqAdr's four-part slash address: merge fills only the empty parts from a base, a valid
 * address needs facility and device, and a full one needs all four.
 */
package ttf.doocs.clnt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EqAdrTest {

    @Test
    void mergeFillsOnlyTheUnsetPartsFromTheBase() {
        EqAdr adr = new EqAdr("//LOC/PROP");
        adr.merge("FAC/DEV/BASELOC/BASEPROP");
        assertEquals("FAC/DEV/LOC/PROP", adr.toString());
        assertTrue(adr.isValidFullAdr());
    }

    @Test
    void validityNeedsFacilityAndDeviceAndFullNeedsAllFour() {
        assertTrue(EqAdr.isValidAdr("FAC/DEV"));
        assertFalse(EqAdr.isValidAdr("FAC"));
        assertFalse(EqAdr.isValidAdr("/DEV/LOC/PROP"));
        assertFalse(new EqAdr("FAC/DEV/LOC").isValidFullAdr());
    }
}

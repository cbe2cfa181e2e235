package DalsaBex.dial;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class _RangedDoubleTest {

    private static String shown(_ARangedDouble r) {
        return r.toStrings().sValue;
    }

    /** Steps carry and borrow through the digits, across the point and across zero. */
    @Test
    void stepsCarryAndBorrowAcrossThePointAndZero() {
        _RangedDouble r = new _RangedDouble(-100, 9.99, 100, 2);
        assertEquals("+009.99", shown(r));
        assertEquals("10.00", r.incChar(6).getValS());       // 9.99 + 0.01
        assertEquals("-0.01", r.decChar(2).getValS());       // 9.99 - 10
        assertEquals("-90.01", r.decChar(1).getValS());      // 9.99 - 100
        _RangedDouble z = new _RangedDouble(-10, 0.05, 10, 2);
        assertEquals("-0.95", z.decChar(2).getValS());       // 0.05 - 1: ten's complement, sign flips
        assertEquals("0.05", z.decChar(2).incChar(2).getValS()); // and back over zero
        assertThrows(ArithmeticException.class, () -> z.incChar(3)); // the point is no digit
    }

    /** A step that would leave the range is marked disabled and refused; out of range shows as such. */
    @Test
    void limitsDisableStepsAndMarkOutOfRange() {
        _RangedDouble r = new _RangedDouble(0, 95, 100, 0);
        _ARangedDouble.Strings s = r.toStrings();
        assertEquals("095", s.sValue);                        // no sign column while nothing is negative
        assertEquals("  ^", s.sIncsEnabled);                  // +10 would give 105, +100 195
        assertEquals("^^ ", s.sIncsDisabled);
        assertEquals(" ^^", s.sDecsEnabled);                  // -100 would give -5
        assertEquals("^  ", s.sDecsDisabled);
        assertFalse(r.canOp(new _RDOperation(_RDOperation.EKind.IncChar, 1)));
        r.setVal(150);
        assertTrue(r.tooLarge());
        assertEquals("^  ", r.toStrings().sDecsEnabled);      // only -100 leads back into range
        assertEquals("   ", r.toStrings().sIncsEnabled);
    }

    /** The value is shown and written rounded half up to the precision. */
    @Test
    void precisionRoundsHalfUp() {
        assertEquals("1.01", new _RangedDouble(0, 1.005, 10, 2).getValS());
        assertEquals("10.00", new _RangedDouble(0, 9.996, 10, 2).getValS());
        assertEquals("+0012.3", shown(new _RangedDouble(-1000, 12.34000015258789, 1000, 1)));
        assertEquals("+0000.0", shown(new _RangedDouble(-1000, -0.01, 1000, 1)));
    }
}

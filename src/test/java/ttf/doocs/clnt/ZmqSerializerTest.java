/*
 * Round-trips EqData through ZmqSerializer's writeData and readData and compares the type, values,
 * time stamp and text that come back.
 */
package ttf.doocs.clnt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ZmqSerializerTest {

    private static EqData roundTrip(EqData data) {
        return ZmqSerializer.readData(ZmqSerializer.writeData(data));
    }

    @Test
    void scalarAndLongArray() {
        EqData data = new EqData();
        data.set(42);
        EqData back = roundTrip(data);
        assertEquals(1, back.type());
        assertEquals(42, back.get_int());
        // The read time stamp has to lie within 2000 ms of the current clock.
        assertEquals(System.currentTimeMillis(), back.get_time(0), 2000);

        // The array is resized to 300 floats, and the last one, 299 * 0.5, has to come back as
        // 149.5.
        data.allocate_array(100, 300, 0);
        for (int i = 0; i < 300; i++) {
            data.set(i * 0.5f, i);
        }
        back = roundTrip(data);
        assertEquals(300, back.array_length());
        assertEquals(149.5f, back.get_float(299));
    }

    @Test
    void nonAsciiText() {
        EqData data = new EqData();
        data.set_type(3);
        // The umlauts check that text beyond ASCII survives.
        data.set("h5 text 3 äöü");
        assertEquals("h5 text 3 äöü", roundTrip(data).get_string());

        data.allocate_array(103, 2, 0);
        String[] units = {"°C", "mbar"};
        for (int i = 0; i < 2; i++) {
            dUSTR u = new dUSTR();
            // getBytes and new String both use the platform default charset, so the check compares
            // the bytes written with the bytes read back.
            u.str_data = units[i].getBytes();
            u.tm = new time_t(1700000000);
            data.set(u, i);
        }
        EqData back = roundTrip(data);
        assertEquals("°C", new String(back.get_ustr(0).str_data));
        assertEquals("mbar", new String(back.get_ustr(1).str_data));
    }
}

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
        assertEquals(System.currentTimeMillis(), back.get_time(0), 2000);

        data.allocate_array(100, 300, 0);
        for (int i = 0; i < 300; i++) {
            data.set(i * 0.5f, i);
        }
        back = roundTrip(data);
        assertEquals(300, back.array_length());
        assertEquals(149.5f, back.get_float(299));
    }

    @Test
    void spectrum() {
        dSPECTRUM s = new dSPECTRUM();
        s.comment = "beam".getBytes();
        s.tm = new time_t(1700000000);
        s.s_start = 10f;
        s.s_inc = 0.5f;
        s.status = 3;
        s.d_spect_array = new float[] {1f, 2f, 4f};
        EqData data = new EqData();
        data.set(s);
        EqData back = roundTrip(data);
        assertEquals(19, back.type());
        assertEquals("beam", back.get_spec_comm());
        assertEquals(10f, back.get_start());
        assertEquals(0.5f, back.get_increment());
        assertEquals(4f, back.get_float(2));
        assertEquals(3, back.get_Block().data_u.d_spectrum.status);
        assertEquals(1700000000, back.get_Block().data_u.d_spectrum.tm.value);
    }

    @Test
    void image() {
        dIMH h = new dIMH();
        h.width = h.aoi_width = 3;
        h.height = h.aoi_height = 2;
        h.bpp = 1;
        h.fspare2 = 1.5f;
        EqData data = new EqData();
        data.set_image(new byte[] {1, 2, 3, 4, 5, -6}, 6, h);
        data.set_image_comm("cam".getBytes());
        data.set_timestamp(new time_t(1700000000), new time_t(250000), 7);
        EqData back = roundTrip(data);
        assertEquals(22, back.type());
        assertEquals(3, back.get_image_header().aoi_width);
        assertEquals(1.5f, back.get_image_header().fspare2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, -6}, back.get_image_bytes());
        assertEquals(3, back.get_image_comm_len());
        time_t[] sec = new time_t[1];
        time_t[] usec = new time_t[1];
        int[] status = new int[1];
        back.get_timestamp(sec, usec, status);
        assertEquals(1700000000, sec[0].value);
        assertEquals(250000, usec[0].value);
        assertEquals(7, status[0]);
    }
}

package ttf.doocs.clnt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EqCallTest {

    @Test
    void aSetIsSeenByTheNextGetAndByARunningMonitor() throws InterruptedException {
        EqCall eq = new EqCall();
        EqAdr adr = new EqAdr("TEST.FAC/DEMO/SCALARS/FLOAT");
        BlockingQueue<Float> seen = new LinkedBlockingQueue<>();
        int id = eq.get_monitor(adr, new EqData(), new EqData(), 1, 0f, (data, user) -> seen.add(data.get_float()), null);
        assertEquals(3.25f, seen.poll(5, TimeUnit.SECONDS));

        EqData in = new EqData();
        in.set(7.5f);
        eq.authorization(new ENS_DB());
        assertEquals(0, eq.set(adr, in, new EqData(), "tester"));
        EqData out = new EqData();
        eq.get(adr, new EqData(), out);
        assertEquals(7.5f, out.get_float());
        assertEquals(7.5f, seen.poll(5, TimeUnit.SECONDS));
        eq.clear_monitor(id);
    }

    @Test
    void anUnknownAddressAnswersWithAnError() {
        EqData out = new EqData();
        int code = new EqCall().get(new EqAdr("TEST.FAC/DEMO/SCALARS/NO_SUCH"), new EqData(), out);
        assertNotEquals(0, code);
        assertEquals(code, out.error());
        assertTrue(out.get_string().contains("NO_SUCH"));
    }
}

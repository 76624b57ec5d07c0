import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The suite keeps its two games apart: each game's progress lives in a record store of its own. */
public class SuiteTest {
    static byte[] progress(int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(0);
        out.writeInt(level);
        return bytes.toByteArray();
    }

    @Test
    public void eachGameKeepsItsOwnProgress() throws Exception {
        Phone.start("AdMidlet", "1-AdWrap-IntervalMinutes: 0");
        GameUtil.writeRecord("rms_data", progress(3));
        GameMidlet.saveRecord("rms_data", progress(4));
        GameUtil.loadProgress();
        GameMidlet.loadProgress();
        assertEquals(3, GameUtil.startLevel);
        assertEquals(4, GameMidlet.startLevel);
    }
}

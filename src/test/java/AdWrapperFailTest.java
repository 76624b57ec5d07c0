import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Game 1 when the ad request fails: the error alert, and any command ends the MIDlet. */
public class AdWrapperFailTest {
    @Test
    public void failedAdRequestShowsErrorAlert() throws Exception {
        AdWrapperTest.proxy();
        AdService.ad = null;
        Phone.start("AdMidlet", "1-AdWrap-PremiumLink:", "1-AdWrap-MoreLink:", "1-AdWrap-Timeout: x",
                "1-AdWrap-IntervalMinutes: 0");
        assertTrue(Phone.waitFor(3000, () -> Phone.current() instanceof Alert));
        Alert alert = (Alert) Phone.current();
        assertEquals("Network error", alert.getTitle());
        assertEquals("No ad could be loaded. Please check the connection.", alert.getString());
        assertFalse(AdMidlet.isMenuActive()); // continue alone: no menu
        assertEquals(0, AdMidlet.getTimeoutSeconds()); // blinking text, no bar
        AdMidlet.scheduleAdTimer();
        assertEquals(0, AdWrapperTest.field(AdMidlet.class, "showCount"));
        AdMidlet.getInstance().commandAction(null, alert);
        assertTrue(Phone.waitFor(3000, Phone::ended));
    }
}

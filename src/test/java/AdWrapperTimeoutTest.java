/*
 * With the ad service delayed 4 s and AdWrap-Timeout set to 1 s, the test checks that no alert is
 * up at 0.7 s and that the error alert appears within the following 2 s.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Game 1 when no ad has come after AdWrap-Timeout seconds: the error alert. */
public class AdWrapperTimeoutTest {
    @Test
    public void noAdBeforeTimeoutShowsErrorAlert() throws Exception {
        AdWrapperTest.proxy();
        AdService.delay = 4000;
        Phone.start("AdMidlet", "1-AdWrap-PremiumLink:", "1-AdWrap-MoreLink:", "1-AdWrap-Timeout: 1");
        Thread.sleep(700);
        assertFalse(Phone.current() instanceof Alert);
        assertTrue(Phone.waitFor(2000, () -> Phone.current() instanceof Alert));
    }
}

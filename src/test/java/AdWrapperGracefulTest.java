/*
 * With no ad on offer and graceful mode on, the MIDlet goes straight to the game with one button,
 * the links being "none". With repeat off, scheduling the timer leaves showCount at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1 with AdWrap-NoNetGraceful=true: no ad, the game starts; links "none", no repeat. */
public class AdWrapperGracefulTest {
    @Test
    public void failedAdRequestStartsGame() throws Exception {
        AdWrapperTest.proxy();
        AdService.ad = null;
        Phone.start("AdMidlet", "1-AdWrap-PremiumLink: none", "1-AdWrap-MoreLink: none",
                "1-AdWrap-NoNetGraceful: true", "1-AdWrap-IntervalRepeat: false");
        assertTrue(AdWrapperTest.inGame());
        assertEquals(1, AdMidlet.getButtonCount());
        AdMidlet.scheduleAdTimer();
        assertEquals(1, AdWrapperTest.field(AdMidlet.class, "showCount"));
    }
}

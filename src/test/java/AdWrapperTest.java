/*
 * Runs game 1 through AdMidlet as one MIDlet shared by tests run in name order: the start ad, an
 * interval ad with its menu links, an interval with no ad, then the exit ad. The helpers route
 * HTTP through the local AdService and poll for its reports and for the phone's requests. They
 * also read private statics by reflection and send a key or tap, then wait until the ad screen has
 * taken it. The other test classes reuse proxy, field and reported.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game 1 through AdMidlet with the suite's JAD: menu, ad, game, interval ad, exit ad. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdWrapperTest {
    @BeforeClass
    public static void start() throws Exception {
        proxy();
        Phone.start("AdMidlet");
    }

    static void proxy() throws Exception {
        // The port AdService.start returns becomes the proxy port, so each HTTP connection the
        // MIDlet opens reaches the local service.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + AdService.start(0));
    }

    static boolean reported(String part) throws Exception {
        return Phone.waitFor(3000, () -> {
            // Holds the list's lock while scanning it; a report matches if its text contains the
            // fragment anywhere.
            synchronized (AdService.reports) {
                return AdService.reports.stream().anyMatch(r -> r.contains(part));
            }
        });
    }

    /** Waits for the report in flight: AdMidlet drops the events that come meanwhile. */
    static void idle() throws Exception {
        assertTrue(Phone.waitFor(3000, () -> !(Boolean) field(AdMidlet.class, "reporting")));
    }

    static Object field(Class<?> c, String name) throws Exception {
        // Reads with get(null), so only static fields work; a wrong name throws
        // NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static SplashCanvas ad() {
        return AdMidlet.getAdCanvas();
    }

    /** A menu key, taken by the ad screen's loop before the next one comes. */
    static void key(int code) throws Exception {
        ad().keyPressed(code);
        assertTrue(Phone.waitFor(1000, () -> AdMidlet.getLastKeyCode() == 0));
    }

    static void tapButton(int i) throws Exception {
        // One pixel below button i's top lands inside that button, and the wait holds until the
        // screen has reset pointerY to 0.
        ad().pointerReleased(5, ((int[]) field(AdMidlet.class, "buttonTops"))[i] + 1);
        assertTrue(Phone.waitFor(1000, () -> AdMidlet.getPointerY() == 0));
    }

    static boolean requested(String url) throws Exception {
        return Phone.waitFor(3000, () -> Phone.requests.contains(url));
    }

    static boolean inGame() throws Exception {
        return Phone.waitFor(5000, () -> GameUtil.canvas != null && Phone.current() == GameUtil.canvas);
    }

    @Test
    public void a_startContinueAdCloseGame() throws Exception {
        assertTrue(Phone.waitFor(3000, () -> Phone.current() instanceof SplashCanvas && AdMidlet.isMenuActive()));
        assertArrayEquals(new String[] {"Continue", "Premium version", "More games"}, AdMidlet.getButtonLabels());
        key(-5);
        assertTrue(Phone.waitFor(3000, AdMidlet::isAdShowing));
        ad().keyPressed(-5); // the ad's first choice, close
        assertTrue(inGame());
        assertTrue(reported("http://adreports.example/AdWrapperService/report?event=SHOWAD_START&app=Bubbles"
                + "&version=1.0.0&appid=bubbles&locale=en&device="));
        assertTrue(reported("&uid=" + ads.Identity.userId));
    }

    @Test
    public void b_intervalAdMenuLinksAndPauseSuffixes() throws Exception {
        new StartupTask((byte) 0).run(); // what the interval timer runs
        assertTrue(Phone.waitFor(3000, () -> Phone.current() == ad() && AdMidlet.isMenuActive()));
        assertEquals("Back to the game", AdMidlet.getButtonLabels()[0]);
        // Two -2 presses and then -5 pick the menu's third button, whose link request and GETMORE
        // report are checked next.
        key(-2);
        key(-2);
        key(-5);
        assertTrue(requested("http://localhost/more") && reported("event=GETMORE"));
        tapButton(1);
        assertTrue(requested("http://localhost/premium/bubbles") && reported("event=PREMIUM"));
        tapButton(0);
        assertTrue(Phone.waitFor(3000, AdMidlet::isAdShowing));
        assertTrue(reported("event=SHOWAD_PAUSE"));
        // Waits out the SHOWAD_PAUSE report first, or the click report would be dropped while it
        // is in flight.
        idle();
        ad().keyPressed(-2);
        ad().keyPressed(-5); // visit
        assertTrue(requested("http://shop.example/puzzle"));
        assertTrue(reported("event=CLICKAD_PAUSE"));
        assertTrue(inGame());
        assertTrue(GameUtil.paused);
        // One show for the start ad and one for this interval ad.
        assertEquals(2, field(AdMidlet.class, "showCount"));
    }

    @Test
    public void c_intervalAdWithoutAdResumesGame() throws Exception {
        AdService.ad = null;
        new StartupTask((byte) 0).run();
        assertTrue(Phone.waitFor(3000, () -> Phone.current() == ad()));
        // Even with no ad, the ad screen comes up, and button 0 still resumes the game and counts
        // a show.
        tapButton(0);
        assertTrue(inGame());
        assertEquals(3, field(AdMidlet.class, "showCount"));
        // Puts an ad back for test d, since AdService.ad is shared by the tests that follow.
        AdService.ad = "Ad\nhttp://shop.example/";
    }

    @Test
    public void d_exitAdEndsMidlet() throws Exception {
        GameUtil.instance.destroyGame();
        assertTrue(Phone.waitFor(3000, AdMidlet::isAdShowing));
        assertTrue(reported("event=SHOWAD_END"));
        // Waits until the SHOWAD_END report is done so the click report that follows is not
        // dropped.
        idle();
        ad().keyPressed(-2);
        ad().keyPressed(-2);
        ad().keyPressed(-5); // exit
        assertTrue(reported("event=CLICKAD_END"));
        assertTrue(Phone.waitFor(3000, Phone::ended));
    }
}

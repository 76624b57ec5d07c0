/*
 * Drives game 2 through AdMidlet2 as one running MIDlet shared by tests run in name order. The
 * setup routes HTTP to the local AdService and starts the MIDlet. Test a taps continue, closes the
 * ad and checks that the game screen is current and the start report went out. Test b then closes
 * that same game screen, expects the exit ad and its end report, and after closing it expects the
 * MIDlet to end, so it relies on a having left play on screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game 2 through AdMidlet2 with the suite's JAD: menu, ad, game, exit ad. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdWrapper2Test {
    @BeforeClass
    public static void start() throws Exception {
        AdWrapperTest.proxy();
        Phone.start("AdMidlet2");
    }

    /** The continue button's top, set once the menu is drawn. */
    static int continueTop() throws Exception {
        int[] tops = (int[]) AdWrapperTest.field(AdMidlet2.class, "buttonTop");
        // Gives 0 while buttonTop is still null, so the wait in test a keeps polling until the
        // menu has laid its buttons out.
        return tops == null ? 0 : tops[0];
    }

    @Test
    public void a_startTapContinueAdCloseGame() throws Exception {
        assertTrue(Phone.waitFor(3000, () -> Phone.current() instanceof GameScreen2 && continueTop() > 0));
        // only the tap's y picks a button
        AdMidlet2.getCanvas().pointerReleased(5, continueTop() + 1);
        assertTrue(Phone.waitFor(3000, AdMidlet2::isAdShowing));
        AdMidlet2.getCanvas().keyPressed(-5); // close
        assertTrue(Phone.waitFor(5000, () -> GameMidlet.currentScreen != null && Phone.current() == GameMidlet.currentScreen));
        assertTrue(AdWrapperTest.reported("http://ads.example/AdWrapperService/report?event=SHOWAD_START&app=Rocks"
                + "&version=1.0.0&appid=rocks&locale=en&device="));
    }

    @Test
    public void b_exitAdEndsMidlet() throws Exception {
        // Closing the screen left by test a is what brings the exit ad.
        GameMidlet.midlet.closeScreen();
        assertTrue(Phone.waitFor(3000, AdMidlet2::isAdShowing));
        assertTrue(AdWrapperTest.reported("event=SHOWAD_END&app=Rocks"));
        AdMidlet2.getCanvas().keyPressed(-5); // close
        assertTrue(Phone.waitFor(3000, Phone::ended));
    }
}

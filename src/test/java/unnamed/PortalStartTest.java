/*
 * Drives the portal through one life cycle in a fixed order: a first launch, the game's Exit into
 * the limited menu, that menu's Exit ending the MIDlet, a later launch, and a limited-menu restart
 * that is asked to exit. Each test relies on the state the one before it left behind, above all
 * the kuid kept between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.garrorex.bat.BGMid;
import com.garrorex.bat.BattleCanvas;
import com.garrorex.bat.Phone;

/** The portal's start on a first and a later launch after the portal's Exit, and the way out of the game. */
@TestMethodOrder(OrderAnnotation.class)
class PortalStartTest {

	/**
	 * Filled by test 1; tests 3 and 4 compare the stored kuid against it.
	 */
	private static String kuid;

	@Test
	@Order(1)
	void firstLaunchStoresAKuidAndShowsNoMenu() {
		Portal.start();
		Object[] state = Portal.record();
		kuid = (String) state[1];
		assertFalse((Boolean) state[0]);
		// Digits, one or two dashes, then digits, so both "12-34" and "12--34" match.
		assertTrue(kuid.matches("\\d+--?\\d+"), kuid);
		Phone.toMenu();
		assertTrue(Phone.current() instanceof BattleCanvas);
	}

	@Test
	@Order(2)
	void theGamesExitShowsTheLimitedMenu() {
		Phone.command("Exit");
		Phone.waitFor("the limited menu", () -> Phone.current() instanceof List);
		List menu = (List) Phone.current();
		// Six items headed by Exit, with no Play Game anywhere.
		assertEquals(6, menu.size());
		assertEquals("Exit", menu.getString(0));
		for (int i = 0; i < menu.size(); i++) {
			assertFalse(menu.getString(i).equals("Play Game"));
		}
	}

	@Test
	@Order(3)
	void exitStoresTheExitingFlagAndEndsTheMidlet() {
		Phone.select("Exit");
		Phone.waitFor("the MIDlet's end", () -> !(Phone.midlet() instanceof BGMid));
		assertEquals(true, Portal.record()[0]);
		assertEquals(kuid, Portal.record()[1]);
	}

	@Test
	@Order(4)
	void aLaterLaunchShowsTheMainMenu() {
		Portal.laterLaunch();
		List menu = (List) Phone.current();
		String[] items = {"Play Game", "Rate It [link]", "Tell-A-Friend", "More Free Games", "Cool Stuff [link]",
				"Latest Version? [link]", "Exit"};
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
		assertEquals(kuid, Portal.record()[1]);
	}

	@Test
	@Order(5)
	void theLimitedMenuAskedToExitSavesAndReleasesThePortal() {
		// Passing true asks to exit, so the call returns false and clears PortalMenu's static
		// instance.
		assertFalse(PortalMenu.restartLimitedMenu(true));
		assertNull(Phone.field(PortalMenu.class, "instance"));
		assertEquals(true, Portal.record()[0]);
	}
}

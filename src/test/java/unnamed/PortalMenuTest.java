/*
 * Tests the portal's main menu, which has seven entries and appears on every launch after the
 * first. The @BeforeAll launch creates the portal's record and reads its kuid. Before each test,
 * the game is exited and started again from the host's launcher, and the list of recorded URLs is
 * cleared. Every test therefore begins on that menu, and Portal.url(0) is its own first platform
 * request. Screens are driven through Phone's select and command helpers, and the results are
 * checked as exact URL strings, stored fields and alert texts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import com.garrorex.bat.BGMid;
import com.garrorex.bat.BattleCanvas;
import com.garrorex.bat.Phone;

/** The portal's main menu on a later launch. */
class PortalMenuTest {

	/**
	 * Every expected URL begins with this base.
	 */
	private static final String PORTAL = "http://www.gameportal.example";

	/**
	 * The kuid is read once. The record persists across relaunches, so later launches are expected
	 * to put the same kuid in their links.
	 */
	private static String kuid;

	@BeforeAll
	static void firstLaunch() {
		Portal.start();
		kuid = (String) Portal.record()[1];
	}

	@BeforeEach
	void laterLaunch() {
		Portal.laterLaunch();
		// The list is cleared after the relaunch, so that index 0 is the first request of this
		// test.
		Portal.urls.clear();
	}

	@Test
	void playGameBringsBackTheGame() {
		Phone.select("Play Game");
		Phone.waitFor("the game", () -> Phone.current() instanceof BattleCanvas);
		Phone.toMenu();
	}

	@Test
	void linksCarryTheKuid() {
		Phone.select("Rate It [link]");
		// Unlike the other links, this one carries fixed ids of 0 and no kuid.
		assertEquals(PORTAL + "/wap/review_edit.html?product_id=0&instance_id=0", Portal.url(0));
		Phone.select("Cool Stuff [link]");
		assertEquals(PORTAL + "/wap/other.html?referrer_inst_id=0&kuid=" + kuid, Portal.url(1));
		Phone.select("Latest Version? [link]");
		assertEquals(PORTAL + "/wapdir/Application/0/?src=check_latest&referrer_inst_id=0&kuid=" + kuid, Portal.url(2));
	}

	@Test
	void moreFreeGamesOpensEachLinkAndBackReturns() {
		Phone.select("More Free Games");
		List games = (List) Phone.current();
		// The submenu has 8 entries. Its Back returns to the 7-entry main menu.
		assertEquals(8, games.size());
		Phone.select("Top Rated Games [link]");
		assertEquals(PORTAL + "/wapdir/Applications/Games/?sort=Rating&referrer_inst_id=0&kuid=" + kuid, Portal.url(0));
		Phone.select("Back");
		Phone.waitFor("the main menu", () -> ((List) Phone.current()).size() == 7);
	}

	@Test
	void emailKeepsTheFormWithoutToAndStoresTheSender() {
		Phone.select("Tell-A-Friend");
		Phone.select("Send Email");
		Form form = (Form) Phone.current();
		// With the To field empty, OK leaves the same form on screen.
		Phone.command("OK");
		assertSame(form, Phone.current());
		((TextField) form.get(0)).setString("friend@mail.example");
		((TextField) form.get(1)).setString(" me@mail.example ");
		// The sender is typed with spaces around it; both the URL and the stored record must show
		// it trimmed.
		Phone.command("OK");
		assertEquals(PORTAL + "/wap/email.html?to=friend@mail.example&from=me@mail.example&referrer_inst_id=0&kuid=" + kuid,
				Portal.url(0));
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		assertEquals("Sending email!", ((Alert) Phone.current()).getString());
		// Index 2 of the record is the stored sender.
		assertEquals("me@mail.example", Portal.record()[2]);
		Phone.command(Alert.DISMISS_COMMAND.getLabel());
		Phone.waitFor("the main menu", () -> Phone.current() instanceof List);
		// the select key, as the window's keys reach the screen
		((List) Phone.current()).setSelectedIndex(2, true);
		J2SEButton select = J2SEDeviceButtonsHelper.getButton(ButtonName.SELECT);
		J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Pressing and releasing SELECT through the device's input method goes through the list's
		// hardware select key, not Phone.select.
		keys.buttonPressed(select, '\0');
		keys.buttonReleased(select, '\0');
		Phone.waitFor("the friend menu", () -> "TELL A FRIEND".equals(Phone.current().getTitle()));
		Phone.select("Send Email");
		// The sender field is filled in from the stored record.
		assertEquals("me@mail.example", ((TextField) ((Form) Phone.current()).get(1)).getString());
	}

	@Test
	void smsToAFriendSendsTheLinkRefusesNoNumberAndCancelReturns() {
		java.io.PrintStream stdout = System.out;
		StringBuilder outbox = new StringBuilder();
		// Only println(String) is overridden; each line is prefixed with the title of the screen
		// shown at the moment it was printed.
		System.setOut(new java.io.PrintStream(stdout) {
			@Override
			public void println(String line) {
				outbox.append(Phone.current().getTitle()).append(" | ").append(line);
			}
		});
		try {
			assertEquals("SMS sent!", sendSms("5551234"));
			// sent while the wait screen showed
			assertEquals("PLEASE WAIT | SMS to sms://+5551234: " + PORTAL
					+ "/wapdir/Application/0/?src=sms_friend&referrer_inst_id=0&kuid=" + kuid, outbox.toString());
			outbox.setLength(0);
			// With no number, only the first line of the alert is checked, and nothing is printed.
			assertEquals("SMS not sent.", sendSms("").split("\n")[0]);
			assertEquals("", outbox.toString());
		} finally {
			// Standard output is restored in finally, so a failed assert still gives later tests
			// their normal output.
			System.setOut(stdout);
		}
		Phone.select("Tell-A-Friend");
		Phone.select("Send SMS");
		Phone.command("Cancel");
		assertEquals(7, ((List) Phone.current()).size());
	}

	/** Sends to the number, dismisses the alert and gives its text. */
	private static String sendSms(String number) {
		Phone.select("Tell-A-Friend");
		Phone.select("Send SMS");
		((TextBox) Phone.current()).setString(number);
		Phone.command("OK");
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		String text = ((Alert) Phone.current()).getString();
		Phone.command(Alert.DISMISS_COMMAND.getLabel());
		// The submenus are Lists too, so the size of 7 is what tells the main menu apart.
		Phone.waitFor("the main menu", () -> Phone.current() instanceof List && ((List) Phone.current()).size() == 7);
		return text;
	}

	@Test
	void anErrorInACommandShowsTheErrorScreenAndItsOkLeaves() {
		// a command that arrives from a screen the menu no longer shows
		Form stale = new Form("stale");
		((PortalMenu) Phone.field(PortalMenu.class, "instance")).commandAction(List.SELECT_COMMAND, stale);
		// The command names a Form that the menu no longer shows, and it brings up the error
		// screen.
		Phone.waitFor("the error screen", () -> Phone.current() instanceof Form);
		assertEquals("ERROR", Phone.current().getTitle());
		Phone.command("OK");
		Phone.waitFor("the MIDlet's end", () -> !(Phone.midlet() instanceof BGMid));
		// The exit through the error screen sets the exiting flag at index 0 of the record.
		assertTrue((Boolean) Portal.record()[0]);
	}
}

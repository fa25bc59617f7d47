/*
 * Sets up a stored registration challenge, then walks the register form that the menu offers. It
 * checks that a wrong response and an empty one each add a FAILED line, and that Exit goes back to
 * the same canvas with Register still on offer. The red menu title is found by reading the pixels
 * of titleImage.
 */
package com.garrorex.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** The registration check, which stays in force; no valid response is made here. */
class RegisterTest {

	private static String lastText(Form form) {
		return ((StringItem) form.get(form.size() - 1)).getText();
	}

	@Test
	void wrongAndEmptyResponsesFailAndExitReturnsToTheGame() throws Exception {
		Phone.start();
		// the stored challenge, written before the menu reads it: 1, with no response yet
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(0);
		// Passing true creates the store if it is missing. The store is closed before the menu
		// opens it.
		RecordStore store = RecordStore.openRecordStore("RegInfo", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		BattleCanvas canvas = Phone.toMenu();
		// The Register command can be added after the menu shows, so the test polls for it.
		Phone.waitFor("the Register command", () -> Phone.command(canvas, "Register") != null);
		// the menu title is red while unregistered; the background is drawn after it is put in place
		Phone.waitFor("a red menu title", () -> {
			Image menu = (Image) Phone.field(BattleCanvas.class, "titleImage");
			int[] pixels = new int[menu.getWidth() * menu.getHeight()];
			menu.getRGB(pixels, 0, menu.getWidth(), 0, 0, menu.getWidth(), menu.getHeight());
			// Masking off the alpha byte means that only a pure red RGB value counts as a match.
			return java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xFF0000);
		});

		Phone.command("Register");
		Form form = (Form) Phone.current();
		assertEquals("Register", form.getTitle());
		// Item 2 shows the stored challenge, and item 3 is the field for the response.
		assertEquals("1", ((StringItem) form.get(2)).getText());
		TextField response = (TextField) form.get(3);
		response.setString("12345");
		Phone.command("Enter");
		assertEquals("FAILED", lastText(form));
		response.setString("");
		int items = form.size();
		Phone.command("Enter");
		// Each Enter adds a new result item at the end rather than replacing the last one, so the
		// form grows by one.
		assertEquals(items + 1, form.size());
		assertEquals("FAILED", lastText(form));
		assertSame(form, Phone.current());

		Phone.command("Exit");
		assertSame(canvas, Phone.current());
		// No response was accepted, so Register is still offered.
		assertNotNull(Phone.command(canvas, "Register"));
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

import com.garrorex.bat.BGMid;
import com.garrorex.bat.Phone;

/** Test helper: the portal's record store, the URLs the host was asked to open, relaunches. */
final class Portal {

	/** Every URL handed to the host by platformRequest, in order. */
	static final java.util.List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	/** The i-th URL handed to the host, once the host has reported it. */
	static String url(int i) {
		Phone.waitFor("the host's report of a platform request", () -> urls.size() > i);
		return urls.get(i);
	}

	/** The first launch: the MIDlet in the headless host, with the host's messages watched. */
	static BGMid start() {
		Message.addListener((level, title, text, throwable) -> {
			if (text != null && text.startsWith(REQUEST)) {
				urls.add(text.substring(REQUEST.length()));
			}
		});
		BGMid midlet = Phone.start();
		// the host's launcher lists the game, so that it can be started again
		Launcher.addMIDletEntry(new MIDletEntry("Battleground", BGMid.class));
		Phone.waitFor("the portal's record", () -> record() != null);
		return midlet;
	}

	/** The stored state: exiting flag, kuid, sender e-mail; null while there is none. */
	static Object[] record() {
		try {
			RecordStore rs = RecordStore.openRecordStore("mr2", false);
			try {
				if (rs.getNumRecords() == 0) {
					return null;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				return new Object[] {in.readBoolean(), in.readUTF(), in.readUTF()};
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException | IOException e) {
			return null;
		}
	}

	/** Ends the running game through its Exit and the limited menu's Exit. */
	static void exitGame() {
		PortalMenu.restartLimitedMenu(false);
		Phone.settle();
		Phone.select("Exit");
		Phone.waitFor("the host's launcher", () -> Phone.midlet() instanceof Launcher);
	}

	/** A later launch: the game ended through the portal's Exit, which stores the exiting flag, then started again. */
	static void laterLaunch() {
		if (Phone.midlet() instanceof BGMid) {
			exitGame();
		}
		Phone.waitFor("the launcher's list", () -> Phone.current() instanceof List);
		Phone.select("Battleground");
		Phone.waitFor("the portal's main menu", () -> Phone.midlet() instanceof BGMid
				&& Phone.current() instanceof List && ((List) Phone.current()).size() == 7);
	}
}

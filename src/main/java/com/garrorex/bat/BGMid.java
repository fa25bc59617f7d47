package com.garrorex.bat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.PortalMenu;

/**
 * Cannon-like artillery battle that involves moving tanks across rough
 * terrain.
 */
public class BGMid extends MIDlet implements CommandListener {

	private static BattleCanvas gameScreen;

	private static BGMid instance;

	/** Commands to show and hide menu items depending on situation contained */
	static final Command scrollCommand = new Command("Scroll", Command.OK, 1);

	static final Command weaponCommand = new Command("Weapon", Command.BACK, 1);

	static final Command registerCommand = new Command("Register", 4, 1);

	/** Leaves the game through the portal's limited menu */
	static final Command exitGameCommand = new Command("Exit", Command.EXIT, 1);

	private final Display display;

	// registration data
	private static RecordStore recordStore;

	// registration form
	private static Form registerForm = null;

	private static TextField responseField = null;

	// enter text button
	private static Command enterCommand;

	// exit from registering
	private static Command exitCommand;

	private static final int STATE_UNKNOWN = 0;

	private static final int STATE_PASSED = 1;

	private static final int STATE_PENDING = 2;

	private static final int STATE_FAILED = 3;

	private static int registrationState = STATE_UNKNOWN;

	private static int challenge;
	private static int response;
	

	public BGMid() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void pauseApp() {
	}

	public void hideNotify() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Starts application and launches battle engine.
	 * 
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 */
	protected void startApp() throws MIDletStateChangeException {
		gameScreen = new BattleCanvas(this);
		gameScreen.setCommandListener(this);
		gameScreen.addCommand(exitGameCommand);
		display.setCurrent(gameScreen);
		gameScreen.startThread();
		// once the canvas is current, so that the portal can keep it for Play Game
		display.callSerially(new Runnable() {
			public void run() {
				PortalMenu.start(BGMid.this);
			}
		});
	}

	public static void showGameCommands() {
		gameScreen.removeCommand(registerCommand);
		gameScreen.addCommand(weaponCommand);
		gameScreen.addCommand(scrollCommand);
	}

	public static void showRegisterCommands() {
		gameScreen.removeCommand(weaponCommand);
		gameScreen.removeCommand(scrollCommand);
		if (!checkRegistration()) {
			gameScreen.addCommand(registerCommand);
		}
	}

	private void returnToGame() {
		// the register form is no longer needed
		registerForm = null;
		enterCommand = null;

		// clean up registration form before proceeding...
		System.gc();

		display.setCurrent(gameScreen);
		if (checkRegistration()) {
			gameScreen.removeCommand(registerCommand);
			gameScreen.requestRestart();
		}
		gameScreen.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == scrollCommand) {
			gameScreen.toggleScrolling();
		} else if (c == weaponCommand) {
			gameScreen.nextShellType();
		} else if (c == registerCommand) {
			showRegisterForm();
		} else if (c == enterCommand) {
			String str = responseField.getString();
			if (str == null || str.length() == 0)
				str = "0";
			int result = Integer.parseInt(str);
			if (validateResponse(result)) {
				saveRegInfo(challenge, response);
				registerForm.append("Passed");
				returnToGame();
			} else {
				registerForm.append("FAILED");
			}
		} else if (c == exitCommand) {
			returnToGame();
		} else if (c == exitGameCommand) {
			PortalMenu.restartLimitedMenu(false);
		}
	}

	public void showRegisterForm() {
		// if form not already shown
		if (registerForm == null) {

			registerForm = new Form("Register");

			registerForm.append("Go to: http://registration.example/register to get a response.");

			registerForm.append("Challenge:");
			registerForm.append(challenge + "");

			// text field
			responseField = new TextField("Response", null, 15, TextField.NUMERIC);
			registerForm.append(responseField);

			// enter text button
			enterCommand = new Command("Enter", 4, 1);
			registerForm.addCommand(enterCommand);

			// exit from registering
			exitCommand = new Command("Exit", Command.BACK, 1);
			registerForm.addCommand(exitCommand);

			// show the registering form
			display.setCurrent(registerForm);
			registerForm.setCommandListener(this);

		}
	}

	/**
	 * Writes challenge and response into the first record of the RecordStore.
	 */
	public static void saveRegInfo(int challenge, int response) {
		try {
			// open the record store, creating it if necessary
			recordStore = RecordStore.openRecordStore("RegInfo", true);
			try {
				// create a buffer
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				// write the challenge
				int j = 0;
				dos.writeInt(challenge);

				// write the response
				dos.writeInt(response);

				// write the values to the record
				byte[] data = bos.toByteArray();
				dos.close();
				recordStore.setRecord(1, data, 0, data.length);
				// close the record store and nullify object
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (IOException ioe) {
				throw new RecordStoreException();
			}
		} catch (RecordStoreException rse) {
			// do nothing; registration is not saved
		}
	}

	/**
	 * Check the record store for a stored, valid registration result.
	 * 
	 * @return boolean true if all is well.
	 */
	public static boolean checkRegistration() {
		if (registrationState == STATE_FAILED)
			return false;
		if (registrationState == STATE_UNKNOWN) {
			try {
				// try to open the system's storage file
				recordStore = RecordStore.openRecordStore("RegInfo", true);
				if (recordStore.getNumRecords() == 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					// there is no registration record yet; create one
					try {

						// generate random challenge for user

						Random random = new Random();
						int temp = java.lang.Math.abs(random.nextInt()) % 100000;
						random = null;

						challenge = temp;
						// will simply dump a 0 to initialize
						dos.writeInt(challenge);
						dos.writeInt(0);
						byte[] data = bos.toByteArray();
						dos.close();
						// add a new record with random and 0 as result
						recordStore.addRecord(data, 0, data.length);
						// close and set to null
						recordStore.closeRecordStore();
						recordStore = null;
						// not registered yet
						return false;
					} catch (IOException ioe) {
						throw new RecordStoreException();
					}
				}
				try {
					// get result for random
					byte[] data = recordStore.getRecord(1);
					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bis);
					challenge = java.lang.Math.abs(dis.readInt()) % 100000;
					response = java.lang.Math.abs(dis.readInt());
					dis.close();
				} catch (IOException ioe) {
					throw new RecordStoreException();
				}
			} catch (RecordStoreException rse) {
				// on error, registration fails for this session
				registrationState = STATE_FAILED;
				// try to close and nullify the record store
				if (recordStore != null) {
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreException rse2) {
					}
				}
				recordStore = null;
				return false;
			}
			return validateResponse(response);
		} else if (registrationState == STATE_PASSED) {
			return true;
		}
		return false;
	}

	public static boolean validateResponse(int r) {
		response = r;
		final int result = (challenge * 13) % 971;
		
		if (response == result) {
			registrationState = STATE_PASSED;
			return true;
		} else {
			return false;
		}

	}
}

package com.garrorex.bat;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator's headless host and drives it as a user does. */
public final class Phone {

	/** Starts BGMid in-process, as the host starts it, and returns it. */
	public static BGMid start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "com.garrorex.bat.BGMid"});
		return (BGMid) MIDletBridge.getCurrentMIDlet();
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Polls until the condition holds; fails after 30 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Holds a game key down on the canvas for the given time, as a thumb on the pad does. */
	public static void hold(int gameAction, long ms) {
		long end = System.currentTimeMillis() + ms;
		holdUntil(gameAction, "the end of the hold", () -> System.currentTimeMillis() >= end);
	}

	/** Holds a game key down until the condition holds. */
	public static void holdUntil(int gameAction, String what, BooleanSupplier condition) {
		BattleCanvas canvas = (BattleCanvas) current();
		int keyCode = canvas.getKeyCode(gameAction);
		canvas.keyPressed(keyCode);
		try {
			waitFor(what, condition);
		} finally {
			canvas.keyReleased(keyCode);
		}
	}

	/** Turns the barrel of the human's tank, in short taps at the end, to within 5 degrees of the angle. */
	public static void aim(Tank tank, int angle) {
		long deadline = System.currentTimeMillis() + 30000;
		while (Math.abs(tank.angle - angle) > 5 && System.currentTimeMillis() < deadline) {
			hold(tank.angle < angle ? Canvas.RIGHT : Canvas.LEFT, Math.abs(tank.angle - angle) > 20 ? 150 : 30);
			sleep(60);
		}
		if (Math.abs(tank.angle - angle) > 5) {
			fail("could not aim at " + angle + ", at " + tank.angle);
		}
	}

	/** The players of the game on the canvas. */
	public static Strategy[] players() {
		return (Strategy[]) field(field(BGMid.class, "gameScreen"), "players");
	}

	/** A short press, long enough for the 50 ms key polling to see it. */
	public static void press(int gameAction) {
		hold(gameAction, 150);
		sleep(60);
	}

	public static void press(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			press(gameAction);
		}
	}

	/** Waits for the splashes to end and the menu to show. */
	public static BattleCanvas toMenu() {
		// the menu background is rebuilt in titleImage once the menu state is reached
		waitFor("the game menu", () -> BattleCanvas.screenState == BattleCanvas.STATE_MENU
				&& field(BattleCanvas.class, "titleImage") != null && current() instanceof BattleCanvas);
		return (BattleCanvas) current();
	}

	/** From the default menu (1 human, 1 AI): cursor up onto Start, FIRE. */
	public static void startDefaultGame() {
		toMenu();
		press(Canvas.UP);
		press(Canvas.FIRE);
		waitFor("a game", () -> BattleCanvas.screenState == BattleCanvas.STATE_PLAYING);
	}

	/** Waits until the host has handled the screen changes asked for so far. */
	public static void settle() {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(midlet()).callSerially(done::countDown);
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers a command to the screen's listener, as the host does on a soft key. */
	public static void fire(Command c, Displayable screen) {
		((CommandListener) call(screen, "getCommandListener")).commandAction(c, screen);
		settle();
	}

	/** Reads a field that the code keeps to itself. */
	public static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object call(Displayable screen, String method) {
		try {
			Method m = Displayable.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The command with this label on the screen, or null. */
	public static Command command(Displayable screen, String label) {
		for (Object c : (java.util.Vector<?>) call(screen, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		return null;
	}

	/** Presses the soft key with this label on the current screen. */
	public static void command(String label) {
		Displayable screen = current();
		Command c = command(screen, label);
		if (c == null) {
			fail("no command " + label + " on " + screen);
		}
		fire(c, screen);
	}

	/** Selects the entry with this text in the current list. */
	public static void select(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				fire(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry + " in " + list.getTitle());
	}
}

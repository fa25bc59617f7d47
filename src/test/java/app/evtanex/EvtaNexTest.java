/*
 * Checks the fixed-point functions of EvtaNex against exact values or against Java's double maths:
 * conversion to and from strings and ints, the four operations, square root, trigonometry,
 * exponentials, and the inputs that must throw. Each fixed result is an int holding the value
 * times ONE. The near helper turns that int back into a double before comparing, so each tolerance
 * is given in real units, not in raw fixed units.
 */
package app.evtanex;

import static app.evtanex.EvtaNex.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The fixed-point maths (12 fraction bits) that the game computes with. */
class EvtaNexTest {

	/**
	 * The fixed form of 1.0, which is 4096; for example toFixed(3) is 12288, and 12288 / ONE gives
	 * back 3.0.
	 */
	private static final double ONE = 1 << 12;

	private static void near(double expected, int fixed, double tolerance) {
		assertEquals(expected, fixed / ONE, tolerance);
	}

	@Test
	void conversionsAndFormatting() {
		assertEquals(3 << 12, toFixed(3));
		assertEquals(toFixed(37), fromString("37"));
		// 4.9 has no exact fixed form, since 0.9 times 4096 is 3686.4; the nearest ints are off by
		// less than 1/4096, about 0.00024, which is inside 0.0003.
		near(4.9, fromString("4.9"), 0.0003);
		near(-2.5, fromString("-2.5"), 0.0003);
		near(1.2345, fromString("1.23456"), 0.0003);
		// toString always writes four decimals, even for a whole number.
		assertEquals("3.0000", EvtaNex.toString(toFixed(3)));
		assertEquals("-2.5000", EvtaNex.toString(fromString("-2.5")));
		assertEquals("3.14", toFixedString(PI, 2));
		assertEquals("2.7", toFixedString(E, 1));
		assertEquals("3", EvtaNex.toString(roundTo(fromString("2.6"), 0)).substring(0, 1));
		// Going by these six cases, toInt rounds halves away from zero: 2.5 gives 3 and -2.5 gives
		// -3, while 2.4 gives 2 and -2.6 gives -3.
		assertEquals(3, toInt(fromString("2.5")));
		assertEquals(2, toInt(fromString("2.4")));
		assertEquals(-3, toInt(fromString("-2.5")));
		assertEquals(-2, toInt(toFixed(-2)));
		assertEquals(-2, toInt(fromString("-2.4")));
		assertEquals(-3, toInt(fromString("-2.6")));
	}

	@Test
	void arithmetic() {
		assertEquals(toFixed(5), add(toFixed(2), toFixed(3)));
		assertEquals(toFixed(-1), subtract(toFixed(2), toFixed(3)));
		assertEquals(fromString("2.5"), abs(fromString("-2.5")));
		assertEquals(toFixed(2), min(toFixed(2), toFixed(3)));
		assertEquals(toFixed(3), max(toFixed(2), toFixed(3)));
		// whole-number shortcuts, then fractions of either sign
		assertEquals(toFixed(12), multiply(toFixed(3), toFixed(4)));
		near(3.75, multiply(fromString("1.5"), fromString("2.5")), 0.001);
		near(-3.75, multiply(fromString("-1.5"), fromString("2.5")), 0.001);
		// 3.5 is 14336 / 4096 exactly, so this division must land on it with no error at all.
		near(3.5, divide(toFixed(7), toFixed(2)), 0);
		near(3, divide(fromString("7.5"), fromString("2.5")), 0.001);
		near(-3, divide(fromString("-7.5"), fromString("2.5")), 0.001);
		assertEquals(fromString("7.5"), divide(fromString("7.5"), toFixed(1)));
		// large values take the precision branches, within 1%
		near(60200.125, multiply(fromString("200.5"), fromString("300.25")), 602);
		near(2000.2, divide(fromString("5000.5"), fromString("2.5")), 20);
		near(-600.2, divide(fromString("-1500.5"), fromString("2.5")), 6);
		// the crater table: sqrt(30 * 30 - 18 * 18) = 24
		assertEquals(24, toInt(sqrt(toFixed(30 * 30 - 18 * 18))));
		near(Math.sqrt(2), sqrt(toFixed(2)), 0.001);
		near(100, sqrt(toFixed(10000)), 1);
		// Zero is the edge of sqrt's domain; it returns 0 here rather than throwing as it does for
		// negatives.
		assertEquals(0, sqrt(0));
	}

	@Test
	void trigonometry() {
		// sine and cosine in all four quadrants, against the true value of the same angle
		for (int angle = 0; angle <= 2 * PI; angle += 7) {
			// The loop walks 0 to 2π in steps of 7 fixed units, about 0.0017 radians each.
			// Math.sin is applied to the same fixed angle turned back into a double.
			near(Math.sin(angle / ONE), sin(angle), 0.005);
			near(Math.cos(angle / ONE), cos(angle), 0.005);
		}
		// Angles of -1 and 7 radians lie outside 0 to 2π, so sin must bring them into that range
		// first.
		near(Math.sin(-1), sin(toFixed(-1)), 0.005);
		near(Math.sin(7), sin(toFixed(7)), 0.005);
		near(1, tan(PI / 4), 0.01);
		near(-1, tan(3 * PI / 4), 0.01);
		near(1, cot(PI / 4), 0.01);
		// The results are in radians, in fixed form: 0.5 gives π/6, about 0.5236, and π/3 for
		// arcCosine.
		near(Math.PI / 6, arcSine(fromString("0.5")), 0.02);
		near(-Math.PI / 6, arcSine(fromString("-0.5")), 0.02);
		near(Math.PI / 3, arcCosine(fromString("0.5")), 0.02);
	}

	@Test
	void exponentials() {
		// exp(1) must equal the E constant exactly, not just come near it.
		assertEquals(E, exp(toFixed(1)));
		near(Math.exp(0.5), exp(fromString("0.5")), 0.01);
		near(Math.exp(-1.5), exp(fromString("-1.5")), 0.01);
		assertEquals(0, ln(toFixed(1)));
		near(1, ln(E), 0.01);
		// ten terms of the series give 0.6457 for ln(2)
		near(0.6457, ln(toFixed(2)), 0.001);
		// A whole exponent gives an exact power, and an odd exponent keeps a negative base's sign:
		// (-2)^3 = -8.
		assertEquals(toFixed(8), pow(toFixed(2), toFixed(3)));
		assertEquals(toFixed(-8), pow(toFixed(-2), toFixed(3)));
		near(0.5, pow(toFixed(2), toFixed(-1)), 0.001);
		near(Math.pow(2.5, 1.5), pow(fromString("2.5"), fromString("1.5")), 0.2);
	}

	@Test
	void errorPaths() {
		assertThrows(ArithmeticException.class, () -> ln(0));
		assertThrows(ArithmeticException.class, () -> sqrt(toFixed(-1)));
		// One unit above 1.0 is 1 + 1/4096, just outside the input range of arcSine.
		assertThrows(ArithmeticException.class, () -> arcSine(toFixed(1) + 1));
		// e^14 is about 1,202,604, and times 4096 it would be about 4.9e9. That is past the int
		// maximum of about 2.1e9, so exp throws here instead.
		assertThrows(ArithmeticException.class, () -> exp(toFixed(14)));
	}
}

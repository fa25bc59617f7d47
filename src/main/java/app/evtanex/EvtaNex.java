package app.evtanex;

/**
 * Utility class with static functions for operating with fixed point numbers.
 */
public abstract class EvtaNex {

	public final static int MAX = Integer.MAX_VALUE;
	public final static int MIN = -Integer.MAX_VALUE;

	// 2.7182 in fixed point
	public final static int E = 11134;
	// 3.1415 in fixed point
	public final static int PI = 12868;

	private EvtaNex() {
	}
	
	  private static final int[] SIN_TABLE = { 
		  	0, 
		  		71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
				1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407,
				2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
				3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
				3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
				4093, 4095, 4096 };

	/**
	 * Converts integer number to fixed point.<br>
	 * 
	 * @param i
	 */
	public static int toFixed(int i) {
		return i << 12;
	}

	/**
	 * Converts string to fixed point.<br>
	 * 
	 * @param s
	 *            String to convert
	 * @return fixed point number
	 */
	public static int fromString(String s) {
		int sign = 0;
		// sign is first character o '-'
		if (s.charAt(0) == '-')
			sign = 1;

		// find comma
		int decimal = -1;
		int comma = s.indexOf('.');
		String strDecimal = "-1";

		if (comma >= 0) {
			strDecimal = s.substring(comma + 1, s.length());
			// allow only 4 decimals
			while (strDecimal.length() < 4) {
				strDecimal += "0";
			}
			if (strDecimal.length() > 4)
				strDecimal = strDecimal.substring(0, 4);
		} else {
			comma = s.length();
		}
		int whole = Integer.parseInt(s.substring(sign, comma)) << 12;

		decimal = ((Integer.parseInt(strDecimal) + 1) << 12) / 10000;

		int result = whole + decimal;
		if (sign == 1)
			result = -result;
		return result;
	}

	/**
	 * Converts a fixed point number to a string
	 */
	public static String toString(int input) {
		int sign = 0;
		if (input < 0) {
			sign = 1;
			input = -input;
		}
		int whole = input >> 12;
		int decimal = ((input & 0xFFF) * 10000) >> 12;
		String strDecimal = Integer.toString(decimal);
		while (strDecimal.length() < 4)
			strDecimal = "0" + strDecimal;
		return (sign == 1 ? "-" : "") + Integer.toString(whole) + "." + strDecimal;
	}

	/**
	 * Converts fixed point number to a string with maximum "decimals" after the
	 * decimal point.
	 */
	public static String toFixedString(int input, int decimals) {
		String output = toString(roundTo(input, decimals));
		return output.substring(0, output.length() - 4 + decimals);
	}

	/**
	 * Rounds fixed point number to given number of decimals
	 */
	public static int roundTo(int input, int decimals) {
		int value = 0;
		if (decimals < 0 || decimals > 4)
			decimals = 4;
		if (decimals == 0) {
			value = 1 << 11;
			decimals = -1;
		}
		if (decimals == 1)
			value = 205;
		if (decimals == 2)
			value = 20;
		if (decimals == 3)
			value = 2;
		if (input < 0)
			value = -value;
		return (input + value);
	}

	/**
	 * Rounds fixed point number to closest whole number
	 */
	public static int toInt(int input) {
		if (input >= 0)
			return (input + (1 << 11)) >> 12;
		return -((-input + (1 << 11)) >> 12);
	}

	/**
	 * Divides to fixed point numbers
	 */
	public static int divide(int num, int den) {
		// shortcuts when den is 1 or a whole number
		int result = 0, sign = 0, prec = 0;
		if (den == (1 << 12))
			return num;
		if ((den & 0xFFF) == 0)
			return num / (den >> 12);
		// take sign`s out of division, sign of result is determined later
		if (num < 0) {
			num = -num;
			sign = 1;
		}
		if (den < 0) {
			den = -den;
			sign = (sign == 1 ? 0 : 1);
		}
		if (num > 413695)
			prec = 3;
		if (num > 4100095)
			prec = 4;
		if (num > 8257535)
			prec = 6;
		if (num > 32833535)
			prec = 8;
		if (num > 132120575)
			prec = 10;
		if (prec > 0) {
			int r1 = 2 << (prec - 1);
			num = num + r1;
			den = den + r1;
		}
		result = ((num << (12 - prec)) / (den >> prec));
		return sign == 1 ? -result : result;
	}

	/**
	 * Multiplies two fixed point numbers
	 */
	public static int multiply(int fp1, int fp2) {
		int sign = 0, result = 0, h1 = 0, h2 = 0, prec = 0;
		// shortcuts when one of the arguments is a whole number
		if ((fp1 & 0xFFF) == 0)
			return (fp1 >> 12) * fp2;
		if ((fp2 & 0xFFF) == 0)
			return fp1 * (fp2 >> 12);
		// determine sign of result
		sign = ((fp1 < 0 && fp2 > 0) || (fp1 > 0 && fp2 < 0) ? 1 : 0);
		if (fp1 < 0)
			fp1 = -fp1;
		if (fp2 < 0)
			fp2 = -fp2;
		// adjust for precision
		if (fp1 > 413695 || fp2 > 413695)
			prec = 2;
		if (fp1 > 4100095 || fp2 > 4100095)
			prec = 4;
		if (fp1 > 41025535 || fp2 > 41025535)
			prec = 6;
		if (prec > 0) {
			int r1 = 2 << (prec - 1);
			fp1 = fp1 + r1;
			fp2 = fp2 + r1;
		}
		h1 = ((fp1 >> 12) * (fp2 >> 12)) << 12;
		h2 = ((((fp1 & 0xFFF) * (fp2 & 0xFFF)) >> 12) +
				(((((fp1 & ~0xFFF) >> prec) * ((fp2 & 0xFFF) >> prec)) >> (12 - (prec << 1)))));
		h2 += (((((fp1 & 0xFFF) >> prec) * ((fp2 & ~0xFFF) >> prec)) >> (12 - (prec << 1))));
		result = h1 + h2;
		if (result < 0)
			throw new ArithmeticException("Overflow");
		return sign == 1 ? -result : result;
	}

	public static int add(int fp1, int fp2) {
		return fp1 + fp2;
	}

	public static int subtract(int fp1, int fp2) {
		return fp1 - fp2;
	}

	/**
	 * Returns absolute value
	 */
	public static int abs(int value) {
		if (value < 0)
			return -value;
		return value;
	}

	public static int sqrtIterations(int x, int iter) {
		int last;
		int y;
		if (x < 0)
			throw new ArithmeticException("Input Error");

		if (x == 0)
			return 0;

		y = (x + (1 << 12)) >> 1; // initial value

		for (int i = 0; i < iter; i++) {
			last = divide(x, y);
			y += last;
			y >>= 1;
		}

		if (y < 0)
			throw new ArithmeticException("Overflow");

		return y;

	}

	/**
	 * Calculates sqrt.
	 */
	public static int sqrt(int x) {
		int iter = 8;
		if (x > 409600)
			iter = 12;
		if (x > 4096000)
			iter = 16;
		return sqrtIterations(x, iter);
	}

	/**
	 * Sine.
	 */
	public static int sin(int angle) {

		while (angle < 0)
			angle += EvtaNex.PI * 2;
		if (angle > EvtaNex.PI * 2)
			angle = angle % (EvtaNex.PI * 2);

		int i = angle * 10 / (EvtaNex.PI / 18);
		int j = 0;
		if (angle != 0 && angle != (EvtaNex.PI / 2) && angle != EvtaNex.PI
				&& angle != (EvtaNex.PI * 3 / 2) && angle != (EvtaNex.PI * 2))
			j = angle * 100 / (EvtaNex.PI / 18) - i * 10;

		if (i <= 90)
			return sinTableLookup(i, j);
		else if (i <= 180)
			return sin(EvtaNex.PI - angle);
		else if (i <= 270)
			return -sinTableLookup(i - 180, j);
		else
			return -sin(EvtaNex.PI * 2 - angle);
	}

	/**
	 * Table sine of a whole degree, interpolated by tenths of a degree.
	 * 
	 * @param pos
	 *            0-90
	 * @param tenths
	 *            tenths of a degree
	 */
	private static int sinTableLookup(int pos, int tenths) {
		if (tenths > 0 && tenths < 10 && pos < 90) {
			int diff = SIN_TABLE[pos + 1] - SIN_TABLE[pos];
			return SIN_TABLE[pos] + (diff / 10) * tenths;
		}
		return SIN_TABLE[pos];
	}

	/**
	 * Cosine.
	 */
	public static int cos(int angle) {
		return sin(angle + EvtaNex.PI / 2 + 1);
	}

	/**
	 * Tan
	 */
	public static int tan(int a) {
		return EvtaNex.divide(EvtaNex.sin(a), EvtaNex.cos(a));
	}

	/**
	 * Returns minimum value of the two
	 */
	public static int min(int a, int b) {
		return (b < a ? b : a);
	}

	/**
	 * Returns maximum value of the two
	 */
	public static int max(int a, int b) {
		return (a < b ? b : a);
	}

	/**
	 * Cotangens
	 */
	public static int cot(int a) {
		return EvtaNex.divide(EvtaNex.toFixed(1), EvtaNex.tan(a));
	}

	/**
	 * Arcsine, by nearest whole degree in the sine table.
	 */
	public static int arcSine(int a) {
		int sign = 0;
		if (a < 0)
			sign = 1;
		if (EvtaNex.abs(a) > (1 << 12))
			throw new ArithmeticException("Input error");
		int value = EvtaNex.abs(a);
		int index = 0;
		int smallestDiff = SIN_TABLE.length;
		for (int i = 0; i < SIN_TABLE.length; i++) {
			int diff = EvtaNex.abs(value - SIN_TABLE[i]);
			if (diff < smallestDiff) {
				index = i;
				smallestDiff = diff;
			}
		}
		// 72 is about one degree in fixed point radians
		if (sign == 1)
			return -(index * 72);
		return index * 72;
	}

	/**
	 * Arccosine.
	 */
	public static int arcCosine(int a) {
		return EvtaNex.PI / 2 - arcSine(a);
	}

	/**
	 * Natural power of e ~ 2.71828... Note: Only approximation using Taylor series
	 * with max 6 terms
	 */
	public static int exp(int fp) {
		int result = 0;
		int integer = EvtaNex.abs(fp) >> 12;
		if (integer > 13)
			throw new ArithmeticException("Overflow");
		// e^0 to e^13 in fixed point
		final int[] lookup = { 4096, 11134, 30266, 82270, 223634, 607900, 1652444, 4491809, 12210004, 33190232,
				90220404, 245244484, 666643625, 1812125254 };
		result = lookup[integer];
		int fraction = EvtaNex.abs(fp) & 0xFFF;
		if (fraction > 0) {
			int series = 0;
			int num = EvtaNex.toFixed(1);
			int den = 1;
			for (int i = 0; i < 6; i++) {
				series += (num / den);
				num = EvtaNex.multiply(num, fraction);
				den *= (i + 1);
			}
			result = EvtaNex.multiply(result, series);
		}
		if (fp < 0)
			result = EvtaNex.divide(EvtaNex.toFixed(1), result);
		return result;
	}

	/**
	 * Natural logarithm Note: Only approximation using Taylor series, works only
	 * for argument greater than 0
	 */
	public static int ln(int argument) {
		if (argument <= 0)
			throw new ArithmeticException("Input error");
		int l = 0;
		int result = 0;
		int power = 0, tempPower = 0;
		while (argument > (2 << 12)) {
			argument = argument >> 1;
			l++;
		}
		result = l * 2839;
		power = EvtaNex.subtract(argument, EvtaNex.toFixed(1));
		int i = 1;
		while (i < 11) {
			if (tempPower == 0)
				tempPower = power;
			else
				tempPower = EvtaNex.multiply(tempPower, power);
			if (tempPower == 0)
				break;
			result += (i % 2 == 0 ? -1 : 1) * tempPower / i;
			i++;
		}
		return result;
	}

	/**
	 * Pow function f(x^y) ~ exp(y*ln(x)) Note: Formula uses ln so argument achieves
	 * same restrictions as argument of ln
	 */
	public static int pow(int arg, int n) {
		int result = 0;
		boolean negativeExponent = false;
		if (n < 0) {
			negativeExponent = true;
			n = -n;
		}
		if (EvtaNex.abs(arg) < (1 << 12) && n > (3 << 12))
			result = exp(EvtaNex.multiply(ln(arg), n));
		else {
			result = powInt(arg, n >> 12);
			if ((n & 0xFFF) != 0)
				result = EvtaNex.multiply(result,
						exp(EvtaNex
								.multiply(ln(arg), n & 0xFFF)));
		}
		return negativeExponent ? EvtaNex.divide(EvtaNex.toFixed(1), result) : result;
	}

	private static int powInt(int arg, int n) {
		if (arg == 0)
			return 0;
		int result = (1 << 12);
		for (int i = 0; i < n; i++)
			result = EvtaNex.multiply(result, arg);
		if (result < 0 && (arg > 0 || n % 2 == 0))
			throw new ArithmeticException("Overflow");
		return result;
	}
}

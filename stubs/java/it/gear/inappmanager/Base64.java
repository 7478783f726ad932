/*
 * Stand-in for the billing library's Base64: the standard alphabet, padded, on one line.
 */
package it.gear.inappmanager;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}

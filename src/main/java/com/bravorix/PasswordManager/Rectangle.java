/*
 * Holds a latitude and longitude range as four public bounds, with no behavior.
 */
package com.bravorix.PasswordManager;

public class Rectangle {
	public double latFrom, latTo;
	public double lonFrom, lonTo;
}

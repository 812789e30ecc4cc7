/*
 * Character sets for generated values; chartype stores their ordinals, so order matters.
 */
package com.bravorix.PasswordManager;

public enum CharSet {
	Numbers,
	LowcaseAndNumbers,
	LetterAndNumbers,
	Any	
}

/*
 * Single callback used to signal that a guide step or sequence has finished.
 */
package com.bravorix.PasswordManager.guide;

public interface GuideListener {
	public void guideCallback();
}

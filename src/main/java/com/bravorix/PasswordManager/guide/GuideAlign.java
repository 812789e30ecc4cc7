package com.bravorix.PasswordManager.guide;

/**
 * Tells GuideUtil which screen corner a guide point is measured from, so it scales with that edge
 * of the display.
 */
public enum GuideAlign {

	/* 左上 */
	TopLeft,

	/*右上 */
	TopRight,

	/*左下 */
	BottomLeft,

	/*右下 */
	BottomRight;
}

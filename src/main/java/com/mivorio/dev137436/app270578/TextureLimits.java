package com.mivorio.dev137436.app270578;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last saw it.
 */
public final class TextureLimits {
	/** 2048 until measured. */
	public static int maxBitmapWidth = 2048;
	public static int maxBitmapHeight = 2048;

	private TextureLimits() {
	}
}

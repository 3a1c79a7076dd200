package com.zennenia.tc.badges.generator;

// Enumeration of possible ways of outputting generation results.
public enum GenerateMode
{
	/**
	 * Each constant names one output target for generation results.
	 */
	IMAGE_TO_FILE,
	IMAGE_TO_PRINTER,
	/** Renders one badge image per employee for on-screen preview; no pages, no printing. */
	PREVIEW
};

package com.valdetix.model3.scheme;

import java.awt.Color;

import util.ColourUtils;

/**
 * Confidence levels are declared in ascending percent order; getConfidence and getMaxUnconfidence
 * both rely on values() keeping that order.
 */
public enum Confidence
{	CONFIDENT (0, "Confident"),		//Normal style line
	/**
	 * percent is also the stored value returned by getDBint.
	 */
	PROBABLE (33, "Probable"),		//Lighter coloured line
	POSSIBLE (66, "Possible");		//Lighter coloured line

	private final int percent;
	private final String name;

	Confidence(int percent, String name)
	{	this.percent = percent;
		this.name = name;
	}

	public int getDBint()
	{	return percent;
	}

	public String toString()
	{	return name;
	}

	/**
	 * Returns the first level whose percent is at least the given one, so 0 gives CONFIDENT, 1 to
	 * 33 give PROBABLE, and anything above 33 gives POSSIBLE.
	 */
	public static Confidence getConfidence(int percent)
	{	Confidence lastConf = null;
		// For example, 20 passes over CONFIDENT (0) and returns PROBABLE (33), the first level not
		// below it. 0 and negative values return CONFIDENT.
		for(Confidence conf : values())
		{	if(lastConf == null)
				lastConf = conf;
			else if(percent <= lastConf.percent)
				return lastConf;
			else
				lastConf = conf;
		}
		return lastConf;
	}

	public static Confidence getConfidence(String confidence)
	{	for(Confidence conf : values())
			if(conf.name.equalsIgnoreCase(confidence))
				return conf;
		// An unknown or null name falls back to CONFIDENT.
		return CONFIDENT;//Most confident is default
	}

	/**
	 * Find the least confident level whose percentage does not exceed the given one
	 * @param percent The percentage to match
	 * @return The matching confidence, CONFIDENT if none matches
	 */
	public static Confidence getMaxUnconfidence(int percent)
	{
		// Scans from least to most confident, so 50 gives PROBABLE and 70 gives POSSIBLE.
		for(int i=values().length - 1; i >= 0; i--)
			if(percent >= values()[i].percent)
				return values()[i];
		// Reached only for a percent below 0.
		return CONFIDENT;
	}

	/**
	 * Lighten a colour based on the given percentage
	 * @param c The default colour to lighten
	 * @return The (possibly) lighter colour, if the percent is above 0
	 */
	public Color getLighterColor(Color c)
	{	if(this.percent > 0)
			c = ColourUtils.getLighterColour(c, 1 - this.percent / 120f);
		return c;
	}

	/**
	 * Lighten the basic line width based on the given percentage
	 * @param basic The basic line width
	 * @return The (possibly) lighter line width, if percent is > 0
	 */
	public float getLighterStroke(float basic)
	{	if(this.percent > 0)
			basic *= (1 - this.percent / 120f);
		return basic;
	}
}

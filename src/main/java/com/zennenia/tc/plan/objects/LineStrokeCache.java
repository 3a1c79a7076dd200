package com.zennenia.tc.plan.objects;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * The Class LineStrokeCache allows to cache Stroke object to avoid recreating it very often.
 */
public class LineStrokeCache
{
	
	/** The stroke. */
	private Stroke stroke = null;
	
	/** The line width. */
	private double lineWidth = 0;
	
	/**
	 * Gets the stroke with default joinType = JOIN_ROUND.
	 *
	 * @param lineWidth the lineWidth to use in the stroke
	 * @return the stroke
	 */
	public Stroke getStroke(double lineWidth)
	{
		// Only the width is compared; the join type is not part of the cache key.
		if(stroke==null || this.lineWidth!=lineWidth)
		{
			stroke = new BasicStroke((float)lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			this.lineWidth = lineWidth;
		}
		return stroke;
	}
	
	/**
	 * Gets the stroke with specific joinType
	 *
	 * @param lineWidth the lineWidth to use in the stroke
	 * @param joinType the joinType to use in the stroke, e.g. BasicStroke.JOIN_MITER
	 * @return the stroke
	 */
	public Stroke getStroke(double lineWidth, int joinType)
	{
		// If a stroke of the same width is cached with another join type, that stroke is returned
		// and joinType is ignored.
		if(stroke==null || this.lineWidth!=lineWidth)
		{
			stroke = new BasicStroke((float)lineWidth, BasicStroke.CAP_ROUND, joinType);
			this.lineWidth = lineWidth;
		}
		return stroke;
	}
	
}

package com.zennenia.tc.tools;

import com.zennenia.tc.plan.objects.PlanObject;

public class ArrayTools {

	/**
	 * @param a Input array
	 * @param e Element to ensure that exists in array
	 * @return Input array with added element, if not already present; new element is appended to the end of the array;
	 * 			if input array was null or zero-length new array with one element is returned
	 */ 
	public static Object[] ensureElementInArray(Object[] a, Object e)
	{
		// A null element leaves the input unchanged, including a null array.
		if(e == null)
			return a;
		
		// Presence is tested by reference (==), not equals(), so an equal but distinct object is
		// appended again.
		if(a != null)
			for(Object ae : a)
				if(ae == e)
					return a;
		
		Object[] anew;
		// Returns a new array when the element is added; the caller must use the result, as the
		// input is never resized.
		if(a != null && a.length != 0)
		{
			anew = new Object[a.length + 1];
			java.lang.System.arraycopy(a, 0, anew, 0, a.length);
			anew[a.length] = e;
		}
		else
		{
			anew = new Object[]{ e };
		}
		
		return anew;
	}
	
	
	/**
	 * Safe, and for our needs - working, but not generic
	 * In fact: equal to ArrayTools.ensureElementInArray() except parameter types
	 */
	public static PlanObject[] ensurePlanObjectElementInArray(PlanObject[] a, PlanObject e)
	{
		// Same rules as ensureElementInArray: null element is ignored, reference equality, and a
		// new array is returned on append.
		if(e == null)
			return a;
		
		if(a != null)
			for(PlanObject ae : a)
				if(ae == e)
					return a;
		
		PlanObject[] anew;
		if(a != null && a.length != 0)
		{
			anew = new PlanObject[a.length + 1];
			java.lang.System.arraycopy(a, 0, anew, 0, a.length);
			anew[a.length] = e;
		}
		else
		{
			anew = new PlanObject[]{ e };
		}
		
		return anew;
	}
	
	
}

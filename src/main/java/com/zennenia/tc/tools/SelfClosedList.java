package com.zennenia.tc.tools;

/**  
 * This list implementation is intended to hold the element history of limited depth.
 * Elements are put in cyclically, so that default ArrayList implementation provides 
 * no benefits, as it'll need to shift up all elements in list.
 * The list is designed to be thread-safe.
 * We synchronize on a separate object and not the list itself
 * to make possible usage of the list within synchronized() blocks by outside users.
 */

public class SelfClosedList<T>
{
	/**
	 * Holds an offset into the list; moveBack raises it so get returns older elements. The offset
	 * is counted from the newest element, so after another add the same seek refers to a different
	 * element.
	 */
	public static class Seeker<T>
	{
		private SelfClosedList<T> list;
		private int seek;
		
		public Seeker(SelfClosedList<T> list)
		{
			this(list, 0);
		}
		
		public Seeker(SelfClosedList<T> list, int seek)
		{
			this.list = list;
			this.seek = seek;
		}
		
		/**
		 * @param delta new seek is old value + delta. Delta is expected to be a positive number.
		 */
		public void moveBack(int delta)
		{
			this.seek += delta;
		}
		
		public T get()
		{
			return list.get(seek);
		}
		
		public int getSize()
		{
			return list.size();
		}
		
		public Seeker<T> getSeeker()
		{
			return new Seeker<T>(list, seek);
		}
	}
	
	private final T[] list;
	private int size;
	private int position;
	
	private final Object mutex = new Object();	// synchronize
	
	@SuppressWarnings("unchecked")
	public SelfClosedList(int capacity)
	{
		list = (T[]) new Object[capacity];
		size = 0;
		position = 0;
	}
	
	/**
	 * Once the list is full, each add overwrites the oldest element, and size stays at capacity.
	 */
	public void add(T e)
	{
		synchronized(mutex)
		{
			list[position] = e;
			position++;
			if (position >= list.length) position = 0;
			if (size < list.length)
			{
				size++;
			}
		}
	}
	
	/** Get element which is <b>i</b> elements prior added to the end. get(0) for the last added,
	 * get(1) for the 2nd last etc.
	 */
	public T get(int i)
	{
		synchronized (mutex)
		{
			// Out-of-range indexes return null, which looks the same as a stored null.
			if (i >= size || i < 0) return null;
			// E.g. capacity 4 after 5 adds: position is 1, so get(0) reads slot 0 and get(1) gives
			// -1 + 4 = slot 3.
			i = position - i - 1;
			if (i < 0) i += list.length;
			return list[i];
		}
	}
	
	public int size()
	{
		synchronized (mutex) { return size; }
	}
	
	public Seeker<T> getSeeker()
	{
		return new Seeker<T>(this);
	}
	
	public Seeker<T> getSeeker(int seek)
	{
		return new Seeker<T>(this, seek);
	}
}

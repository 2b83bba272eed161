/*
 * Object pool that moves preallocated elements between a free list and a used list instead of
 * creating new ones. addNew takes a free element and appends it to the used list, throwing when
 * none is free. The remove methods hand elements back to the free list. get, size, getLast and
 * isEmpty see only used elements, and capacity grows only through constructors or addPoolElement.
 */
package com.callalio.puzzlerpg;

import java.util.ArrayList;
import java.util.Collections;

public class PoolList<T>
{
	public PoolList(int initialCapacity)
	{
		freeElements = new ArrayList<T>(initialCapacity);
		usedElements = new ArrayList<T>(initialCapacity);
	}
	
	public PoolList(Class<T> poolElementClass, int length)
	{
		this(length);
					
		for (int i = 0; i < length; i++)
		{
			try
			{
				// newInstance needs an accessible no-argument constructor; its failures become a
				// RuntimeException without a message or cause.
				addPoolElement(poolElementClass.newInstance());
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException();
			}
		}
	}
	
	public PoolList(T[] array)
	{
		freeElements = new ArrayList<T>(array.length);
		
		usedElements = new ArrayList<T>(array.length);

		Collections.addAll(freeElements, array);
	}
	
	public void addPoolElement(T element)
	{
		freeElements.add(element);
	}
	
	public T addNew()
	{
		if(freeElements.isEmpty())
			throw new RuntimeException("Pool exeeded !!!");
		
		// Taking from the end of the free list avoids shifting the ArrayList.
		T element = freeElements.remove(freeElements.size() - 1);
		usedElements.add(element);
		
		return element;
	}
	
	public T get(int i)
	{
		return usedElements.get(i);
	}
	
	public boolean hasFreeElements()
	{
		return(!freeElements.isEmpty());
	}
	
	public boolean isEmpty()
	{
		return usedElements.isEmpty();
	}
	
	public void remove(T e)
	{
		// Only an element actually in the used list, matched by equals, goes back to free, so
		// removing it twice does not put two copies in the free list.
		if(usedElements.remove(e))
			freeElements.add(e);
	}
	
	public void removeAll()
	{		
		freeElements.addAll(usedElements);
		usedElements.clear();
	}
	
	public void removeAt(int index)
	{
		// Later used elements shift down one index, so indices held by callers past this point
		// change.
		freeElements.add(usedElements.remove(index));
	}
	
	public void removeLast()
	{		
		int i = usedElements.size();
		
		if(i > 0)
			removeAt(i - 1);
	}
	
	public T getLast()
	{
		int i = usedElements.size();
		
		if(i > 0)
			return usedElements.get(i - 1);
		
		return null;
	}
	
	public int size()
	{
		return usedElements.size();
	}

	public ArrayList<T> freeElements;
	public ArrayList<T> usedElements;
}

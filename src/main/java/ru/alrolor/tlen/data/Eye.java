/*
 * Plain value holder whose four public int fields are set by its single constructor.
 */
package ru.alrolor.tlen.data;

public class Eye {

	public int X = -1;
	public int Y = -1;
	public int Type = 0;
	public int Size = 0;
	
	public Eye(int x, int y, int type, int size)
	{
		X = x;
		Y = y;
		Type = type;
		Size = size;
	}	
	
}

/*
 * Plain holder: type defaults to 'X', enabled to '1', not dragged.
 */
package com.pellalia;

class MusicSourceItem
{
	char type;
	char enabled;
	
	Boolean isBeingDragged = false;
	
	public MusicSourceItem()
	{
		type = 'X';
		enabled = '1';
		isBeingDragged = false;
	}
}

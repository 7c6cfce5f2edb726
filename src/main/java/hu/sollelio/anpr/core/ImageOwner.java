/*
 * Supplies an image's size and copies a pixel region into an int buffer.
 */
package hu.sollelio.anpr.core;

public interface ImageOwner
{
	public int getImageWidth();
	
	public int getImageHeight();
	
	public void getImagePixels(int[] buffer, int x, int y, int width, int height, int scansize, int offset);
}

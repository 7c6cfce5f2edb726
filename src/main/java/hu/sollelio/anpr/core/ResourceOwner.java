/*
 * Loads a resource by id; the getters then report that resource's size and pixels.
 */
package hu.sollelio.anpr.core;

public interface ResourceOwner
{
	public boolean loadResource(int resourceId);
	
	public int getResourceWidth();
	
	public int getResourceHeight();
	
	public int[] getResourcePixels();	
}

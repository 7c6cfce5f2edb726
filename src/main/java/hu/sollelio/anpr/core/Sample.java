package hu.sollelio.anpr.core;

public class Sample
{
	String name;
	
	int width = -1;
	int height = -1;
	int[] pixels = null;
	
	/**
	 * Width and height stay -1 and pixels null when loadResource returns false, so callers must
	 * check isValid before use.
	 */
	public Sample(ResourceOwner owner, String name, int resourceId)
	{
		this.name = name;
		
		// load sample image
		if(owner.loadResource(resourceId))
		{
			// The owner's size and pixels are read only after a successful load.
			width = owner.getResourceWidth();
			height = owner.getResourceHeight();
			pixels = owner.getResourcePixels();
		}
	}
	
	public boolean isValid()
	{
		if(width > 0 && height > 0 && pixels != null)
		{
			return true;
		}
		return false;
	}
}

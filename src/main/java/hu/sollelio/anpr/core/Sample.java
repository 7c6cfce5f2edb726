package hu.sollelio.anpr.core;

public class Sample
{
	String label;
	
	int width = -1;
	int height = -1;
	byte[] pixels = null;
	
	/**
	 * Width and height stay -1 and pixels null when loadResource returns false, so callers must
	 * check isValid before use.
	 */
	public Sample(ResourceOwner owner, String label, int resourceId)
	{
		this.label = label;
		
		// load sample image
		if(owner.loadResource(resourceId))
		{
			// The owner's size and pixels are read only after a successful load.
			width = owner.getResourceWidth();
			height = owner.getResourceHeight();
			int[] rgb = owner.getResourcePixels();
			// Gray level of each pixel: the mean of red, green and blue. No pixels stay null.
			if(rgb != null)
			{
				pixels = new byte[rgb.length];
				for(int i = 0; i < rgb.length; i++)
				{
					pixels[i] = (byte)((((rgb[i] >> 16) & 255) + ((rgb[i] >> 8) & 255) + (rgb[i] & 255)) / 3);
				}
			}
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

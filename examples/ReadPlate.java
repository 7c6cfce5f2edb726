/*
 * Reads one image file, hands it to PlateProcessor with thirty-six single-character samples, and
 * prints the recognised plate or the reason it failed. ReadPlate fills all three callback roles:
 * it is the image owner over the loaded BufferedImage, the resource owner that draws each sample
 * on demand, and the logger that writes to standard error. main loads the image and options, calls
 * init once, then calls process until isFinished before reading the outcome.
 */
import hu.sollelio.anpr.core.ImageOwner;
import hu.sollelio.anpr.core.Logger;
import hu.sollelio.anpr.core.PlateProcessor;
import hu.sollelio.anpr.core.ResourceOwner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * The caller's part: reads the plate in an image file and prints it, or the fail reason.
 * java -cp target/classes examples/ReadPlate.java IMAGE [ROTATION [LEFT TOP RIGHT BOTTOM X Y]]
 */
public class ReadPlate implements ImageOwner, ResourceOwner, Logger
{
	/**
	 * A sample's resource id is its index in this string, so loadResource draws the character at
	 * that index.
	 */
	static final String LABELS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static final String[] REASONS = {"unknown", "out of memory", "too homogeneous", "timeout"};

	BufferedImage image;
	/**
	 * Holds only the most recently drawn sample; the three getResource methods read it, so they
	 * describe whichever id loadResource drew last.
	 */
	BufferedImage sample;

	public static void main(String[] args) throws Exception
	{
		ReadPlate caller = new ReadPlate();
		try
		{
			caller.image = ImageIO.read(new File(args[0]));
		}
		catch(Exception e)
		{
			// a missing or unreadable image prints the usage line below
		}
		if(caller.image == null)
		{
			System.err.println("usage: java -cp target/classes examples/ReadPlate.java IMAGE [AUTO|KEEP|P90|M90|180 [LEFT TOP RIGHT BOTTOM X Y]]");
			System.exit(1);
		}
		// The second argument names a ROTATION_ constant that is looked up by reflection, so "P90"
		// reads ROTATION_P90; a name with no such field throws out of main.
		int rotation = args.length > 1 ? PlateProcessor.class.getField("ROTATION_" + args[1]).getInt(null) : PlateProcessor.ROTATION_AUTO;
		int[] crop = {-1, -1, -1, -1, -1, -1};
		// The crop values are read only when all six are present, which takes eight arguments;
		// with fewer, each stays -1.
		for(int i = 0; i < 6 && args.length > 7; i++)
		{
			crop[i] = Integer.parseInt(args[i + 2]);
		}
		String[] labels = new String[LABELS.length()];
		int[] ids = new int[LABELS.length()];
		for(int i = 0; i < ids.length; i++)
		{
			labels[i] = LABELS.substring(i, i + 1);
			ids[i] = i;
		}
		PlateProcessor.init(caller, labels, ids, caller, caller, null, rotation, crop[0], crop[1], crop[2], crop[3], crop[4], crop[5]);
		while(!PlateProcessor.isFinished())
		{
			PlateProcessor.process();
		}
		if(PlateProcessor.isFinishedWithSuccess())
		{
			System.out.println(PlateProcessor.getResult());
		}
		else
		{
			// Fail reasons are shifted by one into REASONS, so a reason of -1 prints "unknown" and
			// 0 prints "out of memory".
			System.out.println("failed: " + REASONS[PlateProcessor.getFailReason() + 1]);
		}
	}

	public int getImageWidth()
	{
		return image.getWidth();
	}

	public int getImageHeight()
	{
		return image.getHeight();
	}

	public void getImagePixels(int[] buffer, int x, int y, int width, int height, int scansize, int offset)
	{
		// BufferedImage.getRGB takes offset before scansize, the reverse of this method's
		// parameter order.
		image.getRGB(x, y, width, height, buffer, offset, scansize);
	}

	/** Renders the character dark on white in a bold sans-serif font, cropped to the glyph. */
	public boolean loadResource(int resourceId)
	{
		BufferedImage full = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = full.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 80);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString(LABELS.substring(resourceId, resourceId + 1), 10, 60);
		g.dispose();
		// The box starts inverted so that any dark pixel shrinks it; a pixel counts as ink when
		// its blue byte is under 128.
		int left = 80, top = 80, right = -1, bottom = -1;
		for(int y = 0; y < 80; y++)
		{
			for(int x = 0; x < 80; x++)
			{
				if((full.getRGB(x, y) & 255) < 128)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		sample = full.getSubimage(left, top, right - left + 1, bottom - top + 1);
		return true;
	}

	public int getResourceWidth()
	{
		return sample.getWidth();
	}

	public int getResourceHeight()
	{
		return sample.getHeight();
	}

	public int[] getResourcePixels()
	{
		return sample.getRGB(0, 0, sample.getWidth(), sample.getHeight(), null, 0, sample.getWidth());
	}

	public void anprLogI(String message)
	{
		System.err.println("I " + message);
	}

	public void anprLogW(String message)
	{
		System.err.println("W " + message);
	}

	public void anprLogE(String message)
	{
		System.err.println("E " + message);
	}
}

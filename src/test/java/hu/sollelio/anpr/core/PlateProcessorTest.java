/*
 * Checks PlateProcessor end to end on synthetic images: it draws the text KRX527 on a plate over a
 * gray ground, may turn it by quarter turns, and reads it back with samples rendered in the same
 * font. Samples, Picture and Lines fill the resource owner, image owner and logger roles.
 * PlateProcessor is driven through static calls, so every case starts with init and calls process
 * until isFinished. assertPlate accepts a result that matches the plate wherever it is not '*'.
 */
package hu.sollelio.anpr.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlateProcessorTest
{
	static final String PLATE = "KRX527";
	static final String[] LABELS = new String[36];
	static final int[] IDS = new int[36];
	/**
	 * If DejaVu Sans is not installed, Java substitutes its Dialog font; samples and plates both
	 * use FONT, so they still match each other.
	 */
	static final Font FONT = new Font("DejaVu Sans", Font.BOLD, 40);

	static
	{
		for(int i = 0; i < 36; i++)
		{
			// Indices 0 to 9 give digits and 10 to 35 give letters, so index 10 is "A" and 35 is
			// "Z".
			LABELS[i] = i < 10 ? "" + (char)('0' + i) : "" + (char)('A' + i - 10);
			IDS[i] = i;
		}
	}

	/** Samples: each label rendered dark on white and cropped to the glyph; the id is the index. */
	static class Samples implements ResourceOwner
	{
		BufferedImage image;

		public boolean loadResource(int resourceId)
		{
			// An id outside the labels reports failure instead of drawing; the failed-sample test
			// relies on this for id -1.
			if(resourceId < 0 || resourceId >= LABELS.length)
			{
				return false;
			}
			BufferedImage full = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = full.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 80, 80);
			g.setColor(Color.BLACK);
			g.setFont(FONT);
			g.drawString(LABELS[resourceId], 10, 60);
			g.dispose();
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
			image = full.getSubimage(left, top, right - left + 1, bottom - top + 1);
			return true;
		}

		public int getResourceWidth()
		{
			return image.getWidth();
		}

		public int getResourceHeight()
		{
			return image.getHeight();
		}

		public int[] getResourcePixels()
		{
			return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		}
	}

	static class Picture implements ImageOwner
	{
		final BufferedImage image;

		Picture(BufferedImage image)
		{
			this.image = image;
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
			image.getRGB(x, y, width, height, buffer, offset, scansize);
		}
	}

	static class Lines implements Logger
	{
		/**
		 * Every level goes to the same list, so a test can check that something was logged but not
		 * at what level.
		 */
		final List<String> lines = new ArrayList<String>();

		public void anprLogI(String message)
		{
			lines.add(message);
		}

		public void anprLogW(String message)
		{
			lines.add(message);
		}

		public void anprLogE(String message)
		{
			lines.add(message);
		}
	}

	/** A light plate with dark characters (or the reverse) on a darker ground, at the default focus. */
	static BufferedImage plate(Color plate, Color ink)
	{
		// The ground is 480×360 in gray 90, the plate fills x 90 to 389 and y 190 to 269, and the
		// text is centred on x 240 with its baseline at 245.
		BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(90, 90, 90));
		g.fillRect(0, 0, 480, 360);
		g.setColor(plate);
		g.fillRect(90, 190, 300, 80);
		g.setColor(ink);
		g.setFont(FONT);
		g.drawString(PLATE, 240 - g.getFontMetrics().stringWidth(PLATE) / 2, 245);
		g.dispose();
		return image;
	}

	/** The image turned clockwise by the given number of quarter turns. */
	static BufferedImage turn(BufferedImage image, int quarters)
	{
		for(int q = 0; q < quarters; q++)
		{
			BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
			for(int y = 0; y < image.getHeight(); y++)
			{
				for(int x = 0; x < image.getWidth(); x++)
				{
					// Source pixel (x, y) lands at column h−1−y, row x, which is a clockwise
					// quarter turn: in a 480×360 image, (0, 0) goes to (359, 0), the top-right
					// corner of the 360×480 result.
					turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
				}
			}
			image = turned;
		}
		return image;
	}

	static String read(BufferedImage image, Lines log, int rotation, int... crop)
	{
		// read always passes null as the sixth argument, and crop must hold at least six values.
		PlateProcessor.init(new Samples(), LABELS, IDS, new Picture(image), log, null, rotation, crop[0], crop[1], crop[2], crop[3], crop[4], crop[5]);
		run();
		assertTrue(PlateProcessor.isFinishedWithSuccess());
		return PlateProcessor.getResult();
	}

	static void run()
	{
		while(!PlateProcessor.isFinished())
		{
			PlateProcessor.process();
		}
	}

	static void assertPlate(String result)
	{
		assertEquals(PLATE.length(), result.length(), result);
		int stars = 0;
		for(int i = 0; i < result.length(); i++)
		{
			if(result.charAt(i) == '*')
			{
				stars++;
			}
			else
			{
				assertEquals(PLATE.charAt(i), result.charAt(i), result);
			}
		}
		// At most (length−1)/2 stars are allowed, which for the six-character plate is 5/2 = 2.
		assertTrue(stars <= (PLATE.length() - 1) / 2, result);
	}

	@Test
	void readsPlateWithDefaultAndGivenCrop()
	{
		Lines log = new Lines();
		BufferedImage image = plate(new Color(235, 235, 235), Color.BLACK);
		assertPlate(read(image, log, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1));
		// Only this read keeps its logger, and the check is just that processing wrote at least
		// one line.
		assertFalse(log.lines.isEmpty());
		assertPlate(read(image, new Lines(), PlateProcessor.ROTATION_KEEP, 10, 40, 90, 90, 50, 64));
	}

	@Test
	void readsTurnedPlates()
	{
		BufferedImage image = plate(new Color(235, 235, 235), Color.BLACK);
		// Each turned image is paired with the matching rotation constant and gets its own last
		// two crop values.
		assertPlate(read(turn(image, 1), new Lines(), PlateProcessor.ROTATION_M90, 0, 0, 100, 100, 36, 50));
		BufferedImage left = turn(image, 3);
		assertPlate(read(left, new Lines(), PlateProcessor.ROTATION_P90, 0, 0, 100, 100, 64, 50));
		assertPlate(read(turn(image, 2), new Lines(), PlateProcessor.ROTATION_180, 0, 0, 100, 100, 50, 36));
		// A bright band on the left makes ROTATION_AUTO turn the image as ROTATION_P90 does.
		Graphics2D g = left.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 480);
		g.dispose();
		assertPlate(read(left, new Lines(), PlateProcessor.ROTATION_AUTO, 0, 0, 100, 100, 64, 50));
	}

	@Test
	void readsLightCharactersOnDarkPlate()
	{
		assertPlate(read(plate(new Color(20, 20, 20), Color.WHITE), new Lines(), PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1));
	}

	@Test
	void failedSamplesAreLeftOutAndMissingOnesKeepTheEarlierSet()
	{
		BufferedImage image = plate(new Color(235, 235, 235), Color.BLACK);
		String[] labels = new String[37];
		int[] ids = new int[37];
		labels[0] = "X";
		// Label X with id -1 makes Samples.loadResource return false, and the read must still
		// succeed with the other 36.
		ids[0] = -1;
		System.arraycopy(LABELS, 0, labels, 1, 36);
		System.arraycopy(IDS, 0, ids, 1, 36);
		PlateProcessor.init(new Samples(), labels, ids, new Picture(image), null, null, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1);
		run();
		assertPlate(PlateProcessor.getResult());
		// With null samples, labels and ids the read still succeeds, so the set loaded by the
		// previous init stays in use.
		PlateProcessor.init(null, null, null, new Picture(image), null, null, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1);
		run();
		assertPlate(PlateProcessor.getResult());
		// Only the first ten ids, the digits, are passed with all 36 labels, and the plate is
		// still read.
		PlateProcessor.init(new Samples(), LABELS, Arrays.copyOf(IDS, 10), new Picture(image), null, null, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1);
		run();
		assertPlate(PlateProcessor.getResult());
	}

	@Test
	void refusesMissingFlatAndEmptyImages()
	{
		// A null image makes init return -1 and leaves processing() false, so no run is needed.
		assertEquals(-1, PlateProcessor.init(new Samples(), LABELS, IDS, null, null, null, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1));
		assertFalse(PlateProcessor.processing());
		BufferedImage gray = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = gray.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 480, 360);
		g.dispose();
		PlateProcessor.init(new Samples(), LABELS, IDS, new Picture(gray), null, null, PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1);
		run();
		assertFalse(PlateProcessor.isFinishedWithSuccess());
		assertEquals(PlateProcessor.FAILREASON_TOOHOMOGEN, PlateProcessor.getFailReason());
		// The same flat image with all six crop values set to 50 also ends without success.
		PlateProcessor.init(new Samples(), LABELS, IDS, new Picture(gray), null, null, PlateProcessor.ROTATION_KEEP, 50, 50, 50, 50, 50, 50);
		run();
		assertFalse(PlateProcessor.isFinishedWithSuccess());
	}

	@Test
	void wrongKeyStillHidesCharacters()
	{
		PlateProcessor.init(new Samples(), LABELS, IDS, new Picture(plate(new Color(235, 235, 235), Color.BLACK)), null, "not the key", PlateProcessor.ROTATION_KEEP, -1, -1, -1, -1, -1, -1);
		run();
		assertPlate(PlateProcessor.getResult());
		// With "not the key" as the sixth argument, the result still matches the plate but holds
		// at least one '*'.
		assertTrue(PlateProcessor.getResult().contains("*"));
	}
}

package app.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Prints a text as a large banner made of characters on the console.
 */
public class AsciiTextRenderer {

	public static void renderTextAsAscii(String text) {
		try {
			Font font = new Font(Font.SANS_SERIF, Font.BOLD, 14);
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			FontMetrics metrics = probe.getGraphics().getFontMetrics(font);
			int width = metrics.stringWidth(text) + 2;
			int height = metrics.getAscent() + metrics.getDescent();

			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setFont(font);
			g.drawString(text, 1, metrics.getAscent());
			g.dispose();

			for (int y = 0; y < height; y++) {
				StringBuilder line = new StringBuilder(width);
				for (int x = 0; x < width; x++) {
					line.append((image.getRGB(x, y) & 0xFFFFFF) != 0 ? '#' : ' ');
				}
				String row = line.toString().replaceAll("\\s+$", "");
				if (row.length() > 0) {
					System.out.println(row);
				}
			}
		} catch (Throwable t) {
			// No fonts or no AWT on this machine: print the plain text
			System.out.println(text);
		}
	}
}

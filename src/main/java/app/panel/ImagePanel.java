package app.panel;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import app.util.DelimitedTokens;

/**
 * Panel that knows how to display an Image
 */
public class ImagePanel extends javax.swing.JPanel {

	private Image image = null;
	private Color backgroundColor = null; 		
	private boolean rightAlign = false;

	/**
	 * @param imagePath  either a URL or a classpath resource path
	 * @param bgColorStr that maps to RGB values like "255, 255, 255"
	 * @param remote     true = imagePath is a URL, false = imagePath is a classpath resource
	 * @param rightAlign If true image will be shown at the far right corner
	 */
	public ImagePanel(String imagePath, String bgColorStr, boolean remote, boolean rightAlign) {
		super();
		
		// With a null path the panel stays empty: no image, no right alignment and no background
		// colour are applied.
		if (imagePath == null) {
			return;
		}
		
		try {
			this.rightAlign = rightAlign;
			
			if (remote) {
				image = ImageIO.read (new URL(imagePath));
			} else {
				image = ImageIO.read(getClass().getResource(imagePath));
			}
		
		
			// Process back ground color if any
			if(bgColorStr != null) {
				// The colour is read only after the image loads. If loading throws, the colour is
				// skipped. A string that does not split into exactly three tokens is ignored
				// without a log entry.
				DelimitedTokens tokens = new DelimitedTokens(bgColorStr, ",");  // "255,"255","255"
				if(tokens.countTokens() == 3) {
					try {
						int red   = Integer.parseInt(tokens.getToken(0).trim()); 
						int green = Integer.parseInt(tokens.getToken(1).trim());
						int blue  = Integer.parseInt(tokens.getToken(2).trim());
						// Values outside 0-255 make Color throw IllegalArgumentException, which
						// this catch does not take; it is logged by the outer catch as an image
						// read failure.
						this.backgroundColor = new Color(red, green, blue);
						setBackground(this.backgroundColor);
					} catch (NumberFormatException e) {
						LoggingFW.log(40000, this, "RGB value for background color is invalid. " + bgColorStr);
					}
				}
			}		
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to read image from " + imagePath);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			
			// Note, this function is called by AWT frame work in all sorts of situations such as 
			// every time when the resolution gets changed. Therefore, we can't hard code things
			// like width and height of the image. 
			
			int width = image.getWidth(this);
			int paddingLeft = 0;
			if (rightAlign) {
				// Negative when the panel is narrower than the image, so the left part of the
				// image is cut off.
				paddingLeft = this.getWidth() - image.getWidth(this);
			}
			if (backgroundColor == null) {
				g.drawImage(image,paddingLeft, 0, this);  // padding left, padding top
			} else {
				g.drawImage(image,paddingLeft, 0, backgroundColor, this);  // padding left, padding top
			}
		}
	}
	
} // End of Class ImagePanel

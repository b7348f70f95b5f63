/*
 * Loads logo and QR code images from classpath resources and wraps them in ImageIcon objects for
 * Swing. getLogoIcon chooses between v3 and v5 artwork based on the style version. getImageIcon
 * maps a key to one fixed resource path. Both log any IOException and rethrow it as a
 * RuntimeException, so a missing or unreadable image stops the caller instead of returning null.
 */
package com.torrelin.griplink.impl.common;

import com.torrelin.griplink.impl.style.Style;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class GriplinkImages {
	
	/*
	 * Define icon keys.
	 */
	public static final int LOGO_WR_KEY = 0;
	public static final int LOGO_GRIPLINK_KEY = 1;

	public static final int IMAGE_QR_GRIPLINK_URL = 100;
	
	
	/**
	 * Get icon from the 'logos' folder.
	 */
	public static ImageIcon getLogoIcon(Class clazz, Style style, int logo)
	{
		BufferedImage image;
		
		try {
			switch (logo)
			{
				case (LOGO_WR_KEY):
				{
					// Only the exact version string V3 selects the v3 file; every other version
					// gets the v5 file.
					if (style.version().equals("V3"))
						image = ImageIO.read(clazz.getResource("/logos/logo_wr_v3.png"));
					else
						image = ImageIO.read(clazz.getResource("/logos/logo_wr_v5.png"));
					
					break;
				}
				case (LOGO_GRIPLINK_KEY):
				{
					if (style.version().equals("V3"))
						image = ImageIO.read(clazz.getResource("/logos/logo_griplink_v3.png"));
					else
						image = ImageIO.read(clazz.getResource("/logos/logo_griplink_v5.png"));
					
					break;
				}
				// An unknown logo key falls back to the WR logo instead of failing.
				default:
				{
					//Default to WR logo
					if (style.version().equals("V3"))
						image = ImageIO.read(clazz.getResource("/logos/logo_wr_v3.png"));
					else
						image = ImageIO.read(clazz.getResource("/logos/logo_wr_v5.png"));
					
					break;
				}				
			}

			return new ImageIcon(image);
			
		} catch (IOException e) {
			GriplinkLog.logException(e, "Unexpected exception while loading icon");
			// The checked IOException is rethrown unchecked, so callers need no throws clause but
			// still see the failure.
			throw new RuntimeException("Unexpected exception while loading icon.", e);
		}
	}
	
	
	/**
	 * Load an image resource into an ImageIcon.
	 *
	 * @param clazz the class used for resource loading (e.g., GriplinkImages.class)
	 * @param key   image key constant (e.g., IMAGE_QR_GRIPLINK_URL)
	 * @return the loaded ImageIcon
	 */
	public static ImageIcon getImageIcon(Class<?> clazz, int key) {
	    try {
	        String resourcePath;
	        switch (key) {
	            case IMAGE_QR_GRIPLINK_URL:
	                resourcePath = "/logos/qrcode_website_griplink_ur.png";
	                break;
	            default:
	                // An unknown key is raised as an IOException so it goes through the same
	                // log-and-rethrow path as a read failure.
	                throw new IOException("Unhandled image key: " + key);
	        }
	
	        // Load the image from the classpath
	        URL url = clazz.getResource(resourcePath);
	        // getResource returns null for a missing resource, so the null is turned into an
	        // IOException here before ImageIO is called.
	        if (url == null) {
	            throw new IOException("Resource not found: " + resourcePath);
	        }
	
	        BufferedImage image = ImageIO.read(url);
	        return new ImageIcon(image);
	
	    } catch (IOException e) {
	        GriplinkLog.logException(e, "Unexpected exception while loading icon");
	        throw new RuntimeException("Unexpected exception while loading icon.", e);
	    }
	}
	
	
}

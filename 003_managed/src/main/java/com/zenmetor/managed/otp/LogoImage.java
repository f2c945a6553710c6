package com.zenmetor.managed.otp;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Represents a logo image, centered on a square canvas and rescaled to a fixed size.
 */
public class LogoImage {
  public static final String DEFAULT_ORGANIZATION_LOGO;
  public static final String REGEX_VALID_IMAGE_MIME_TYPE;
  
  public static final int IMAGE_HEIGHT = 256; // Output image height, pixels
  public static final int IMAGE_WIDTH  = 256; // Output image width, pixels

  private static volatile String defaultOrganizationLogoDataUri = null;
  
  private final BufferedImage bufferedImage;
  private final String mimeType;

  private LogoImage(BufferedImage bufferedImage, String mimeType) {
    this.bufferedImage = bufferedImage;
    this.mimeType = mimeType;
  }

  /**
   * Read image from file and return an instance
   * @return loaded image
   */
  public static LogoImage getInstance(File inputFile) throws Exception {
    try (InputStream inputStream = new FileInputStream(inputFile)) {
      return getInstance(inputStream, MimeTypeDetector.getMimeType(inputFile));
    }
  }

  /**
   * Read image from an input stream and return an instance
   * @return loaded image
   */
  public static LogoImage getInstance(InputStream inputStream, String mimeType) throws IOException {
    BufferedImage bufferedImage = ImageIO.read(inputStream);
    return new LogoImage(bufferedImage, mimeType);
  }

  /**
   * Return the default organization logo as a data URI, loaded once
   * @return logo data URI
   */
  public static String getDefaultOrganizationLogoDataUri() throws IOException {
    if (defaultOrganizationLogoDataUri == null) {
      synchronized (LogoImage.class) {
        if (defaultOrganizationLogoDataUri == null) {
          try (InputStream inputStream = LogoImage.class.getClassLoader().getResourceAsStream(stringTable[2])) {
            try (InputStream logoStream = LogoImage.getInstance(inputStream, stringTable[4]).createLogoInputStream()) {
              String base64 = Base64.getEncoder().encodeToString(logoStream.readAllBytes());
              defaultOrganizationLogoDataUri = stringTable[3] + base64;
            }
          }
        }
      }
    }
    return defaultOrganizationLogoDataUri;
  }

  /**
   * Only a few image formats are supported
   * @return true if the image content type is acceptable
   */
  public boolean isImageTypeValid() {
    return mimeType != null && Pattern.matches(stringTable[5], mimeType);
  }

  /**
   * @return an input stream for the logo, re-encoded, or null if the image type is not valid
   */
  public InputStream createLogoInputStream() {
    if (!isImageTypeValid()) {
      return null;
    }

    // Find the maximum of the image dimensions
    int maxDimension = Math.max(bufferedImage.getWidth(), bufferedImage.getHeight());

    // Create a square canvas
    BufferedImage squaredImage = new BufferedImage(maxDimension, maxDimension, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gx = squaredImage.createGraphics();

    // Draw on the squared canvas
    int imageX = (maxDimension / 2) - (bufferedImage.getWidth() / 2);
    int imageY = (maxDimension / 2) - (bufferedImage.getHeight() / 2);
    gx.drawImage(bufferedImage, imageX, imageY, null);
    gx.dispose();

    // Resize to max canvas size
    Image resizedImage = squaredImage.getScaledInstance(IMAGE_WIDTH, IMAGE_HEIGHT, Image.SCALE_SMOOTH);
    BufferedImage outputSquaredImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gy = outputSquaredImage.createGraphics();
    gy.drawImage(resizedImage, 0, 0, null);
    gy.dispose();
    
    // Re-encode
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      ImageIO.write(outputSquaredImage, stringTable[1], output);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    InputStream result = new ByteArrayInputStream(output.toByteArray());
    
    squaredImage.flush();
    outputSquaredImage.flush();
    
    return result;
  }

  private static final String[] stringTable;

  static {
    String[] strings = new String[7];
    int index = 0;

    // Two encoded parts, each split into chunks; every chunk after the first is preceded by its length
    String encoded = "";
    int length = encoded.length();
    char current = '\u0018';
    int position = -1;
    int key = 55;
    boolean lastPart = false;

    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + current).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 82;
            break;
          case 1:
            mask = 34;
            break;
          case 2:
            mask = 77;
            break;
          case 3:
            mask = 45;
            break;
          case 4:
            mask = 54;
            break;
          case 5:
            mask = 58;
            break;
          default:
            mask = 124;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      strings[index++] = new String(chars).intern();
      position += current;
      if (position < length) {
        current = encoded.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      encoded = "";
      length = encoded.length();
      current = '+';
      position = -1;
      key = 108;
      lastPart = true;
    }

    stringTable = strings;
    REGEX_VALID_IMAGE_MIME_TYPE = stringTable[6];
    DEFAULT_ORGANIZATION_LOGO = stringTable[0];
  }
}

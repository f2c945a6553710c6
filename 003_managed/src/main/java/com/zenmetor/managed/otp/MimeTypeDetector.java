/*
 * Finds the MIME type of image data from a file or stream by asking ImageIO which readers can
 * decode it and mapping each reader's format name through MimeTypeLookup. Both public overloads
 * wrap their input in an ImageInputStream and share one private lookup.
 */
package com.zenmetor.managed.otp;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MimeTypeDetector {
    private static final String UNKNOWN_TYPE_MESSAGE = "".intern();

    private MimeTypeDetector() {}

    public static String getMimeType(File file) throws Exception {
        try {
           ImageInputStream iis = ImageIO.createImageInputStream(file);
           return getMimeType(iis);
        } catch (Exception e) {
            throw e;
        }
    }
    public static String getMimeType(InputStream is) throws Exception {
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(is);
            return getMimeType(iis);
         } catch (Exception e) {
             throw e;
         }
    }

    /**
     * Readers are tried in the order ImageIO returns them, and each is disposed once its format
     * name is read. The first non-blank mapped type wins, and if none maps, the method throws. A
     * null stream from createImageInputStream makes getImageReaders throw
     * IllegalArgumentException.
     */
    private static String getMimeType(ImageInputStream stream) throws Exception {
        Iterator<ImageReader> iterator = ImageIO.getImageReaders(stream);
        while (iterator.hasNext()) {
          ImageReader reader = iterator.next();
          String mimetype = MimeTypeLookup.getMimeType(reader.getFormatName() + ""); 
          reader.dispose();
          if (mimetype != null && !mimetype.isBlank()) {
              return mimetype;
          }
        }
    
        throw new Exception(UNKNOWN_TYPE_MESSAGE);
      }
}

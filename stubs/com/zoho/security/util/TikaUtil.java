// Stand-in for the maker's security library: hands on to Apache Tika's MIME type registry.
package com.zoho.security.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class TikaUtil {

    public static MimeTypes getMimeTypeDetector() {
        return MimeTypes.getDefaultMimeTypes();
    }

    /** Every MIME type that Tika knows. */
    public static List<MimeType> getSupportedContentTypes() {
        List<MimeType> types = new ArrayList<>();
        for (MediaType mediaType : getMimeTypeDetector().getMediaTypeRegistry().getTypes()) {
            try {
                types.add(getMimeTypeDetector().forName(mediaType.toString()));
            } catch (MimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        return types;
    }
}

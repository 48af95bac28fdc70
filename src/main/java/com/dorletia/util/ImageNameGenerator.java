/*
 * Names disk cache files after the text past a URI's last slash, e.g. "a/b/c.png" gives "c.png";
 * otherwise the whole URI is used.
 */
package com.dorletia.util;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class ImageNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        int ind = imageUri.lastIndexOf('/');
        if (ind > 0) {
            return imageUri.substring(ind + 1);
        }
        return imageUri;
    }
}

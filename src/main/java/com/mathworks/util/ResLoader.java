package com.mathworks.util;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Loads resources that sit next to a class.
 */
public class ResLoader {
    private Class fClass;

    public ResLoader(Class cls) {
        fClass = cls;
    }

    /**
     * The image at name, relative to the class's package; null if there is none or it cannot
     * be read.
     */
    public Image loadImage(String name) {
        URL url = fClass.getResource(name);
        if (url == null)
            return null;
        try {
            return ImageIO.read(url);
        }
        catch (IOException e) {
            return null;
        }
    }
}

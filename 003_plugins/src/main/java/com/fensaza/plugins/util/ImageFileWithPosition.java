/*
 * Pairs an image file with its position and size, and computes points on the image's edges for
 * drawing connecting lines. imageX and imageY start equal to x and y but are separate fields, and
 * only they feed getConnectionPoint.
 */
package com.fensaza.plugins.util;

import java.awt.Point;
import java.io.File;

public class ImageFileWithPosition {

    public int x;
    public int y;
    public File imageFile;
   public int imageWidth;
   public int imageHeight;
  public int imageX;
  public int imageY;

    public ImageFileWithPosition(int x, int y, File file, int w, int h) {
        this.x = x;
        this.y = y;
        imageX = this.x;
        imageY = this.y;
        imageFile = file;
        imageWidth = w;
        imageHeight = h;
    }

    /**
     * Reports x and y, not imageX and imageY, so the text may differ from where connection points
     * are computed.
     */
    public String toString() {
        return imageFile.getName() + " : " + x + "," + y;
    }

    /**
     * @return Point on the image edge used for connecting lines in the given direction.
     */
    public Point getConnectionPoint(String direction) {
        // For an image at (10,20) sized 100 by 50: "left" gives (110,45), "top" gives (60,70), and
        // "bottomRight" gives the starting (10,20).
        int x = imageX;
        int y = imageY;
        // Any unlisted direction returns the start corner (imageX, imageY), and a null direction
        // throws NullPointerException from the string switch.
        switch (direction) {
            case "left":
                x = imageX + imageWidth;
                y = imageY + imageHeight / 2;
                break;
            case "topLeft":
                x = imageX + imageWidth;
                y = imageY + imageHeight;
                break;
            case "bottomLeft":
                x = imageX + imageWidth;
                break;
            case "right":
                y = imageY + imageHeight / 2;
                break;
            case "topRight":
                y = imageY + imageHeight;
                break;
            case "bottomRight":
                break;
            case "bottom":
                x = imageX + imageWidth / 2;
                break;
            case "top":
                x = imageX + imageWidth / 2;
                y = imageY + imageHeight;
        }
        return new Point(x, y);
    }
}

/*
 * Loads SWT ImageData by path and keeps each result in one static TreeMap shared by all callers,
 * so repeated requests return the same object. getImageData is static and needs no getInstance
 * call. When a file is missing, the fallback is cached only under its 0000 path, so each later
 * request for the missing path tries the disk again.
 */
package net.ch2.pc8.imouto.util;

import java.io.FileNotFoundException;
import java.util.TreeMap;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

public class ImageFactory {
    //生成済みImageData
    private static TreeMap<String, ImageData> imageMap = new TreeMap<String, ImageData>();
    //インスタンス
    private static ImageFactory instance = new ImageFactory();

    private ImageFactory() {
    }

    public static ImageFactory getInstance() {
        return instance;
    }

    //生成済みならそれを返し、なければ読み込む。ファイルがなければパス中の4桁の数字を0000にして読み直す
    public static ImageData getImageData(String filePath) {
        ImageData imageData = imageMap.get(filePath);
        if (imageData == null) {
            try {
                imageData = new ImageData(filePath);
                imageMap.put(filePath, imageData);
            } catch (SWTException swte) {
                if (swte.getCause() instanceof FileNotFoundException) {
                    // Only the first run of four digits changes: "face1234.png" becomes
                    // "face0000.png"; a path without four digits stays the same and its reload
                    // throws.
                    filePath = filePath.replaceFirst("[0-9]{4}", "0000");
                    imageData = imageMap.get(filePath);
                    if (imageData == null) {
                        // If this fallback also fails, its SWTException is thrown.
                        imageData = new ImageData(filePath);
                        imageMap.put(filePath, imageData);
                    }
                } else {
                    // 壊れた画像などはそのまま投げる
                    throw swte;
                }
            }
        }
        return imageData;
    }
}

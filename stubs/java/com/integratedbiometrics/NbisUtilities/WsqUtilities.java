// Stand-in for the NBIS WSQ encoder, which no served Java package provides. It is NOT WSQ: its
// bytes are the ASCII tag "NOTWSQ", the width and height (4 bytes each, big-endian), then one grey
// byte per pixel ((r + g + b) / 3), row by row from the top. Equal images give equal bytes.
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class WsqUtilities {

	public static byte[] compress(Bitmap bitmap, float bitRate) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream(14 + width * height);
		out.write('N'); out.write('O'); out.write('T'); out.write('W'); out.write('S'); out.write('Q');
		for (int value : new int[] { width, height }) {
			out.write(value >>> 24); out.write(value >>> 16); out.write(value >>> 8); out.write(value);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				out.write((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
			}
		}
		return out.toByteArray();
	}
}

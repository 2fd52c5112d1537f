package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads resources from the MIDlet jar. */
public final class ResourceLoader {

	private static ResourceLoader instance;

	public static final ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	/** Returns the bytes of the named resource, or null when it is missing. */
	public final byte[] loadBytes(String name) {
		try {
			InputStream is = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final Image loadImage(String name) {
		byte[] data = loadBytes(name);
		return Image.createImage(data, 0, data.length);
	}
}

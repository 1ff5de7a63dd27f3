package browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropsOperate{
	// sets one key in the properties file and stores it, keeping the keys it already holds; a missing file is created
	public static void writeProperties(String filename, String key, String value) {
		Properties props = new Properties();
		try {
			if (new File(filename).exists()) {
				try (FileInputStream in = new FileInputStream(filename)) {
					props.load(in);
				}
			}
			props.setProperty(key, value);
			// Opening this stream empties the file, so the old keys have to be loaded, and the
			// input closed, before it.
			try (FileOutputStream out = new FileOutputStream(filename)) {
				props.store(out, null);
			}
		} catch (IOException e) {
			// A failure is only printed, not returned.
			System.err.println("cannot write " + key + " to '" + filename + "': " + e);
		}
	}
}

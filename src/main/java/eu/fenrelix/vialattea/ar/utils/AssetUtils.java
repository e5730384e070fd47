/*
 * Wraps a Context to read a whole asset as text, line by line, closing the stream in every case.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text files from the app assets.
 */
public class AssetUtils {

	private Context m_context;
	
	public AssetUtils(Context _context) {
		m_context = _context;
	}
	
	/**
	 * Lines are rejoined with '\n', and a final '\n' is always added. Returns "" on an
	 * IOException.
	 */
	public String readAsset(String _assetFileName) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(m_context.getAssets().open(_assetFileName)));
			
			final StringBuilder buffer = new StringBuilder();
			String line = "";
			// readLine drops \n, \r\n or \r endings, so all line endings come back as \n. Text is
			// decoded with the platform's default charset.
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			
			return buffer.toString();
		} catch (IOException e) {
			// A missing asset also ends here, so "" does not tell a missing asset from an empty
			// one.
			return "";
		} finally {
			closeStream(in);
		}
	}
	
	/**
	 * Close failures are swallowed so they cannot replace the result or the original exception.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
				// Ignore.
			}
		}
	}
}

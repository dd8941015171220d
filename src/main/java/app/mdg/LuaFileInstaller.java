package app.mdg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class LuaFileInstaller {
	/**
	 * Each name is read from /luafiles/ on the class path and written under the same name.
	 */
	private static String[] luaFileNames = new String[] {
		"android_main.lua",
		"mdg-c.zip",
		"modules-c.zip",
		"trusted-CAs.pem",
		"brainpoolP320r1-curve.pem",
	};

	/**
	 * <p> Installs the mdg lua scripts and accessories in a given directory.
	 * If the files already exist, their content is compared with the content
	 * of the resources built into this jar file. If unequal, the file in the
	 * file system will be replaced. If there is an error during copy, a runtime
	 * exception with the file name and original exception is thrown.
	 *
	 * @param copyToDirectory The directory to copy resources to.
	 */
	public static void copyLuaFiles(File copyToDirectory) {
		// One buffer is shared by every read in this call.
		byte[] buffer = new byte[8192];

		MdgLog.debug("LuaVMFileProvider", "Copying files to "+ copyToDirectory.getAbsolutePath());

		for(int i = 0; i< luaFileNames.length; i++) {
			String filename = luaFileNames[i];
			String path = "/luafiles/" + filename;
			File out = new File(copyToDirectory, filename);

			try {
				InputStream resource = LuaFileInstaller.class.getResourceAsStream(path);
				byte[] resBytes = readAll(resource, buffer);

				resource.close();

				// An existing file is rewritten only when its bytes differ, so identical files are
				// left untouched.
				if(out.exists()) {
					FileInputStream existingStream = new FileInputStream(out);
					boolean eq = isSameContent(existingStream, resBytes, buffer);

					existingStream.close();

					if(eq) {
						continue;
					}
				}

				// FileOutputStream truncates the file before the write.
				FileOutputStream outStream = new FileOutputStream(out);
				try {
					outStream.write(resBytes);
				} finally {
					outStream.close();
				}
			} catch (IOException e) {
				// An IOException on any file aborts the whole copy, and files already written stay
				// in place.
				throw new RuntimeException("Copying " + path, e);
			}
		}

		MdgLog.debug("LuaVMFileProvider", "Copying files to "+ copyToDirectory.getAbsolutePath() + " completed.");
	}

	/**
	 * Copies the contents of a stream to another.
	 *
	 * @param input The stream to read data from.
	 * @param output The stream to copy data to.
	 * @throws IOException When any read/write-operation fails.
	 */
	private static void copyStream(InputStream input, OutputStream output, byte[] buffer) throws IOException {
		while(true) {
			int len = input.read(buffer);

			// Stops when read returns -1 at end of stream, and also on 0.
			if(len > 0) {
				output.write(buffer, 0, len);
			} else {
				break;
			}
		}
	}

	private static boolean isSameContent(FileInputStream existing, byte[] expected, byte[] swapBuffer) throws IOException{
		byte[] actual = readAll(existing, swapBuffer);
		return Arrays.equals(expected, actual);
	}

	private static byte[] readAll(InputStream stream, byte[] swapBuffer) throws IOException
	{
		// 64000 is only the initial capacity; the buffer grows as needed.
		ByteArrayOutputStream memStream = new ByteArrayOutputStream(64000);

		LuaFileInstaller.copyStream(stream, memStream, swapBuffer);
		return memStream.toByteArray();
	}
}

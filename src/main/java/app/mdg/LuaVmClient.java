/*
 * Prepares the storage directory and builds a LuaVM that serves as this client's stream transport.
 * It installs the bundled Lua files into luavm-inputs, creates luadata/log and deletes any
 * previous mdg.log. Channels are capped at five.
 */
package app.mdg;

import com.trifork.mdg.LuaVM;

import java.io.File;

public class LuaVmClient extends MdgClientBase {
	private final LuaVM luaVm;

	public LuaVmClient(String user, File storageDirectory) {
		this(createLuaVm(user, storageDirectory));
	}

	private static LuaVM createLuaVm(String user, File storageDirectory) {
		File inputDir = new File(storageDirectory, "luavm-inputs");
		inputDir.mkdirs();
		LuaFileInstaller.copyLuaFiles(inputDir);

		String inDir = inputDir.getAbsolutePath();

		File dataDir = new File(storageDirectory, "luadata");
		dataDir.mkdirs();

		File logDir = new File(dataDir, "log");
		logDir.mkdirs();

		File mdgLogFile = new File(logDir, "mdg.log");
		mdgLogFile.delete();

		String outDir = dataDir.getAbsolutePath();

		return new LuaVM(user, inDir, outDir);
	}

	private LuaVmClient(LuaVM luaVm) {
		// Five is the maxChannels handed to ChannelMultiplexer.
		super(5, luaVm);
		this.luaVm = luaVm;
	}
}

// Stand-in for the host server's SDDataManager: the root is -Dsd.root.dir, else the working directory.
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	public String getRootDir() {
		return System.getProperty("sd.root.dir", System.getProperty("user.dir"));
	}
}

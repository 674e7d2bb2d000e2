package com.evdelix.install;

import java.io.LineNumberReader;

// Elastix uses the standard script locations, so the installer does not
// prompt the user for them here.

public class ElastixInstaller extends UnixInstaller
{
	public ElastixInstaller(
			String basePath,
			String orderlyHome,
			String tomcatFile,
			String hsqlFile,
		    String orderlystatsFile)
	{
		super(basePath, orderlyHome, tomcatFile, hsqlFile, orderlystatsFile);
	}

	@Override
	public String getInitScriptLocation(LineNumberReader lnr)
	{
		return System.getProperty("install.root", "") + "//etc//init.d";
	}
	
	@Override
	public String getLogrotateScriptLocation(LineNumberReader lnr)
	{
		return System.getProperty("install.root", "") + "//etc//logrotate.d";
	}
	
	// usage: java ElastixInstaller <basePath> <orderlyHome> <tomcatFile> <hsqlFile> <orderlystatsFile>
	
	public static void main(String[] args)
	{
		ElastixInstaller installer = new ElastixInstaller(args[0], args[1], args[2], args[3], args[4]);
		installer.install();
	}
}

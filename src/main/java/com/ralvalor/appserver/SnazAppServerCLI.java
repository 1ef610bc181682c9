/*
 * Parses the app server's command-line arguments with Apache Commons CLI and exposes the results
 * as settings that stay fixed after parsing. The static parse method declares every option, runs a
 * GnuParser over the arguments and hands the resulting CommandLine to the private constructor. The
 * constructor reads each value once, applies defaults and normalizes the environment list. A
 * missing dir option does not fail parsing; it is only recorded in the list that getMissingOptions
 * and formatMissingOptions report.
 */
package com.ralvalor.appserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SnazAppServerCLI {
	private Options options;
	private CommandLine commandLine;
	
	private String baseDir;
	private int port;
	/**
	 * Starts as an empty array so getEnvironment returns an empty array rather than null when no
	 * env option is given.
	 */
	private String[] environment = new String[0];
	private boolean fetchModulesOnly;
	private String installZipFile;
	private String serverConfigPath;
	private String repositoryPath;
	
	/**
	 * Filled only by getRequiredOption while the constructor runs, and read afterwards by the two
	 * missing-option methods.
	 */
	List<String> missingOptions = new ArrayList<String>();
	
	private SnazAppServerCLI(CommandLine commandLine, Options options) throws ParseException {
		this.commandLine = commandLine;
		this.options = options;
		
		// When dir is absent, baseDir stays null and "dir" is added to missingOptions instead of
		// throwing.
		this.baseDir = getRequiredOption("dir",  missingOptions);
		
		// A non-numeric value makes getIntOption throw, so the constructor and therefore parse
		// fail as a whole.
		this.port = getIntOption("port", 8080);
		this.installZipFile = getOption("install", null);
		this.serverConfigPath = getOption("config", null);
		
		this.fetchModulesOnly = commandLine.hasOption("fetchModulesOnly");
		this.repositoryPath = getOption("repository", null);
		
		String envArg = getOption("env", null);
		List<String> envList = new ArrayList<String>();
		
		if(envArg != null) {
			// The raw split result is replaced below by trimmed, non-blank entries, so "dev,
			// ,local" ends up as ["dev","local"]; an argument of only commas and spaces leaves an
			// empty array.
			this.environment = envArg.split(",");
			
			for(int i = 0; i < this.environment.length; i++) {
				String env = this.environment[i].trim();
				if(env.length() > 0) {
					envList.add(env);
				}
			}
		
			this.environment = envList.toArray(new String[0]);
		}
	}
	
	private String getOption(String optionName, String defaultValue) {
		if(commandLine.hasOption(optionName)) {
			return commandLine.getOptionValue(optionName);
		} else {
			return defaultValue;
		}
	}
	
	private String getRequiredOption(String optionName, List<String> missingOptions) {
		if(commandLine.hasOption(optionName)) {
			return commandLine.getOptionValue(optionName);
		} else {
			missingOptions.add(optionName);
			return null;
		}
	}
	
	/**
	 * An absent option yields the default, 8080 for port; a present value that parseInt rejects,
	 * such as "80a" or one too large for an int, becomes a ParseException.
	 */
	private int getIntOption(String optionName, int defaultValue) throws ParseException {
		if(commandLine.hasOption(optionName)) {
			try {
				return Integer.parseInt(commandLine.getOptionValue(optionName));
			} catch (NumberFormatException e) {
				throw new ParseException("option " + optionName + " mus be a numeric value");
			}
		} else {
			return defaultValue;
		}
	}
	
	@SuppressWarnings("static-access")
	public static SnazAppServerCLI parse(String[] args) throws ParseException {
		Option help = new Option("help", "print this message");
		
		@SuppressWarnings("static-access")
		Option install = OptionBuilder.withArgName("install").hasArg().withDescription("application zip file").create("install");
		
		@SuppressWarnings("static-access")
		Option dir = OptionBuilder.withArgName("directory").hasArg().withDescription("working directory").create("dir");
		
		@SuppressWarnings("static-access")
		Option port = OptionBuilder.withArgName("httpPort").hasArg().withDescription("server port to listen on").create("port");
		
		@SuppressWarnings("static-access")
		Option environment = OptionBuilder.withArgName("environment").hasArg().withDescription("additional environment configurations").create("env");
		
		@SuppressWarnings("static-access")
		Option config = OptionBuilder.withArgName("config").hasArg().withDescription("server configuration file").create("config");
		
		Option fetchModulesOnly = new Option("fetchModulesOnly", "downloads application dependencies without starting the server");
		
		@SuppressWarnings("static-access")
		Option repository = OptionBuilder.withArgName("repository").hasArg().withDescription("module repository directory").create("repository");
		
		Options options = new Options();
		options.addOption(help);
		options.addOption(install);
		options.addOption(dir);
		options.addOption(port);
		options.addOption(environment);
		options.addOption(config);
		options.addOption(fetchModulesOnly);
		options.addOption(repository);
		
		// Parse errors raised by the library propagate unchanged to the caller of parse.
		CommandLineParser parser = new GnuParser();
		CommandLine commandLine = parser.parse(options, args);
		
		return new SnazAppServerCLI(commandLine, options);
	}
	
	/**
	 * Uses the Options kept from parse, so the help text lists exactly the options declared there.
	 */
	public void printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("appserver", options);
	}
	
	public String getBaseDir() {
		return baseDir;
	}

	public String getInstallZipFile() {
		return installZipFile;
	}

	public boolean getFetchModulesOnly() {
		return fetchModulesOnly;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Builds the File only on request and returns null when no config option was given.
	 */
	public File getServerConfigFile() {
		if(serverConfigPath != null) {
			return new File(serverConfigPath);
		} else {
			return null;
		}
	}
	
	public int getPort() {
		return port;
	}

	public String[] getEnvironment() {
		return environment;
	}
	
	/**
	 * Joins names with the delimiter between them; for example, ["dir"] with ", " gives "dir", and
	 * nothing missing gives an empty string.
	 */
	public String formatMissingOptions(String delimiter) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < missingOptions.size(); i++) {
			if(i > 0) {
				sb.append(delimiter);
			}
			sb.append(missingOptions.get(i));
		}
		return sb.toString();
	}

	/**
	 * toArray creates a new array, so changing the result does not affect the internal list.
	 */
	public String[] getMissingOptions() {
		return missingOptions.toArray(new String[0]);
	}
}

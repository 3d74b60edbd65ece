package com.orange.api.utils;

/** Output (stdout and stderr) and exit status of a command run by SshCommand */
public class SshCommandResult {

	private final String output;
	private final int exitStatus;

	public SshCommandResult(String output, int exitStatus)
	{
		this.output = output;
		this.exitStatus = exitStatus;
	}

	public String toString()
	{
		return output;
	}
}

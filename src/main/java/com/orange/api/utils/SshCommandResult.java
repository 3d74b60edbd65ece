/*
 * Immutable wrapper; toString is the only way to read the text.
 */
package com.orange.api.utils;

/** Output (stdout and stderr) of a command run by SshCommand */
public class SshCommandResult {

	private final String output;

	public SshCommandResult(String output)
	{
		this.output = output;
	}

	public String toString()
	{
		return output;
	}
}

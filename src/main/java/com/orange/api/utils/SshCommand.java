/*
 * Each call opens a JSch session, runs one command on an exec channel, gathers its output and
 * always disconnects, so no connection outlives the call.
 */
package com.orange.api.utils;

import java.io.ByteArrayOutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

public class SshCommand {

	/** Runs command on host (SSH port 22, password login) and waits for its end;
	 *  goes through the SOCKS5 proxy at http.proxyHost:ProxySocks when ProxySocks is set */
	public static SshCommandResult command(String host, String login, String password, String command) throws JSchException, InterruptedException
	{
		Session session = new JSch().getSession(login, host, 22);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		String socksPort = System.getProperty("ProxySocks");
		// An unset or empty ProxySocks means a direct connection; a value that is not a number
		// makes parseInt throw before any connection is tried.
		if ((socksPort!=null)&&(!socksPort.isEmpty()))
		{
			session.setProxy(new ProxySOCKS5(System.getProperty("http.proxyHost"), Integer.parseInt(socksPort)));
		}
		session.connect();
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			channel.setOutputStream(output);
			// Both streams go to one buffer, so the result mixes stdout and stderr with no way to
			// tell them apart.
			channel.setErrStream(output);
			channel.connect();
			while (!channel.isClosed())
			{
				Thread.sleep(20);
			}
			channel.disconnect();
			return new SshCommandResult(output.toString());
		} finally {
			session.disconnect();
		}
	}
}

/*
 * Stand-in for the grid machines reached over SSH. An SSH server (sshd-core) on each given loopback
 * address accepts any user with the given password and runs each command with bash -c (the login
 * shell of the grid machines' users) in a home folder of its own per address and user
 * (<folder>/<address>/<user>), with a runcmd stand-in on its PATH that records its arguments in
 * runcmd.log there and exits 0.
 *     java gridhost.GridMachines <folder> <port> <password> <address>...
 */
package gridhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class GridMachines
{
	public static List<SshServer> start(Path folder, int port, String password, String... addresses) throws IOException
	{
		Path bin = Files.createDirectories(folder.resolve("bin"));
		Path runcmd = bin.resolve("runcmd");
		Files.writeString(runcmd, "#!/bin/sh\necho \"$*\" >> \"$HOME/runcmd.log\"\n");
		runcmd.toFile().setExecutable(true);
		List<SshServer> servers = new ArrayList<>();
		for(String address : addresses)
		{
			SshServer sshd = SshServer.setUpDefaultServer();
			sshd.setHost(address);
			sshd.setPort(port);
			// Every address presents the same host key, kept in hostkey.ser in the folder, whereas
			// separate machines reached over SSH each have a host key of their own.
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(folder.resolve("hostkey.ser")));
			sshd.setPasswordAuthenticator((user, pw, session) -> password.equals(pw));
			sshd.setCommandFactory((channel, command) -> new ShellCommand(folder, bin, command));
			sshd.start();
			servers.add(sshd);
		}
		return servers;
	}

	public static Path home(Path folder, String address, String user)
	{
		return folder.resolve(address).resolve(user);
	}

	public static void main(String[] args) throws Exception
	{
		String[] addresses = java.util.Arrays.copyOfRange(args, 3, args.length);
		start(Paths.get(args[0]).toAbsolutePath(), Integer.parseInt(args[1]), args[2], addresses);
		System.out.println("Grid machines listening on port " + args[1] + " of " + String.join(", ", addresses));
		Thread.currentThread().join();
	}

	private static class ShellCommand implements Command
	{
		private final Path folder;
		private final Path bin;
		private final String command;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback callback;
		private Process process;

		ShellCommand(Path folder, Path bin, String command)
		{
			this.folder = folder;
			this.bin = bin;
			this.command = command;
		}

		/**
		 * The client's input is dropped and the command reads from /dev/null, unlike an SSH
		 * server, which passes the channel's input on to the command's standard input.
		 */
		public void setInputStream(InputStream in)
		{
		}

		public void setOutputStream(OutputStream out)
		{
			this.out = out;
		}

		public void setErrorStream(OutputStream err)
		{
			this.err = err;
		}

		public void setExitCallback(ExitCallback callback)
		{
			this.callback = callback;
		}

		public void start(ChannelSession channel, Environment env) throws IOException
		{
			String address = ((InetSocketAddress) channel.getSession().getIoSession().getLocalAddress()).getAddress().getHostAddress();
			Path home = Files.createDirectories(home(folder, address, channel.getSession().getUsername()));
			ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", command).directory(home.toFile()).redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")));
			pb.environment().put("HOME", home.toString());
			pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
			process = pb.start();
			new Thread(() -> {
				int code = 1;
				try
				{
					Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
					errors.start();
					copy(process.getInputStream(), out);
					errors.join();
					code = process.waitFor();
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				callback.onExit(code);
			}).start();
		}

		private static void copy(InputStream in, OutputStream to)
		{
			try
			{
				in.transferTo(to);
				to.flush();
			}
			catch(IOException e)
			{
				// the client went away
			}
		}

		public void destroy(ChannelSession channel)
		{
			if(process != null)
			{
				process.destroy();
			}
		}
	}
}

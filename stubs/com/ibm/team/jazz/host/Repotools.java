/* Stand-in for the Jazz repotools launcher (absent): "repotools -<commandId> [name=value | flag]...", the command ids being
 * those of plugin.xml; runs the command over the stand-in host started without HTTP on the data directory of the setting
 * jfs.data, and exits with the command's return code (255 if it fails with an exception). */
package com.ibm.team.jazz.host;

import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

public class Repotools {
	public static void main(String[] args) {
		JazzServer.configureLogging();
		System.exit(run(args));
	}

	/** Runs one command; the host is stopped again if this call started it. */
	public static int run(String... args) {
		boolean started = JazzServer.current() == null;
		try {
			TeamServiceRegistry.INSTANCE.start();
			String id = args.length == 0 ? "" : args[0].replaceFirst("^-", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			StringBuilder ids = new StringBuilder();
			for (IConfigurationElement command : JazzServer.current().getElements(JazzServer.COMMAND_POINT)) {
				if (command.getAttribute("id").equals(id)) { //$NON-NLS-1$
					LocalRepositoryCommand instance = (LocalRepositoryCommand) Class.forName(command.getAttribute("class")) //$NON-NLS-1$
							.getDeclaredConstructor().newInstance();
					return instance.run(Arrays.copyOfRange(args, 1, args.length));
				}
				ids.append(" -").append(command.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			System.err.println("Usage: repotools -<command> [name=value | flag]...; commands:" + ids); //$NON-NLS-1$
			return 255;
		} catch (Exception e) {
			e.printStackTrace();
			return 255;
		} finally {
			if (started && JazzServer.current() != null)
				JazzServer.current().stop();
		}
	}
}

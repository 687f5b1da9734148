/* Stand-in for the Jazz repotools launcher (absent): "repotools -<commandId> [name=value | flag]...", the command ids being
 * those of plugin.xml; runs the command over the stand-in host started without HTTP on the data directory of the setting
 * jfs.data, and exits with the command's return code (255 if it fails with an exception). The host's own commands that reach
 * the hosted code: -createTables (a new repository; the create-tables participants), -addTables (the migration handlers),
 * -export toFile=<zip> and -import fromFile=<zip> (the repository's data and the data migration handlers' streams). */
package com.ibm.team.jazz.host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.db.createtables.AbstractCreateTablesParticipant;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

public class Repotools {
	private static final List<String> HOST_COMMANDS = Arrays.asList("createTables", "addTables", "export", "import"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** The folders of an export file: the repository's data files, and the stream of each data migration handler (by class). */
	private static final String REPOSITORY = "repository/", HANDLERS = "handlers/"; //$NON-NLS-1$ //$NON-NLS-2$

	public static void main(String[] args) {
		JazzServer.configureLogging();
		System.exit(run(args));
	}

	/** Runs one command; the host is stopped again if this call started it. */
	public static int run(String... args) {
		boolean started = JazzServer.current() == null;
		try {
			String id = args.length == 0 ? "" : args[0].replaceFirst("^-", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (HOST_COMMANDS.contains(id))
				return hostCommand(id, Arrays.copyOfRange(args, 1, args.length));
			TeamServiceRegistry.INSTANCE.start();
			StringBuilder ids = new StringBuilder();
			for (IConfigurationElement command : JazzServer.current().getElements(JazzServer.COMMAND_POINT)) {
				if (command.getAttribute("id").equals(id)) { //$NON-NLS-1$
					LocalRepositoryCommand instance = (LocalRepositoryCommand) Class.forName(command.getAttribute("class")) //$NON-NLS-1$
							.getDeclaredConstructor().newInstance();
					return instance.run(Arrays.copyOfRange(args, 1, args.length));
				}
				ids.append(" -").append(command.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			System.err.println("Usage: repotools -<command> [name=value | flag]...; commands:" + ids + " -" + HOST_COMMANDS); //$NON-NLS-1$ //$NON-NLS-2$
			return 255;
		} catch (Exception e) {
			e.printStackTrace();
			return 255;
		} finally {
			if (started && JazzServer.current() != null)
				JazzServer.current().stop();
		}
	}

	/** Runs a command of the host on the data directory of a stopped server; the exit code is the highest severity of the statuses. */
	private static int hostCommand(String id, String[] args) throws Exception {
		String file = null;
		for (String arg : args)
			if (arg.startsWith("export".equals(id) ? "toFile=" : "fromFile=")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				file = arg.substring(arg.indexOf('=') + 1);
		File dataDir = new File(System.getProperty("jfs.data", "data")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		File state = new File(dataDir, Repository.STATE_FILE);
		if (JazzServer.current() != null || JazzServer.isServing(dataDir)) {
			System.err.println("A server runs on " + dataDir + ": stop it first."); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		} else if (id.endsWith("port") && (file == null || file.length() == 0)) { //$NON-NLS-1$
			System.err.println("Usage: repotools -" + id + ("export".equals(id) ? " toFile=<file>" : " fromFile=<file>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return 255;
		} else if ("import".equals(id) && state.exists()) { //$NON-NLS-1$
			System.err.println("The data directory " + dataDir + " holds a repository: import into an empty one."); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		}
		if ("createTables".equals(id)) { // new tables: the repository starts afresh //$NON-NLS-1$
			FileUtils.deleteQuietly(state);
			FileUtils.deleteQuietly(new File(dataDir, Repository.CONTENT_DIR));
		}
		ZipFile imported = "import".equals(id) ? new ZipFile(file) : null; //$NON-NLS-1$
		for (Enumeration<? extends ZipEntry> e = imported == null ? null : imported.entries(); e != null && e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			if (entry.getName().startsWith(REPOSITORY))
				FileUtils.copyInputStreamToFile(imported.getInputStream(entry), new File(dataDir, entry.getName().substring(REPOSITORY.length())));
		}
		JazzServer server = JazzServer.start(dataDir, -1);
		int severity = IStatus.OK;
		try {
			if ("export".equals(id)) //$NON-NLS-1$
				export(server, new File(file));
			for (AbstractDataMigrationHandler handler : server.getExtensions(AbstractDataMigrationHandler.class)) {
				ZipEntry entry = imported == null ? null : imported.getEntry(HANDLERS + handler.getClass().getName());
				if (entry != null)
					handler.importData(imported.getInputStream(entry));
			}
			List<IStatus> statuses = new ArrayList<IStatus>();
			if ("createTables".equals(id)) //$NON-NLS-1$
				for (AbstractCreateTablesParticipant participant : server.getExtensions(AbstractCreateTablesParticipant.class))
					statuses.add(participant.postCreateTables());
			if ("addTables".equals(id)) //$NON-NLS-1$
				for (AbstractMigrationHandler handler : server.getExtensions(AbstractMigrationHandler.class))
					statuses.add(handler.postAddTables());
			for (IStatus status : statuses) {
				severity = Math.max(severity, status.getSeverity());
				if (!status.isOK())
					System.err.println(status.getMessage() + (status.getException() == null ? "" : ": " + status.getException())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			server.stop();
			if (imported != null)
				imported.close();
		}
		return severity;
	}

	/** Writes the repository's data files, then the stream of each data migration handler, into a zip file. */
	private static void export(JazzServer server, File file) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		try {
			File dataDir = server.getDataDir();
			for (File data : FileUtils.listFiles(dataDir, null, true)) {
				String name = data.getPath().substring(dataDir.getPath().length() + 1).replace(File.separatorChar, '/');
				if (name.equals(Repository.STATE_FILE) || name.startsWith(Repository.CONTENT_DIR + '/')) {
					zip.putNextEntry(new ZipEntry(REPOSITORY + name));
					FileUtils.copyFile(data, zip);
				}
			}
			for (AbstractDataMigrationHandler handler : server.getExtensions(AbstractDataMigrationHandler.class)) {
				zip.putNextEntry(new ZipEntry(HANDLERS + handler.getClass().getName()));
				handler.exportData(zip);
			}
		} finally {
			zip.close();
		}
	}
}

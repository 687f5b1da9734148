package com.ibm.team.repotools.commands.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repotools.command.IParameters;

/* Stand-in for the Jazz repotools LocalRepositoryCommand (host absent): an offline command run with name=value and bare-flag
 * arguments, logging to the console; the server and its database are those of the stand-in host (JazzServer). */
public abstract class LocalRepositoryCommand {
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Set<String> unaryParameters = new HashSet<String>();

	protected abstract int execute() throws Exception;

	/** Parses name=value and bare-flag arguments, then runs execute() and returns its exit code. */
	public int run(String... args) throws Exception {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			else
				unaryParameters.add(arg.startsWith("-") ? arg.substring(1) : arg); //$NON-NLS-1$
		}
		return execute();
	}

	/** The value given for the parameter, or null. */
	protected String getParameter(String name) {
		return parameters.get(name);
	}

	protected boolean isUnaryParameterSpecified(String name) {
		return unaryParameters.contains(name);
	}

	protected IParameters getParameters(List<String> names) {
		throw new UnsupportedOperationException("Parameter descriptions are not supported by the stand-in"); //$NON-NLS-1$
	}

	/** The registered service, or null. */
	public <T> T getService(Class<T> type) {
		return ServiceRegistry.lookup(type);
	}

	protected boolean isPromptRequired() {
		return !isUnaryParameterSpecified("noPrompt"); //$NON-NLS-1$
	}

	/** Asks on standard input; true when the answer is positiveAnswer (ignoring case). */
	protected boolean prompt(String message, String positiveAnswer) throws IOException {
		System.out.println(message);
		String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
		return answer != null && answer.trim().equalsIgnoreCase(positiveAnswer);
	}

	protected void logInfo(String message) {
		System.out.println(message);
	}

	protected void logWarning(String message) {
		System.err.println(message);
	}

	protected void logError(String message) {
		System.err.println(message);
	}

	protected void logError(Throwable error) {
		error.printStackTrace();
	}

	protected void logError(String message, Throwable error) {
		System.err.println(message);
		error.printStackTrace();
	}

	protected void printProgress(String message) {
		System.out.println(message);
	}

	/** The stand-in host makes no version check. */
	protected void setDoNotStartServerOnVersionMismatchError() {
	}

	/** Whether a server serves HTTP on the data directory (then the command must not run). */
	protected boolean isServerRunning() {
		return JazzServer.isServing(server().getDataDir());
	}

	/** Whether the data directory held a repository before this run. */
	protected boolean databaseExists() {
		return !server().isNewRepository();
	}

	protected void logDatabaseDoesNotExistMessage() {
		logError("No repository in " + getDatabaseLocation()); //$NON-NLS-1$
	}

	protected String getDatabaseLocation() {
		return server().getDataDir().getPath();
	}

	/** No sign-in in the stand-in host. */
	protected boolean login() {
		return true;
	}

	protected boolean validateInstalledComponents() {
		return true;
	}

	protected void logout() {
	}

	private static JazzServer server() {
		if (JazzServer.current() == null)
			throw new IllegalStateException("The host is not started: call TeamServiceRegistry.start first"); //$NON-NLS-1$
		return JazzServer.current();
	}
}

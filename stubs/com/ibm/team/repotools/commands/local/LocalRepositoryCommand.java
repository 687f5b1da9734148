package com.ibm.team.repotools.commands.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repotools.command.IParameters;

/* Stand-in for the Jazz repotools LocalRepositoryCommand (host absent): an offline command run with name=value and bare-flag
 * arguments, logging to the console; the checks on the server and its database need the stand-in host. */
public abstract class LocalRepositoryCommand {
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Set<String> unaryParameters = new HashSet<String>();
	private boolean doNotStartServerOnVersionMismatch;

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

	protected void setDoNotStartServerOnVersionMismatchError() {
		doNotStartServerOnVersionMismatch = true;
	}

	protected boolean isDoNotStartServerOnVersionMismatchError() {
		return doNotStartServerOnVersionMismatch;
	}

	protected boolean isServerRunning() {
		throw hostMissing();
	}

	protected boolean databaseExists() {
		throw hostMissing();
	}

	protected void logDatabaseDoesNotExistMessage() {
		throw hostMissing();
	}

	protected String getDatabaseLocation() {
		throw hostMissing();
	}

	protected boolean login() {
		throw hostMissing();
	}

	protected boolean validateInstalledComponents() {
		throw hostMissing();
	}

	protected void logout() {
		throw hostMissing();
	}

	private static UnsupportedOperationException hostMissing() {
		return new UnsupportedOperationException("The stand-in host is not available yet"); //$NON-NLS-1$
	}
}

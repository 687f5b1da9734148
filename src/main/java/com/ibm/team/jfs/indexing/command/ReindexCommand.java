/*
 * Rebuilds the repository's indexes as a local command while the server is stopped. execute
 * optionally confirms a cluster-wide run, checks that the server is not running and the database
 * exists, logs in and validates components, then calls reindex; logout happens in a finally only
 * after a successful login. reindex sends one of three requests (all, a baseline list, or live
 * resources), then polls the indexing service about once a second until the chosen processing is
 * done, printing percentage and remaining time. Each failure path returns its own nonzero code; 0
 * means success.
 */
package com.ibm.team.jfs.indexing.command;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ReindexCommand extends LocalRepositoryCommand {

	private final static String NLS_POSITIVE_SINGLE_CHARACTER_RESPONSE = "ReindexCommand.PositiveSingleCharacterResponse"; //$NON-NLS-1$
	private final static String NLS_ABOUT_TO_REINDEX_CLUSTER_WARNING = "ReindexCommand.AboutToReindexClusterWarning"; //$NON-NLS-1$

	private static final int RC_SERVER_IS_RUNNING = 1;
	private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
	private static final int RC_FAILED_TO_LOGIN = 3;
	private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
	private static final int RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE = 5;
	private static final int RC_CANCELED_BY_USER = 6;
	private static final int RC_MALFORMED_LIST = 8;
	private static final int RC_BASELINE_DOES_NOT_EXIST = 9;
	
	public static final String SCOPE_ARGUMENT = "scope"; //$NON-NLS-1$
	public static final String CLUSTER_SCOPE_ARGUMENT = "cluster"; //$NON-NLS-1$
	
	public static final String BASELINES_LIST_ARGUMENT = "baselines"; //$NON-NLS-1$
	
	public static final String REINDEX_ALL_ARGUMENT = "all"; //$NON-NLS-1$
	
	public static final String NONE = "none"; //$NON-NLS-1$
	
	/**
	 * Logs every baseline URI that the indexing context resolves to null instead of stopping at
	 * the first, so one run reports all missing baselines; returns RC_BASELINE_DOES_NOT_EXIST if
	 * any was missing, else 0.
	 */
	private int checkBaselinesURI(ArrayList<String> baseLines, IHttpIndexingService indexingService) throws TeamRepositoryException {
		IndexingContext context = indexingService.getIndexingContext();
		boolean hasError = false;
		for (int i = 0; i < baseLines.size(); i++) {
			if(context.getResource(baseLines.get(i)) == null) {
				String pattern = Messages.getServerString("ReindexCommand.BaselineURIDoesNotExist"); //$NON-NLS-1$
				logError(NLS.bind(pattern, baseLines.get(i)));
				hasError = true;
			}
		}
		if(hasError) {
			return RC_BASELINE_DOES_NOT_EXIST;
		}
		return 0;
	}

	protected int execute() throws Exception {
		boolean loginSuccessful = false;
		try {
			boolean reindexCluster = isUnaryParameterSpecified(CLUSTER_SCOPE_ARGUMENT);
			// The confirmation comes before the registry starts or any login, so a declined prompt
			// returns RC_CANCELED_BY_USER without touching the repository; without the cluster
			// flag no prompt is shown.
			if (isPromptRequired() && reindexCluster) {
				boolean confirmed = promptForClusterReindexingConfirmation();
				if (!confirmed)
					return RC_CANCELED_BY_USER;
			}
			
			setDoNotStartServerOnVersionMismatchError();
			
			TeamServiceRegistry.INSTANCE.start();
			
			if (isServerRunning()) {
				return RC_SERVER_IS_RUNNING;
			}
			
			if (!databaseExists()) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			} else {
				// Set here so the finally block logs out only after a successful login, including
				// when a later step returns early or throws.
				loginSuccessful = login();
				if (!loginSuccessful)
					return RC_FAILED_TO_LOGIN;
				
				if (!validateInstalledComponents())
					return RC_COMPONENT_VERSION_MISMATCH;
				
				try {
					logReindexingMessage();
					int rc = reindex();
					if (rc == 0) {
						logReindexingSuccessMessage();
					} else {
						logReindexingFailureMessage();
					}
					return rc;
				} catch (Exception e) {
					logReindexingFailureMessage();
					throw e;
				}
			}
		} finally {
			if (loginSuccessful)
				logout();
		}
	}
	
	/**
	 * Adds each trimmed name prefixed with baselines/, so "a, b" gives baselines/a and
	 * baselines/b. StringTokenizer skips empty tokens between adjacent commas, so only a
	 * blank-after-trim token as in "a, ,b" returns RC_MALFORMED_LIST; names added before it stay
	 * in the list.
	 */
	private int getBaselinesFromLine(ArrayList<String> baseLines, String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, ","); //$NON-NLS-1$

		while (tokenizer.hasMoreTokens()) {
			String baseline = tokenizer.nextToken().trim();
			if (baseline.length() != 0) {
				baseLines.add("baselines/" + baseline); //$NON-NLS-1$
			} else {
				return RC_MALFORMED_LIST;
			}
		}
		
		return 0; 
	}
	
	/**
	 * Maps the command's scope parameter (query, search or all indexes)
	 * to the indexing scope flags.
	 */
	private int getScope() {
		String value = getParameter(SCOPE_ARGUMENT);
		if ("query".equals(value)) { //$NON-NLS-1$
			return IHttpIndexingService.S_QUERY;
		}
		if ("search".equals(value)) {
			return IHttpIndexingService.S_SEARCH;
		}
		// Else assume all...
		return 3;
	}

	private void logReindexingMessage() {
		String databaseLocation = getDatabaseLocation();
		String pattern = Messages.getServerString("ReindexCommand.ReindexingResources"); //$NON-NLS-1$
		String message = NLS.bind(pattern, databaseLocation);
		logInfo(message);
	}

	private void logReindexingSuccessMessage() {
		String databaseLocation = getDatabaseLocation();
		String pattern = Messages.getServerString("ReindexCommand.ReindexingSuccess"); //$NON-NLS-1$
		String message = NLS.bind(pattern, databaseLocation);
		logInfo(message);
	}

	private void logReindexingFailureMessage() {
		String databaseLocation = getDatabaseLocation();
		String pattern = Messages.getServerString("ReindexCommand.ReindexingFailure"); //$NON-NLS-1$
		String message = NLS.bind(pattern, databaseLocation);
		logError(message);
	}

	
	private boolean promptForClusterReindexingConfirmation() throws IOException {
		String positiveResponse = Messages.getServerString(NLS_POSITIVE_SINGLE_CHARACTER_RESPONSE);
		String pattern = Messages.getServerString(NLS_ABOUT_TO_REINDEX_CLUSTER_WARNING);
		String message = NLS.bind(pattern, positiveResponse);

		return prompt(message, positiveResponse);
	}
	
	private int reindex() throws TeamRepositoryException, IOException {
        HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
		IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
		if (indexingService == null) {
			logError(Messages.getServerString("ReindexCommand.FailedToAcquireIndexingService")); //$NON-NLS-1$
			return RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE;
		}
		// Static flags shared with HttpIndexingService; isReindexCommandRunning is cleared in the
		// finally block, while the possible-corruption message stays disabled after return.
		HttpIndexingService.isPossibleCorruptionMessageEnabled = false;
		HttpIndexingService.isReindexCommandRunning = true;
		// Disabled outside the try and re-enabled in the finally, so every later path, including
		// the early error returns below, restores migration.
		indexingService.disableIndexesMigration();
		try {
			if (indexingService.isSuspended()) {
				indexingService.createAllIndexAgents();
				indexingService.resume();
			}
	
			int indexScope = getScope();
	
			boolean checkHistory = false;
			boolean checkLive = false;
			
			String baselinesList = getParameter(BASELINES_LIST_ARGUMENT);
			// The all flag wins over any baseline list and waits on both live and history
			// processing; a baseline list other than none reindexes only those baselines and waits
			// on history; otherwise live resources are reindexed and only live processing is
			// awaited.
			if(isUnaryParameterSpecified(REINDEX_ALL_ARGUMENT)) {
				checkHistory = true;
				checkLive = true;
				indexingService.reindexAll(indexScope, isUnaryParameterSpecified(CLUSTER_SCOPE_ARGUMENT));
			} else {
				if(baselinesList != null && !baselinesList.equals(NONE)) {
					checkHistory = true;
					ArrayList<String> baselinesURI = new ArrayList<String>();
					if(getBaselinesFromLine(baselinesURI, baselinesList) != 0) {
						logError(Messages.getServerString("ReindexCommand.MalformedList")); //$NON-NLS-1$
						return RC_MALFORMED_LIST;
					}
					if(checkBaselinesURI(baselinesURI, indexingService) != 0) {
						return RC_BASELINE_DOES_NOT_EXIST;
					}
					indexingService.reindexBaselines(indexScope, isUnaryParameterSpecified(CLUSTER_SCOPE_ARGUMENT), baselinesURI.toArray(new String[0]));
				} else {
					checkLive = true;
					indexingService.reindex(indexScope, isUnaryParameterSpecified(CLUSTER_SCOPE_ARGUMENT), null);
				}
			}
	
			// Raised in the loop whenever the backlog grows, so progress is measured against the
			// largest backlog seen and never exceeds 100.
			long initialBacklog = indexingService.getBacklogCount();
	
			while (true) {
				if (isDoneProcessing(indexingService, indexScope, checkLive, checkHistory))
					break;
				// wait needs this object's monitor; here it serves as a poll interval of up to one
				// second.
				synchronized (this) {
					try {
						wait(1000);
						long backlog = indexingService.getBacklogCount();
						if (backlog > initialBacklog)
							initialBacklog = backlog;
						reportLiveProgress(indexingService, initialBacklog, backlog);
					} catch (InterruptedException e) {
						// Interrupted while waiting; keep polling
					}
				}
			}
			// A final report with a backlog of 0 prints 100.00 when any backlog was seen, and
			// nothing when it was always 0 (0/0 is NaN).
			reportLiveProgress(indexingService, initialBacklog, 0);
		} finally {
			indexingService.enableIndexesMigration();
			HttpIndexingService.isReindexCommandRunning = false;
		}
		return 0;
	}

	/**
	 * Last argument false checks live processing, true checks history; when both are requested,
	 * history is checked only once live is done. With neither flag it returns true at once.
	 */
	private boolean isDoneProcessing(IHttpIndexingService indexingService, int indexScope, boolean checkLive, boolean checkHistory) {
		boolean done = true;
		if(checkLive) {
			done = indexingService.hasProcessedAllChangeEventsUpUntil(indexScope, -1, false);
			if(done && checkHistory) {
				done = indexingService.hasProcessedAllChangeEventsUpUntil(indexScope, -1, true);
			}
		} else if(checkHistory) {
			done = indexingService.hasProcessedAllChangeEventsUpUntil(indexScope, -1, true);
		}
		return done;
	}
	
	/**
	 * Progress is the share of the largest backlog already drained: initial 200 and current 50
	 * give (200-50)/200*100 = 75, shown with two decimals as 75.00. NaN or a value at or below 0
	 * prints nothing.
	 */
	private void reportLiveProgress(IHttpIndexingService indexingService, long initialBacklog, long currentBacklog) {
		String message = ""; //$NON-NLS-1$
		float progress = ((float) initialBacklog - currentBacklog)
		/ initialBacklog * 100;

		if (Float.isNaN(progress) || progress <= 0) {
			return;
		}
		
		// Splits remaining milliseconds into units: 3,725,000 ms is 3725 s, then 62 min 5 s, then
		// 1 h 2 min and 0 days, so the hours message gets 1, 2 and 5.
		long sec = indexingService.getIndexingRemainingTime() / 1000;
		long min = sec / 60;
		sec = sec % 60;
		long hour = min / 60;
		min = min % 60;
		long day = hour / 24;
		hour = hour % 24;
		
		DecimalFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		
		// The largest nonzero unit picks the message, which then lists every smaller unit even
		// when it is zero.
		if (day > 0) {
			message = Messages.getServerString("ReindexCommand.ReindexingRemainingTimeDaysAccuracy"); //$NON-NLS-1$
			message = NLS.bind(message, format.format(progress),
					new Object[] { Long.toString(day), Long.toString(hour),
							Long.toString(min), Long.toString(sec) });
		} else if (hour > 0) {
			message = Messages.getServerString("ReindexCommand.ReindexingRemainingTimeHoursAccuracy"); //$NON-NLS-1$
			message = NLS.bind(message, format.format(progress),
					new Object[] { Long.toString(hour), Long.toString(min),
							Long.toString(sec) });
		} else if (min > 0) {
			message = Messages.getServerString("ReindexCommand.ReindexingRemainingTimeMinsAccuracy"); //$NON-NLS-1$
			message = NLS.bind(message, format.format(progress),
					new Object[] { Long.toString(min), Long.toString(sec) });
		} else {
			message = Messages.getServerString("ReindexCommand.ReindexingRemainingTimeSecsAccuracy"); //$NON-NLS-1$
			message = NLS.bind(message, format.format(progress),
					new Object[] { Long.toString(sec) });
		}
		
		printProgress(message);
	}

}

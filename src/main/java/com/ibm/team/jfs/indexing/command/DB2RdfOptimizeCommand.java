/*
 * Runs a local optimization of the query and search indexing stores after a fixed order of checks.
 * The service registry is started, and the command stops with a distinct non-zero code if the
 * server is running, the database is missing, login fails or installed components do not validate.
 * Only then is the indexing service asked to optimize both stores. Logout sits in a finally block,
 * so it follows any successful login whether optimization returns or throws, and start and
 * completion are logged, the latter with elapsed seconds.
 */
package com.ibm.team.jfs.indexing.command;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repotools.command.IParameters;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A repotools command used to optimize an RDF triple store. The command must be run locally,
 * i.e. on the repotools machine.
 *
 */
public class DB2RdfOptimizeCommand extends LocalRepositoryCommand  {
    
	//Return codes
	private static final int RC_SERVER_IS_RUNNING = 1;
	private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
	private static final int RC_FAILED_TO_LOGIN = 3;
	private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
	private static final int RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE = 5;
	
    /**
     * Name of the command parameter whose value is passed unchanged as the optimization type for
     * both stores.
     */
    private static final String TYPE_ARGUMENT = "type";
    
    private static final String ADMIN_USER_ID_PARAMETER = "adminUserId";
	private static final String ADMIN_PASSWORD_PARAMETER = "adminPassword";
	private static final String CERTIFICATE_FILE_PARAMETER = "certificateFile";
	private static final String CREDENTIALS_FILE_PARAMETER = "credentialsFile";
	private static final String REPOSITORY_URL_PARAMETER = "repositoryURL";
	private static final String SMART_CARD_PARAMETER = "smartCard";
	
    @Override
    protected int execute() throws Exception {
    	// Set only from the login result, so the finally block logs out just when a session
    	// exists, including when a later check returns early or optimize throws.
    	boolean loginSuccessful = false;
        try {
        	setDoNotStartServerOnVersionMismatchError();
        	TeamServiceRegistry.INSTANCE.start(new String[0]);
        	if (isServerRunning()) {
        		return RC_SERVER_IS_RUNNING;
        	}
        	if (!databaseExists()) {
        		logDatabaseDoesNotExistMessage();
        		return RC_DATABASE_DOES_NOT_EXIST;
        	}
        	loginSuccessful = login();
        	if (!loginSuccessful) {
        		return RC_FAILED_TO_LOGIN;
        	}
        	if (!validateInstalledComponents()) {
        		return RC_COMPONENT_VERSION_MISMATCH;
        	}
        	logOptimizationStartedMessage();
        	return optimize();
        } finally {
        	if (loginSuccessful) {
        		logout();
        	}
        }
    }
    
    private int optimize() throws TeamRepositoryException, IOException {
    	long StartTime = System.currentTimeMillis();
    	// Checked before the indexing service is fetched; if it throws, the exception leaves
    	// execute and logout still runs.
    	HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
        IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
        if (indexingService == null) {
        	logError(Messages.getServerString("DB2RdfOptimizeCommand.FailedToAcquireIndexingService"));
            return RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE;
        }
        String type = getParameter(TYPE_ARGUMENT);
        // The query store is optimized before the search store; if the first call throws, the
        // second is not attempted and no completion message is logged.
        indexingService.optimize(IHttpIndexingService.S_QUERY, type);
        indexingService.optimize(IHttpIndexingService.S_SEARCH, type);
        logOptimizationCompletedMessage(StartTime);
        return 0;
    }
    
    private IParameters createCommandParameters() {
    	List<String> names = new ArrayList<String>(3);
    	names.add(ADMIN_USER_ID_PARAMETER);
    	names.add(ADMIN_PASSWORD_PARAMETER);
    	names.add(CERTIFICATE_FILE_PARAMETER);
    	names.add(CREDENTIALS_FILE_PARAMETER);
    	names.add(REPOSITORY_URL_PARAMETER);
    	names.add(SMART_CARD_PARAMETER);
    	return getParameters(names);
    }
    
    private void logOptimizationStartedMessage() {
		final String message = Messages.getServerString("DB2RdfOptimizeCommand.optimizationStarting"); //$NON-NLS-1$
		logInfo(message);
	}
    
	private void logOptimizationCompletedMessage(long StartTime) {
		final String pattern = Messages.getServerString("DB2RdfOptimizeCommand.optimizationCompleted"); //$NON-NLS-1$
		// Elapsed milliseconds are divided by 1000 in long arithmetic, so the fraction is dropped:
		// 2500 ms is reported as 2.
		final String message = NLS.bind(pattern, ((System.currentTimeMillis() - StartTime) / 1000));
		logInfo(message);
	}	
}

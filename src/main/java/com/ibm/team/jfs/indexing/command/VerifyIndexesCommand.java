/*
 * Offline command that checks the RDF (Jena TDB) and Lucene index stores of a stopped repository,
 * plus the full-text index directories, and logs corruption, warnings and a final summary. execute
 * starts the service registry and returns early when the server is up, the database is missing,
 * login fails or components mismatch. It then reads the mode, log level and optional debug
 * locations and hands off to verify. verify gathers the index roots and weighs each index by its
 * size on disk, then calls verifyRdfIndexes or verifyLuceneIndexes for each index while a
 * background thread prints the estimate kept by ProgressReporter. The outcome flags are instance
 * fields set by the checks and the log helpers, and they are read in execute's finally block to
 * pick the summary message.
 */
package com.ibm.team.jfs.indexing.command;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.tdb.StoreConnection;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBException;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.base.file.Location;
import com.hp.hpl.jena.tdb.store.tupletable.TupleIndex;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.hp.hpl.jena.tdb.transaction.DatasetGraphTransaction;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.jena.atlas.lib.Tuple;

public class VerifyIndexesCommand extends LocalRepositoryCommand {
    /**
     * Codes 1 to 4 mark preconditions that stopped the command before any index was read, and 5
     * marks a failure outside Jena during verification. Otherwise the command returns 0, including
     * when indexes were found corrupted.
     */
    private static final int RC_SERVER_IS_RUNNING = 1;
    private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
    private static final int RC_FAILED_TO_LOGIN = 3;
    private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
	private static final int RC_VERIFICATION_HAS_FAILED = 5;
	
	/**
	 * Outcome flags set during verification. execute's finally block reports the first one set, in
	 * the order corrupted, check error, warning, and reports success only when none is set and no
	 * command exception occurred.
	 */
	private boolean indexesCorrupted = false;
	private boolean indexesWarning = false;
	private boolean commandException = false;
	private boolean indexesCheckError = false;
	/**
	 * Optional command parameters. When either is given, the command runs in debug mode, which
	 * skips the live agent checks; debug_location also makes every subdirectory an index root in
	 * place of the repository's configured roots.
	 */
	private String debug_location;
	private String debug_fulltext_location;
	private boolean debugMode = false;
	/**
	 * Sum of the on-disk byte sizes of all index directories, used as the total of the top-level
	 * progress reporter.
	 */
	private long totalWork = 0;
	
	/**
	 * Manifest Specification-Title of the Jena TDB package. An exception whose package carries the
	 * same title is treated as a sign of damaged indexes rather than as a command failure.
	 */
	private static final String JENA_EXCEPTION = new TDBException().getClass().getPackage().getSpecificationTitle();
	private static final String DEBUG_LOCATION = "debugLocation";
	private static final String DEBUG_FULL_TEXT_LOCATION = "debugWiLocation";
	/**
	 * Levels are ordered so the log helpers can test with >=. At INFO_LEVEL both warnings and
	 * verbose details are shown; at ERROR_LEVEL only errors are shown.
	 */
	private static final int ERROR_LEVEL = 0;
	private static final int WARNINGS_LEVEL = 1;
	private static final int INFO_LEVEL = 2;
	/**
	 * Only EXTENSIVE_CHECK counts every tuple and runs Lucene's CheckIndex. QUICK_CHECK compares
	 * emptiness only.
	 */
	private static final int QUICK_CHECK = 0;
	private static final int EXTENSIVE_CHECK = 1;
	
	private static final String LOG_LEVEL_STINGS = "logLevel";
	private static final String LEVEL_ERRORS_STRING = "errors";
	private static final String LEVEL_WARNINGS_STRING = "warnings";
	private static final String LEVEL_INFOS_STRING = "infos";
	private static final String MODE_STRINGS = "mode";
	private static final String MODE_QUICK_STRING = "quickCheck";
	private static final String MODE_EXTENSIVE_STRINGS = "extensiveCheck";
	
	private int mode = QUICK_CHECK;
	private int logLevel = ERROR_LEVEL;
	/**
	 * Set once all preconditions pass, so the summary in the finally block is printed only when
	 * indexes were actually examined.
	 */
	private boolean verificationStarted = false;
	
    @Override
    protected int execute() throws Exception {
        boolean successfullyLoggedIn = false;
  
        try {
            setDoNotStartServerOnVersionMismatchError();
        	TeamServiceRegistry.INSTANCE.start(new String[0]);

            // Each precondition returns its own code before any index file is opened. The finally
            // block still logs out if login had succeeded.
            if (isServerRunning()) {
                return RC_SERVER_IS_RUNNING;
            }

            if (!databaseExists()) {
                logDatabaseDoesNotExistMessage();
                return RC_DATABASE_DOES_NOT_EXIST;
            }

            successfullyLoggedIn = login();
            if (!successfullyLoggedIn) {
                return RC_FAILED_TO_LOGIN;
            }

            if (!validateInstalledComponents()) {
                return RC_COMPONENT_VERSION_MISMATCH;
            }
            
            verificationStarted = true;
            debug_location = getParameter(DEBUG_LOCATION);
            debug_fulltext_location = getParameter(DEBUG_FULL_TEXT_LOCATION);
            
    		// Only the exact value extensiveCheck selects extensive mode; a missing or unknown
    		// value falls back to the quick check.
    		String modeValue = getParameter(MODE_STRINGS);
    		if (MODE_EXTENSIVE_STRINGS.equals(modeValue)) {
    			this.mode = EXTENSIVE_CHECK;
    		} else {
    			this.mode = QUICK_CHECK;
    		}

    		// Unlike the mode, a missing or unrecognised log level selects the most verbose
    		// INFO_LEVEL.
    		String logValue = getParameter(LOG_LEVEL_STINGS);
            if (LEVEL_ERRORS_STRING.equals(logValue)) {
            	this.logLevel = ERROR_LEVEL;
            } else if (LEVEL_WARNINGS_STRING.equals(logValue)) {
            	this.logLevel = WARNINGS_LEVEL;
            } else {
            	this.logLevel = INFO_LEVEL;
            }
            
            debugMode = debug_location != null || debug_fulltext_location != null;
            
            // The reporter thread wakes every PROGRESS_EVERY milliseconds and prints an estimate
            // once verify has created the progress field; until then it only sleeps. An interrupt
            // merely ends the current sleep early.
            Thread progresReportThread = new Thread(new Runnable() {
				/**
				 * @see java.lang.Runnable#run()
				 */
				public void run() {
					while (true) {
						try {
							Thread.sleep(PROGRESS_EVERY);
						} catch (InterruptedException e) {
						}
						if (progress != null)
							progress.reportLiveProgress();
					}
				} });
            progresReportThread.start();
            
            indexingService = getService(IHttpIndexingService.class);
            // The qualification string is kept in contextRoot and appears in the corruption
            // messages.
            contextRoot = indexingService.getRepositoryQualificationBuilder().toString();

            verify();
        }
        catch(Exception e) {
        	// A Jena exception is recorded as corruption, and the method goes on to return 0 with
        	// the corruption summary. Any other exception sets commandException and yields
        	// RC_VERIFICATION_HAS_FAILED.
        	this.logException(e);
        	if (commandException)
        		return RC_VERIFICATION_HAS_FAILED;
        }
        finally {
            if (successfullyLoggedIn) {
                logout();
            }
            // This block runs after every return path, so a corruption found before an exception
            // is still summarised.
            if (verificationStarted) {
				if (indexesCorrupted)
					logIndexCorruption(Messages
							.getClientString("VerifyIndexesCommand.IndexesCorrupted"));
				else if(indexesCheckError){
					logError(Messages.getClientString("VerifyIndexesCommand.CommmandError"));
				} else if (indexesWarning) {
					logIndexWarning(Messages
							.getClientString("VerifyIndexesCommand.IndexesWarnings"));
				} else if (!commandException) {
					logInfo(Messages
							.getClientString("VerifyIndexesCommand.IndexesVerificationSuccessful"));
				}
            }
        }
        return 0;
    }

	/**
	 * Checks both the exception and its direct cause, so a Jena error wrapped once by another
	 * layer still counts as index corruption. A Jena error nested any deeper does not.
	 */
	private void logException(Exception e) {
		if (JENA_EXCEPTION.equals(e.getClass().getPackage().getSpecificationTitle())
				|| (e.getCause() != null && JENA_EXCEPTION.equals(e.getCause().getClass().getPackage().getSpecificationTitle()))) {
			indexesCorrupted = true;
			logError(e);
		} else {
			commandException = true;
			String message = Messages.getClientString("VerifyIndexesCommand.CommmandError");
			logError(message, e);
		}
	}
	
	/**
	 * Returns true only for an existing directory with at least one entry. A missing path, a plain
	 * file or an empty directory logs the IndexesMissing warning (when the log level allows
	 * warnings) and returns false.
	 */
	private boolean checkLocationExist(String location) throws Exception {

		File dir = new File(location);

		if (dir.exists() && dir.isDirectory()) {
			if (!dir.exists() || !dir.isDirectory() || dir.list().length != 0) {
				return true;
			}
		}

		logIndexWarning(NLS
				.bind(
						Messages.getClientString("VerifyIndexesCommand.IndexesMissing"), 					//$NON-NLS-1$
						location));
		return false;
	}
	
	/**
	 * Runs in three phases: collect the index roots and full-text directories, estimate the work
	 * from directory sizes, then verify each index inside a progress subtask weighted by that
	 * index's share of the total.
	 */
	private void verify() throws Exception {

		rdfService = getService(IRDFService.class);
		luceneService = getService(ILuceneService.class);
		IOAuthProviderService oauthService = getService(IOAuthProviderService.class);
		ArrayList<File> fulltext_dirs = new ArrayList<File>();
		String indexLocation = null;

		// Without a debug override, the full-text location comes from the full-text service,
		// looked up by interface name and read through reflection. getDeclaredMethod finds
		// getIndexLocation only if it is declared on the service object's own class.
		if (debug_fulltext_location == null) {
			Object fullText = OsgiServicesManager.INSTANCE
					.getService("com.ibm.team.fulltext.common.service.IFullTextService");
			Method m = fullText.getClass().getDeclaredMethod("getIndexLocation");
			indexLocation = (String) m.invoke(fullText);
			
		} else {
			indexLocation = debug_fulltext_location;
		}

		// Only direct subdirectories of the full-text location are taken. listFiles returns null
		// when the location is missing or unreadable, which leaves the list empty.
		File[] fulltext_parents = new File(indexLocation).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		if (fulltext_parents != null)
		for (File fulltext: fulltext_parents ){
			if (fulltext.isDirectory()){
				fulltext_dirs.add(fulltext);
			}
		}

		ArrayList<String[]> indexDirectories = new ArrayList<String[]>();
		HashMap<String, Long> workAmountByAgent = new HashMap<String, Long>();		
		IDataQueryResult result= null;
		try {
			
			// In a normal run the roots are the internal root with a null consumer key and, with
			// multi-indexing enabled, one root for each consumer key that the OAuth service does
			// not report as private.
			if (debug_location == null && debug_fulltext_location == null) {
				indexDirectories.add(new String[] { indexingService.getConsumerIndexRoot("internal"), null });
	
				if (HttpIndexingService.ENABLE_MULTI_INDEXING) {
					IDataQuery query = Queries.getAllAuthKeysQuery();
					result = getService(IServerQueryService.class).queryData(query,IServerQueryService.EMPTY_PARAMETERS);
	
					while (result.hasNext()) {
						String consumerKey = result.nextDataRow().getString(0);
						try {
							if (!oauthService.isConsumerPrivate(consumerKey)) {
								indexDirectories.add(new String[] { indexingService.getConsumerIndexRoot(consumerKey), consumerKey });
							}
						} catch (IllegalArgumentException e) {
							// ignore exceptions thrown by isConsumerPrivate
						}
					}
				}
	
			} else if (debug_location != null) {
				// With debug_location, every subdirectory is an index root without a consumer key.
				// With only debug_fulltext_location, no RDF or Lucene root is added and only the
				// full-text directories are checked.
				File[] rdfDir = getIndexAllIndexDir(new File(debug_location));
				if (rdfDir != null)
					for (File dir : rdfDir)
						indexDirectories.add(new String[] { dir.getAbsolutePath(), null });
			}
			
			// Component estimation progression
			for (String[] directoryPathAndAppId : indexDirectories) {
				// Each index is weighed by its size in bytes. For example, roots holding 300 MB
				// and 100 MB of index files make the first account for three quarters of the
				// top-level progress. A missing directory weighs 0.
				for (String indexName : RDFIndexNames) {
					long work = countIndexesSpace(directoryPathAndAppId[0] + File.separator + indexName);
					totalWork += work;
					workAmountByAgent.put(directoryPathAndAppId[0] + File.separator + indexName,work);
					}
				for (String indexName : LuceneIndexes){
					long work = countIndexesSpace(directoryPathAndAppId[0] +File.separator +indexName);
					totalWork += work;
					workAmountByAgent.put(directoryPathAndAppId[0] + File.separator + indexName,work);
				}
			}
			for (File fulltext: fulltext_dirs){
				long work = countIndexesSpace(fulltext.getAbsolutePath() );
				totalWork += work;
				workAmountByAgent.put(fulltext.getAbsolutePath() ,work);
			}
			// The top-level reporter is created only now, so the reporter thread starts printing
			// from this point.
			progress = new ProgressReporter(totalWork);

			// Check all indexes
			for (String[] directoryPathAndAppId : indexDirectories) {
				for (String indexName : RDFIndexNames) {
					logInfo(NLS
							.bind(
									Messages
											.getClientString("VerifyIndexesCommand.VerifyingIndexesDirectory"), 					//$NON-NLS-1$
									directoryPathAndAppId[0] + File.separator + indexName));
					// RDF subtasks start with a total of -1, which verifyRdfIndexes replaces with
					// seven times the stored quad count before it counts anything.
					ProgressReporter subTask = new ProgressReporter(-1);
					progress.addSubtask(subTask, workAmountByAgent.get(directoryPathAndAppId[0]
											+ File.separator + indexName));
					verifyRdfIndexes(
							directoryPathAndAppId[0] + File.separator + indexName,
							directoryPathAndAppId[1], subTask,indexName);
					// removeSubtask credits the index's whole weight to the parent, whatever the
					// subtask counted, so the top-level progress advances by exactly that index's
					// share.
					progress.removeSubtask(subTask);
				}
				for (String indexName : LuceneIndexes){
					logInfo(NLS.bind(
							Messages.getClientString("VerifyIndexesCommand.VerifyingIndexesDirectory"), 					//$NON-NLS-1$
							directoryPathAndAppId[0] + File.separator + indexName));
					// Lucene subtasks never record work, so their share appears only when they are
					// removed.
					ProgressReporter subTask = new ProgressReporter(1);
					progress.addSubtask(subTask, workAmountByAgent.get(directoryPathAndAppId[0] + File.separator + indexName));
					verifyLuceneIndexes(directoryPathAndAppId[0] +File.separator +indexName,directoryPathAndAppId[1], indexName,false);
					progress.removeSubtask(subTask);
				}
			}
			// A missing or empty full-text location ends verify here, after all RDF and Lucene
			// checks but before any full-text directory is checked.
			if (checkLocationExist(indexLocation) == false)
				return;
			for (File fulltext: fulltext_dirs){
				logInfo(NLS
						.bind(
								Messages.getClientString("VerifyIndexesCommand.VerifyingIndexesDirectory"), 					//$NON-NLS-1$
								 fulltext ));
				ProgressReporter subTask = new ProgressReporter(1);
				progress.addSubtask(subTask, workAmountByAgent.get(fulltext.getAbsolutePath()));
				// Full-text directories are checked without a consumer key or agent, so only the
				// existence check and, in extensive mode, CheckIndex apply.
				verifyLuceneIndexes(fulltext.getAbsolutePath() ,null, null , true); 
				progress.removeSubtask(subTask);
			}
				
		} finally {
			// Closes the consumer-key query result even when a check throws; a failure to close is
			// ignored.
			try {
				if (result != null) {
					result.close();
				}
			} catch (TeamRepositoryException e) {
				// no problem nothing is done with result
			}			
		}

	}

	/**
	 * Returns the total byte size of the directory tree, or 0 when the path is absent or not a
	 * directory, so missing indexes add no work.
	 */
	public long countIndexesSpace(String location) throws Exception {
		File dir = new File(location);

		if (dir.exists() && dir.isDirectory())
			return FileUtils.sizeOfDirectory(new File(location));
	
    	return 0;
	}
		
	

	/**
	 * Returns the direct subdirectories of the root, or null when the root cannot be listed.
	 */
	private File[] getIndexAllIndexDir(File indexRootDir)  {
		return indexRootDir.listFiles(
				new FileFilter() {
                    public boolean accept(File dir){
                    	if (dir.isDirectory())
                    		return true;
                    	return false;
                    }
				});
	}

    private IHttpIndexingService indexingService;
	/**
	 * Interval in milliseconds between progress messages.
	 */
	private static final int PROGRESS_EVERY = 5000;
	private String contextRoot = null;
	
    IRDFService rdfService = null;
    ILuceneService luceneService = null;
    
	/**
	 * Checks one TDB store in order: existence, the live agent's view of it, agreement between the
	 * stored properties and the internal info graph, then index structure in quick or extensive
	 * mode. Problems are reported through the flags and the log rather than thrown; only non-Jena
	 * exceptions escape.
	 */
	public void verifyRdfIndexes(String location, String consumerKey,ProgressReporter progress,String agentLocationName) throws Exception {

		Location srcLocation = null;
		
		
		try {
			if (checkLocationExist(location )==false)
				return;
			
			String appId = null;
			// The internal index has no consumer key, so appId stays null and string concatenation
			// makes the info graph name end in -null.
			if ( consumerKey != null) {
				 appId =  indexingService.getIndexingContext().secureHash(consumerKey);

			}
			// Outside debug mode, the query agent must accept the store first, or its history
			// agent for jfs-rdfhistory. If it does not, checkAgentStatus has set a flag and the
			// index is skipped.
			if (!debugMode) {
				 // First check the indexes with the corresponding agent if the server is stopped
				AbstractIndexAgent agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_QUERY, consumerKey);
                // The history index is checked by the history agent
                if(agentLocationName.equals("jfs-rdfhistory")){
					agent = ((LiveIndexAgent)agent).getHistoryAgent();
				}
				IndexStoreInfo info = rdfService.getIndexStoreInfo(location,appId);
				if (!checkAgentStatus(agent, info)) {
					return;
				}
			}
			srcLocation = new Location(location );
			
			// Retrieve the number of quads registered during the last stop
			// It will be used to ensure that the indexes are in consistent state 
			IIndexPropertyManager propertyManager = new IndexPropertyManager(srcLocation.getDirectoryPath(),null);
			String jenaTdbMode = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.JENA_FILE_MODE);
			String indexSizeAsString = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_SIZE);
			long indexSize = 0;
			if (indexSizeAsString != null) indexSize = Long.parseLong(indexSizeAsString);
			String indexVersionAsString = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION);
			float indexVersion = 0;
			if (indexVersionAsString != null) indexVersion = Float.parseFloat(indexVersionAsString);
			String lastPesistedTimestampAsString = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED);
			long lastPesistedTimestamp = 0;
			if (lastPesistedTimestampAsString != null) lastPesistedTimestamp = DateUtils.parseTimeRFC3339(lastPesistedTimestampAsString).getTime();
			
			// The file mode goes into the global ARQ context before the dataset is created, so the
			// store is opened with the mode recorded for it.
			if (jenaTdbMode != null)
			{
					ARQ.getContext().set(SystemTDB.symFileMode, jenaTdbMode);
			}
			else
			{
				ARQ.getContext().set(SystemTDB.symFileMode, "direct");
			}

			// define the default graph as union of all graphs
			TDB.getContext().set(TDB.symUnionDefaultGraph,true);
			// Reads run inside a READ transaction, which the finally below ends even on the early
			// returns after a mismatch.
			Dataset originalDataset = TDBFactory.createDataset(srcLocation); 
			try {
				
				originalDataset.begin(ReadWrite.READ);
				
				// Check fake triple to ensure indexes are in consistent state
				String internalModel = JFSConstants.JAZZ_INDEX_INFO_TRIPLE + "-" + appId;
				// The info graph's statements about itself carry the last processed timestamp, the
				// index version and the index size.
				Model model = originalDataset.getNamedModel(internalModel);
				boolean modelFound = model != null && !model.isEmpty();
				if (modelFound) {
					StmtIterator statements = model.listStatements();
					try {
						while (statements.hasNext()) {
							Statement statement = statements.nextStatement();
							// If any of the three values disagrees with the property file, a
							// warning is logged and the check of this store stops, skipping the
							// structural checks. Statements with other subjects or predicates are
							// ignored.
							if (internalModel.equals(statement.getSubject().getURI())) {
								String predicate = statement.getPredicate().getURI();
								if (JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP.equals(predicate)) {
									if (lastPesistedTimestamp != statement.getLong()) {
										logIndexWarning(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesInternalGraphWarning"), location)); 
										return;
									}
								} else if (JFSConstants.JAZZ_INDEX_VERSION.equals(predicate)) {
									if (indexVersion != statement.getFloat()) {
										logIndexWarning(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesInternalGraphWarning"), location)); 
										return;
									}
								} else if (JFSConstants.JAZZ_INDEX_SIZE.equals(predicate)) {
									if (indexSize != statement.getLong()) {
										logIndexWarning(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesInternalGraphWarning"), location)); 
										return;
									}
								}
							}
						}
					} finally {
						statements.close();
					}
				}
			} finally {
				originalDataset.end();
			}
			   
			// Sets this subtask's total from the stored size; for example, 1000 quads give 7000.
			progress.resetTotalWorkAmount(indexSize*7);
			logVerboseInfo(NLS.bind(Messages.getClientString("VerifyIndexesCommand.IndexesSizeInfo"), indexSize)); 			
			
			DatasetGraph originalDatasetGraph = originalDataset.asDatasetGraph();
			if (originalDatasetGraph instanceof DatasetGraphTransaction) {
	            DatasetGraphTDB tdbDatasetGraph = ((DatasetGraphTransaction) originalDatasetGraph).getBaseDatasetGraph();
				// Quick mode only compares emptiness. Every quad index must be empty exactly when
				// the stored size is 0, and every triple index must match the emptiness of the
				// first one.
				if (mode == QUICK_CHECK) {
					// Check index statistics
					// Structures of quad indexes
					tdbDatasetGraph.getQuadTable().getNodeTupleTable().getNodeTable().isEmpty();
					TupleIndex[] indexes = tdbDatasetGraph.getQuadTable().getNodeTupleTable().getTupleTable().getIndexes();
			
					logVerboseInfo(Messages.getClientString("VerifyIndexesCommand.IndexesQuadInfo"));//$NON-NLS-1$					
					
					boolean empty = (indexSize == 0);
					for (TupleIndex index : indexes) {
						
						logVerboseInfo(NLS.bind(Messages.getClientString("VerifyIndexesCommand.IndexesTripleInfo"), index.getName()));//$NON-NLS-1$ 

						// Ensure all indexes contain the same amount of elements
						if (index.isEmpty() != empty) {
							logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesAreInconsistents"), 		//$NON-NLS-1$
									index.getName(), new Object[]{srcLocation, contextRoot}));
						}
					}

					// Stucture of triples stored into the tripe table
					tdbDatasetGraph.getTripleTable().getNodeTupleTable().getNodeTable().isEmpty();

					// Triple tables have no stored count to compare against, so the first index
					// serves as the reference.
					indexes = tdbDatasetGraph.getTripleTable().getNodeTupleTable().getTupleTable().getIndexes();
					empty = false;
					if (indexes.length > 0) {
						TupleIndex index = indexes[0];
						empty = index.isEmpty();
					}
					for (TupleIndex index : indexes) {
						logVerboseInfo(NLS.bind(Messages.getClientString("VerifyIndexesCommand.IndexesTripleInfo"), index.getName()));//$NON-NLS-1$ 

						// Ensure all indexes contain the same amount of elements
						if (index.isEmpty() != empty) {
							logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesAreInconsistents"), 		//$NON-NLS-1$
									index.getName(), new Object[]{location, contextRoot} ));
						}
					}
				
				} else {
					// Check all quad statements
					Iterator<Quad> quads;
					
					//Check quads count
					quads = tdbDatasetGraph
							.getQuadTable().find(Node.ANY, Node.ANY, Node.ANY,
									Node.ANY);
		
					// Extensive mode first counts all quads through the quad table, advancing the
					// subtask by one per quad.
					long i = 0;
					logVerboseInfo(Messages.getClientString("VerifyIndexesCommand.IndexesQuadInfo"));//$NON-NLS-1$					
					while (quads.hasNext()) {
						quads.next();
						i++;
						progress.setWorked(1);
					}
		
					// Fewer quads than stored is corruption. More is only a warning, and the
					// subtask total is raised to seven times the actual count; for example, stored
					// 1000 but counted 1200 gives a warning and a total of 8400.
					if (i < indexSize) {
						logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesAreInconsistentsQuadTables"),
								location, new Object[]{indexSize, i, contextRoot}));
					} else if (i > indexSize) {
						progress.resetTotalWorkAmount(i*7);
						logIndexWarning(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesWarningsQuadTables"),
								location, new Object[]{ indexSize, i }));
					}

					// For each quad index
					TupleIndex[] indexes = tdbDatasetGraph.getQuadTable().getNodeTupleTable().getTupleTable().getIndexes();
					// Each quad index is then counted on its own and judged against the stored
					// size in the same way, so a short index is reported by name.
					for (TupleIndex index : indexes) {
						i = 0;
						Iterator<Tuple<NodeId>> tuple = index.all();
						logVerboseInfo(NLS.bind(Messages.getClientString("VerifyIndexesCommand.IndexesTripleInfo"), index.getName()));//$NON-NLS-1$ 
		
						while (tuple.hasNext()) {
							tuple.next();
							i++;
							progress.setWorked(1);
		
						}
		
						if (i < indexSize) {
							logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesAreInconsistentsDetailled"), 	//$NON-NLS-1$
											index.getName(), new Object[]{location, indexSize, i, contextRoot}));
						} else if (i > indexSize) {
							logIndexWarning(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesWarnings"),
									index.getName(), new Object[]{location, indexSize, i}));
						}
					}
	
					// Check all triple statements in default graph
					tdbDatasetGraph.getTripleTable().getNodeTupleTable().getNodeTable().isEmpty();
		
					indexes = tdbDatasetGraph.getTripleTable().getNodeTupleTable().getTupleTable().getIndexes();
	
					// For each triple index; all must hold the same number of tuples
					i = -1;
					// i starts at -1 as a marker: the first triple index's count becomes the
					// reference, and each later index must equal it. Triple counts do not advance
					// progress.
					for (TupleIndex index : indexes) {
						
						long s = 0;
						logVerboseInfo(NLS.bind(Messages.getClientString("VerifyIndexesCommand.IndexesTripleInfo"), index.getName()));//$NON-NLS-1$ 
						Iterator<Tuple<NodeId>> tuple = index.all();
						while (tuple.hasNext()) {
							tuple.next();
							s++;
		
						}
		
						if (i == -1) {
							i = s;
						} else if (i != s) {
								logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesAreInconsistents"), 		//$NON-NLS-1$
												index.getName(), new Object[]{location, contextRoot}));
						}
					}
				
				}
			}
			// Reached only when no mismatch return occurred.
			originalDatasetGraph.close();
		} catch (Exception e) {
			// Unlike logException, only the exception's own package is checked here. A Jena
			// exception marks the store corrupted, and verification continues with the next index.
			if (JENA_EXCEPTION.equals(e.getClass().getPackage().getSpecificationTitle())) {
				indexesCorrupted = true;
				logError(e);
				logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.RDFIndexesCorrupted"), //$NON-NLS-1$
						 location, new Object[]{ contextRoot })); 

				return;
			}
			throw e;
		} finally {
			// Removes the store connection that TDB caches for this location, with force, after
			// each check.
			if (srcLocation != null) {
				StoreConnection.expel(srcLocation, true);
			}
		}
	}

	/**
	 * An agent that cannot connect to its indexes, or a status that is neither corrupted nor OK,
	 * sets indexesCheckError. A corrupted status sets indexesCorrupted. In each of these cases the
	 * caller skips the index.
	 */
	private boolean checkAgentStatus(AbstractIndexAgent agent, IndexStoreInfo info) {
		if (!agent.isConnectableIndexes()) {
			indexesCheckError = true;   
			return false;
		}
		AbstractIndexAgent.IndexStoreStatus status = agent.checkAndLogIndexStoreStatus(
				info, null);
		if (status.isCorrupted()){
			indexesCorrupted = true;
			return false;
		}
		if (!status.isOkStatus()){
			indexesCheckError = true;
			return false;
		}
		return true;
	}

	/**
	 * Verify Lucene indexes
	 * 
	 * @param location
	 * @param consumerKey
	 * @param agentLocationName
	 * @param fullTextindexes 
	 * @throws Exception
	 * 
	 */
	public void verifyLuceneIndexes(String location, String consumerKey, String agentLocationName, boolean fullTextindexes ) throws Exception {
		// In quick mode this only checks that the directory is present and, outside debug mode for
		// non full-text indexes, that the search agent accepts it.
		if (checkLocationExist(location)==false)
			return;	

		if (!debugMode) {
			// Full-text directories skip the agent check. For the others, agentLocationName
			// selects the history agent for jfs-texthistory and is not read otherwise.
			if (!fullTextindexes) {
				// First check the indexes with the corresponding agent if the server is stopped
				AbstractIndexAgent agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, consumerKey);
                // The history index is checked by the history agent
                if(agentLocationName.equals("jfs-texthistory")){
					agent = ((LiveIndexAgent)agent).getHistoryAgent();
				}

				IndexStoreInfo info = luceneService.getIndexStoreInfo(location);
				if (!checkAgentStatus(agent, info)) {
					return;
				}
			} 
		}
		// Extensive mode runs Lucene's CheckIndex over the directory. A result that is not clean
		// is corruption, reported with the full-text or the regular message.
		if (mode >= EXTENSIVE_CHECK) {
			FSDirectory dir = FSDirectory.open(new File(location), new SimpleFSLockFactory());
			CheckIndex checker = new CheckIndex(dir);
			ByteArrayOutputStream outPut = null;
			// The detailed CheckIndex report is collected in memory only at INFO_LEVEL and logged
			// once the check is done.
			if (logLevel >= INFO_LEVEL) {
				outPut = new ByteArrayOutputStream();
				checker.setInfoStream(new PrintStream(outPut));
			}
			CheckIndex.Status result = checker.checkIndex();
			if (!result.clean) {
				if (fullTextindexes)
					logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.LuceneFullTextIndexesCorrupted"),  //$NON-NLS-1$
								dir.getDirectory().getAbsoluteFile(), new Object[]{contextRoot}));
				else
					logIndexCorruption(NLS.bind(Messages.getClientString("VerifyIndexesCommand.LuceneIndexesCorrupted"),  //$NON-NLS-1$
							dir.getDirectory().getAbsoluteFile(), new Object[]{contextRoot}));
 
			}
			if (outPut != null)
				logVerboseInfo(outPut.toString());
		}
	
	}
	
	/**
	 * Always sets the corruption flag, whatever the log level.
	 */
	private void logIndexCorruption(String message) {
		indexesCorrupted = true;
		logError(message);
	}
	
	private void logVerboseInfo(String message) {
		if (logLevel >= INFO_LEVEL) {
			logInfo(message);
		}
	}

	/**
	 * Below WARNINGS_LEVEL a warning is neither logged nor flagged, so it cannot change the final
	 * summary.
	 */
	private void logIndexWarning(String message) {
		if (logLevel >= WARNINGS_LEVEL) {
			indexesWarning = true;
			logWarning(message);
		}
	}
	
	
	/**
	 * Subdirectory names looked up under every index root. The history entries are checked through
	 * the history agent.
	 */
	private static String[] RDFIndexNames =  new String[] {"jfs-rdfindex", "jfs-rdfhistory"};
	private static String[] LuceneIndexes  = new String[] {"jfs-textindex", "jfs-texthistory"};
	private ProgressReporter progress;
	/**
	 * Weighted progress estimate. The top-level reporter holds completed work in currentWorkAmount
	 * and maps each running subtask to its share of the parent's total. The reporter thread reads
	 * it while verify updates it, and only the subtask map methods are synchronized.
	 */
	class ProgressReporter{
		 
		  long totalWorkAmount = 0;
		  long currentWorkAmount = 0;
		  long start = 0;
		  float lastProgress = 0 ;
		  long lastProgressTime = 0;
		  long lastRemainingTime = 0;
		  HashMap<ProgressReporter,Long> subtasks = new HashMap<ProgressReporter,Long>();
		  
		  public ProgressReporter(long totalWorkAmount){
			  this.totalWorkAmount = totalWorkAmount;
			  start = System.currentTimeMillis();
		  }
	      
		  /**
		   * The clock restarts with the first unit of work, so time spent before counting starts
		   * does not lower the measured rate.
		   */
		  public void setWorked(long work){
			  if (currentWorkAmount == 0) start = System.currentTimeMillis();
			  currentWorkAmount+=work;
			  
		  }
		  
		  public void resetTotalWorkAmount(long work){
			  totalWorkAmount = work;
		  }
		  
		  public synchronized void addSubtask(ProgressReporter r,long amount){
			  subtasks.put(r,amount);
		  }
	      
		  public synchronized void removeSubtask(ProgressReporter r){
			  // On completion, adds the subtask's full share, however much of it the subtask
			  // reported.
			  currentWorkAmount += subtasks.get(r);
			  subtasks.remove(r);
		  }
		
		  /**
		   * Completed work plus each running subtask's progress scaled to its share. Example:
		   * completed 100 and one subtask with share 400, total 50 and 10 done give 100 + 400/50 ×
		   * 10 = 180.
		   */
		  public synchronized long getWorkAmount(){
			  long currentSubAmount = 0;
			  long totalSubAmount = 0 ;
			  long parentTaskAmountToManage = 0;
			  
			  Iterator<ProgressReporter> it = subtasks.keySet().iterator();
			  while(it.hasNext()){
				  ProgressReporter reporter = it.next();
	      		  currentSubAmount += reporter.currentWorkAmount;
	      		  totalSubAmount += reporter.totalWorkAmount;
	      		  parentTaskAmountToManage +=  subtasks.get(reporter);
	      		  
	      	  }
			  return (long)(currentWorkAmount + ((float)parentTaskAmountToManage/(float)totalSubAmount ) * currentSubAmount);
		  }
		  
		  
	      private float getInternalProgress() {
			  long workAmount =  getWorkAmount() ;
			  return (float)workAmount/totalWorkAmount * 100.0f;
		  }
			
		  /**
		   * Percentage of the total. When it equals the value recorded by the last
		   * getRemainingTime call, it is extrapolated from the average rate since start times the
		   * time since that call, so the printed figure keeps moving between real updates.
		   */
		  public float getProgress() {
			  
			  float progress = (float)getWorkAmount()/(float)totalWorkAmount * 100.0f;
			  if (progress == lastProgress){
				  float execpected = (float)getWorkAmount()/(float)(System.currentTimeMillis() - start) * (float)(System.currentTimeMillis() - this.lastProgressTime);//<- in ms
					
				  progress = (float) (getWorkAmount() + execpected)/(float)totalWorkAmount * 100.0f;
			  }
			  return progress;
		  }
		  
		  /**
		   * Estimates the seconds left from the time per work unit since start, using the
		   * reporter's own completed work when there is any. Example: 60000 ms elapsed and 300
		   * units done give 0.2 s per unit, so with a total of 1000 the estimate is 140 s. If the
		   * progress has not changed, the previous estimate is counted down by the seconds since
		   * it was made.
		   */
		  public long getRemainingTime() {

				float progress = getInternalProgress();
		
				// If the value of the progress has not changed since the last call
				// we use finer approximation by adding the time elapsed since the
				// last call.
				if (lastProgress == progress) {
					return lastRemainingTime - (System.currentTimeMillis() - lastProgressTime) / 1000;
				}
		
				lastProgress = progress;
				
				// Take full time
				float progressCost = ((float)(System.currentTimeMillis() - start)/(float)getWorkAmount()/1000);// <- in sec
				// Take time relative to the work done by this task itself
				if (currentWorkAmount != 0)  {
					progressCost = ((float)(System.currentTimeMillis() - start)/(float)currentWorkAmount/1000);// <- in sec
				}
		
				// remaining time in sec
				long sec = (long) (progressCost * (totalWorkAmount - getWorkAmount()) );
		
				lastProgressTime = System.currentTimeMillis();
				lastRemainingTime = sec;
		
				return sec;
		  }
		  
		 /**
		  * Prints nothing until the progress is positive. It then splits the remaining seconds
		  * into days, hours, minutes and seconds and picks the message for the largest non-zero
		  * unit; for example, 93784 s gives 1 day, 2 hours, 3 minutes and 4 seconds.
		  */
		 private void reportLiveProgress() {
				long sec, min, hour, day;
				
				String message = "";//$NON-NLS-1$
				
		
				// Check threshold
				float progress = getProgress();
				if (progress <= 0.0f) {
					return;
				}
		
				// getRemainingTime runs after getProgress and updates lastProgress, which the next
				// getProgress compares against.
				sec = getRemainingTime();
		
				// compute min and sec
				min = sec / 60;
				sec %= 60;
		
				// compute hour and min
				hour = min / 60;
				min %= 60;
		
				// compute day and hour
				day = hour / 24;
				hour %= 24;
		
				// message
				DecimalFormat format = new DecimalFormat();
				format.setMinimumFractionDigits(2);
				format.setMaximumFractionDigits(2);
				if (day > 0) {
					message = Messages.getClientString("VerifyIndexesCommand.RemainingTimeDaysAccuracy");//$NON-NLS-1$
					message = NLS.bind(message, format.format(progress), new Object[]{Long.toString(day), Long.toString(hour), Long.toString(min), Long.toString(sec)});
				} else if (hour > 0) {
					message = Messages.getClientString("VerifyIndexesCommand.RemainingTimeHoursAccuracy");//$NON-NLS-1$
					message = NLS.bind(message, format.format(progress), new Object[]{Long.toString(hour), Long.toString(min), Long.toString(sec)});
				} else if (min > 0) {
					message = Messages.getClientString("VerifyIndexesCommand.RemainingTimeMinsAccuracy");//$NON-NLS-1$
					message = NLS.bind(message, format.format(progress), new Object[]{Long.toString(min), Long.toString(sec)});
				} else {
					message = Messages.getClientString("VerifyIndexesCommand.RemainingTimeSecsAccuracy");//$NON-NLS-1$
					message = NLS.bind(message, format.format(progress), new Object[]{Long.toString(sec)});
				}
		
				printProgress(message);
			}
	  } 
	}

package com.ibm.team.jfs.rdf.internal;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.tdb.TDB;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.ISparqlQueryService;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;

/**
 * The SPARQL query service: runs the query of the <code>query</code> parameter over the union of the
 * named graphs of the live triple index of the request's OAuth consumer and answers SPARQL results in XML, or in JSON when the
 * client accepts it; CONSTRUCT and DESCRIBE queries answer RDF/XML.
 */
public class SparqlQueryService extends TeamRawService implements ISparqlQueryService {

	/**
	 * Answers 400 for an unparsable query or an unknown consumer, and 503 when the store cannot be
	 * opened.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String text = request.getParameter("query"); //$NON-NLS-1$
		Query query;
		try {
			// A missing query parameter is parsed as an empty string, so it is answered like any
			// other unparsable query.
			query = QueryFactory.create(text == null ? "" : text); //$NON-NLS-1$
		} catch (QueryException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		String consumerKey = getService(IOAuthProviderService.class).getCurrentConsumer();
		AbstractIndexAgent agent = getService(IHttpIndexingService.class).getLiveIndexAgent(IHttpIndexingService.S_QUERY, consumerKey);
		if (agent == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), consumerKey)); //$NON-NLS-1$
			return;
		}
		// Null when the index of the consumer cannot be connected; the store may come back later,
		// hence 503 rather than 400.
		Dataset dataset = (Dataset) getService(IRDFService.class).getProvider(agent.getIndex());
		if (dataset == null) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		String accept = request.getHeader("Accept"); //$NON-NLS-1$
		// Any Accept value containing "json" selects JSON; a missing header gives XML.
		boolean json = accept != null && accept.contains("json"); //$NON-NLS-1$
		// The read transaction is ended in the finally block on every path, after the execution is
		// closed.
		dataset.begin(ReadWrite.READ);
		QueryExecution execution = null;
		try {
			execution = QueryExecutionFactory.create(query, dataset);
			// All data lives in named graphs, so without the union default graph a query with no
			// GRAPH clause would match nothing.
			execution.getContext().set(TDB.symUnionDefaultGraph, true);
			OutputStream out = response.getOutputStream();
			if (query.isSelectType() || query.isAskType()) {
				response.setContentType(json ? "application/sparql-results+json" : "application/sparql-results+xml"); //$NON-NLS-1$ //$NON-NLS-2$
				if (query.isAskType() && json) {
					ResultSetFormatter.outputAsJSON(out, execution.execAsk());
				} else if (query.isAskType()) {
					ResultSetFormatter.outputAsXML(out, execution.execAsk());
				} else if (json) {
					ResultSetFormatter.outputAsJSON(out, execution.execSelect());
				} else {
					ResultSetFormatter.outputAsXML(out, execution.execSelect());
				}
			} else {
				// Only CONSTRUCT and DESCRIBE reach here; they answer RDF/XML whatever the Accept
				// header says.
				response.setContentType("application/rdf+xml"); //$NON-NLS-1$
				(query.isConstructType() ? execution.execConstruct() : execution.execDescribe()).write(out, "RDF/XML"); //$NON-NLS-1$
			}
		} finally {
			if (execution != null) {
				execution.close();
			}
			dataset.end();
		}
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getParameter also reads form-encoded bodies, so a POSTed query parameter is found by the
		// GET code.
		perform_GET(uri, request, response);
	}
}

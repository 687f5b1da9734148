/*
 * Holds one immutable change request for the RDF index: an operation type, an optional model and
 * two timestamps. Instances come only from the three static factories, so each type is paired with
 * how its model was supplied. Arrays of them go, with resource ids, to IRDFService.bulk.
 */
package com.ibm.team.jfs.rdf.api;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * A container for the model and/or variables for a index insert/replace/delete operation.
 */
public class IndexOperation {
	
	public enum Type { INSERT, REPLACE, DELETE };
	
	private final Model model;
	private final Type operationType;
	private final long start;
	private final long resourceTime;
	
	/**
	 * Private so that only the factories choose the type and model pairing.
	 */
	private IndexOperation(Model operationModel, Type operation, long startTime, long resourceUpdateTime) {
		model = operationModel;
		operationType = operation;
		start = startTime;
		resourceTime = resourceUpdateTime;
	}
	
	public static IndexOperation insert(Model operationModel, long startTime, long resourceCreationTime) {
		return new IndexOperation(operationModel, Type.INSERT, startTime, resourceCreationTime);
	}
	
	public static IndexOperation replace(Model operationModel, long startTime, long resourceUpdateTime) {
		return new IndexOperation(operationModel, Type.REPLACE, startTime, resourceUpdateTime);
	}
	
	/**
	 * A delete carries no model, so getModel returns null for every DELETE operation.
	 */
	public static IndexOperation delete(long startTime, long resourceDeleteTime) {
		return new IndexOperation(null, Type.DELETE, startTime, resourceDeleteTime);
	}
	
	public Type getType() {
		return operationType;
	}

	public Model getModel() {
		return model;
	}

	public long getStart() {
		return start;
	}

	/**
	 * Holds the creation, update or delete time, depending on which factory built the operation.
	 */
	public long getResourceUpdateTime() {
		return resourceTime;
	}
}

/*
 * Holds a baseline's stored metadata in an eight-slot string array (baseline UUID, id, URI,
 * context URI and UUID, content type, encoding, auth key) alongside the inherited RDF fields.
 * parse fills the array from the resource, reads the RDF/XML into a Jena model and runs the
 * inherited initialize, which calls the overridden readDCIssued to pick a date format by export
 * version. save writes the data as tab-separated label/value lines to a file named by the baseline
 * UUID, and initFrom reads them back in the same order, so the two must keep matching line orders.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.BaselinesUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BaselineInformationModel extends BaselineDescriptionModel {

	//Indices into baselineInfo
	private static final int BASELINE_UUID_IDX = 0;
	private static final int BASELINE_ID_IDX = 1;
	private static final int BASELINE_URI_IDX = 2;
	private static final int CONTEXT_URI_IDX = 3;
	private static final int CONTEXT_UUID_IDX = 4;
	private static final int CONTENT_TYPE_IDX = 5;
	private static final int CONTENT_ENCODING_IDX = 6;
	private static final int AUTH_KEY_IDX = 7;
	
	//Array of all of the elements
	String baselineInfo[] = new String[8];
	//Version of the content we're exporting
	String exportedModelVersion;
	
	/**
	 * Passing no mapping service makes the inherited convert return every URI unchanged, so
	 * needsRewrite stays false for these models.
	 */
	public BaselineInformationModel(){
		super(null, -1);
	}
	
	public BaselineInformationModel(IResource resource, String contentEncoding, String exportVersion){
		this();
		baselineInfo[BASELINE_UUID_IDX]  = resource.getItemId().getUuidValue();
		String baselineURIStr = resource.getUri();
		// Drops the first ten characters, so a URI "baselines/abc" gives the id "abc"; a URI
		// shorter than that prefix throws StringIndexOutOfBoundsException.
		baselineInfo[BASELINE_ID_IDX] = baselineURIStr.substring("baselines/".length());//$NON-NLS-l$
		baselineInfo[BASELINE_URI_IDX] = baselineURIStr;
		//Get the context
		String contextURIStr = resource.getContextUri();
		if (contextURIStr == null) {
			// A resource without a context is stored under the public context placeholder and the
			// public context UUID.
			baselineInfo[CONTEXT_URI_IDX] = "_PUBLIC_CONTEXT"; //$NON-NLS-1$
			baselineInfo[CONTEXT_UUID_IDX] = IContext.PUBLIC.getUuidValue();
		}
		else {
			baselineInfo[CONTEXT_URI_IDX] = contextURIStr;
			final UUID contextID = resource.getContextId();
			// When the resource has a context URI but no context id, the context UUID slot stays
			// null.
			if (contextID != null) {
				baselineInfo[CONTEXT_UUID_IDX] = resource.getContextId().getUuidValue();
			}
		}
		//Content type & encoding
		baselineInfo[CONTENT_TYPE_IDX] = resource.getContentType();
		baselineInfo[CONTENT_ENCODING_IDX] = contentEncoding;
		//Get key
		baselineInfo[AUTH_KEY_IDX] = ((IApplicationStorageArea)resource).getAuthKey();
		//Set the model version
		this.exportedModelVersion = exportVersion;
	}
	
	
	/**
	 * Create content model from a byte stream provided by the service provider.
	 *
	 * @param inputStream baseline contents
	 * @param baselineReference reference to the baseline manager information
	 * @param contentEncoding content encoding (used as metadata to store for later use).
	 * @param publicRepositoryURI public repository URL the baseline URI is resolved against
	 * @param reader RDF/XML reader
	 * @param exportedModelVersion version of the exported model
	 * 
	 * @throws SAXException
	 * 			IOException
	 */
	public static BaselineInformationModel parse(final InputStream inputStream, final IResource baselineReference, 
										final String contentEncoding, final String publicRepositoryURI, 
										XMLReader reader, final String exportedModelVersion)
										throws SAXException, IOException {
		BaselineInformationModel baselineInformationModel = new BaselineInformationModel (baselineReference, contentEncoding, exportedModelVersion);
		// The baseline's relative URI is appended to the repository URI, and the result is both
		// the parse base and the root subject that initialize looks up.
		String baseURI = publicRepositoryURI + baselineReference.getUri();
		Model baselineInformationJenaModel = RDFUtil.readRDFXml(inputStream, baseURI, contentEncoding, reader);
		try {
			baselineInformationModel.initialize(baselineInformationJenaModel, baseURI);
		}
		finally {
			baselineInformationJenaModel.close();
		}
		// Throws NullPointerException if the version is null; the request is built only when
		// dc:issued was read, because buildRequest formats that timestamp.
		if(exportedModelVersion.equals("15") && baselineInformationModel.getIssued() != null){
			baselineInformationModel.buildRequest(publicRepositoryURI);
		}
		//TODO -- Can also set request from URI.
		//TODO Consider setting title from URI 
		return baselineInformationModel;
	}
	
	/**
	 * build the request string for the baseline from the resource context and the dc:issued
	 * @param publicRepositoryURI
	 */
	public void buildRequest(String publicRepositoryURI){
		// Produces request=jazz:resourceContext = <repoURI + contextURI> and dc:issued = "time";
		// setRequest then URL-decodes the whole string, and the angle brackets let the inherited
		// resourceContext lookup find the URI.
		StringBuilder builder = new StringBuilder("request=jazz:resourceContext = <");
		builder.append(publicRepositoryURI);
		builder.append(this.getContextURI());
		builder.append("> and dc:issued = \"");
		builder.append(DateFormatterUtil.formatTimeXSD(this.getIssued()));
		builder.append('"');
		this.setRequest(builder.toString());
	}
	
	public String getAuthKey() {
		return this.baselineInfo[AUTH_KEY_IDX];
	}

	public String getBaselineID(){
		return this.baselineInfo[BASELINE_ID_IDX];
	}

	public String getBaselineURI(){
		return this.baselineInfo[BASELINE_URI_IDX];
	}

	public String getBaselineUUID(){
		return this.baselineInfo[BASELINE_UUID_IDX];
	}
	
	public String getContentEncoding() {
		return baselineInfo[CONTENT_ENCODING_IDX];
	}

	public String getContentType(){
		return this.baselineInfo[CONTENT_TYPE_IDX];
	}

	public String getContextURI() {
		return this.baselineInfo[CONTEXT_URI_IDX];
	}

	public String getContextUUID() {
		return this.baselineInfo[CONTEXT_UUID_IDX];
	}
	
	/**
	 * Returns the path part of the first referenced resource in document order, or null when the
	 * baseline references nothing.
	 */
	public String getFirstResourceOwningContextPath() {
		List<URI> includedResources = this.getIncludedResources();
		if (includedResources.size() > 0) {
			URI includedResource = includedResources.get(0);
			return includedResource.getPath();
		}
		return null;
	}
	
	public void initFrom(File source, Log logger) {
		baselineInfo[BASELINE_UUID_IDX] = source.getName();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
			// Indexes 1 to 7 are read in the order save writes them; index 0 comes from the file
			// name because save names the file by the baseline UUID.
			for (int i=1; i<8; i++) {
				baselineInfo[i] = readLine(reader);
			}
			setTitle(readLine(reader));
			setDescription(readLine(reader));
			try{
				// A missing line (null) or the empty value save writes for an unset time both make
				// parseLong throw NumberFormatException, which leaves issued unset.
				long time = Long.parseLong(readLine(reader));
				setIssued(new Timestamp(time));
			}
			catch(NumberFormatException e){
				// issued time stays unset
			}
		} catch (FileNotFoundException e) {
			// Read errors are only logged, so the model keeps whatever fields were read before the
			// failure.
			if (logger != null) {
				String message = NLS.bind(Messages.getServerString("BaselineInformationModel.BaselineInformationFileNotFound"), getBaselineURI(), source.getAbsolutePath()); //$NON-NLS-1$
				logger.error(message, e);
			}
		} 
		catch (IOException e) {
			if (logger != null) {
				String message = NLS.bind(Messages.getServerString("BaselineInformationModel.ErrorWhileReadingBaselineInformation"), getBaselineURI(), source.getAbsolutePath()); //$NON-NLS-1$
				logger.error(message, e);
			}
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				if (logger != null) {
					String message = NLS.bind(Messages.getServerString("BaselineInformationModel.ErrorWhileClosingBaselineInformationFile"), getBaselineURI(), source.getAbsolutePath()); //$NON-NLS-1$
					logger.error(message, e);
				}
			}
		}
	}

    @Override
    public String toString() {
    	return "Baseline Information for "+ getBaselineURI(); //$NON-NLS-1$
	}
    
    /**
     * Returns the text after the first tab, so "URI\tx" gives "x"; a line without a tab, a line
     * starting with a tab, or end of file gives null.
     */
    private String readLine(BufferedReader reader) throws IOException {
		final String line = reader.readLine();
		if (line != null) {
			int index = line.indexOf('\t');
			if (index > 0) {
				return line.substring(index + 1);
			}
		}
		return null;
	}

    @Override
	protected void readDCIssued(RDFNode issuedNode) {
		final Literal literal = (Literal)issuedNode;
		try {
			//We changed the way the model was being generated at 23
			//the order is important for the comparison
			if (this.exportedModelVersion.compareTo("23") < 0) {
				setIssued(DateFormatterUtil.parseTimeRFC822(literal.getString()));
				return;
			}
			setIssued(DateFormatterUtil.parseTimeXSD(literal.getString()));
		}
		catch (ParseException e) {
			throw new IllegalArgumentException ("Invalid issued time: " + literal + " (" + e.getMessage() + ')');  //$NON-NLS-3$ //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void save(File baselinesDir, IResource reference, final Log logger) throws TeamRepositoryException {
		PrintStream out = null;
		String filePath = null;
		try {
			// When no migration subdirectory is returned, save returns without writing anything.
			File subDir = BaselinesUtil.getMigrationSubDir(baselinesDir, getAuthKey(), logger);
			if (subDir == null) return;
			File baselineInfoFile = new File(subDir, this.getBaselineUUID());
			filePath = baselineInfoFile.getAbsolutePath();
			// Opens the file for overwrite without autoflush; output stays buffered until close.
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(baselineInfoFile, false)), false);
		} catch (Exception e) {
			// Any failure while locating or opening the file is wrapped in
			// TeamRepositoryException.
			throw new TeamRepositoryException (e);
		}
		try {
			if (logger != null) {
				String message = NLS.bind(Messages.getServerString("BaselineInformationModel.StoringBaselinesInformation"), getBaselineURI(), filePath); //$NON-NLS-1$
				logger.info(message);
			}
			out.println("ID\t" + getBaselineID()); //$NON-NLS-1$
			out.println("URI\t" + getBaselineURI()); //$NON-NLS-1$
			//Context of the reference, if given with its id, replaces the stored one
			String contextURI;
			String uuid;
			// The reference's context replaces the stored one only when it has a context id, and
			// the stored array is updated to match.
			if (reference == null || reference.getContextId() == null){
				contextURI = baselineInfo[CONTEXT_URI_IDX];
				uuid = baselineInfo[CONTEXT_UUID_IDX];
			} else {
				contextURI = reference.getContextUri();
				baselineInfo[CONTEXT_URI_IDX] = contextURI;
				uuid = reference.getContextId().getUuidValue();
				baselineInfo[CONTEXT_UUID_IDX] = uuid;
			}
			out.println("Context_URI\t" + contextURI); //$NON-NLS-1$
			out.println("Context_ID\t" + uuid); //$NON-NLS-1$
			out.println("Content_Type\t" + getContentType());
			out.println("Content_Encoding\t"+ getContentEncoding()); //$NON-NLS-1$
			out.println("Auth_key\t" + getAuthKey()); //$NON-NLS-1$
			// A null title writes the label with no tab, which readLine turns back into null on
			// reload.
			out.print("dc:title"); //$NON-NLS-1$
			String title = getTitle();
			if (title == null) {
				out.println();
			}
			else {
				out.println('\t' + title); 
			}
			out.print("dc:description"); //$NON-NLS-1$
			String note = getDescription();
			if (note == null) {
				out.println();
			}
			else {
				out.println('\t' + note); 
			}
			// Issued is stored as epoch milliseconds, matching the Timestamp(long) rebuilt in
			// initFrom, or as an empty value when unset.
			out.println("dc:issued\t" + (getIssued() == null ? "" : String.valueOf(getIssued().getTime()))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			// Closing flushes the buffered output; without it the file could be left partly
			// written.
			out.close();
		}
	}
}

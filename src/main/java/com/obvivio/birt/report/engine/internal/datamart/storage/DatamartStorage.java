/*
 * Wraps a compound archive that holds a datamart in two streams. The core stream carries a tag, a
 * format version, a document version, properties, parameters and variables; the design stream
 * holds the serialized datamart design. The static open methods read and validate the core stream,
 * and the create methods empty the archive and write a fresh one; if that step throws, the new
 * instance is closed before the exception is rethrown. Setters and saveDesign only mark data
 * dirty, and close writes the dirty design and core streams back. The core stream bytes stay in
 * memory so parameters and variables can be re-read with a caller's class loader.
 */
package com.obvivio.birt.report.engine.internal.datamart.storage;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.EngineException;
import com.obvivio.birt.report.model.api.DataMartHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class DatamartStorage implements IDatamartStorage, DatamartStorageConstant
{
    private static Logger logger = Logger.getLogger( DatamartStorage.class.getName( ) );
    
	private String name;
	private IArchiveFile af;
	/**
	 * True when the caller passed the archive in. close then leaves it open, while archives opened
	 * here from a file name are closed.
	 */
	private boolean shared;
	
	private IDataMartStorage dteStorage;
	
	private IDatamartRunnable runnable;
	private ActuateReportEngine engine;
	
	/**
	 * Dirty flags set by saveDesign and the setters; close clears them and writes the matching
	 * stream.
	 */
	private boolean needUpdateDesign = false;
	private boolean needUpdateCore = false;
	/**
	 * Handed to the engine when the design is opened; null for instances built without options.
	 */
	private Map options;

	private String version;
	/**
	 * Starts empty, so create writes empty maps; a successful read replaces the properties and
	 * normally the parameters and variables.
	 */
	private HashMap<String,Object> parameters = new HashMap<String, Object>( );
	private HashMap<String,String>properties = new HashMap<String, String>( );
	private HashMap<String, Object> variables = new HashMap<String, Object>( );
	
	/**
	 * Raw bytes of the whole core stream, filled only by readCoreStream; loadParameters and
	 * loadVariables parse it again.
	 */
	private byte[] bodyData;
	
	/**
	 * The archive belongs to the caller (shared), so the close on failure flushes state but does
	 * not close the archive itself.
	 */
	public static DatamartStorage open(ActuateReportEngine engine , IArchiveFile af) throws BirtException
	{
		DatamartStorage ds = new DatamartStorage(engine, af, true);
		try
		{
			ds.read();
			return ds;
		}
		catch(BirtException ex)
		{
			ds.close();
			throw ex;
		}
	}

	public static DatamartStorage open(ActuateReportEngine engine,  IArchiveFile af, Map options) throws BirtException
	{
		DatamartStorage ds = new DatamartStorage(engine, af, options, true);
		try
		{
			ds.read();
			return ds;
		}
		catch(BirtException ex)
		{
			ds.close();
			throw ex;
		}
	}
	
	
	
	/**
	 * The archive is opened here from the file name, so this object owns it and close closes it.
	 * An IOException from opening it is wrapped in an EngineException.
	 */
	public static DatamartStorage open(ActuateReportEngine engine,  String fileName) throws BirtException
	{
	    try
		{
			ArchiveFile af = new ArchiveFile(fileName, "rw+");
			DatamartStorage ds = new DatamartStorage(engine, af, false);
			try
			{
				ds.read();
				return ds;	
			}
			catch(BirtException bex)
			{
				ds.close();
				throw bex;
			}
		}
		catch(IOException ex)
		{
			throw new EngineException(ex.getMessage(), ex);
		}		
	}
	
	public static DatamartStorage open(ActuateReportEngine engine,  String fileName, Map options) throws BirtException
	{
	    try
		{
			ArchiveFile af = new ArchiveFile(fileName, "rw+");
			DatamartStorage ds = new DatamartStorage(engine, af, options, false);
			try
			{
				ds.read();
				return ds;	
			}
			catch(BirtException bex)
			{
				ds.close();
				throw bex;
			}
		}
		catch(IOException ex)
		{
			throw new EngineException(ex.getMessage(), ex);
		}		
	}

	/**
	 * Opens the file with mode "rw", where open uses "rw+", and then resets its contents through
	 * create.
	 */
	public static DatamartStorage create(ActuateReportEngine engine, String fileName) throws BirtException
	{
	    try
		{
			ArchiveFile af = new ArchiveFile(fileName, "rw");
			DatamartStorage ds = new DatamartStorage(engine, af, false);
			try
			{
				ds.create();
				return ds;
			}
			catch(BirtException bex)
			{
				ds.close();
				throw bex;
			}
		}
		catch(IOException ex)
		{
			throw new EngineException(ex.getMessage(), ex);
		}
	}
	
	public static DatamartStorage create(ActuateReportEngine engine, String fileName, Map options) throws BirtException
	{
	    try
		{
			ArchiveFile af = new ArchiveFile(fileName, "rw");
			DatamartStorage ds = new DatamartStorage(engine, af, options, false);
			try
			{
				ds.create();
				return ds;
			}
			catch(BirtException bex)
			{
				ds.close();
				throw bex;
			}
		}
		catch(IOException ex)
		{
			throw new EngineException(ex.getMessage(), ex);
		}
	}

	public static DatamartStorage create(ActuateReportEngine engine, IArchiveFile af) throws BirtException
	{
		DatamartStorage ds = new DatamartStorage(engine, af, true);
		try
		{
			ds.create();
			return ds;
		}
		catch(BirtException ex)
		{
			ds.close();
			throw ex;
		}
	}

	public static DatamartStorage create(ActuateReportEngine engine,  IArchiveFile af, Map options) throws BirtException
	{
		DatamartStorage ds = new DatamartStorage(engine, af, options, true);
		try
		{
			ds.create();
			return ds;
		}
		catch(BirtException ex)
		{
			ds.close();
			throw ex;
		}
	}

	
	/**
	 * setupProperties records the current engine bundle versions. After a read, properties holds
	 * the stored values instead, so a later core rewrite keeps the stored build numbers.
	 */
	DatamartStorage(ActuateReportEngine engine, 
			IArchiveFile af,
			Map options,
			boolean shared)
	{
		this.af = af;
		this.shared = shared;
		this.name = af.getName();
		this.engine = engine;
		this.options = options;
		setupProperties();
	}
	
	DatamartStorage(ActuateReportEngine engine,
			IArchiveFile af,
			boolean shared)
	{
		this.af = af;
		this.shared = shared;
		this.name = af.getName();
		this.engine = engine;
		setupProperties();
	}
	
	public String getName()
	{
		return name;
	}
	
	public IArchiveFile getArchive()
	{
		return af;
	}
	
	/**
	 * Opens the design lazily through the engine from the design stream and caches it. Stream and
	 * open failures are wrapped in EngineException with OPEN_DATAMART_DESIGN_FAIL, and a null
	 * stream leaves the result null.
	 */
	public IDatamartRunnable getDatamartRunnable() throws BirtException
	{
		if(runnable==null)
		{
			InputStream stream=null;
			try
			{
				stream = getDesignStream();
			}
			catch(IOException ex)
			{
				throw new EngineException(Messages.getString(Messages.OPEN_DATAMART_DESIGN_FAIL), ex);
			}

			if(stream!=null)
			{
				try
				{
					runnable = engine.openDatamartDesign(af.getName(), stream, options );
					stream.close();
				}
				catch(Exception ex)
				{
					throw  new EngineException( Messages.getString(Messages.OPEN_DATAMART_DESIGN_FAIL),ex);
				}
				finally
				{
					try
					{
						if (stream != null ) stream.close();
					}
					catch(IOException ex)
					{
					}
				}
			}
		}
		return runnable;
	}
	
	/**
	 * Each call builds a new ArchiveReader over the archive; the caller must close the returned
	 * stream.
	 */
	public InputStream getDesignStream() throws IOException
	{
		return new ArchiveReader( af ).getInputStream( DESIGN_STREAM );
	}
	
	/**
	 * Replaces the cached runnable right away, but the design stream is written only at close.
	 */
	public void saveDesign(IDatamartRunnable runnable)
	{
		needUpdateDesign = true;
		this.runnable = runnable;
	}
	
	/**
	 * Removes every entry listed under the root before writing the core stream. An existing file
	 * is therefore reset to a datamart with empty parameters and variables and the current build
	 * numbers.
	 */
	private void create() throws BirtException
	{
		//remove all entries of this file.
		try
		{
			Collection<String> entries = af.listEntries("/");
			for(String entryName : entries)
			{
				af.removeEntry(entryName);
			}

			writeCoreStream();
		}
		catch(IOException ex)
		{
			throw new EngineException( Messages.getString(Messages.FAIL_TO_CREATE_DATAMART_STORAGE),ex);
		}
	}
	
	private void read() throws BirtException
	{
		try
		{
			readCoreStream();
		}
		catch(IOException ex)
		{
			throw new EngineException( Messages.getString(Messages.FAIL_TO_READ_DATAMART_STORAGE),ex);
		}
		
	}

	/**
	 * Overwrites the design stream with the runnable's design. It expects runnable to be non-null,
	 * which holds when saveDesign was given a design, and any error while closing the output is
	 * ignored.
	 */
	private void saveDesignStream() throws IOException
	{
		RAOutputStream out = null;
		try
		{
			DataMartHandle design = runnable.getDatamartDesign();
			out = new ArchiveWriter(af).createRandomAccessStream(DESIGN_STREAM);
			design.serialize(out);
		}
		finally
		{
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch(Exception ex)
				{
				}
			}
			out = null;
		}
	}
	
	/**
	 * Order matters here. The data-engine storage is closed first, then the dirty design and core
	 * streams are written through af, and only then is the archive released. Flags are cleared
	 * before writing, so a second close writes nothing again. Write errors are printed, not
	 * thrown. Setting af to null makes later getDteStorage calls fail.
	 */
	public void close()
	{
	    if ( dteStorage != null )
	    {
	        try
            {
                dteStorage.close( );
            }
            catch ( DataException ex )
            {
                ex.printStackTrace( );
            }
	    }
		if(needUpdateDesign)
		{
			needUpdateDesign = false;
			try
			{
				saveDesignStream();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if(needUpdateCore)
		{
			needUpdateCore = false;
			try
			{
				writeCoreStream();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		if(af!=null)
		{
			if(!shared)
			{
				try {
					af.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			af = null;
		}
	}

	/**
	 * Synchronized so concurrent callers share one lazily created data-engine storage over the
	 * same archive.
	 */
	public synchronized IDataMartStorage getDteStorage( ) throws BirtException
	{
	    if ( af == null )
	    {
	        throw new BirtException( Messages.getString( Messages.DATAMART_HAS_BEEN_CLOSED ) );
	    }
	    
		if(dteStorage == null)
		{
			dteStorage = new DataMartStorage( af );
		}
	    return dteStorage;
	}
	
	
	/**
	 * Copies the whole stream into bodyData first and then checks the tag and core version. A
	 * wrong tag or an unknown version raises an IOException, which read wraps in an
	 * EngineException.
	 */
	private void readCoreStream() throws IOException
	{
		ArchiveReader reader = new ArchiveReader(af);
		RAInputStream in = reader.getInputStream(CORE_STREAM);
		try
		{
			DataInputStream stream = new DataInputStream(new BufferedInputStream(in));
			try
			{
				loadCoreStreamBodyToBuffer(stream);
				DataInputStream coreStream = new DataInputStream(new ByteArrayInputStream(bodyData) );
				String documentTag = IOUtil.readString(coreStream);
				if(!DATAMART_DOCUMENT_TAG.equals(documentTag))
				{
					throw new IOException(Messages.getString(Messages.UNMATCH_DATAMART_DOCUMENT_TAG,documentTag));
				}
				String coreVersion = IOUtil.readString(coreStream);
				if(coreVersion.equals(DATAMART_CORE_VERSION_1))
				{
					readCoreStreamV1(coreStream);
				}
				else
				{
					throw new IOException(Messages.getString(Messages.UNSUPPORT_DATAMART_CORE_STREAM_VERSION,coreVersion));
				}					
			}
			finally
			{
				stream.close();
			}
		}
		finally
		{
			in.close();
		}
		
	}
	
	/**
	 * The fields are read in the order writeCoreStream writes them. If reading the parameters
	 * fails, both maps keep their previous values; if only the variables fail, the new parameters
	 * are kept.
	 */
	private void readCoreStreamV1(DataInputStream coreStream) throws IOException
	{
		version = IOUtil.readString(coreStream);		
		properties = (HashMap<String, String>) IOUtil.readMap(coreStream);
		try
		{
			// This class's own loader is used here; loadParameters and loadVariables re-read the
			// same bytes with a loader chosen by the caller.
			parameters = (HashMap<String, Object>) IOUtil.readMap(coreStream, getClass().getClassLoader());
			variables = (HashMap<String, Object>) IOUtil.readMap( coreStream, getClass( ).getClassLoader( ) );
		}
		catch ( Exception ex )
		{
			// errors reading parameters and variables are ignored
		}
	}
	
	/**
	 * The field order must match readCoreStreamV1 and the skips in loadParameters and
	 * loadVariables. The document version written is always the constant, not the version field
	 * that was read.
	 */
	private void writeCoreStream() throws IOException
	{
		ArchiveWriter writer = new ArchiveWriter(af);
		RAOutputStream out = writer.createRandomAccessStream(CORE_STREAM);
		try
		{
			DataOutputStream coreStream = new DataOutputStream(new BufferedOutputStream(out));
			try
			{
				//document Tag
				IOUtil.writeString(coreStream, DATAMART_DOCUMENT_TAG);
				
				//core stream version
				IOUtil.writeString(coreStream, DATAMART_CORE_VERSION_1);
				
				//document version
				IOUtil.writeString(coreStream, DATAMART_DOCUMENT_VERSION);
				
				//properties
				IOUtil.writeMap(coreStream, properties);
	
				//Parameters
				IOUtil.writeMap(coreStream, parameters);
				
				//variables
				IOUtil.writeMap(coreStream, variables);
				
				coreStream.flush();
			}
			finally
			{
				coreStream.close();
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Takes the caller's map as is; it is serialized only when close writes the core stream.
	 */
	public void setParameters(HashMap<String, Object> parameters)
	{
		this.parameters = parameters;
		needUpdateCore = true;
	}

	public HashMap<String, Object> getParameters()
	{
		return parameters;
	}
	
	
	/**
	 * Brings each value to ParameterAttribute form, and a null map gives null. An existing
	 * ParameterAttribute is kept. A two-element array with a String or null second element becomes
	 * a single-value attribute; for example {"CA", "California"} gives value "CA" with display
	 * text "California". With a String[] second element, the first element is cast to Object[] for
	 * a multi-value attribute. Anything else, including arrays of other lengths, is wrapped with
	 * null display text.
	 */
	private HashMap convertToCompatibleParameter(Map parameters)
	{
		if (parameters == null)
		{
			return null;
		}
		
		HashMap result = new HashMap();
		Iterator iterator = parameters.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			Object key = entry.getKey();
			Object valueObj = entry.getValue();
			ParameterAttribute paramAttr = null;
			
			if (valueObj instanceof ParameterAttribute)
			{
				paramAttr = (ParameterAttribute) valueObj;
			}
			else if (valueObj instanceof Object[])
			{
				Object[] values = (Object[]) valueObj;
				if (values.length == 2)
				{
					Object value = values[0];
					if (values[1] == null ||
						values[1] instanceof String)
					{
						paramAttr = new ParameterAttribute(value, (String)values[1]);
					}
					else if (values[1] instanceof String[])
					{
						paramAttr = new ParameterAttribute((Object[])value, (String[])values[1]);
					}
				}
			}
			
			if (paramAttr == null)
			{
				paramAttr = new ParameterAttribute(valueObj, null);
			}
			result.put(key, paramAttr);
		}
		
		return result;
	}

	/**
	 * Re-parses bodyData from the start, skipping the document version and properties. It
	 * therefore returns what was on disk at read time, not values set since, and it relies on
	 * bodyData having been filled by open.
	 */
	public Map<String,ParameterAttribute> loadParameters(ClassLoader classLoader) throws EngineException
	{
		DataInputStream coreStream = null;

		try
		{
			coreStream = new DataInputStream(new ByteArrayInputStream(bodyData) );
			String documentTag = IOUtil.readString(coreStream);
			if (!DATAMART_DOCUMENT_TAG.equals(documentTag)) {
				throw new IOException(Messages.getString(
						Messages.UNMATCH_DATAMART_DOCUMENT_TAG, documentTag));
			}
			String coreVersion = IOUtil.readString(coreStream);
			if (coreVersion.equals(DATAMART_CORE_VERSION_1)) {
				IOUtil.readString(coreStream);		
				
				//skip the properties, then read the parameters
				IOUtil.readMap(coreStream, classLoader);
				return convertToCompatibleParameter(IOUtil.readMap(coreStream, classLoader));
			}
			else {
				throw new IOException(Messages.getString(
						Messages.UNSUPPORT_DATAMART_CORE_STREAM_VERSION,
						coreVersion));
			}
		}
		catch(IOException ee)
		{
			throw new EngineException("Failed to load parameters in the core stream", ee);
		}
		finally
		{
			if(coreStream!=null)
			{
				try {
					coreStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	public void setVariables(HashMap<String, Object> variables) 
	{
		this.variables = variables;
		needUpdateCore = true;
	}
	
	/**
	 * Same parse as loadParameters, skipping one more map; the variables map is returned without
	 * conversion.
	 */
	public Map loadVariables(ClassLoader classLoader) throws EngineException
	{
		DataInputStream coreStream = null;

		try
		{
			coreStream = new DataInputStream(new ByteArrayInputStream(bodyData) );
			String documentTag = IOUtil.readString(coreStream);
			if (!DATAMART_DOCUMENT_TAG.equals(documentTag)) {
				throw new IOException(Messages.getString(
						Messages.UNMATCH_DATAMART_DOCUMENT_TAG, documentTag));
			}
			String coreVersion = IOUtil.readString(coreStream);
			if (coreVersion.equals(DATAMART_CORE_VERSION_1)) {
				IOUtil.readString(coreStream);		
				
				//skip the properties and the parameters, then read the variables
				IOUtil.readMap(coreStream, classLoader);
				IOUtil.readMap(coreStream, classLoader);
				return IOUtil.readMap(coreStream, classLoader);
			}
			else {
				throw new IOException(Messages.getString(
						Messages.UNSUPPORT_DATAMART_CORE_STREAM_VERSION,
						coreVersion));
			}
		}
		catch(IOException ee)
		{
			throw new EngineException("Failed to load parameters in the core stream", ee);
		}
		finally
		{
			if(coreStream!=null)
			{
				try {
					coreStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public HashMap<String, Object> getVariables()
	{
		return variables;
	}

	
	public HashMap<String,String> getProperties()
	{
		return properties;
	}
	
	/**
	 * version is null until a core stream is read; in that case it falls back to the version 1
	 * constant.
	 */
	public String getVersion()
	{
		if(version==null)
		{
			return DATAMART_DOCUMENT_VERSION_1;
		}
		return version;
	}
	
	/**
	 * Reads 1024-byte chunks until read returns end of stream; for example, a 2500-byte stream is
	 * copied as 1024, 1024 and 452 bytes.
	 */
	private void loadCoreStreamBodyToBuffer(DataInputStream stream) throws IOException
	{
		byte[] datas = new byte[1024];
		int length = -1;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream( );
		while( (length = stream.read( datas )) > 0 )
		{
			byteOut.write( datas, 0, length );
		}
		bodyData = byteOut.toByteArray( );
	}
	
	private void setupProperties()
	{
		String birtEngineNumber = getBuildNumber( "org.eclipse.birt.report.engine" ); //$NON-NLS-1$
		String actuateEngineNumber = getBuildNumber( "com.obvivio.birt.report.engine" ); //$NON-NLS-1$
		
		properties.put(BIRT_ENGINE_BUILD_NUMBER, birtEngineNumber);
		properties.put(ACTUATE_ENGINE_BUILD_NUMBER, actuateEngineNumber);
	}
	
	/**
	 * Returns the bundle's Bundle-Version header as a string, or the fixed placeholder when the
	 * bundle or the header is not found.
	 */
	private String getBuildNumber( String plugin )
	{
		Bundle bundle = Platform.getBundle( plugin );
		if ( bundle != null )
		{
			Dictionary dict = bundle.getHeaders( );
			if ( dict != null )
			{
				Object version = dict.get( "Bundle-Version" ); //$NON-NLS-1$
				if ( version != null )
				{
					return version.toString( );
				}
			}
		}
		return "UNKNOWEN";
	}
	
}

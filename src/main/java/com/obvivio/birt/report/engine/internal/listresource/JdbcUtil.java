/*
 * Decides whether a JDBC driver class name can be used. It first matches the name against the
 * driver classes that BIRT's JDBCDriverInfoManager reports. If that finds nothing, it tries to
 * load the class in a throwaway URLClassLoader built over driver jar files and checks that the
 * class implements java.sql.Driver. The two-argument check uses a caller's semicolon-separated jar
 * list and falls back to the one-argument check, which uses OdaJdbcDriver's driver file list. A
 * failure that prevents a verdict is logged as a warning.
 */
package com.obvivio.birt.report.engine.internal.listresource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.OdaJdbcDriver;
import org.eclipse.birt.report.data.oda.jdbc.utils.JDBCDriverInfoManager;
import org.eclipse.birt.report.data.oda.jdbc.utils.JDBCDriverInformation;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class JdbcUtil {

	private static Logger logger = Logger.getLogger( JdbcUtil.class.getName( ) );

	/**
	 * Returns false only when the name is not among the ODA drivers and the class loader test
	 * finds the class missing or not a Driver. Every other path returns true.
	 */
	public boolean isJdbcExist( String jdbcDriver )
	{
		// 1.first, check BIRT JDBC Driver Manager
		if ( !isLoadedFromODA( jdbcDriver ) )
		{
			// 2.second, to simulate loading jdbc driver and check it
			try
			{
				return isLoadedFromJdbcDriver( jdbcDriver );
			}
			catch ( Exception ex )
			{
				// cannot judge it, log it and return true
				logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
				return true;
			}

		}
		return true;
	}
	
	/**
	 * A null jarList, or an exception while testing the listed jars, falls through to the
	 * one-argument check. A false from the listed jars is returned as it is, without consulting
	 * the default list. For example, "a.jar;lib/b.jar" becomes two File entries.
	 */
	public boolean isJdbcExist( String jdbcDriver, String jarList )
	{
		if ( jarList != null)
		{
			String[] files = jarList.split(";");
			File[] jarFiles = new File[files.length] ;
			for (int i=0; i<files.length; i++)
			{
				jarFiles[i] = new File(files[i]);	
			}
			
			try
			{
				return isLoadedFromJdbcDriver( jdbcDriver, Arrays.asList( jarFiles ) );
			}
			catch ( Exception ex )
			{
				// cannot judge it, log it and fall back to the default driver list
				logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
			}
		}
		return isJdbcExist(jdbcDriver);
	}

	private boolean isLoadedFromODA( String jdbcDriver )
	{
		JDBCDriverInformation[] driverInfos = JDBCDriverInfoManager.getInstance( )
				.getDriversInfo( );
		for ( int i = 0; i < driverInfos.length; i++ )
		{
			// This is an exact, case-sensitive comparison against each registered driver class
			// name, so jdbcDriver must not be null.
			if ( jdbcDriver.equals( driverInfos[i].getDriverClassName( ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean isLoadedFromJdbcDriver( String jdbcDriver )
			throws OdaException, IOException
	{
		List<File> fileList = OdaJdbcDriver.getDriverFileList( );
		return isLoadedFromJdbcDriver( jdbcDriver, fileList );
	}

	private boolean isLoadedFromJdbcDriver( String jdbcDriver,
			List<File> fileList ) throws OdaException, IOException
	{
		// The loader is closed in finally whether or not the class was found, so no loader
		// outlives a single check. A class that loads but is not assignable to Driver gives false.
		URLClassLoader urlClassLoader = createClassLoader( fileList );
		try
		{
			Class<?> driverClass = urlClassLoader.loadClass( jdbcDriver );

			if ( !Driver.class.isAssignableFrom( driverClass ) )
			{
				return false;
			}
		}
		catch ( ClassNotFoundException e )
		{
			return false;
		}
		finally
		{
			urlClassLoader.close( );
		}
		return true;
	}

	/**
	 * according the list of jdbc driver files, to create class loader URL[] passed to new
	 * URLClassLoader
	 */
	private static URLClassLoader createClassLoader(
			List<File> jdbcDriverFiles )
	{
		URL[] urlList = new URL[jdbcDriverFiles.size( )];
		try
		{
			for ( int i = 0; i < jdbcDriverFiles.size( ); i++ )
			{
				urlList[i] = jdbcDriverFiles.get( i ).toURI( ).toURL( );
			}
		}
		catch ( MalformedURLException e )
		{
			// ignored
		}
		
		// The system class loader is the parent, so a class visible to it is found even if none of
		// the listed files holds it.
		return new URLClassLoader(urlList, ClassLoader.getSystemClassLoader());
	}

}

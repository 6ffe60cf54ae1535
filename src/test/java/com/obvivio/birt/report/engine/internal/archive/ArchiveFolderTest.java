/*
 * Tests that an ArchiveFolder makes one folder of an ArchiveFile act as a whole archive. A data
 * mart run through it writes and clears only entries under that folder, and names given to it are
 * relative to the folder. Each test fills the file with archive(), works through the view, then
 * checks real entry paths on the file itself.
 */
package com.obvivio.birt.report.engine.internal.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartStorage;

import java.io.File;
import java.util.Arrays;

import org.eclipse.birt.core.archive.compound.ArchiveEntry;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.junit.Test;

/**
 * A folder of an archive seen as an archive of its own, as data mart storages in a document use it.
 */
public class ArchiveFolderTest extends EngineTestCase
{

	private ArchiveFile archive( String... entries ) throws Exception
	{
		// The file "doc" lives in the test's temporary root; each entry gets three bytes, so
		// lengths below count 3 per entry.
		ArchiveFile af = new ArchiveFile( new File( folder.getRoot( ), "doc" ).getPath( ), "rw" ); //$NON-NLS-1$ //$NON-NLS-2$
		for ( String name : entries )
		{
			af.createEntry( name ).write( 0, new byte[]{1, 2, 3}, 0, 3 );
		}
		return af;
	}

	@Test
	public void aStorageInAFolderKeepsToThatFolder( ) throws Exception
	{
		ArchiveFile af = archive( "/datamart/m1/old", "/datamart/m10/keep" ); //$NON-NLS-1$ //$NON-NLS-2$
		// "/datamart/m10/keep" begins with the text "/datamart/m1" yet must survive the run, as
		// the assertion on it checks.
		IDatamartStorage storage = engine.createDatamartStorage( new ArchiveFolder( af, "/datamart/m1/" ) ); //$NON-NLS-1$
		IDatamartRunTask task = engine.createDatamartRunTask( );
		task.setDatamartRunnable( engine.openDatamartDesign( sample( "sales.datadesign" ), null ) ); //$NON-NLS-1$
		task.setDatamartStorage( storage );
		task.setParameterValue( "minAmount", 300 ); //$NON-NLS-1$
		task.run( );
		task.close( );
		storage.close( );

		assertFalse( af.exists( "/datamart/m1/old" ) ); //$NON-NLS-1$
		assertTrue( af.exists( "/datamart/m10/keep" ) ); //$NON-NLS-1$
		assertTrue( af.exists( "/datamart/m1/design" ) ); //$NON-NLS-1$
		assertTrue( af.exists( "/datamart/m1/QuRs0/DataSetData" ) ); //$NON-NLS-1$
		// The run's data must land under the folder, never at the archive root.
		assertFalse( af.exists( "/QuRs0/DataSetData" ) ); //$NON-NLS-1$

		// No trailing slash here, yet the parameters stored through "/datamart/m1/" are read back,
		// so both spellings name one folder.
		storage = engine.openDatamartStorage( new ArchiveFolder( af, "/datamart/m1" ) ); //$NON-NLS-1$
		assertEquals( 300, ( (ParameterAttribute) storage.getParameters( ).get( "minAmount" ) ).getValue( ) ); //$NON-NLS-1$
		storage.close( );
		af.close( );
	}

	@Test
	public void namesAreRelativeToTheFolder( ) throws Exception
	{
		ArchiveFile af = archive( "/f/a", "/f/b/c", "/f2/a" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArchiveFolder view = new ArchiveFolder( af, "/f/" ); //$NON-NLS-1$
		// "/f2/a" is left out though "/f2" begins with "/f".
		assertEquals( Arrays.asList( "/a", "/b/c" ), view.listEntries( null ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals( Arrays.asList( "/b/c" ), view.listEntries( "b" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue( view.exists( "a" ) && view.exists( "/a" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		// 6 is two entries under "/f" at 3 bytes each.
		assertEquals( 6, view.getLength( ) );
		assertFalse( view.getName( ).equals( new ArchiveFolder( af, "/f2" ).getName( ) ) ); //$NON-NLS-1$

		ArchiveEntry entry = view.openEntry( "/b/c" ); //$NON-NLS-1$
		assertEquals( 3, entry.getLength( ) );
		entry.close( );
		assertTrue( view.removeEntry( "a" ) ); //$NON-NLS-1$
		view.close( );
		// The file still answers after view.close().
		assertTrue( af.exists( "/f2/a" ) && !af.exists( "/f/a" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		af.close( );
	}
}

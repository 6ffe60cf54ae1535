package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;

/**
 * An extension that the engine loads from the engineExtension point: started when the engine is
 * built, stopped by its destory.
 */
public interface IActuateEngineExtension
{
	/**
	 * Receives the engine that loaded it, once that engine is built.
	 */
	void start( IActuateReportEngine engine ) throws BirtException;

	/**
	 * Called from the engine's destory; it releases what start took.
	 */
	void destory( );
}

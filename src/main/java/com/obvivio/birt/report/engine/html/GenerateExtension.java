/*
 * At the start of generation, evaluates each report variable's value expression and stores the
 * results in the report content's extensions map under HtmlExtension.HTML_DATA_OBJECTS, where
 * RenderExtension later reads them. The processor reads the design from the run context given to
 * the constructor, turns each value property into an Expression with createExpression, and
 * evaluates it in the engine's execution context.
 */
package com.obvivio.birt.report.engine.html;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.extension.engine.ContentProcessorAdapter;
import org.eclipse.birt.report.engine.extension.engine.IContentProcessor;
import org.eclipse.birt.report.engine.extension.engine.IGenerateExtension;
import org.eclipse.birt.report.engine.extension.engine.IRunContext;
import org.eclipse.birt.report.engine.extension.internal.RunContext;
import org.eclipse.birt.report.engine.ir.Expression;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;

/**
 * The implementation of the html generate extension
 *
 */
public class GenerateExtension implements IGenerateExtension
{
	IRunContext context;
	
	public GenerateExtension( IRunContext context )
	{
		this.context = context;
	}
	
	public void close( )
	{
	}

	public IContentProcessor createGenerateProcessor( )
	{
		return new GenerateProcessor( );
	}
	
	class GenerateProcessor extends ContentProcessorAdapter
	{
		public void start( IReportContent reportContent ) throws EngineException
		{
			IReportRunnable runnable = context.getReportRunnable( );
			ReportDesignHandle reportDesign = (ReportDesignHandle) runnable
					.getDesignHandle( );
			List<VariableElementHandle> variables = reportDesign
					.getAllVariables( );
			if ( !variables.isEmpty( ) )
			{
				// evaluate the variable
				HashMap<String, Object> values = new HashMap<String, Object>( );
				// The cast assumes the engine passed a RunContext; any other IRunContext throws
				// ClassCastException here.
				ExecutionContext executeContext = ( (RunContext) context )
						.getExecutionContext( );
				for ( VariableElementHandle variable : variables )
				{
					String name = variable.getVariableName( );
					ExpressionHandle exprHandle = variable
							.getExpressionProperty( "value" );
					Expression expr = createExpression( exprHandle );
					// Variables whose value is unset or blank produce no expression and are left
					// out of the map.
					if ( expr != null )
					{
						// A failing expression is printed and its variable is skipped, so one bad
						// variable does not stop the others or the report.
						try
						{
							Object value = executeContext.evaluate( expr );
							values.put( name, value );
						}
						catch ( BirtException ex)
						{
							ex.printStackTrace( );
						}
					}
				}
				// The map is attached only if at least one variable evaluated; the entry under the
				// data-objects key replaces any earlier one.
				if ( !values.isEmpty( ) )
				{
					Map<String, Object> extensions = reportContent.getExtensions( );
					if ( extensions == null )
					{
						extensions = new HashMap<String, Object>( );
						reportContent.setExtensions( extensions );
					}
					extensions.put( HtmlExtension.HTML_DATA_OBJECTS, values );
				}
			}
		}
	}
	
	/**
	 * Returns null for a missing or unset handle; a constant type becomes a constant Expression
	 * with the raw text, and any other type becomes a script Expression of that type with trimmed
	 * text.
	 */
	private Expression createExpression( ExpressionHandle expressionHandle )
	{
		if ( expressionHandle == null || !expressionHandle.isSet( ) )
		{
			return null;
		}
		String type = expressionHandle.getType( );
		if ( "constant".equals( type ) )
		{
			String text = expressionHandle.getStringExpression( );
			return Expression.newConstant( -1, text);
		}
		String text = expressionHandle.getStringExpression( );
		if ( text != null )
		{
			text = text.trim( );
			// Whitespace-only text counts as no expression, so the caller skips the variable.
			if ( text.length( ) > 0 )
			{
				return Expression.newScript( type, text );
			}
		}
		return null;
	}

}

/*
 * Stream names, format tags and property keys for the datamart storage; both the document version
 * and the core version are "Version:1".
 */
package com.obvivio.birt.report.engine.internal.datamart.storage;

interface DatamartStorageConstant
{
	String CORE_STREAM = "core";
	String DESIGN_STREAM = "/design";
	
	String DATAMART_DOCUMENT_TAG = "datamart";	
	String DATAMART_DOCUMENT_VERSION_1 = "Version:1";
	String DATAMART_DOCUMENT_VERSION=DATAMART_DOCUMENT_VERSION_1;
		
	String DATAMART_CORE_VERSION_1="Version:1";
	
	String BIRT_ENGINE_BUILD_NUMBER = "BIRT ENGINE BUILD NUMBER";
	String ACTUATE_ENGINE_BUILD_NUMBER = "ACTUATE ENGINE BUILD NUMBER";
	
	
}

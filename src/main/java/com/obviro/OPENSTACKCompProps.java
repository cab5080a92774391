package com.obviro;

import com.obviro.core.compmgr.base.CmPropsBase;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Provides component properties used by the Component Manager
 */
public class OPENSTACKCompProps extends CmPropsBase implements IOPENSTACKVersion {
	
	/**
	 * Empty list: getSchemaPackageEnum then returns an enumeration with no elements rather than
	 * null.
	 */
	private static final String DBSCHEMA_PACKAGE_NAMES_STR = 
			"";
	private static final String DBSCHEMA_PRODUCT_NAME_STR   = "openstack";
	
	/**
	 * Arguments are positional and must follow the parameter order of the CmPropsBase constructor.
	 */
	public OPENSTACKCompProps ()
	{
		super (
			IOPENSTACKVersion.APP_NAME, 		// Component Name    	
			IOPENSTACKVersion.FULL_VERSION, 		// Component Version  
			"OPENSTACK_DESC", 
				// (String)	    			sResourceBundle
			0,									// (long)		    lComponentType
			IOPENSTACKVersion.COPYRIGHT, 		// (String)			    sCopyright
			"openstack/help/openstack-Help.hs", 
				// (String)	    			sHelpFile
			"",		    					// (String)	    		sStartPage
			"www.doradosoftware.com",			// (String) 		sCompanyWebUrl
			"",                        		// (String)	    		sProductId
			new String[] {"RC","SC"},		// (String[])    		sDependencies
			new String[0],  				// (String[])   		sLicenseTypes
			"",                    			// (String)    			sCreationDate
			"",                    			// (String)	    		sLicenseCmpRef
				 false,							// (boolean)   			bExeConnectorUpdateRequired
				 false       							// (boolean)   			bLocal
			);
	}
	
	
	/**
	 * Method to return the file name of the package.
	 * @return the package file name
	 */
	public String getPackageFileName ()
	{
	   return (	IOPENSTACKVersion.PKG_FILENAME 	);
	}
	
	public String getSchemaProductName ()
	{
		return (DBSCHEMA_PRODUCT_NAME_STR);
	}	
	
	/**
	 * The schema version is kept apart from FULL_VERSION and ends in 0 rather than the build
	 * number.
	 */
	public String getSchemaVersion ()
	{
		return (DBSCHEMA_VERSION);
	}

   public  Enumeration getSchemaPackageEnum ()
   {
	   Enumeration      vEnum = null;
	   
	   if (DBSCHEMA_PACKAGE_NAMES_STR != null)
	   {
	         // Splits on commas, e.g. "a,b" yields "a" then "b"; empty entries between commas are
	         // skipped.
	         vEnum = (new StringTokenizer( 
	                  DBSCHEMA_PACKAGE_NAMES_STR, ","));
	   }
	   return (vEnum);
  }	

}

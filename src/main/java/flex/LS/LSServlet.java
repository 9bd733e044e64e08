package flex.LS;

import java.io.File;
import java.io.IOException;

import javax.naming.directory.DirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.naming.resources.FileDirContext;

import flex.LS.LSContext.LogMode;

public class LSServlet extends DefaultServlet
{

	private static final long serialVersionUID = 5390065003846405621L;

	public void destroy()
	{
	}

	public void init() throws ServletException
	{
		System.out.println("Initializing LSServlet");
		super.init();
		
		FileDirContext fContext = null;
		DirContext dContext = resources.getDirContext();

		// set the absolute path
		LSContext.the().setProtectedPathAbsolute(resources.getDocBase()+File.separator+LSContext.the().getProtectedPath());

		if (dContext != null)
		{
			if (dContext instanceof FileDirContext)
			{
				fContext = (FileDirContext)dContext;
			}
		}

		// allow linking when the resources are file based
		if (fContext != null)
			fContext.setAllowLinking(true);
		
		// make sure the LS context is instantiated
		LSContext.the();
	}
	

    protected void service( HttpServletRequest req, HttpServletResponse resp )
                throws ServletException, IOException
    	{
    		super.service(req, resp);
    	}
    
    protected void doGet( HttpServletRequest  request, HttpServletResponse response)
    		throws IOException, ServletException
    	{
    		LSContext.the().log("LSServlet.doGet", LogMode.Debug);
	    	
    		// reset the LS flag for the request to false
    		request.setAttribute("LSAccess", null);
    		
	    	// check the request parameters for a LS parameter
	    	// indicating that the client has already logged in as a LS user
        		String clientIDStr = request.getParameter("LSID");
        		if(clientIDStr !=null && clientIDStr.length() >0 ){
        			// check that there exists a LS user with the specified id
        			LSContext.the().log("LSServlet.doGet: Called with LSID parameter "+clientIDStr, LogMode.Debug);
            	LSUser user = LSContext.the().getUser(clientIDStr);
            	if (user != null)
            		{
            			// indicate to getRelativePath that the access is by a LS user
            			request.setAttribute("LSAccess","1");
            			LSContext.the().log("LSServlet.doGet: Identified LS application of "+user.getUserName(), LogMode.Debug);
            		}
        		}
    		
    		super.doGet(request,response);
    }

    
	// Tomcat 7.0.63 and later serve resources through this form; it keeps the path mapping below
	protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath)
	{
		return getRelativePath(request);
	}

	// Check the LS attribute from doGet
	// If it's an LS user, deliver the project path
  protected String getRelativePath(HttpServletRequest request)
  {
		
      // Are we performing an include?
      if (request.getAttribute("javax.servlet.include.request_uri") != null)
      {
      	String result = (String) request.getAttribute("javax.servlet.include.path_info");
          if (result == null)
          {
              result = (String) request.getAttribute("javax.servlet.include.servlet_path");
          }
          else
          {
              result = (String) request.getAttribute("javax.servlet.include.servlet_path") + result;
          }
          if ((result == null) || (result.equals(""))) {
              result = "/";
          }
          return (result);
      }

      String result = "";
      String pathInfo = request.getPathInfo();
      if(pathInfo != null && !pathInfo.equals("/"))
      {
      	Object accessedByLS = request.getAttribute("LSAccess");
      	boolean accessedByLSFlag = (accessedByLS != null);
        	if (!accessedByLSFlag)
        		{
          			// not an LS user or they have not logged in.. just do the regular thing
          			result = request.getServletPath() + pathInfo;
        		}
        	else if (LSContext.the().isProjectPathARelativePath())
    		{
        			// grab the path relative to the web root
        			result = LSContext.the().getProtectedPath() + pathInfo;
    		}
        	else
        		{
        			// use the path info as is
        			result += pathInfo;
        		}
      }
      if ((result == null) || (result.equals(""))) {
          result = "/";
      }
      return (result);
  }    

}

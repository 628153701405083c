/*
 * Exposes a SOAP operation that runs an R script on a remote Globus host and returns its output.
 * It stores the script and the optional library attachment as temp files, then passes their paths,
 * the execution host, the MyProxy host and login, and the input directory to a new
 * GlobusRWebserviceUtil. That helper blocks until the job's result arrives. If storing a file or
 * the helper call throws, the exception is printed and the operation returns null. main deploys
 * the class on an embedded Axis2 server.
 */
import de.fendedor.iais.kd.gridr.services.GlobusRWebserviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class GlobusRWebservice {

    public DataHandler executeGridR(DataHandler rCode, DataHandler localLibFile,
    										String executionHost, String myProxyHost, String username, String pwd,String inputDir ) {
    	// result is only assigned by the helper call, so every early exit below returns null.
    	DataHandler result=null;
        File receivedRCode;
        try {
            receivedRCode = storeAttachment(rCode, "rCode");
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        System.err.println("Received " + receivedRCode.getAbsolutePath());
        // Only after the script is stored is a null library replaced by an empty text attachment,
        // which still yields a temp file path.
        if (localLibFile == null) { 
        			System.err.println("localLibFile is null"); 
        			localLibFile = new DataHandler("", "text/plain");
        		}
        File receivedFile;
        try {
            receivedFile = storeAttachment(localLibFile, "gridRlib");
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        System.err.println("Received \"" + receivedFile);
        GlobusRWebserviceUtil grws;
		try {
			// A fresh helper is built per call because it keeps all per-job state, such as temp
			// folders, credential and output, in instance fields.
			grws = new GlobusRWebserviceUtil();
			  result = grws.executeGridR(receivedRCode.getAbsolutePath(), 
					  							 receivedFile.getAbsolutePath(), 
					  							 executionHost, 
					  							 myProxyHost, 
					  							 username, 
					  							 pwd,
					  							 inputDir);
		        System.out.println("GlobusRWebservice finished!");	        
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }

    /**
     * Same as the Condor service: the temp file gets a ".tmp" suffix, and the stream is closed in
     * finally even if writeTo fails.
     */
    private static File storeAttachment(DataHandler handler, String prefix) throws IOException {
        File file = File.createTempFile(prefix, null);
        OutputStream out = new FileOutputStream(file);
        try {
            handler.writeTo(out);
        } finally {
            out.close();
        }
        return file;
    }

    public static void main(String[] args) {
        try {
            new org.apache.axis2.engine.AxisServer().deployService(GlobusRWebservice.class.getName());
        } catch (org.apache.axis2.AxisFault e) {
            e.printStackTrace();
        }
    	    }

}

/*
 * Exposes one SOAP operation that takes an R script and an optional library file as attachments
 * and runs the script on an HTCondor pool. It writes each attachment to its own temp file, then
 * hands both absolute paths to CondorRWebserviceUtil and returns that helper's DataHandler
 * unchanged. main deploys the class on an embedded Axis2 server.
 */
import de.fendedor.iais.kd.gridr.services.CondorRWebserviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class CondorRWebservice {

    public DataHandler executeGridR(DataHandler rCode, DataHandler localLibFile) {
        // The empty text attachment keeps storeAttachment from calling writeTo on null, so the
        // helper still gets a real, empty library file path.
        if (localLibFile == null) { System.err.println("localLibFile is null"); localLibFile = new DataHandler("", "text/plain"); }
        File receivedRCode;
        File receivedFile;
        try {
            receivedRCode = storeAttachment(rCode, "rCode");
            System.err.println("Received " + receivedRCode.getAbsolutePath());
            receivedFile = storeAttachment(localLibFile, "gridRlib");
            System.err.println("Received " + receivedFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // A storage failure is returned as a text/plain result instead of a SOAP fault.
            return new DataHandler("Error: " + e, "text/plain");
        }
        CondorRWebserviceUtil grws = new CondorRWebserviceUtil();
        DataHandler result = grws.executeGridR(receivedRCode.getAbsolutePath(), receivedFile.getAbsolutePath());
        System.out.println("CondorRWebservice finished!");
        return result;
    }


    private static File storeAttachment(DataHandler handler, String prefix) throws IOException {
        // A null suffix gives the file a ".tmp" ending, and createTempFile requires a prefix of at
        // least three characters.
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
            new org.apache.axis2.engine.AxisServer().deployService(CondorRWebservice.class.getName());
        } catch (org.apache.axis2.AxisFault e) {
            e.printStackTrace();
        }
    }

}

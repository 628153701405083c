/*
 * Starts CondorRWebservice once for the class and checks, over SOAP through Soap, that R code sent
 * base64-encoded comes back as the contents of the y.dat it wrote, with and without a library; the
 * last test calls CondorRWebserviceUtil directly with a library path that does not exist and
 * expects a Condor error naming that path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import de.fendedor.iais.kd.gridr.services.CondorRWebserviceUtil;

public class CondorRWebserviceTest {

    @BeforeClass
    public static void startService() {
        CondorRWebservice.main(new String[0]);
    }

    @Test(timeout = 120000)
    public void returnsYDatThatRComputedWithTheLibrary() throws Exception {
        String rCode = "source(\"rCodeLib\")\nwrite(square(1:4), \"y.dat\")\n";
        String lib = "square <- function(x) x^2\n";
        String reply = Soap.executeGridR("CondorRWebservice",
                "<rCode>" + Soap.base64(rCode) + "</rCode><localLibFile>" + Soap.base64(lib) + "</localLibFile>");
        // R's write puts up to five values on a line, so the four squares 1, 4, 9 and 16 come back
        // as a single line.
        assertEquals("1 4 9 16\n", reply);
    }

    @Test(timeout = 120000)
    public void runsWithoutALibrary() throws Exception {
        assertEquals("7\n", Soap.executeGridR("CondorRWebservice", "<rCode>" + Soap.base64("write(7, \"y.dat\")\n") + "</rCode>"));
    }

    @Test(timeout = 60000)
    public void condorSubmitRefusalIsReturnedAsCondorError() throws Exception {
        File rCode = File.createTempFile("rCode", null);
        Files.writeString(rCode.toPath(), "write(1, \"y.dat\")\n");
        // Here the library argument is a file path, not base64 content as in the SOAP requests.
        String reply = (String) new CondorRWebserviceUtil()
                .executeGridR(rCode.getPath(), "/nonexistent/gridRlib").getContent();
        assertTrue(reply, reply.startsWith("Condor Error: "));
        assertTrue(reply, reply.contains("/nonexistent/gridRlib"));
    }
}

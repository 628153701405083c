/*
 * Starts GlobusRWebservice once and drives it through executeGridR, which always names localhost
 * as execution and MyProxy host. The tests check the y.dat reply with and without a library, two
 * overlapping requests, an input file staged in for the R code, and a wrong MyProxy password. The
 * last test fetches a proxy itself, points X509_USER_PROXY at it, and expects getCredential to
 * read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.globus.myproxy.MyProxy;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.ietf.jgss.GSSCredential;
import org.junit.BeforeClass;
import org.junit.Test;

import de.fendedor.iais.kd.gridr.services.GlobusRWebserviceUtil;

/** Needs the test grid of stubs/start-grid on localhost. */
public class GlobusRWebserviceTest {

    static final String USER = "gridr";
    static final String PASSWORD = "gridrpass";
    /**
     * LIB is already base64, so executeGridR inserts it as it stands, while rCode is encoded
     * inside executeGridR.
     */
    static final String LIB = Soap.base64("square <- function(x) x^2\n");

    @BeforeClass
    public static void startService() {
        GlobusRWebservice.main(new String[0]);
    }

    /**
     * lib must be base64 text; a null lib or inputDir leaves out that element entirely, and pwd is
     * sent as plain text.
     */
    static String executeGridR(String rCode, String lib, String pwd, String inputDir) throws Exception {
        return Soap.executeGridR("GlobusRWebservice", "<rCode>" + Soap.base64(rCode) + "</rCode>"
                + (lib == null ? "" : "<localLibFile>" + lib + "</localLibFile>") + "<executionHost>localhost</executionHost><myProxyHost>localhost</myProxyHost><username>"
                + USER + "</username><pwd>" + pwd + "</pwd>" + (inputDir == null ? "" : "<inputDir>" + inputDir + "</inputDir>"));
    }

    @Test(timeout = 120000)
    public void returnsYDatThatRComputedOnTheGrid() throws Exception {
        assertEquals("1 4 9 16\n", executeGridR("source(\"rCodeLib\")\nwrite(square(1:4), \"y.dat\")\n", LIB, PASSWORD, null));
    }

    @Test(timeout = 120000)
    public void runsWithoutALibrary() throws Exception {
        assertEquals("7\n", executeGridR("write(7, \"y.dat\")\n", null, PASSWORD, null));
    }

    @Test(timeout = 180000)
    public void concurrentRequestsEachGetTheirOwnYDat() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // write puts five values on a line, so rep(1, 50000) gives 10000 lines of "1 1 1 1 1",
        // which is the string the assertions build.
        Future<String> ones = pool.submit(() -> executeGridR("write(rep(1, 50000), \"y.dat\")\n", LIB, PASSWORD, null));
        Thread.sleep(100); // the job folders are named by the millisecond
        Future<String> twos = pool.submit(() -> executeGridR("write(rep(2, 50000), \"y.dat\")\n", LIB, PASSWORD, null));
        assertEquals("1 1 1 1 1\n".repeat(10000), ones.get());
        assertEquals("2 2 2 2 2\n".repeat(10000), twos.get());
    }

    @Test(timeout = 120000)
    public void stagesInTheInputForTheRCode() throws Exception {
        File input = File.createTempFile("gridRinput", ".dat");
        Files.writeString(input.toPath(), "2 3 5\n");
        // scan is given only the file name, so the reply of 2² + 3² + 5² = 38 comes back only if
        // the file given as inputDir is placed where R runs.
        String rCode = "source(\"rCodeLib\")\nwrite(sum(square(scan(\"" + input.getName() + "\"))), \"y.dat\")\n";
        assertEquals("38\n", executeGridR(rCode, LIB, PASSWORD, "file://" + input.getAbsolutePath()));
    }

    @Test(timeout = 60000)
    public void wrongMyProxyPasswordIsAnInternalServiceError() throws Exception {
        String reply = executeGridR("write(1, \"y.dat\")\n", LIB, "wrong" + PASSWORD, null);
        assertTrue(reply, reply.startsWith("Internal Service Error!"));
    }

    @Test(timeout = 60000)
    public void defaultCredentialIsReadFromTheLocalProxyFile() throws Exception {
        // Fetches a proxy valid for 3600 seconds and exports it, giving a proxy file for
        // getCredential to read.
        GSSCredential proxy = new MyProxy("localhost", MyProxy.DEFAULT_PORT).get(USER, PASSWORD, 3600);
        File proxyFile = File.createTempFile("x509up", null);
        Files.write(proxyFile.toPath(), ((ExtendedGSSCredential) proxy).export(ExtendedGSSCredential.IMPEXP_OPAQUE));
        // This is a JVM system property, not an environment variable, and it stays set for later
        // tests in the same JVM.
        System.setProperty("X509_USER_PROXY", proxyFile.getPath());
        GSSCredential credential = new GlobusRWebserviceUtil().getCredential(false, null, null, null);
        assertEquals("/O=GridR/CN=" + USER, credential.getName().toString());
    }
}

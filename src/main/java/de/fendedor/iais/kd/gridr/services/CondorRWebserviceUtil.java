/*
 * Runs an R script on an HTCondor pool and returns the file it produces. executeGridR reads the
 * script, points it at the library file, and writes it together with a submit description into a
 * fresh /tmp folder. It runs condor_submit there, then polls every five seconds until y.dat
 * appears in that folder and wraps that file in a DataHandler. Output on condor_submit's stderr,
 * an I/O error or an interrupt ends the call with a text/plain error message instead.
 */
package de.fendedor.iais.kd.gridr.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class CondorRWebserviceUtil {

    public DataHandler executeGridR(String rCode, String localLibFile) {

        // convertFileToString ends every line with "\n", including the last one.
        String rCodeToExecute = null;
        try {
            rCodeToExecute = convertFileToString(rCode);
        } catch (FileNotFoundException e1) {
            System.err.println("Error, cannot open remote File:" + rCode);
            e1.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so both branches produce the
            // same message.
            return new DataHandler("Error, cannot open remote File:" + rCode, "text/plain");
        } catch (IOException e1) {
            System.err.println("Error, cannot open remote File:" + rCode);
            e1.printStackTrace();
            return new DataHandler("Error, cannot open remote File:" + rCode, "text/plain");
        }
        File f = new File(rCode);
        // The stored script is only removed when the JVM exits.
        f.deleteOnExit();
        // The millisecond timestamp separates calls; a second call in the same millisecond gets
        // the same name, mkdir returns false and the call ends with the error below.
        String localTmpFolder = "/tmp/gridRtmp" + System.currentTimeMillis() + "/";
        File localTmp = new File(localTmpFolder);
        if (!localTmp.mkdir()) return new DataHandler("cannot create local Tmp Folder", "text/plain");
        String libFile = new File(localLibFile).getName();
        // Example: with the library stored as /tmp/gridRlib42.tmp, load("rCodeLib") becomes
        // load("gridRlib42.tmp"). That is the bare name under which Condor transfers the file into
        // the job's working directory. Every occurrence of the token is replaced.
        rCodeToExecute = rCodeToExecute.replace("rCodeLib", libFile);
        createFileFromString(localTmpFolder + "remRScript", rCodeToExecute);
        // The description runs R CMD BATCH on remRScript in the vanilla universe. It transfers the
        // script by relative name and the library by absolute path, and copies output back on
        // exit, which is how y.dat reaches localTmpFolder.
        String condor = "Executable     = /usr/bin/R \n" +
                "Universe       = vanilla \n" +
                "should_transfer_files = YES \n" +
                "when_to_transfer_output = ON_EXIT \n" +
                "arguments      = \"CMD BATCH remRScript\"\n" +
                "Error          = err \n" +
                "Log             = log\n" +
                "transfer_input_files =remRScript," + localLibFile + " \n" +
                "transfer_files = ALWAYS \n" +
                "Queue";
        createFileFromString(localTmpFolder + "condorScript", condor);

        try {
            ProcessBuilder pb = new ProcessBuilder("condor_submit", "condorScript");
            // condor_submit is given the relative name condorScript, so the process must start
            // inside the temp folder.
            pb.directory(localTmp);
            Process p = pb.start();
            // Only stderr is read: any line there is treated as failure, and the lines are joined
            // without separators. The exit code is never checked.
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String err, retErr = null;
            if ((err = br.readLine()) != null) {
                retErr = err;
                while ((err = br.readLine()) != null) retErr += err;
                delDirectory(localTmp);
                return new DataHandler("Condor Error: " + retErr, "text/plain");
            }
        } catch (IOException e) {
            e.printStackTrace();
            delDirectory(localTmp);
            return new DataHandler("Error: " + e, "text/plain");
        }

        File yOut = new File(localTmpFolder + "y.dat");
        System.out.println("waiting for file:" + localTmpFolder + "y.dat");
        // There is no time limit; the loop ends only when y.dat exists or the thread is
        // interrupted.
        while (!yOut.exists()) {
            try {
                Thread.sleep(5000);

            } catch (InterruptedException e) {
                e.printStackTrace();
                delDirectory(localTmp);
                return new DataHandler("Error: " + e, "text/plain");
            }
        }
        System.out.println("ready");

        DataHandler res = null;
        try {
            // delDirectory only schedules deletion at JVM exit, so y.dat is still on disk when the
            // returned handler is read.
            res = new DataHandler(new FileDataSource(localTmpFolder + "y.dat"));
            new File(localLibFile).delete();
            delDirectory(localTmp);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            new File(localLibFile).delete();
            delDirectory(localTmp);
            return new DataHandler("Error: " + e, "text/plain");
        }

    }

    /**
     * A write failure is only logged, and the File is returned either way, so callers cannot tell
     * whether content was written.
     */
    private static File createFileFromString(String name, String content) {
        Writer fw = null;
        try {
            fw = new FileWriter(name);
            fw.write(content);
        } catch (IOException e) {
            System.err.println("Cannot create local File:" + name);
        } finally {
            if (fw != null) try { fw.close(); } catch (IOException e) { /* ignore */ }
        }
        return new File(name);
    }

    /**
     * Reads the whole file line by line into memory, normalizing line endings to "\n".
     */
    private static String convertFileToString(String fileName) throws IOException, FileNotFoundException {
        FileReader fileReader = new FileReader(fileName);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        StringWriter stringWriter = new StringWriter();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            stringWriter.write(line);
            stringWriter.write("\n");
        }
        bufferedReader.close();

        return stringWriter.toString();
    }


    /**
     * Only schedules direct children and the folder itself for deletion at JVM exit; nothing is
     * removed now, and subfolders are not descended into.
     */
    private void delDirectory(File f) {
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) files[i].deleteOnExit();
            f.deleteOnExit();
        } else System.err.println("directory " + f + " doesnt exists");
    }

}

/*
 * Runs an R script on a remote Globus host and waits for its result. executeGridR gets a proxy
 * credential from MyProxy and, over GridFTP, creates a per-call remote folder and uploads the
 * library as rCodeLib and the script as rCode. It then submits a pre-WS GRAM job running R on the
 * script, with stdout and stderr routed through a GASS server back to this object. The calling
 * thread waits on result until a GRAM callback sets output: on DONE, readRoutDel downloads y.dat
 * and cleans up; on FAILED, the GRAM error text is stored. Because all per-job state lives in
 * fields, one instance serves one call.
 */
package de.fendedor.iais.kd.gridr.services;

import java.io.File;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.globus.ftp.GridFTPClient;
import org.globus.gram.GramException;
import org.globus.gram.GramJob;
import org.globus.gram.GramJobListener;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.io.gass.server.GassServer;
import org.globus.io.gass.server.JobOutputListener;
import org.globus.io.gass.server.JobOutputStream;
import org.globus.myproxy.MyProxy;
import org.globus.myproxy.MyProxyException;
import org.globus.rsl.RslAttributes;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class GlobusRWebserviceUtil implements GramJobListener , JobOutputListener {

    /**
     * A new connection is made for each upload and for the download, since each session is closed
     * after use.
     */
    GridFTPClient client;
    GSSCredential credential = null;
    String executionHost;
    int port;
    boolean debug = true;  
    boolean threadWait =true;
    /**
     * Set to an empty handler just before submission and used only as the wait/notify monitor; it
     * is never returned.
     */
    DataHandler result =null;
    /**
     * Return value of executeGridR, written on the GRAM callback thread; becoming non-null is what
     * releases the waiting caller.
     */
    DataHandler output =null;
    String serviceErrorStr= "Internal Service Error!: ";
    /**
     * Relative folder name such as gridRtmp123/, used both under the GridFTP home directory and
     * under /tmp locally.
     */
    String gridRTmpDir;
    String InputDir =null;
    /**
     * GridFTP working directory after login plus "/", prefixed wherever GRAM or the delete calls
     * need an absolute path.
     */
    String remoteHomeDir;
    String localTmpFolder=null;
    String localLibFileGl = null;
    GassServer gass;

    public DataHandler executeGridR(String rCodeToExecute, String localLibFile, String executionHost, String myProxyHost, String myProxyUsername, String pwd, String inputDir){
        
        InputDir = inputDir; 
        this.executionHost = executionHost;
        localLibFileGl = localLibFile;
        gridRTmpDir = "gridRtmp"+System.currentTimeMillis()+"/";
    	try{
    	    try {
				credential = getCredential(true, myProxyUsername, pwd, myProxyHost);
    	    } catch (Exception e) {
    	    	if (debug){
    	    		System.out.println("GridRWebserviceUtil: MyProxy-Exception: "+e.getMessage());
    	    		e.printStackTrace();}
    	    	// A MyProxy failure returns a text message at once, before any GridFTP connection
    	    	// is made.
    	    	return 	new DataHandler(serviceErrorStr +" "+e.getMessage()+" for: "+myProxyUsername+" @"+myProxyHost+" pwd: "+pwd, "text/plain");
			}
		    // 2811 and 2119 are the standard GridFTP and GRAM gatekeeper ports.
		    port = 2811;
		    String contact = executionHost+":2119";
	        client = new GridFTPClient(executionHost, port);
	    	client.authenticate(credential);
	    	remoteHomeDir = client.getCurrentDir()+"/";
	        if (debug ){
	        	System.err.println("GridRWebserviceUtil: GridFTP current dir: " + client.getCurrentDir());
	        } 
	        // The folder name carries a millisecond timestamp; if such a folder already exists,
	        // the call aborts rather than reuse it.
	        if(client.exists(gridRTmpDir)){
        		System.err.println("tmp Folder exists, abort");
	        	return new DataHandler("tmp Folder exists, abort", "text/plain");
	        }
	        client.makeDir(gridRTmpDir);
	        
	        // This local folder later receives the downloaded result in readRoutDel.
	        localTmpFolder = "/tmp/"+gridRTmpDir;
	        File folder = new File(localTmpFolder);
	        folder.mkdir();
	        
	        // An empty library path is replaced by a fixed default path before upload.
	        if("".equals(localLibFile)){ localLibFile = "/home/user1/testLibs";}
	         
            // The library is always uploaded as rCodeLib, whatever its local name.
            String remoteDstLibFile = gridRTmpDir+"rCodeLib";
            File sourceLib = new File(localLibFile);
            client.put(sourceLib, remoteDstLibFile, false);
            
	        String remoteDstFile = gridRTmpDir+"rCode";			// write rCode to tmp File on Exec.-Node
	        File source = new File(rCodeToExecute);
	        source.deleteOnExit();
	        // The library session is closed, and the script goes up over a newly authenticated
	        // connection.
	        client.close();
	        client = new GridFTPClient(executionHost, port);
	    	client.authenticate(credential);
	        client.put(source, remoteDstFile, false);
            client.close();
            
	        // result must be non-null before the job is submitted, because the GRAM callbacks
	        // synchronize on it.
	        result = new DataHandler("","text/plain");
	        createGT4PreWSJob(credential, contact, remoteDstFile, gridRTmpDir, inputDir);
        } catch (Exception e) {
            if (debug ) { 
                System.out.println("GridRWebserviceUtil: Exception: " + e.getMessage());
                e.printStackTrace();
            }
            return  new DataHandler(serviceErrorStr + "Globus: " + e.getMessage(), "text/plain");
        }
        // The loop checks output, so a notify that comes before wait begins is not lost and
        // spurious wakeups wait again. If interrupted, the method goes on and may return null.
        synchronized(result){
        	try {
				while (output == null) result.wait();
	        } catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        // The GASS server is shut down only after output is set, so no job output is cut off while
        // the job runs.
        gass.shutdown();
        if(debug){System.out.println("GridRWebserviceUtil: service finished");}
        return output;
    }

    /**
     * With myproxy true, fetches a proxy from the MyProxy server on its default port, asking for
     * 433000 seconds of lifetime. Otherwise it wraps the local default Globus proxy. executeGridR
     * always passes true.
     */
    public GSSCredential getCredential(boolean myproxy, String myProxyUsername, String pwd, String myProxyHost) throws MyProxyException, GlobusCredentialException, GSSException {

        GSSCredential credential;

        if (myproxy) {
        	if (debug) {
        		System.err.println("GridRWebserviceUtil: if myProxy creation fails try to create a new myproxy with the command \"myproxy-init -l myproxy_username -s myproxy_host\"\n or ./cog-myproxy -h myproxy.example -l proxyuser put with CoG ");
        	}
            MyProxy myProxy = new MyProxy(myProxyHost, MyProxy.DEFAULT_PORT); 
            int livetime = 433000;
            credential = myProxy.get(myProxyUsername, pwd, livetime);
            if (debug) { System.err.println("GridRWebserviceUtil: myProxy created, livetime: " + credential.getRemainingLifetime()); }
        } else {
            GlobusCredential gc = GlobusCredential.getDefaultCredential();
            if (debug){System.err.println("GridRWebserviceUtil: creating GlobusCredential");}
            credential = new GlobusGSSCredentialImpl(new org.globus.gsi.X509Credential(gc.getPrivateKey(), gc.getCertificateChain()), GSSCredential.INITIATE_AND_ACCEPT);
            if (debug){System.err.println(gc.getSubject());} 
            if (debug){System.err.println(gc.getIssuer());}
            if (debug){System.err.println(gc.getProxyType());}
            if (debug){System.err.println(gc.getIdentity());}
            if (debug){System.err.println(gc.getTimeLeft());}
        }
        return credential;
    }

    /**
     * Builds an RSL request that runs /usr/bin/R with CMD, BATCH, --vanilla and the absolute
     * script path added one argument at a time, then submits it to the gatekeeper at contact.
     * Completion is reported later through statusChanged.
     */
    private void createGT4PreWSJob(GSSCredential credential, String contact,
            String remoteRCodeFile, String gridRTmpDir, String stageInDir) throws GramException, GSSException, IOException {

        if(debug){System.err.println("createGT4PreWSJob");}
        
        RslAttributes rsl = new RslAttributes();
        rsl.add("executable", "/usr/bin/R");	
        rsl.add("arguments", "CMD");
        rsl.add("arguments", "BATCH");
        rsl.add("arguments", "--vanilla");
        rsl.add("proxy_timeout", "1");
        rsl.add("arguments", remoteHomeDir+remoteRCodeFile);
        // The job runs in the relative temp folder, so R CMD BATCH writes rCode.Rout there, next
        // to rCode and rCodeLib.
        rsl.add("directory", gridRTmpDir);
        if(stageInDir!=null){
        	// Copies stageInDir into the job's remote temp folder before the job starts; nothing
        	// is staged when it is null.
        	String[] remoteLocalPair = {stageInDir, remoteHomeDir+gridRTmpDir };
            rsl.addMulti("file_stage_in", remoteLocalPair);
        }
        
        // Port 0 lets the GASS server pick any free port; its URL is written into the RSL below.
        gass = new GassServer(credential, 0);
        rsl.add("stdout", gass.getURL() + "/dev/stdout");
        rsl.add("stderr", gass.getURL() + "/dev/stderr");

        // register a job output stream that forwards the job's output to this listener
        JobOutputStream outStream = new JobOutputStream(this);
        // Both streams are registered with the same listener, so outputChanged logs stdout and
        // stderr alike.
        gass.registerJobOutputStream("out", outStream);
        gass.registerJobOutputStream("err", outStream);
        
        GramJob gramJob = new GramJob(credential, rsl.toRSL());
        // The listener is attached before request so that no status change is missed.
        gramJob.addListener(this);

        gramJob.request(contact);
        if (debug) {System.err.println("GridRWebserviceUtil: GRAM job ID: " + gramJob.getIDAsString());}
        if (debug) {System.err.println("GridRWebserviceUtil: GRAM job status: " + gramJob.getStatusAsString());}
        if (debug) { System.err.println("GridRWebserviceUtil: GT4 job created");}
    }
    
    /**
     * Only logs; job output does not affect the returned result.
     */
    public void outputChanged (String s) {
        System.err.println("GridRWebserviceUtil: job output: " + s);
    }
 	
    public void outputClosed() {  
    }

    /**
     * Only logs; the result is fetched by readRoutDel.
     */
    private void stageOutGT4PreWSJob() {
        if(debug){System.err.println("GridRWebserviceUtil: staging out GT4 job");}
    }

    /**
     * Runs on the GRAM callback thread. It downloads y.dat from the remote folder into
     * rOutFile.txt, publishes it as output and wakes the caller, then deletes remote and local
     * files. Because the caller is notified before cleanup, cleanup can still be running when the
     * SOAP response is sent.
     */
    private void readRoutDel() {
    	
    	if (debug){System.err.println("GridRWebserviceUtil: starting to read R.out");}
 
    	try {	        
	        client= new GridFTPClient(executionHost, port);
	    	client.authenticate(credential);
	    	File rOutFile = new File(localTmpFolder, "rOutFile.txt");
	    	client.get(gridRTmpDir+"y.dat", rOutFile);
    		
	    	output = new DataHandler(new FileDataSource(rOutFile));
		 		    	
	    	synchronized(result){
	    		// output is assigned before this synchronized notify, so the woken caller sees it.
	    		result.notify();
	    	}
	    	
	    	if(InputDir !=null){	    		
	    		File fil = new File(InputDir);
		    	String nameInputDir = fil.getName();
		    	if(nameInputDir.charAt(nameInputDir.length()-1)=='/'){	//test if the stage in was a directory or a single file
		    		client.deleteDir( remoteHomeDir+gridRTmpDir+nameInputDir);
		    	}else{ client.deleteFile( remoteHomeDir+gridRTmpDir+nameInputDir);	}
	    	}
	    	// Errors here are only logged, because output has already been delivered.
	    	try{
	    		client.deleteFile(remoteHomeDir+gridRTmpDir+"y.dat");
	    		client.deleteFile(remoteHomeDir+gridRTmpDir+"rCode");
	    		client.deleteFile(remoteHomeDir+gridRTmpDir+"rCode.Rout");
	    		client.deleteFile(remoteHomeDir+gridRTmpDir+"rCodeLib");
	    		client.deleteDir(remoteHomeDir+gridRTmpDir);
	    		client.close();
	    		File rCodeLib = new File(localLibFileGl);
	    		rCodeLib.delete();
	    		File folder = new File(localTmpFolder);
	    		folder.delete();
	    	}catch (Exception e) {
	    		e.printStackTrace();
	    		System.err.println("Cannot delete some of the files");
	    	}
	    	
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure before output was set replaces the result, so a later error cannot
            // overwrite a delivered file.
            if (output == null) {
                output = new DataHandler(serviceErrorStr +": "+ e.getMessage(), "text/plain");
                synchronized(result){
                    result.notify();
                }
            }
        }
    }
 
    /**
     * GRAM calls this on each status change; only DONE and FAILED set output and remove the
     * listener, and every other status is only logged.
     */
    public void statusChanged(GramJob gramJob) {
        if (debug) { System.err.println("GridRWebserviceUtil: GRAM job " + gramJob.getIDAsString() + " status changed to: " + gramJob.getStatusAsString());  }
        	
        if (gramJob.getStatus() == GramJob.STATUS_DONE) {
        	
    		stageOutGT4PreWSJob();
            if (debug) {
                System.err.println("GridRWebserviceUtil: GRAM job DONE, trying to exit");
            }
            readRoutDel();
        	
            gramJob.removeListener(this);
        } else if (gramJob.getStatus() == GramJob.STATUS_FAILED) {

            if (debug) {
                System.err.println("GridRWebserviceUtil: GRAM job FAILED, trying to exit");
            }

            if (debug) {
                System.err.println("GridRWebserviceUtil: GRAM job ERROR: " + GramException.getMessage(gramJob.getError()));
            }
                
            // On FAILED, the GRAM error text becomes the returned output, and notify releases the
            // caller.
            output = new DataHandler("GRAM job ERROR: "+GramException.getMessage(gramJob.getError()), "text/plain");
            synchronized(result){
            	result.notify();
            }
            gramJob.removeListener(this);
            }
        }  
}

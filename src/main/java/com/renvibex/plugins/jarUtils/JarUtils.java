/*
 * Static file helpers: one copies a classpath resource into the parent folder of a given path, and
 * the other writes a string into a file. Both catch errors during writing, report them, and still
 * return the target path.
 */
package com.renvibex.plugins.jarUtils;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.renvibex.plugins.task.UFTTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class JarUtils {
	
	
	public static String ExportResource(String resourceName, String folderPath,BuildLogger buildLogger) throws Exception {
	    InputStream stream = null;
	    OutputStream resStreamOut = null;
	    String jarFolder = "";
	    
	    try {
	        stream = UFTTask.class.getResourceAsStream(resourceName);
	       
	        if(stream == null) {
	            throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
	        }

	        int readBytes;
	        byte[] buffer = new byte[4096];
	        
	        // This value survives only if the next statement throws, for example when folderPath
	        // has no parent; the returned path is then built on this code-source location instead.
	        jarFolder = UFTTask.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
	        
	        // The target is the parent folder of folderPath with backslashes turned into slashes,
	        // and resourceName is appended directly: /work/run/out.txt with /report.xsl gives
	        // /work/run/report.xsl.
	        jarFolder = new File(folderPath).getParentFile().getPath().replace('\\', '/');
			buildLogger.addBuildLogEntry("Reading folder..."+jarFolder);

	        resStreamOut = new FileOutputStream(jarFolder + resourceName);
	        while ((readBytes = stream.read(buffer)) > 0) {
	            resStreamOut.write(buffer, 0, readBytes);
	        }
	    } 
	    catch (Exception ex) {
			// Failures are only logged; if the resource is missing, jarFolder is still empty, so
			// the method returns resourceName alone.
			buildLogger.addBuildLogEntry("Could not copy resource. "+ex.getMessage() );
	    } 
	    finally {
		    if (stream != null) stream.close();
		    if (resStreamOut != null) resStreamOut.close();
	    }
	    
	    return jarFolder + resourceName;
	}
	
	
	public static String createFile(String path, String fullName) {
	    Writer output = null;
	    File text = null;
	    
	    try {
	    text = new File(path);
	    // An existing file is kept here but truncated by the FileWriter below, so it ends up
	    // holding only fullName.
	    text.createNewFile();
	        output = new BufferedWriter(new FileWriter(text));
	        output.write(fullName);
	        output.close();

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (output != null) output.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return text.getAbsolutePath();
	}

}

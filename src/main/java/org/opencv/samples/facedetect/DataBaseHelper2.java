package org.opencv.samples.facedetect;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies two bundled database files from the app assets into a directory chosen by the caller.
 */
public class DataBaseHelper2{

private static String DB_beautygo = "mapbarcar170.db";
private static String DB_beautyg5 = "mapbarcar570.db";

	private File cascadeDir; 
    private final Context dbContext;

    public DataBaseHelper2(Context contex_in){
    	dbContext = contex_in;
    }	
 
	/**
	 * Copies the bundled databases from the assets into the given directory
	 * unless they are already there.
	 * */
	public void createDataBase(File cascadeDir_in) throws IOException{
    	// Must be set first, since checkDataBase and copyDataBase resolve file paths against this
    	// directory.
    	this.cascadeDir = cascadeDir_in;
		boolean r1 = checkDataBase(DB_beautygo);
		boolean r2 = checkDataBase(DB_beautyg5);

    	try {
            // Each file is checked on its own, so a missing one is copied even when the other
            // exists. An existing complete file is never overwritten.
            if(!r1)
            	this.copyDataBase(DB_beautygo);
            
            if(!r2)
            	this.copyDataBase(DB_beautyg5);
            
        } catch (IOException e) {
     
            // A copy failure surfaces as an Error rather than the declared IOException.
            throw new Error("Error copying database");

    	}
    }

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * A copy that failed partway is shorter than the asset and does not count.
	 * @return true if it exists with the asset's length, false if it doesn't
	 */
	private boolean checkDataBase(String DB_NAME) throws IOException{
		File mCascadeFile = new File(cascadeDir, DB_NAME);
		InputStream asset = dbContext.getAssets().open(DB_NAME);
    	boolean bExist = mCascadeFile.exists() && mCascadeFile.length() == asset.available();
    	asset.close();
    	return bExist;
	}
    
	/**
	 * Copies the database from the assets folder into the target directory.
	 * */
	private void copyDataBase(String DB_NAME) throws IOException{
    	
    	//Open your local db as the input stream
    	InputStream myInput = dbContext.getAssets().open(DB_NAME);
    	OutputStream myOutput = null;
    	try {
    		// Path of the copy in the target directory
    		File mCascadeFile = new File(cascadeDir, DB_NAME);
    		// FileOutputStream creates the file or truncates an existing one.
    		myOutput = new FileOutputStream(mCascadeFile.getAbsolutePath());

    		//transfer bytes from the inputfile to the outputfile
    		byte[] buffer = new byte[myInput.available()];
    		int length;
    		// Reading repeats until read returns no bytes, so content beyond one buffer is still
    		// copied.
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    	} finally {
    		//Close the streams, also when the copy fails
    		if (myOutput != null)
    			myOutput.close();
    		myInput.close();
    	}
	}

}

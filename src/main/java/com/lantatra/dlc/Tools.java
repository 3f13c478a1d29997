/*
 * Finds where DLC files are stored and provides helpers to copy, move, hash and read them.
 * getExternalDLCBasePath makes the storage choice once per process through
 * evaluateInternalStorageUsage, and the dlc and .dlc getters build on that base. When the external
 * directory can't be created, createExternalDirs first creates candidate directories from
 * getStorageDirectories, then the base falls back to internal storage. The copy and move helpers
 * log IOExceptions and report success as a boolean instead of throwing.
 */
package com.lantatra.dlc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.mivofen.ane.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Tools 
{
	/**
	 * Both flags are static, so the choice is made once per process and later permission or mount
	 * changes are not seen.
	 */
	private static boolean useInternalStorage;
	private static boolean useInternalStorageChecked = false;
	
	private static void evaluateInternalStorageUsage(Context ctx) 
	{
		if(!Tools.useInternalStorageChecked)
		{
			boolean hasWritePermission = ctx.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// Below API 19, internal storage is used when write permission is missing. From 19 on,
			// internal storage is used only when external storage is not mounted.
			Tools.useInternalStorage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? !hasWritePermission :  !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
			Extension.debug("Tools - %s storage will be used",Tools.useInternalStorage ? "INTERNAL" : "EXTERNAL");
			
			Tools.useInternalStorageChecked = true;			
		}
	}

	/**
	 * Returns false below API 19, the mounted state on API 19 and 20, and removability from API 21
	 * on.
	 */
	@SuppressLint("NewApi")
	private static boolean meetEnvironmentConditions(File dir)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return false;
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return Environment.getStorageState(dir).equals(Environment.MEDIA_MOUNTED);
		}
		else {
			return Environment.isExternalStorageRemovable(dir);
		}
	}
	
	/**
	 * Below API 19, the list comes from the SECONDARY_STORAGE variable split on the path
	 * separator. From 19 on, each non-null app external files directory is kept if it passes the
	 * environment check or if its storage root appears in that variable.
	 */
	private static List<File> getStorageDirectories(Context context)
	{
	    List<File> storageDirs = new ArrayList<File>();
	    
	    try {
		    String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		    
		    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		    {
		    	if((rawSecondaryStoragesStr != null) && (!rawSecondaryStoragesStr.isEmpty()))
		    	{
		    		String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);

		    		for(int i=0; i < rawSecondaryStorages.length; i++) {
			    	    storageDirs.add(new File(rawSecondaryStorages[i]));
		    		}	    	
		    	}
		    }
		    else
		    {
			    for (File file : context.getExternalFilesDirs(null)) 
			    {
			    	if(file == null)
			    		continue;
			    	
			        // For example, "/storage/sdcard1/Android/data/pkg/files" becomes
			        // "/storage/sdcard1".
			        String storagePath = file.getPath().split("/Android")[0]; 
			        
			        if( (meetEnvironmentConditions(file)) || (rawSecondaryStoragesStr!=null && rawSecondaryStoragesStr.contains(storagePath)) )
			        	storageDirs.add(file);
			    }	    	    	
		    }
	    } catch(Exception ex) {
	    	// Any failure is logged, and the directories collected so far are still returned.
	    	Extension.warn(ex,ex.toString());
	    }

	    return storageDirs;
	}

	@SuppressLint("NewApi")
	private static void createExternalDirs(Context context)
	{
		List<File> possibleExternalDirs = getStorageDirectories(context);
	    
	    // Only directories that don't yet exist are created; success is judged later by checking
	    // whether the base exists.
	    for(File dir:possibleExternalDirs)
	    {
	    	if(!dir.exists())
	    		dir.mkdirs();
	    }
	}
	
	// Gets the root path where all DLC related temp and downloaded files are located: external storage when usable, internal storage otherwise
	public static final File getExternalDLCBasePath(Context ctx)
	{
		File dlcBase = null;

		Tools.evaluateInternalStorageUsage(ctx);

		if(!Tools.useInternalStorage)
	    {
			dlcBase = getExternalStorage(ctx);
			dlcBase.mkdirs();
			
			if(!dlcBase.exists()) 
			{
				createExternalDirs(ctx);
				dlcBase.mkdirs();
			}
			
			// Internal storage is the final fallback when the external base still doesn't exist.
			if(!dlcBase.exists()) {
				dlcBase = getInternalStorage(ctx);
				dlcBase.mkdirs();
			} 
	    }
		else {
			dlcBase = getInternalStorage(ctx);
			dlcBase.mkdirs();
		}
		
		return dlcBase;
	}

	/*
	 * Gets the directory under the DLC base path where downloaded DLC files are located
	 */	
	public static final File getExternalDLCPath(Context ctx)
	{
		// A single mkdir is enough because the base path was already created with mkdirs.
		File dlcPath = new File(Tools.getExternalDLCBasePath(ctx), "dlc");
		dlcPath.mkdir();
		
		return dlcPath;
	}

	/*
	 * Gets the directory under the DLC base path where temporary DLC files are located
	 */	
	public static final File getExternalDLCTempPath(Context ctx)
	{
		File dlcPath = new File(Tools.getExternalDLCBasePath(ctx), ".dlc");
		dlcPath.mkdir();
		
		return dlcPath;
	}
	
	/*
	 * Gets the relative path of a file from a provided root path
	 */	
	public static final String getRelativePath(File file, File rootPath)
	{
        // For root /a/b and file /a/b/c/d.txt the result is "c/d.txt". A file outside the root
        // gets its full path back, because URI.relativize returns the URI unchanged.
        return rootPath.toURI().relativize(file.toURI()).getPath();
	}
	
	/*
	 * Internally used to convert a byte array into a lowercase hex string
	 */	
    private static String convertToHex(byte[] data) 
    { 
        StringBuilder buf = new StringBuilder();
        for (byte b : data) 
        { 
            // Each byte yields two digits, high nibble first. For example, (byte)0xA5
            // sign-extends, yet the mask still gives 0xA and then 0x5, producing "a5".
            int halfbyte = (b >>> 4) & 0x0F;
            // The loop runs exactly twice per byte: once for the high nibble and once for the low
            // one.
            int halves = 0;
            do 
            { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(halves++ < 1);
        } 
        return buf.toString();
    } 
	
	/*
	 * Returns the MD5 checksum of a byte array as a hex string, or null if MD5 is unavailable
	 */
    public static String getChecksum(byte[] data)
    {
    	String ret = null;
    	
    	try
    	{
	    	// An MD5 digest is 16 bytes, so the result is 32 lowercase hex characters.
	    	MessageDigest digester = MessageDigest.getInstance("MD5");
	        digester.update(data);
	        byte[] hash = digester.digest();
	        
	        ret = Tools.convertToHex(hash);
    	} 
    	catch (NoSuchAlgorithmException e) {
			Extension.warn(e.getMessage());    		    		
	    }
    	
    	return ret;
    }
	
    /**
     * The whole file is held in memory, so large files can raise OutOfMemoryError, which is
     * declared for callers.
     */
    public static byte[] fileToByteArray(File file) throws IOException, OutOfMemoryError
    {
        int read = -1;
        byte[] buffer = new byte[1024*4];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
        }

        output.close();

        return output.toByteArray();
	}    
    
    /**
     * Never overwrites, so an existing destination makes this return false and leaves the source
     * in place.
     */
    public static boolean moveFile(File src, File dest) {
    	return moveFile(src,dest,false);
    }
    
	public static boolean moveFile(File src, File dest, boolean overwrite)
	{
		boolean ret = copyFile(src, dest, overwrite);
		
		// The return value reflects only the copy; the result of deleting the source is not
		// checked.
		if (ret) 
			src.delete();
		
		return ret;
	}
	
	public static boolean copyFile(File src, File dest, boolean overwrite)
	{
		boolean ret = false;
		
		try 
		{
			// A missing source returns false without throwing.
			if(src.exists()){
				InputStream in = new FileInputStream(src);
				ret = copyFile(in, dest, overwrite);
				in.close();
			} else {
				Extension.debug("Can't copy file. src file doesn't exists at %s",src.getAbsolutePath());
			}
		} 
		catch (IOException e) 
		{
			Extension.warn(e.getMessage());
		}		

		return ret;
	}
	
	/**
	 * The stream is read to its end but not closed here; the caller keeps ownership of it.
	 */
	public static boolean copyFile(InputStream in, File dest, boolean overwrite)
	{
		boolean ret = false;
		
		try 
		{
			// An existing destination is deleted first when overwrite is true. Otherwise it is
			// left untouched and false is returned.
			if(dest.exists()) {
				if(overwrite)
					dest.delete();
				else 
				{
					Extension.debug("file at %s already exists",dest.getAbsolutePath());
					return ret;
				}
			}
			
			byte[] buf = new byte[1024*4];
            int len;

            try (FileOutputStream out = new FileOutputStream(dest)) {
                while ((len = in.read(buf)) != -1)
                	out.write(buf, 0, len);
            }
           	// Reached only after the output stream closed without error.
           	ret = true;
		} 
		catch (IOException e) 
		{
			Extension.warn(e.getMessage());
			dest.delete(); // a partial copy is not kept
		}			
		
		return ret;
	}

	public static File getExternalStorage(Context context) 
	{
		// Builds <external storage root>/Android/data/<package name> without creating it.
		return new File(new File(new File(Environment.getExternalStorageDirectory(),"Android"),"data"),context.getPackageName());		
	}
	
	public static File getInternalStorage(Context context) 
	{
		// The app's private files directory from the Context.
		return context.getFilesDir();
	}	
}

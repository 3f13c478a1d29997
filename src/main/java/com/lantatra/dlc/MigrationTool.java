/*
 * Moves or copies DLC content between the app's internal files directory and its external
 * Android/data directory when the external-storage write permission no longer matches where files
 * were left. start() gets the direction from getMigrationType, which reads two SharedPreferences
 * entries: the last migration direction and the SDK level saved on the previous run. migrateFiles
 * then hands the two roots to copyFiles, which takes only manifest files and the dlc folder at the
 * top level and recurses fully below that. start() saves the current SDK level last, so the check
 * runs only while the saved level is below 19.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivofen.ane.Extension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Migrates DLC files between internal and external storage when the
 * current or a previous installation ran on an API level below 19 and
 * the external storage write permission no longer matches the storage
 * the files were placed in.
 */
public class MigrationTool {
	/**
	 * Used for preferences, the permission check and both storage roots.
	 */
	private Context context;

	/**
	 * These short strings are the stored preference keys and values, so renaming them makes values
	 * saved on earlier runs unreadable.
	 */
	private static final String PREVIOUS_MIGRATION = "pM";
	private static final String MIGRATION_SO_VERSION = "mSOV";
	private static final String NONE = "none";
	private static final String TO_EXTERNAL = "toExternal";
	private static final String TO_INTERNAL = "toInternal";
		
	public MigrationTool(Context context) {
		this.context = context;
	}

	/**
	 * Returns NONE, TO_EXTERNAL or TO_INTERNAL, and saves a chosen direction before any file is
	 * moved, so the same direction is not chosen twice in a row. Opposite directions can still
	 * follow each other as the permission changes.
	 */
	private String getMigrationType()
	{
		String migrationType = NONE;
		SharedPreferences sharedPreferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		// The level is stored as a string and defaults to the running SDK, so a first run on API
		// 19 or later skips migration. A device that saved "18" and then runs on 21 still enters
		// the check once, because the saved value is read before start() overwrites it.
		int lastSOVersionUsed = Integer.valueOf(sharedPreferences.getString(MIGRATION_SO_VERSION,String.valueOf(Build.VERSION.SDK_INT)));

		if(lastSOVersionUsed < Build.VERSION_CODES.KITKAT)
		{
			Extension.debug("MigrationTool - API level < 19 found on current or previous installation");

			String previousMigration = sharedPreferences.getString(PREVIOUS_MIGRATION, NONE);
			Extension.debug("MigrationTool - Last migration type -> %s",previousMigration);

			// This permission decides the direction: granted points to external storage, missing
			// points to internal storage.
			boolean hasWritePermission = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

			/*
				To external storage migration (from internal storage) 
				1. External write permission.
				2. Last migration was not to external storage.
				3. Internal storage exists.
			 */
			if((hasWritePermission) && (!previousMigration.equals(TO_EXTERNAL)) && (Tools.getInternalStorage(this.context).exists()))
			{
				migrationType = TO_EXTERNAL;
				persistPreviousMigration(TO_EXTERNAL);
			}
			/*
				To internal storage migration (from external storage) 
				1. No external write permission.
				2. Last migration was not to internal storage.
				3. External storage exists.
			 */
			else if((!hasWritePermission) && (!previousMigration.equals(TO_INTERNAL)) && (Tools.getExternalStorage(this.context).exists()))
			{
				migrationType = TO_INTERNAL;
				persistPreviousMigration(TO_INTERNAL);
			}
		}
		
		// NONE is returned when the saved level is 19 or higher, or when neither set of conditions
		// holds.
		return migrationType;
	}

	/**
	 * commit() writes synchronously, so the direction is saved before copying starts.
	 */
	private void persistPreviousMigration(String migrationType)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREVIOUS_MIGRATION,migrationType);
		editor.commit();
	}
	
	/**
	 * Saves the running SDK level. Once this is 19 or higher, later calls to getMigrationType
	 * return NONE without checking the permission.
	 */
	private void persistSOVersion() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(MIGRATION_SO_VERSION,String.valueOf(Build.VERSION.SDK_INT));
		editor.commit();
	}
		
    /**
     * Decides the direction, copies the files, then saves the SDK level. The level is saved even
     * when no migration was needed.
     */
    public void start() 
    {
    	String migrationType = getMigrationType();
    	
    	if(migrationType.equals(NONE)) {
    		Extension.debug("MigrationTool - No migration is required");    		
    	}
    	else {
    		boolean targetIsExternal = migrationType.equals(TO_EXTERNAL);

    		migrateFiles(targetIsExternal);
    	}
    	
    	persistSOVersion();
    }

    /**
     * Source and destination are the two storage roots in opposite order. The boolean doubles as
     * the move flag, so migrating to internal storage copies without deleting the external files.
     */
    private void migrateFiles(boolean targetIsExternal) 
    {
    	File src = targetIsExternal ? Tools.getInternalStorage(this.context) : Tools.getExternalStorage(this.context);
    	File dest = targetIsExternal ? Tools.getExternalStorage(this.context) : Tools.getInternalStorage(this.context); 
    	
    	Extension.debug("MigrationTool - migrating files to %s", targetIsExternal ? "external storage" : "internal storage");
    	
    	// Source files are only deleted when moving out of internal storage
    	copyFiles(src, dest, targetIsExternal, true);
    }
    
    /**
     * mkdir creates only the last path element, so each destination's parent must already exist.
     * The recursion below creates each nested level before its contents are copied.
     */
    private void copyFiles(File src, File dest, boolean move, boolean rootLevel) 
    {
		dest.mkdir();
    	
        String destAbsolutePath = dest.getAbsolutePath();
        
        // At the root, only manifest files and the dlc folder are taken. Below the root, every
        // entry is copied.
        File[] files = rootLevel ? src.listFiles(new DLCRootContentsFilter()) : src.listFiles();

        for (int i=0; i < files.length; i++)
        {
        	Extension.debug("MigrationTool - file to copy -> [%s]", files[i].getAbsolutePath());
            
            if(files[i].isFile())
            {
            	String destPath = destAbsolutePath + File.separator + files[i].getName(); 
            	
            	File currentDestFile = new File(destPath);
            	
            	// A file that already exists at the destination is neither overwritten nor deleted
            	// from the source, even when moving.
            	if(!currentDestFile.exists()) {
	            	try 
	            	{
						copyFileUsingFileStreams(files[i], currentDestFile);
	
						// The source is deleted only after the copy finished without an
						// IOException.
						if(move) 
						{
							files[i].delete();
							Extension.debug("MigrationTool - [%s] deleted from internal storage", files[i].getAbsolutePath());
						}
					} 
	            	catch (IOException e) 
					{
						// The partial copy is removed so that a later run does not treat it as
						// already present and skip it.
						currentDestFile.delete();
						Extension.warn(e.getMessage());
						e.printStackTrace();
					}
            	}	
            }
            else
            {
            	// Subdirectories recurse with rootLevel false, so their whole contents are copied
            	// and the move flag carries down.
            	copyFiles(files[i], new File(dest, File.separator + files[i].getName()), move, false);
            }
        }        
    }

    /**
     * Streams the file through a 1 KB buffer. Both streams are closed in finally, even when read
     * or write throws.
     */
    private void copyFileUsingFileStreams(File source, File dest) throws IOException 
    {
        InputStream input = null;
        OutputStream output = null;
        
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }
	
    // Accepts manifest files and the "dlc" folder at the storage root
    public class DLCRootContentsFilter implements FileFilter {
    	private final String DLC_MANIFEST_SUFFIX = "manifest.json";
    	private final String DLC_FOLDER_NAME = "dlc";

		@Override
		public boolean accept(File file) 
		{
			// The manifest test is a case-insensitive substring match, so "PackManifest.JSON" and
			// "manifest.json.bak" both pass. The folder must be named exactly "dlc", in that case,
			// and must be a directory.
			return (file.getName().toLowerCase().contains(DLC_MANIFEST_SUFFIX)) || (file.isDirectory() && file.getName().equals(DLC_FOLDER_NAME)); 
		}    	
    }
}

package com.brarilia.mavapi.utils;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * this class provides a convenient way to extract files from Android assets environment to a target directory
 */
public class AssetExtractionManager {

    private final static String TAG = AssetExtractionManager.class.getSimpleName();

    /**
     * extract the assets files to the given folder.<br>
     * if the stored version matches the current one, only the key files are extracted.
     * 
     * @param target
     *            of the output directory
     * @return the extracted files
     * @throws IOException
     */
    public static List<File> extract(AssetManager assetManager, String assetsRoot, String target, SharedPreferences settings) throws IOException {
    	
    	// When the stored version equals ACTUAL_VERSION, only .key files are extracted again. On
    	// first run, or after ACTUAL_VERSION changes, every file is extracted.
    	final String VERSION_KEY       = "key_preferences_version";
        final String ACTUAL_VERSION    = "2.3.1";
        String       savedVersion      = settings.getString(VERSION_KEY, "");
    	    	
        	// assetsRoot must be a direct entry of the assets top level.
        	List<String> fileList = Arrays.asList(assetManager.list(""));
        	
        	if (fileList.contains(assetsRoot)) {
	            List<File>   extractedFiles = new LinkedList<File>(AssetExtractionManager.extract(assetManager, assetsRoot, target, ACTUAL_VERSION.equals(savedVersion)));

	            Log.d(TAG, "finish extracting native component to " + target);
	
	            // Stored only after extraction returned without throwing, so a failed run does a
	            // full extraction next time.
	            settings.edit().putString(VERSION_KEY, ACTUAL_VERSION).apply();
	
	            return extractedFiles;
        	} else {
	        	throw new IOException("No '"+assetsRoot+"' data found in assets folder");
	        }

    }

    /**
     * extract the assets directory to the given folder.<br>
     * below the root only directories ending with the device abi are descended
     * 
     * @param target
     *            of the output directory
     * @param skipExisting
     *            extracts only the key files - otherwise all files are extracted
     * @return the list of extracted files
     * @throws IOException
     */
    private static List<File> extract(AssetManager assets, final String assetsRoot, String target, boolean skipExisting) throws IOException {
        FileUtils.prepareDir(target);

        LinkedList<File> extracted = new LinkedList<File>();

        // Depth-first walk, so entries come out in reverse order of each listing.
        Stack<String> deque = new Stack<String>() {
            {
                push(assetsRoot);
            }
        };

        while (!deque.empty()) {
            String item = deque.pop();
            String[] list = assets.list(item);

            if (list == null) {
                Log.e(TAG, "Error while trying to extract asset '" + item + "'. Target might not exist");
                continue;
            }

            // An entry with no children is treated as a file.
            if (list.length == 0) {
                if (skipExisting && !item.endsWith(".key")) {
                    continue;
                }
                // The output is flattened to the base name. Equal names in different
                // subdirectories overwrite each other, and the last one extracted wins.
                File outfile = new File(target, new File(item).getName());
                Log.d(TAG, "extract " + item + " to " + outfile.getAbsolutePath());
                FileUtils.assetsToDir(assets, item, outfile);
                extracted.add(outfile);

            } else if (item.equals(assetsRoot) || item.endsWith(Build.CPU_ABI)) {
                for (String subItem : list) {
                    deque.push(item + File.separator + subItem);
                }
            }
        }

        return extracted;
    }

}

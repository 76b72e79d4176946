/*
 * Deletes directory trees recursively through java.io.File: one method removes a folder with
 * everything inside it and reports success, the other clears a folder's contents but keeps entries
 * whose names contain any given pattern.
 */
package de.ellazo.saveoffline;

import java.io.File;

public class FolderDeleter {

	/**
	 * Works depth first and stops at the first failure, returning false and leaving the rest in
	 * place. It also returns false for null or when listFiles returns null.
	 */
	public static boolean deleteFolder(File folder) {
		boolean result = false;
		if (folder != null) { 
			File[] contentFiles = folder.listFiles();
			if (contentFiles != null) { 
				for (File contentFile : contentFiles) { 
					if(contentFile.isDirectory()) {
						if(deleteFolder(contentFile) == false) {
							return result;
						} 
					} else {
						if(contentFile.delete() == false)
							return result;
					}
				}
				return folder.delete();
			} 
		}
		return result;
	} 
	
	
	/**
	 * A matching entry is skipped along with its whole subtree. Non-matching directories are
	 * emptied recursively but not removed, and failures are ignored. With no patterns, every file
	 * is deleted but every directory is kept.
	 */
	public static void deleteFolderContentExceptPattern(File folder, String... patterns) {
		if (folder != null) { 
			File[] contentFiles = folder.listFiles();
			if (contentFiles != null) { 
				for (File contentFile : contentFiles) { 
					boolean match = false;
					for (int i = 0; i < patterns.length; i++) {
						if(contentFile.getName().contains(patterns[i])) {
							match = true;
							break;
						}						
					}
					if(!match) {
						if(contentFile.isDirectory()) {
							deleteFolderContentExceptPattern(contentFile, patterns);
						} else {
							contentFile.delete();
						}
					}
				}
			}
		}
	}
	
	
}

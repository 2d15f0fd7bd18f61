/*
 * Supplies Swing icons for the plugin's GUI, each loaded from a PNG under images/ on the class
 * path the first time its getter is called. Every icon is cached in a static field, so all IconMgr
 * instances, including the shared iconMgr, reuse one loaded image per icon. Each getter follows
 * the same pattern: look up the resource through this class's class loader, wrap the URL in an
 * ImageIcon and keep it. If a resource is missing, the getter returns null, and because the field
 * stays null it tries the lookup again on the next call.
 */
package com.fensaza.plugins.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconMgr {

	/**
	 * Shared instance: the getters are instance methods, so callers need an object, but the cache
	 * they fill is static and common to all instances.
	 */
	public static IconMgr iconMgr = new IconMgr();
	
	/**
	 * Each field stays null until its getter finds the resource, so null here means either not yet
	 * requested or not found on the class path.
	 */
	private static Icon zoomInIcon = null;
	private static Icon zoomOutIcon = null;
	private static Icon filtersIcon = null;
	private static Icon snapshotIcon = null;
	private static Icon plotIcon = null;
	private static Icon prevPageIcon = null;
	private static Icon nextPageIcon = null;
	private static Icon plusIcon = null;
	private static Icon minusIcon = null;
	private static Icon upArrowIcon = null;
	private static Icon downArrowIcon = null;
	private static Icon importFiltersIcon = null;
	private static Icon exportFiltersIcon = null;
	private static Icon deleteFiltersSetIcon = null;
	private static Icon bdrcIcon = null;
	private static Icon folderIcon = null;
	private static Icon fileIcon = null;
	private static Icon helpIcon = null;
	private static Icon mlTrainingIcon = null;
	private static Icon mlPredictingIcon = null;
	
	private static Icon bdrcDownloadIcon = null;
	
	private static Icon indexSortIcon = null;
	
	private static Icon undoIcon = null;
	private static Icon redoIcon = null;
	
	private static Icon imageFileFoundIcon = null;
	private static Icon imageFileNotFoundIcon = null;
	
	private static Icon lockedIcon = null;
	private static Icon unlockedIcon = null;
	
	private static Icon closeAllIcon = null;
	private static Icon clearIcon = null;
	private static Icon homeIcon = null;
	private static Icon knnIcon = null;
	private static Icon gateIcon = null;
	
	private static Icon newIcon = null;
	private static Icon duplicateIcon = null;
	private static Icon renameIcon = null;
	private static Icon expandIcon = null;
	private static Icon collapseIcon = null;
	
	private static Icon triangleRightIcon = null;
	private static Icon triangleDownIcon = null;
	
	public Icon getZoomInIcon()
	{
		if (zoomInIcon == null)
		{
			// The class loader resolves the name from the class path root, which is why the path
			// has no leading slash.
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/zoomIn.png");
        	// getResource gives null when the file is absent; skipping the assignment leaves the
        	// field null, so the next call retries the lookup.
        	if (url != null)
        	{
        		zoomInIcon = new ImageIcon(url);
        	}
		}
 		// May be null when images/zoomIn.png is not on the class path.
 		return zoomInIcon;
	}
	
	/**
	 * Same lazy load as getZoomInIcon, from images/zoomOut.png, and null if that file is absent.
	 */
	public Icon getZoomOutIcon()
	{
		if (zoomOutIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/zoomOut.png");
        	if (url != null)
        	{
        		zoomOutIcon = new ImageIcon(url);
        	}
		}
 		return zoomOutIcon;
	}
	
	/**
	 * Loads images/snapshot.png on first use and keeps it for every later call from any instance.
	 */
	public Icon getSnapshotIcon()
	{
		if (snapshotIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/snapshot.png");
        	if (url != null)
        	{
        		snapshotIcon = new ImageIcon(url);
        	}
		}
 		return snapshotIcon;
	}
	
	/**
	 * Cached icon for images/filters.png; a missing file leaves the cache empty and returns null.
	 */
	public Icon getFiltersIcon()
	{
		if (filtersIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/filters.png");
        	if (url != null)
        	{
        		filtersIcon = new ImageIcon(url);
        	}
		}
 		return filtersIcon;
	}
	
	/**
	 * Loads images/plot.png once; later calls return the same Icon object.
	 */
	public Icon getPlotIcon()
	{
		if (plotIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/plot.png");
        	if (url != null)
        	{
        		plotIcon = new ImageIcon(url);
        	}
		}
 		return plotIcon;
	}
	
	/**
	 * Backed by images/prevPage.png, looked up only while the cached field is still null.
	 */
	public Icon getPrevPageIcon()
	{
		if (prevPageIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/prevPage.png");
			if (url != null)
			{
				prevPageIcon = new ImageIcon(url);
			}
		}
		return prevPageIcon;
	}
	
	/**
	 * Backed by images/nextPage.png and cached in its own field, separate from the previous-page
	 * icon.
	 */
	public Icon getNextPageIcon()
	{
		if (nextPageIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/nextPage.png");
			if (url != null)
			{
				nextPageIcon = new ImageIcon(url);
			}
		}
		return nextPageIcon;
	}
	
	/**
	 * Loads images/plus.png once; returns null if the resource cannot be found.
	 */
	public Icon getPlusIcon()
	{
		if (plusIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/plus.png");
			if (url != null)
			{
				plusIcon = new ImageIcon(url);
			}
		}
		return plusIcon;
	}
	
	/**
	 * Loads images/minus.png once; returns null if the resource cannot be found.
	 */
	public Icon getMinusIcon()
	{
		if (minusIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/minus.png");
			if (url != null)
			{
				minusIcon = new ImageIcon(url);
			}
		}
		return minusIcon;
	}
	
	/**
	 * Backed by the resource images/upArrow2.png; a null return means that file is not on the
	 * class path.
	 */
	public Icon getUpArrowIcon()
	{
		if (upArrowIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/upArrow2.png");
			if (url != null)
			{
				upArrowIcon = new ImageIcon(url);
			}
		}
		return upArrowIcon;
	}
	
	/**
	 * Backed by the resource images/downArrow2.png, with the same retry-on-null behavior as the
	 * other getters.
	 */
	public Icon getDownArrowIcon()
	{
		if (downArrowIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/downArrow2.png");
			if (url != null)
			{
				downArrowIcon = new ImageIcon(url);
			}
		}
		return downArrowIcon;
	}
	
	/**
	 * Loads images/import.png on first call and caches it in importFiltersIcon.
	 */
	public Icon getImportFiltersIcon()
	{
		if (importFiltersIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/import.png");
        	if (url != null)
        	{
        		importFiltersIcon = new ImageIcon(url);
        	}
		}
 		return importFiltersIcon;
	}
	
	/**
	 * Loads images/export.png on first call and caches it in exportFiltersIcon.
	 */
	public Icon getExportFiltersIcon()
	{
		if (exportFiltersIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/export.png");
        	if (url != null)
        	{
        		exportFiltersIcon = new ImageIcon(url);
        	}
		}
 		return exportFiltersIcon;
	}
	
	/**
	 * Cached icon for images/deleteFiltersSet.png, or null if that file is missing.
	 */
	public Icon getDeleteFiltersSetIcon()
	{
		if (deleteFiltersSetIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/deleteFiltersSet.png");
        	if (url != null)
        	{
        		deleteFiltersSetIcon = new ImageIcon(url);
        	}
		}
 		return deleteFiltersSetIcon;
	}
	
	/**
	 * Backed by images/bdrc2.png; the first successful lookup is kept for all later calls.
	 */
	public Icon getBDRCIcon()
	{
		if (bdrcIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/bdrc2.png");
			if (url != null)
			{
				bdrcIcon = new ImageIcon(url);
			}
		}
		return bdrcIcon;
	}
	
	/**
	 * Backed by images/imagesFolder.png rather than a file named after the method.
	 */
	public Icon getFolderIcon()
	{
		if (folderIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/imagesFolder.png");
			if (url != null)
			{
				folderIcon = new ImageIcon(url);
			}
		}
		return folderIcon;
	}
	
	/**
	 * Backed by images/csvFile.png, loaded once and shared by all instances.
	 */
	public Icon getFileIcon()
	{
		if (fileIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/csvFile.png");
			if (url != null)
			{
				fileIcon = new ImageIcon(url);
			}
		}
		return fileIcon;
	}
	
	/**
	 * The dots in images/bdrc.download.png are part of the file name: getResource takes a
	 * slash-separated path, so they are not package separators.
	 */
	public Icon getBDRCDownloadIcon()
	{
		if (bdrcDownloadIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/bdrc.download.png");
			if (url != null)
			{
				bdrcDownloadIcon = new ImageIcon(url);
			}
		}
		return bdrcDownloadIcon;
	}
	
	/**
	 * Loads images/indexSort.png once; null if the resource is absent.
	 */
	public Icon getIndexSortIcon()
	{
		if (indexSortIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/indexSort.png");
			if (url != null)
			{
				indexSortIcon = new ImageIcon(url);
			}
		}
		return indexSortIcon;
	}
	
	/**
	 * Loads images/help.png once; null if the resource is absent.
	 */
	public Icon getHelpIcon()
	{
		if (helpIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/help.png");
			if (url != null)
			{
				helpIcon = new ImageIcon(url);
			}
		}
		return helpIcon;
	}
	
	/**
	 * Loads images/mlTraining.png on first call and reuses it afterwards.
	 */
	public Icon getMLTrainingIcon()
	{
		if (mlTrainingIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/mlTraining.png");
        	if (url != null)
        	{
        		mlTrainingIcon = new ImageIcon(url);
        	}
		}
 		return mlTrainingIcon;
	}
	
	/**
	 * Loads images/mlPredicting.png on first call and reuses it afterwards.
	 */
	public Icon getMLPredictingIcon()
	{
		if (mlPredictingIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/mlPredicting.png");
        	if (url != null)
        	{
        		mlPredictingIcon = new ImageIcon(url);
        	}
		}
 		return mlPredictingIcon;
	}
	
	/**
	 * Cached icon for images/undo.png, looked up again on each call until found.
	 */
	public Icon getUndoIcon()
	{
		if (undoIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
	        	URL url = loader.getResource("images/undo.png");
        	if (url != null)
        	{
        		undoIcon = new ImageIcon(url);
        	}
		}
		return undoIcon;
	}
	
	/**
	 * Counterpart of getUndoIcon, loading images/redo.png into its own field.
	 */
	public Icon getRedoIcon()
	{
		if (redoIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/redo.png");
			if (url != null)
			{
				redoIcon = new ImageIcon(url);
			}
		}
		return redoIcon;
	}
	
	/**
	 * Backed by images/found.png and cached after the first successful lookup.
	 */
	public Icon getImageFileFoundIcon()
	{
		if (imageFileFoundIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/found.png");
			if (url != null)
			{
				imageFileFoundIcon = new ImageIcon(url);
			}
		}
		return imageFileFoundIcon;
	}
	
	/**
	 * Counterpart of getImageFileFoundIcon, loading images/notFound.png into a separate field.
	 */
	public Icon getImageFileNotFoundIcon()
	{
		if (imageFileNotFoundIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/notFound.png");
			if (url != null)
			{
				imageFileNotFoundIcon = new ImageIcon(url);
			}
		}
		return imageFileNotFoundIcon;
	}
	
	/**
	 * Loads images/locked.png once and shares it across instances.
	 */
	public Icon getLockedIcon()
	{
		if (lockedIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/locked.png");
			if (url != null)
			{
				lockedIcon = new ImageIcon(url);
			}
		}
		return lockedIcon;
	}
	
	/**
	 * Counterpart of getLockedIcon, loading images/unlocked.png into its own cached field.
	 */
	public Icon getUnlockedIcon()
	{
		if (unlockedIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/unlocked.png");
			if (url != null)
			{
				unlockedIcon = new ImageIcon(url);
			}
		}
		return unlockedIcon;
	}
	
	/**
	 * Cached icon for images/closeAll.png, or null if that file is missing.
	 */
	public Icon getCloseAllIcon()
	{
		if (closeAllIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/closeAll.png");
			if (url != null)
			{
				closeAllIcon = new ImageIcon(url);
			}
		}
		return closeAllIcon;
	}
	
	/**
	 * Cached icon for images/clear.png, or null if that file is missing.
	 */
	public Icon getClearIcon()
	{
		if (clearIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/clear.png");
			if (url != null)
			{
				clearIcon = new ImageIcon(url);
			}
		}
		return clearIcon;
	}
	
	/**
	 * Loads images/home.png on first use; later calls skip the lookup.
	 */
	public Icon getHomeIcon()
	{
		if (homeIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/home.png");
			if (url != null)
			{
				homeIcon = new ImageIcon(url);
			}
		}
		return homeIcon;
	}
	
	/**
	 * Loads images/knn.png on first use; later calls skip the lookup.
	 */
	public Icon getKNNIcon()
	{
		if (knnIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/knn.png");
			if (url != null)
			{
				knnIcon = new ImageIcon(url);
			}
		}
		return knnIcon;
	}
	
	/**
	 * Loads images/gate.png on first use; later calls skip the lookup.
	 */
	public Icon getGateIcon()
	{
		if (gateIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/gate.png");
			if (url != null)
			{
				gateIcon = new ImageIcon(url);
			}
		}
		return gateIcon;
	}
	
	/**
	 * Backed by images/new.png, with the same lazy, retry-on-null pattern.
	 */
	public Icon getNewIcon()
	{
		if (newIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/new.png");
			if (url != null)
			{
				newIcon = new ImageIcon(url);
			}
		}
		return newIcon;
	}
	
	/**
	 * Backed by images/duplicate.png, with the same lazy, retry-on-null pattern.
	 */
	public Icon getDuplicateIcon()
	{
		if (duplicateIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/duplicate.png");
			if (url != null)
			{
				duplicateIcon = new ImageIcon(url);
			}
		}
		return duplicateIcon;
	}
	
	/**
	 * Backed by images/rename.png, with the same lazy, retry-on-null pattern.
	 */
	public Icon getRenameIcon()
	{
		if (renameIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/rename.png");
			if (url != null)
			{
				renameIcon = new ImageIcon(url);
			}
		}
		return renameIcon;
	}
	
	/**
	 * Loads images/expand.png once; pairs with getCollapseIcon but each keeps its own field.
	 */
	public Icon getExpandIcon()
	{
		if (expandIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/expand.png");
			if (url != null)
			{
				expandIcon = new ImageIcon(url);
			}
		}
		return expandIcon;
	}
	
	/**
	 * Loads images/collapse.png once; null if the resource is not packaged.
	 */
	public Icon getCollapseIcon()
	{
		if (collapseIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/collapse.png");
			if (url != null)
			{
				collapseIcon = new ImageIcon(url);
			}
		}
		return collapseIcon;
	}
	
	/**
	 * Loads images/triangleRight.png once and caches it.
	 */
	public Icon getTriangleRightIcon()
	{
		if (triangleRightIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/triangleRight.png");
			if (url != null)
			{
				triangleRightIcon = new ImageIcon(url);
			}
		}
		return triangleRightIcon;
	}
	
	/**
	 * Counterpart of getTriangleRightIcon, loading images/triangleDown.png into its own cached
	 * field.
	 */
	public Icon getTriangleDownIcon()
	{
		if (triangleDownIcon == null)
		{
			ClassLoader loader = this.getClass().getClassLoader();
			URL url = loader.getResource("images/triangleDown.png");
			if (url != null)
			{
				triangleDownIcon = new ImageIcon(url);
			}
		}
		return triangleDownIcon;
	}
	
}

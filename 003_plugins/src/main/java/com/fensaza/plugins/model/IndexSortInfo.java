/*
 * Parses an index-sort CSV file into maps that link wells, event numbers and sort populations,
 * then answers lookups for well navigation, titles and image file names. The constructor calls
 * readIndexSortFile. That method collects names from the header lines until it reaches a line
 * starting with "Well", records which columns hold EventIndex and Sort Population, and passes
 * every later line to extractWellInfo. Afterwards each well's events are sorted and deduplicated,
 * eventsToWellMap is filled from them, and the row and column id lists that getNextWellID steps
 * through are built. createWellPopulations hands this object to an importer on a new thread.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.util.IndexSortWellEventsImporter;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class IndexSortInfo {
	public File indexSortFile;
	
	public String experimentName = "";
	public String cytometerName = "";
	public String sortRecordName = "";
	/**
	 * Column positions taken from the "Well" header line; -1 means the column was absent, so
	 * extractWellInfo never matches it.
	 */
	public int eventIndex = -1;
	public int sortPopIndex = -1;
	
	/**
	 * Values are the file's EventIndex plus one (file value 0 is stored as 1), while
	 * eventsToWellMap keys keep the file's value.
	 */
	public Map<String, List<Integer>> wellEventsMap = new TreeMap<String, List<Integer>>();
	public Map<Integer, String> eventsToWellMap = new HashMap<Integer, String>();
	public Map<String, String> wellToPopulationsMap = new TreeMap<String, String>();
	public Map<String, List<String>> populationsToWellMap = new HashMap<String, List<String>>();
	public Map<String, Color> populationsToColorMap = new HashMap<String, Color>();

	public List<String> rowIds= new ArrayList<String>();
	public List<String> columnIds= new ArrayList<String>();
	public String bdrcIndexSortFileId;
	
	public static final String ExperimentName = "Experiment Name";
	public static final String SortRecordName = "Sort Record Name";
	public static final String CytometerName = "Cytometer Name";
	public static final String EventIndex = "EventIndex";
	public static final String SortPopulation = "Sort Population";
	public static final String Well = "Well";
	
	/**
	 * Assigned to populations in order of first appearance, wrapping after the seventh.
	 */
	public static String[] populationColors = new String[] {
			"#d49adb",
			"#9ad9db",
			"#f5cb4c",
			"#f27483",
			"#8995f0",
			"#70d96a",
			"#74b1f2",
	};
	
	public IndexSortInfo(File file) {
		// For a missing file indexSortFile stays null and every map stays empty, so isValid
		// returns false.
		if (!file.exists()) return;
		
		indexSortFile = file;
		
		readIndexSortFile(file);
	}
	
	public void extractExperimentName(String line) {
		experimentName = line;
	}
	
	public void extractSortRecordName(String line) {
		sortRecordName = line;
	}
	
	public void extractCytometerName(String line) {
		cytometerName = line;
	}
	
	private void extractWellInfo(String line) {
		String wellId = "";
		List<Integer> wellEventsList = null;
		
		// Limit -1 keeps trailing empty tokens so positions still line up with the header columns.
		String[] tokens = line.split(",", -1);
		if (!tokens[0].isEmpty()) {
			wellId = tokens[0];
			wellEventsList = wellEventsMap.get(wellId);
			if (wellEventsList == null) {
				wellEventsList = new ArrayList<Integer>();
				wellEventsMap.put(wellId, wellEventsList);
			}
			
			int ct = 1;
			while (ct < tokens.length) {
				String token = tokens[ct];
				// A second column of "0" ends the row before any event or population is read; the
				// well keeps its empty event list.
				if ((ct == 1) && "0".equals(token)) {
					break;
				}
				
				// Scanning stops at the event column, so the population is recorded only when
				// sortPopIndex is lower than eventIndex.
				if (ct == eventIndex) {
					try {
						int ev = Integer.parseInt(token);
						// Unparseable event tokens are dropped without affecting the rest of the
						// well's data.
						wellEventsList.add(ev+1);
					} catch (NumberFormatException e) {
					}
					break;
				} else if (ct == sortPopIndex) {
					wellToPopulationsMap.put(wellId, token);
					List<String> wells = populationsToWellMap.get(token);
					if (wells == null) {
						wells = new ArrayList<String>();
						populationsToWellMap.put(token, wells);
						
						// Colour slot is the count of populations already coloured modulo 7, e.g.
						// the eighth population gets 7 % 7 = 0, the first colour again.
						int index = populationsToColorMap.size() % populationColors.length;
						String colorStr = populationColors[index];
						Color color = ColorUtil.colorFromString(colorStr);
						populationsToColorMap.put(token, color);
					}
					if (!wells.contains(wellId)) {
						wells.add(wellId);
					}
				}
				ct++;
			}
		}
	}
	
	
	/**
	 * Letters go to the row part and digits to the column part, other characters are ignored:
	 * "B12" gives {"B","12"}, "A1B" gives {"AB","1"}.
	 */
	public String[] extractRowColumnIds(String wellId) {
		String[] result = new String[2];
		
		String rowId = "";
		String columnId = "";
		
		for (int i=0; i<wellId.length(); i++) {
			char c = wellId.charAt(i);
			if (Character.isAlphabetic(c)) {
				rowId+=c;
			} else if (Character.isDigit(c)) {
				columnId+=c;
			}
		}
		
		result[0] = rowId;
		result[1] = columnId;
		
		return result;
	}
	
	/**
	 * Keys come in TreeMap string order, so ids are listed by first appearance in that order:
	 * wells A1, A10, A2 give columns "1", "10", "2".
	 */
	private void extractRowColumnIds() {
		Set<String> wellIds = wellEventsMap.keySet();
		for (String wellId : wellIds) {
			String[] ids = extractRowColumnIds(wellId);
			String rowId = ids[0];
			String columnId = ids[1];
			
			if (!rowIds.contains(rowId)) {
				rowIds.add(rowId);
			}
			
			if (!columnIds.contains(columnId)) {
				columnIds.add(columnId);
			}
		}
	}
	
	/**
	 * True once any well row was read, even if none of its wells holds events.
	 */
	public boolean isValid() {
		if (wellEventsMap.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Drops the key, trims, then returns the text after the first comma: "Sort Record Name,Rec1"
	 * yields "Rec1"; without a comma the trimmed rest is returned.
	 */
	private String trim(String line, String first) {
		line = line.substring(first.length()).trim();
		int index = line.indexOf(",");
		if (index >= 0) return line.substring(index+1);
		return line;
	}
	
	/**
	 * Tokens are matched by prefix after trimming; if several match, the last one wins.
	 */
	private void getColumnIndices(String line) {
		int index = 0;

		for (String token : line.split(",", -1)) {
			token = token.trim();
			if (token.startsWith(EventIndex)) {
				eventIndex = index;
			} else if (token.startsWith(SortPopulation)) {
				sortPopIndex = index;
			}
			index++;
		}
	}
	
	public void readIndexSortFile(File file) {
		try {
			FileReader fReader = new FileReader(file);
			BufferedReader reader = new BufferedReader(fReader);
			
			String line = reader.readLine();
			boolean readingWells = false;
			// After the "Well" header every line is treated as a well row; a blank line gives an
			// empty first token and is skipped.
			while (line != null) {
				if (readingWells) {
					extractWellInfo(line);
				} else {
					if (line.contains(ExperimentName)) {
						extractExperimentName(trim(line, ExperimentName));
					} else if (line.startsWith(SortRecordName)) {
						extractSortRecordName(trim(line, SortRecordName));
					} else if (line.startsWith(CytometerName)) {
						extractCytometerName(trim(line, CytometerName));
					} else if (line.startsWith(Well)) {
						readingWells = true;
						getColumnIndices(line);
					}
				}
					
				line = reader.readLine();
			}
			
			reader.close();
			
			// sort events in wells
			Set<String> wellIds = wellEventsMap.keySet();
			for (String wellId : wellIds) {
				List<Integer> events = wellEventsMap.get(wellId);
				// TreeSet drops duplicate events and orders them ascending.
				TreeSet<Integer> sorted = new TreeSet<Integer>(events);
				// Replacing the value for an existing key is not a structural change, so the
				// keySet iteration continues.
				wellEventsMap.put(wellId,  new ArrayList<Integer>(sorted));
				
				for (Integer evt : sorted) {
					// Subtracting one restores the file's event value; an event listed in several
					// wells maps to the last well in key order.
					eventsToWellMap.put(evt-1, wellId);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even after an IOException, over whatever rows were read.
		extractRowColumnIds();
	}
	
	/**
	 * Returns the first well in sorted id order with at least one event, or "" when none has any.
	 */
	public String getFirstWellIdWithEvents() {
		for (Map.Entry<String, List<Integer>> entry : wellEventsMap.entrySet()){
			if (entry.getValue().size() > 0) {
				return entry.getKey();
			}
		}
		return "";
	}
	
	/**
	 * populationsToWellMap is a HashMap, so which qualifying population comes first is not fixed.
	 */
	public String getFirstPopulationWithEvents() {
		Set<String> pops = populationsToWellMap.keySet();
		for (String popName : pops) {
			if (getNumEventsForPlatePopulation(popName) > 0) {
				return popName;
			}
		}
		return "";
	}
	
	/**
	 * Sums the event counts of the population's wells; an unknown population gives 0.
	 */
	public int getNumEventsForPlatePopulation(String popName) {
		int ct = 0;
		List<String> wellIds = populationsToWellMap.get(popName);
		if (wellIds != null) {
			for (String wellId : wellIds) {
			List<Integer> events = wellEventsMap.get(wellId);
			ct += (events == null) ? 0 : events.size();
			}
		}
		
		return ct;
	}
	
	/**
	 * A selected plate population takes precedence over a selected well; with neither selected the
	 * result is "".
	 */
	public String getTitleString(BD_CellView_Lens plugin) {
		int ct;
		List<Integer> events;
		String evStr = "";
		if (!plugin.selectedIndexSortPlatePopulation.isEmpty()) {
			ct = getNumEventsForPlatePopulation(plugin.selectedIndexSortPlatePopulation);
			evStr = "Plate Population '"+plugin.selectedIndexSortPlatePopulation+"' has "+ct+" events";			
		} else if (!plugin.selectedWellId.isEmpty()) {
			events = wellEventsMap.get(plugin.selectedWellId);
			if (!events.isEmpty()) {
				evStr = "Well '"+plugin.selectedWellId+"' has "+events.size()+" events";
			}
		}

		return evStr;
	}
	
	/**
	 * Adds the same list objects held in wellEventsMap, one per non-empty well of the population.
	 */
	public List<List<Integer>> getEventsForPopulation(String popName) {
		List<List<Integer>> result = new ArrayList<List<Integer>>();
		List<String> wellIds = populationsToWellMap.get(popName);
		if (wellIds == null || wellIds.isEmpty()) return result;
		
		for (String wellId : wellIds) {
			List<Integer> events = wellEventsMap.get(wellId);
			if (events != null && !events.isEmpty()) {
				result.add(events);
			}
		}
		return result;
	}
		
	/**
	 * Returns at once; the thread writes a CSV in the plugin folder named after the sample without
	 * ".fcs", e.g. "S1.fcs" becomes "S1.IndexSortWells.csv", then imports that same file.
	 */
	public void createWellPopulations(BD_CellView_Lens cellViewPlugin, Workspace workspace) {
		IndexSortInfo myself = this;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				IndexSortWellEventsImporter wellEventIterator = new IndexSortWellEventsImporter(myself, cellViewPlugin, workspace);
				File folder = ML_Mgr.getInstance(workspace).pluginFolder;
				Sample sample = cellViewPlugin.getSample(workspace);
				String fileName = sample.getName();
				if (fileName.endsWith(".fcs")) {
					fileName = fileName.substring(0,  fileName.length() - ".fcs".length());
				}
				fileName += ".IndexSortWells.csv";
				File outFile = new File(folder, fileName);
				
				wellEventIterator.writeWellEventsFile(outFile);
				wellEventIterator.importWellEventsFile(outFile);
			}
		};
		
		final Thread demoThread = new Thread(task, 
				"Create Well Populations for "+sortRecordName);
		demoThread.start();
	}
	
	/**
	 * evtNum uses the file's event value; with prefix "img", well "A1", population "P1",
	 * eventLength 5, empty suffix and extension "tif", event 42 gives "img_A1_P1_00042.tif".
	 * Returns null when the event has no well or the well has no population.
	 */
	public String getFileNameForEvent(int evtNum, EventToFileMapping etf) {
		String wellId = eventsToWellMap.get(evtNum);
		if (wellId == null)
			return null;
		
		
		String pop = wellToPopulationsMap.get(wellId);
		if (pop == null)
			return null;
		
		String fmtCmd = "%0"+etf.eventLength+"d";
		String fmt = String.format(fmtCmd, evtNum);
		
		return etf.prefix +
				"_"+ wellId + "_"+ 
				pop + "_"+
				fmt + etf.suffix +"."+etf.extension;
	}
	
	/**
	 * Checks the local path first, then a download when isBDRCImages is set; the not-found result
	 * differs from the no-file-name result only by its boolean argument.
	 */
	public ImageFileFetchResult getImageFile(int evtNum, Sample sample, BD_CellView_Lens cellViewPlugin) {
		EventToFileMapping etf = cellViewPlugin.eventToFileMapping;
		
		String fileName = getFileNameForEvent(evtNum, cellViewPlugin.eventToFileMapping);
		if (fileName == null) {
			return new ImageFileFetchResult(null, false, etf);
		}
		
		String sub = etf.getSubfolderName(evtNum);
		sub = sub.isEmpty() ? sub : File.separator+sub;
		
		String filePath = etf.getRootImagesFolderPath()+sub+File.separator + fileName;
		File imgFile = new File(filePath);
		if (imgFile.exists()) {
			return new ImageFileFetchResult(imgFile, etf);
		}
		
		if (cellViewPlugin.isBDRCImages) {
			ImageFileFetchResult fetchResult =
					etf.downloadImageFile(evtNum, sample, cellViewPlugin);
			if (fetchResult.fileExists())
				return fetchResult;
		}
		
		return new ImageFileFetchResult(null, true, etf);
	}
	
	/**
	 * Returns the key view of eventsToWellMap, holding the file's event values.
	 */
	public Set<Integer> getEvents() {
		return eventsToWellMap.keySet();
	}
	
	/**
	 * Orders populations by their first well id, using "A" for a population with no wells;
	 * populations with equal keys keep only the last one put.
	 */
	public List<String> getSortedPopulationNames() {
		List<String> result = new ArrayList<String>();
		
		TreeMap<String, String> map = new TreeMap<String, String>();
		
		for (Map.Entry<String, List<String>> entry : populationsToWellMap.entrySet()) {
			if (entry.getValue().isEmpty()) {
				map.put("A", entry.getKey());
			} else {
				map.put(entry.getValue().get(0), entry.getKey());
			}
		}
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
			result.add(entry.getValue());
		}
		
		return result;
	}
	
	/**
	 * Splits at the first digit and steps through rowIds or columnIds, wrapping at the ends: with
	 * rows A, B, C, "up" from "A3" gives "C3". Ids with no digit or absent from the lists come
	 * back unchanged.
	 */
	public String getNextWellID(String wellID, String cmd) {
		int index = -1;
		for (int i=0; i<wellID.length(); i++) {
			if (Character.isDigit(wellID.charAt(i))) {
				index = i;
				break;
			}
		}
		
		if (index < 0) {
			return wellID;
		}
		 
		String row = wellID.substring(0,  index);
		String col = wellID.substring(index);
		
		int r1 = rowIds.indexOf(row);
		int c1 = columnIds.indexOf(col);
		
		if (r1 >= 0 && c1 >= 0) {
			if ("left".equals(cmd)) {
				c1--;
				if (c1 < 0) {
					c1 = columnIds.size()-1;
				}
				col = columnIds.get(c1);
			} else if ("right".equals(cmd)) {
				c1++;
				if (c1 >= columnIds.size()) {
					c1 = 0;
				}
				col = columnIds.get(c1);
			} else if ("up".equals(cmd)) {
				r1--;
				if (r1 < 0) {
					r1 = rowIds.size()-1;
				}
				row = rowIds.get(r1);
			} else if ("down".equals(cmd)) {
				r1++;
				if (r1 >= rowIds.size()) {
					r1 = 0;
				}
				row = rowIds.get(r1);
			}
			
			return row + col;
		}
		return wellID;
	}
}

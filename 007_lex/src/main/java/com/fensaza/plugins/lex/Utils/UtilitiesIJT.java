/*
 * Static helpers for plugin user interfaces, with no shared state. Most methods branch on
 * isSeqGeq: the SeqGeq path builds a ParameterSelectionPanel from the element's parameter set
 * manager, and the other path fills the caller's list model and wraps the caller's JList in a
 * scroll pane. The SeqGeq path empties the caller's name list, so read it before calling.
 * FJParSetter later reads the choice back from that JList. Other methods build HTML label text,
 * clickable link labels, browser launch commands, grid bag constraints, result parameter sets and
 * node removal.
 */
package com.fensaza.plugins.lex.Utils;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSet;
import com.fensaza.lib.parameters.ParameterSetCollection;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class UtilitiesIJT
{
	
	  public static boolean isWindows()
	  {
		if (EngineManager.isWindows()) 
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	  
	  public static boolean isSeqGeq()
	  {
		// Returns false when there is no application instance or no app name, so the lowercase
		// check never runs on null.
		if(FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && (FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")))
		{
			return true;
		}
		else
		{
			return false;
		}
	  }
	  
	  /**
	   * Example: t "Hi", w 200, s 12, a "left", bold true gives <html><p style="width: 200px;"
	   * style="font-size:12px" text-align:"left"><b>Hi</b></p></html>; t is inserted as given.
	   */
	  public static String makeHTMPar(String t, int w, int s, String a, boolean bold)
	  { 
		String ret = "<html><p style=\"width: " + w + "px;\" style=\"font-size:" + s + 
				"px\" text-align:\""+ a + "\">"; 
		if(bold)
		{
			ret += "<b>";
		}
		ret += t;
		                    
		if(bold)
		{
			ret += "</b>";
		}
		ret += "</p></html>";
		return ret;
	  }
	
	  /**
	   * The label shows the address with the https, http and mailto prefixes stripped. Hovering
	   * swaps in anchor markup and leaving restores the short text. A click passes the full
	   * original string to the desktop browser.
	   */
	  public static FJLabel makeCLink(String html, FJLabel wrapper)
	  {
		  final String htmlShort = html.replace("https://", "").replace("http://", "").replace("mailto:", ""); 
		  final FJLabel CLink = new FJLabel(htmlShort);
		  CLink.setForeground(Color.BLUE.darker());
		  CLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		  CLink.addMouseListener(new MouseAdapter(){
		   	 @Override
		   	 public void mouseClicked(MouseEvent e) {
		   		 try {
						// The string must parse as a URI. A malformed one, or a browse failure, is
						// only printed, and the click then does nothing.
						Desktop.getDesktop().browse(new URI(html));
					} catch (IOException | URISyntaxException e1) {
						e1.printStackTrace();
					}  
		     }
			 @Override
		   	 public void mouseEntered(MouseEvent e) {
		   		 CLink.setText("<html><a href='"+html+"'>"+htmlShort+"</a></html>");
		     }
			 @Override
			 public void mouseExited(MouseEvent e) {
			      CLink.setText(htmlShort);
			 }
		     });
		  return CLink;
		  }
	
	/**
	 * On any non-Windows system this runs the open command with a fixed Chrome application path.
	 * On Windows it runs start chrome through cmd. Neither waits for the process, and a launch
	 * failure is only printed.
	 */
	public static void chromeBeeZee(URL yoURL)
	{
		
		if(!UtilitiesIJT.isWindows())
		{
			Runtime rt = Runtime.getRuntime();
			String[] cmd =  new String[] {
			        "/usr/bin/open", "-a", "/Applications/Google Chrome.app", yoURL.toString()
			    };
			try {
				rt.exec(cmd);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				Runtime.getRuntime().exec(new String[]{"cmd","/c","start chrome " + yoURL.toString()});
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}			
	}
	
	/**
	 * currGY becomes the row, horizonal the column and width the column span. align is used as the
	 * fill constant, x and y are the weights, and every other field keeps its default.
	 */
	public static GridBagConstraints addGBC(int currGY, int horizonal, int width, double x, double y, int align)
	{
			final GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = horizonal;
	        gbc.gridy = currGY;
	        gbc.gridwidth = width;
	        gbc.fill = align;
	        gbc.weightx = x;
	        gbc.weighty = y;
			return gbc;
	}

	/**
	 * Returns the last selected item's name with everything from " :: " on removed, for example
	 * "CD4 :: helper" gives "CD4". With no selection, parVar comes back unchanged.
	 */
	public static String FJParSetter(JList parList, String parVar)
	{
		//FJ parameters
		final Object[] list = parList.getSelectedValuesList().toArray();
		for(Object obj : list)
		{
			String parName = "" + obj;
			// Strip off " :: " (start of the description) and all after it.
			int parDescIndex = parName.indexOf(" :: ");
			// The test is greater than zero, so a name that starts with " :: " is kept whole.
			if (parDescIndex > 0) 
			{
				parName = parName.substring(0, parDescIndex);
			}

			parVar = parName;
						    	
		}
		return parVar;
	}
	
	/**
	 * Outside SeqGeq, neither result nor psc is touched. Inside SeqGeq, null sets are skipped, and
	 * result must be a SeqGeqExternalAlgorithmResults or the cast throws.
	 */
	public static ParameterSetCollection addGeneSetsToResult(ExternalAlgorithmResults result, Map<String,ParameterSet> paramS, ParameterSetCollection psc )
	{
		//add the parameter sets to the SeqGeq results
		
		if(UtilitiesIJT.isSeqGeq())
		{
			for (Map.Entry<String, ParameterSet> entry : paramS.entrySet()) 
			{
				final ParameterSet parameterNameList = entry.getValue();
				if (parameterNameList == null)
					continue;
	
				psc.addParameterSet(parameterNameList);	
			}
			((SeqGeqExternalAlgorithmResults) result).addParameterSetCollection(psc);
			return psc;
		}
		else
			return psc;
		
	}
	
	/**
	 * SeqGeq path: a panel offering sets and parameters, sized to width by height. Other path:
	 * model must be a DefaultListModel or the cast throws, and the scroll pane gets a fixed 350 by
	 * 150 size regardless of width and height.
	 */
	public static FJPanel universalStdParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int width,  int height)
	{
		final FJPanel parPane;
			if(UtilitiesIJT.isSeqGeq())
			{
				final ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
				final ParameterSelectionPanel sgParameterNamePanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
				final Dimension dim = new Dimension(width, height);
				sgParameterNamePanel.setMaximumSize(dim);
				sgParameterNamePanel.setMinimumSize(dim);
				sgParameterNamePanel.setPreferredSize(dim);
				//Setting of default parameters must be done BEFORE this is added to a panel.  
				sgParameterNamePanel.setSelectedParameters(parameterNames);
				sgParameterNamePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// From here on the caller's list is empty, so callers must not read the default
				// names from it afterwards.
				parameterNames.clear();				
				parPane = new FJPanel();
				parPane.add(sgParameterNamePanel);
			}
			else
			{
				for(Object param : parameterNames)
				{
					((DefaultListModel<Object>) model).addElement(param);
				}
				FJParNamList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				final JScrollPane FJpane = new JScrollPane(FJParNamList);
				GuiFactory.setSizes(FJpane, new Dimension(350, 150));
				FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
				parPane = new FJPanel();
				parPane.add(FJpane);
			}
			return parPane;
	}
	
	/**
	 * Same flow as universalStdParamSelector, except the panel offers only individual parameters
	 * and its last flag is false.
	 */
	public static FJPanel universalMinParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int width,  int height)
	{
		final FJPanel parPane;
		if(UtilitiesIJT.isSeqGeq())
		{
			final ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
			final ParameterSelectionPanel sgParameterNamePanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.JustParameters, true, false, false, false);
			final Dimension dim = new Dimension(width, height);
			sgParameterNamePanel.setMaximumSize(dim);
			sgParameterNamePanel.setMinimumSize(dim);
			sgParameterNamePanel.setPreferredSize(dim);
			//Setting of default parameters must be done BEFORE this is added to a panel.  
			sgParameterNamePanel.setSelectedParameters(parameterNames);
			sgParameterNamePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			parameterNames.clear();				
			parPane = new FJPanel();
			parPane.add(sgParameterNamePanel);
		}
		else
		{
			for(Object param : parameterNames)
			{
				((DefaultListModel<Object>) model).addElement(param);
			}
			FJParNamList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			final JScrollPane FJpane = new JScrollPane(FJParNamList);
			GuiFactory.setSizes(FJpane, new Dimension(350, 150));
			FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
			parPane = new FJPanel();
			parPane.add(FJpane);
		}
		return parPane;
	}
	
	/**
	 * Height is fixed at 100 on the SeqGeq path and the scroll pane is 300 by 100 on the other.
	 * FJParNamList is set to single selection on both paths.
	 */
	public static JPanel universalSingleParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int Width)
	{
		final JPanel parPane;
			if(UtilitiesIJT.isSeqGeq())
			{
				final ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
				final ParameterSelectionPanel sgParameterNamePanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.JustParameters, false, false, false, false);
				final Dimension dim = new Dimension(Width, 100);
				sgParameterNamePanel.setMaximumSize(dim);
				sgParameterNamePanel.setMinimumSize(dim);
				sgParameterNamePanel.setPreferredSize(dim);
				//Setting of default parameters must be done BEFORE this is added to a panel.  
				sgParameterNamePanel.setSelectedParameters(parameterNames);
				sgParameterNamePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				parameterNames.clear();				
				parPane = new JPanel();
				parPane.add(sgParameterNamePanel);
				FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				sgParameterNamePanel.getParameterSelection();
			}
			else
			{
				for(Object param : parameterNames)
				{
					((DefaultListModel<Object>) model).addElement(param);
				}
				FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				final JScrollPane FJpane = new JScrollPane(FJParNamList);
				GuiFactory.setSizes(FJpane, new Dimension(300, 100));
				FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
				parPane = new JPanel();
				parPane.add(FJpane);
			}
		return parPane;
	}
	
	/**
	 * Always builds the manager-backed panel, whatever the application, and returns the panel
	 * itself so the caller can read its selection.
	 */
	public static ParameterSelectionPanel specialSingleParamSelector(SElement el, JList FJParNamList, List<String> parameterNames, int Width)
	{
				final ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
				final ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.JustParameters, false, false, false, false);
				final Dimension dim = new Dimension(Width, 100);
				pane.setMaximumSize(dim);
				pane.setMinimumSize(dim);
				pane.setPreferredSize(dim);
				//Setting of default parameters must be done BEFORE this is added to a panel.  
				pane.setSelectedParameters(parameterNames);
				pane.setAlignmentX(Component.LEFT_ALIGNMENT);
				parameterNames.clear();				
				FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				pane.getParameterSelection();
		return pane;
	}
	
	/**
	 * Blocks the calling thread for two seconds first; an interrupt is printed and removal still
	 * goes ahead. With no child containing "Explorer", get throws NoSuchElementException. A match
	 * that is not an ExternalPopNode throws ClassCastException.
	 */
	public static void removePInode(PopNode selectedNode)
	{	
		//Removes the first child node whose name contains "Explorer"
		try 
		{
			Thread.sleep(2000);		//Pause before removing the node
		} catch (InterruptedException e) {e.printStackTrace();} 
		final ExternalPopNode pluginNode =(ExternalPopNode ) selectedNode.getChildren().stream().
				filter(appNode -> appNode.getName().contains("Explorer")).findFirst().get();
		selectedNode.removeAnalysisNode(pluginNode);
			
	}
}

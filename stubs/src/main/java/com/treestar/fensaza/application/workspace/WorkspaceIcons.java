package com.treestar.fensaza.application.workspace;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in of the host's icons of the workspace's tree (blank placeholders).
 */
public class WorkspaceIcons {

	/** Icon of a statistic node. */
	public static final Icon statIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
}

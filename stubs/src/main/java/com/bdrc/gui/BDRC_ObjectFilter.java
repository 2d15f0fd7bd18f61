package com.bdrc.gui;

import com.bdrc.model.AbstractBDRC_Object;

/**
 * Stand-in of the cloud client's browser filter: which objects the file browser lists.
 */
public interface BDRC_ObjectFilter {

	boolean accept(AbstractBDRC_Object obj);
}

package com.fensaza.plugins.model.similar;

import com.treestar.fensaza.application.embed.Neighbor;

/**
 * Interface for finding closest neighbors
 */
public interface FindKNN {

	/**
	 * Find the K nearest neighbors
	 * 
	 * @param isp Processor holding the data and parameters to search
	 * @return Set of K nearest neighbors
	 */
	public Neighbor[] findKNN(ImageSetProcessor isp);
}

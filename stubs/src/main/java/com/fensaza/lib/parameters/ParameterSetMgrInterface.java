package com.fensaza.lib.parameters;

import java.util.List;

/**
 * Stand-in of the host's parameter-set manager: the parameter names a selection panel offers.
 */
public interface ParameterSetMgrInterface {

	/**
	 * Returns the names of the parameters to choose from.
	 */
	List<String> getParameterNames();
}

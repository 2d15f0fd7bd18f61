package com.bdrc.model;

/**
 * Stand-in of the cloud client's workflow. The local cloud folder lays out projects only, so no
 * workflow is ever listed; the type is kept for the callers.
 */
public class BDRC_Workflow extends AbstractBDRC_Object {

	public BDRC_Workflow(String id, String name) {
		super(id, name);
	}

	@Override
	public boolean isWorkflow() {
		return true;
	}

	public String getGroupId() {
		return getOrganizationId();
	}
}

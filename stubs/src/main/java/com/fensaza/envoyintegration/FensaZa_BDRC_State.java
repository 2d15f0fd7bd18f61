package com.fensaza.envoyintegration;

import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;

/**
 * Stand-in of the host's cloud browsing state: after fetching the organisations it selects again
 * what was last saved with {@link EnvoyUtil#saveBDRC_StateSelections(BDRC_State)}.
 */
public class FensaZa_BDRC_State extends BDRC_State {

	@Override
	public void fetchUserOrganizations(CloudAuthInfoInterface authInfo) {
		super.fetchUserOrganizations(authInfo);
		EnvoyUtil.restoreSelections(this, authInfo);
	}
}

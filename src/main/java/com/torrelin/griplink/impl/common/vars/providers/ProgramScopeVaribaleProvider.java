package com.torrelin.griplink.impl.common.vars.providers;

import java.util.ArrayList;
import java.util.List;

/**
 * Default candidates of the return-variable pickers. The views ask for them while building the
 * UI, before a contribution and so before any program API is at hand. The program's variables
 * are pushed later by the contribution (loadVariableCandidates), so no name is known here yet.
 */
public class ProgramScopeVaribaleProvider {

	/**
	 * @return a new, modifiable list of variable names; empty until the contribution supplies the
	 *         program's variables
	 */
	public List<String> listVariableNames() {
		return new ArrayList<String>();
	}

}

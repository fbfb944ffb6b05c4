/*
 * Turns an incoming parameter map into a list of actions. A receiverUserName key adds an
 * offline-message removal, and a popupText key adds a toast built by createToastAction. The list
 * can hold either action, both in that order, or none.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoveOfflineTask extends IncomingTask {

	public RemoveOfflineTask(AbstractQeepActivity qeepActivity, Map<String, String> params){
		super(qeepActivity,params);
	}
	
	
	@Override
	public List<IncomingAction> getActions() {
		List<IncomingAction> result = new ArrayList<IncomingAction>();
		if(params.containsKey(ParamKeys.receiverUserName.name())) {
			String receiverUserName = params.get(ParamKeys.receiverUserName.name());
			result.add(new RemoveOfflineAction(this,receiverUserName));
		}
		if(params.containsKey(ParamKeys.popupText.name())) {
			result.add(createToastAction(params,qeepActivity));
		}
		return result;
	}

	

}

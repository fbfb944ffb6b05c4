/*
 * Chooses one of two public keys by package name and rebuilds it from static string fragments.
 * getPublicKey keeps no state and reads only the two arrays.
 */
package com.teltetia.qeep.client.android.billing;

import com.teltetia.qeep.client.android.lib.utils.Logger;

public class BillingKeyProvider {
	private static final Logger logger = new Logger(BillingKeyProvider.class);
	/**
	 * Fragments are not stored in key order, and getPublicKey reads exactly seven entries from
	 * each array.
	 */
	private static final String[] prodKeySplitted = new String[]      { "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQ",
																	   "EAog7WiD8VwnoSvzX4rgngkGe6bD/TfC5q1MwQjp0tN2C+gfn4dokh+StN1hHdDd",
																	   "1mUHauHuWuOGdfL/kSHhfdPGUBQzfOTh51H3RBKkfDSC4lq2bpNIuKrUsXrwyioi",
																	   "nObXb8lzbQ/zwVYozOLCMrvhPon1kE018PTTzlw/6m3FEN/htVpdHO7KhqFtVhvj",
																	   "/bfNfnb1jH/vgvqjWG5/iDHGUYHiLsfpwSZPrD08i5J0esJ3PZ081TDZ7FmBXhRx",
																	   "d5NDgHQrtCIoR2Z5FBPyRUWAWoqurfSrZz9X54uKx/xz1x4WXV+NbUvZrQGQaWS7",
																	   "E2KGFRK7FAEVS2Ba7S/O/kGwIDAQAB" };
	private static final String[] gameKeySplitted = new String[]      { "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgK", 
		                                                                "CAQEAgsaBZrlYtLXkTkeVzRHyHYstNmcUViUPIyIRKDCCo/0Als", 
		                                                                "k86LC+YPSW3Sv8cfrHIWQ6397p7WGKAbttqzIjh0UkD08hojyhNtKCgBWYHT",
		                                                                "Ti9mWXOyTgvIoU4ZsBwwfrSZmVjl1rDxK4VUWcHn22aK/Ka23/1BkT",
		                                                                "O8AoBLtPg4b4sF1J6vFeoXGiIfJm7jue37AtbCE8f6Mh4ukEolAmRz++cZ",
		                                                                "3m3kwX6nFS49gzjdfoUyr1IYAfoXVGmXFBdsj4x9Sf5eVVmcs0H4Ro83yR", 
                                                                        "XqxAprvZVv1Aw0iyS/7HqawJzlR+MLKO0NSj1tDzb28NC0/1L0u1DtL9WGPSUUDb3wIDAQAB"};
	public static String getPublicKey(String packageName) {
		String[] keyToUse = prodKeySplitted;
		// Only an exact match on the game package selects the second key; any other name falls
		// back to the first, and a null name throws.
		if (packageName.equals("com.teltetia.qeep.client.android.gameapp"))
			keyToUse = gameKeySplitted;
		// Joins the pieces in the order 0,1,3,2,5,4,6, so entries 2 and 3 and entries 4 and 5
		// trade places; editing either array without this mapping produces a different key.
		return keyToUse[0]+keyToUse[1]+keyToUse[3]+keyToUse[2]+keyToUse[5]+keyToUse[4]+keyToUse[6];
	}
}

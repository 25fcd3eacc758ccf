// Stand-in for the brinofen platform's argument helper.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	/** The argument's value; HiException when it is missing. */
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null) {
			throw new HiException("215111", name);
		}
		return value;
	}
}

// Stand-in for the brinofen platform's checked exception: a message code and its arguments.
package com.brinofen.exception;

import java.util.Arrays;

public class HiException extends Exception {
	public HiException(String code, String... args) {
		super(code + Arrays.toString(args));
	}
}

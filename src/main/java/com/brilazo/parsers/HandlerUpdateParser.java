package com.brilazo.parsers;

/**
 * Reads the integer in UpdateUserResult, the UpdateUser reply code (1 = OK); -1 when there is none.
 */
public class HandlerUpdateParser extends HandlerValidationUserParser {

	public HandlerUpdateParser() {
		// Parses exactly like ValidaUsuario; only the name of the result element differs.
		super("UpdateUserResult");
	}
}

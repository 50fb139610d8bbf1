package com.brilazo.parsers;

/**
 * Reads the integer in CreateUserResult, the CreateUser reply code (1 = OK); -1 when there is none.
 */
public class HandlerCreateUserParser extends HandlerValidationUserParser {

	public HandlerCreateUserParser() {
		// The reply is read the same way as the validation reply, but from the element
		// CreateUserResult.
		super("CreateUserResult");
	}
}

/*
 * Builds device messages that read or write a variable by numeric id. The KnownVariableId
 * overloads unwrap to the short id and delegate, each message method wraps a payload from a
 * private builder method, and payloads are assembled with UppPayloadBuilder.
 */
package com.valrefen.upp.variable;

import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

public final class VariableRequestHelper {
	/**
	 * Throwing blocks instantiation even through reflection.
	 */
	private VariableRequestHelper() {
		throw new IllegalStateException("Utility class");
	}
	
	public static UppMessage createVariableReadMessage(KnownVariableId id) {
		return createVariableReadMessage(id.getId());
	}
	
	/**
	 * Defaults firstCharacter to true.
	 */
	public static UppMessage createVariableWriteMessage(KnownVariableId id, String name) {
		return createVariableWriteMessage(id.getId(), name, true);
	}
	
	public static UppMessage createVariableWriteMessage(KnownVariableId id, String name, boolean firstCharacter) {
		return createVariableWriteMessage(id.getId(), name, firstCharacter);
	}
	
	public static UppMessage createVariableReadMessage(short variableId) {
		return new UppMessage(UppMessageId.VARIABLE_READ, createVariableReadPayload(variableId));
	}
	
	public static UppMessage createVariableWriteMessage(short variableId, String data, boolean firstCharacter) {
		return new UppMessage(UppMessageId.VARIABLE_WRITE, createVariableWritePayload(variableId, data, firstCharacter));
	}
	
	private static byte[] createVariableReadPayload(short variableId) {
		return new UppPayloadBuilder()
				.add(variableId, 8)
				.build();
	}
	
	/**
	 * Payload is a one-character flag ("1" when firstCharacter is true, "9" otherwise), the id
	 * added with width 7, then the data; the read payload instead holds only the id added with
	 * width 8.
	 */
	private static byte[] createVariableWritePayload(short variableId, String data, boolean firstCharacter) {
		return new UppPayloadBuilder()
				.add(firstCharacter ? "1" : "9")
				.add(variableId, 7)
				.add(data)
				.build();
	}
}

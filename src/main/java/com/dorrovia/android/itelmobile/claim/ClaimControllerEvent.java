/*
 * An immutable event value that pairs one of the integer codes declared below with an optional
 * payload. Instances can be built only inside this package, through the constructors or the with
 * factories.
 */
package com.dorrovia.android.itelmobile.claim;

public class ClaimControllerEvent {
	public static final int EVENT_NONE = 0;
	public static final int EVENT_START_TEST_FOR_CURRENT_CLAIM = 1;
	public static final int EVENT_START_TEST_FOR_NEW_CLAIM = 2;
	public static final int EVENT_SAMPLE_METADATA_CHANGED = 3;
	public static final int EVENT_SET_CURRENT_TEST = 4;
	public static final int EVENT_DELETE_CURRENT_TEST = 5;
	public static final int EVENT_DELETE_CURRENT_CLAIM = 6;
	public static final int EVENT_ARCHIVE_CURRENT_CLAIM = 7;
	
	public final int code;
	/**
	 * Payload whose type depends on the event code. It is null when built with the one-argument
	 * constructor or factory.
	 */
	public final Object data;
	
	ClaimControllerEvent(int code) {
		this(code, null);
	}
	
	ClaimControllerEvent(int code, Object data) {
		super();
		this.code = code;
		this.data = data;
	}
	
	static ClaimControllerEvent with(int code, Object data) {
		return new ClaimControllerEvent(code, data);
	}
	
	static ClaimControllerEvent with(int code) {
		return with(code, null);
	}

	@Override
	public String toString() {
		return "ClaimControllerEvent [code=" + code + ", data=" + data + "]";
	}

}

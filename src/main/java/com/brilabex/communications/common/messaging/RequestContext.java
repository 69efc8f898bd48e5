/*
 * Adds to the shared ids the fields that RequestMessage writes into a request's header: method,
 * entity type, entity name, characteristic, target and application key, plus the parameters that
 * become the body. These are plain holders with no checks; any of them may be null and is then
 * encoded as null.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.collections.ValueCollection;

/**
 * What a request asks for: a method on a characteristic of an entity, such as POST on
 * Things/Motor/Services/Start, with its parameters. An authentication request carries the
 * application key.
 */
public class RequestContext extends MessageContext {

	private Method _method;
	private BrilabexEntityTypes _entityType;
	private String _entityName;
	private Characteristic _characteristic;
	private String _target;
	/**
	 * Null means no body is written; a decoded request gets the first row of the received table.
	 */
	private ValueCollection _parameters;
	private String _appKey;

	public Method getMethod() {
		return _method;
	}

	public void setMethod(Method method) {
		_method = method;
	}

	public BrilabexEntityTypes getEntityType() {
		return _entityType;
	}

	public void setEntityType(BrilabexEntityTypes entityType) {
		_entityType = entityType;
	}

	public String getEntityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		_entityName = entityName;
	}

	public Characteristic getCharacteristic() {
		return _characteristic;
	}

	public void setCharacteristic(Characteristic characteristic) {
		_characteristic = characteristic;
	}

	public String getTarget() {
		return _target;
	}

	public void setTarget(String target) {
		_target = target;
	}

	public ValueCollection getParameters() {
		return _parameters;
	}

	public void setParameters(ValueCollection parameters) {
		_parameters = parameters;
	}

	public String getAppKey() {
		return _appKey;
	}

	/**
	 * Package-private so outside code sets the key through setSecurityClaims, while readHeader
	 * uses this setter directly.
	 */
	void setAppKey(String appKey) {
		_appKey = appKey;
	}

	/**
	 * Takes the application key from the callback.
	 */
	public void setSecurityClaims(IPasswordCallback claims) {
		// A null callback clears any earlier key.
		_appKey = claims == null ? null : claims.getSecret();
	}
}

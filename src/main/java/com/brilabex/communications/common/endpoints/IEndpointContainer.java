package com.brilabex.communications.common.endpoints;

/**
 * Holds endpoints, and drops one when its last connection closes.
 */
public interface IEndpointContainer {
	/**
	 * The id of the endpoint whose last connection closed.
	 */
	void removeEndpoint(Integer id) throws Exception;
}

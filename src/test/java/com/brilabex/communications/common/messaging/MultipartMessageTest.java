/*
 * Checks that an endpoint splits a message into packets only when it is larger than
 * PacketCollection.MAX_PACKET_SIZE, and that the synchronization contexts rebuild a request and a
 * response from parts fed to them in reverse order. send captures what an endpoint writes through
 * a proxy connection. reversedParts decodes each captured packet back into a message and reverses
 * the list. request builds the API request whose single string parameter sets the message size in
 * both tests.
 */
package com.brilabex.communications.common.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.protocol.PacketCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The packets an endpoint sends for a message, and the joining of a multipart message's parts.
 */
public class MultipartMessageTest {

	/** The packets that an endpoint sends for the message, as they went out. */
	private static List<byte[]> send(BrilabexMessage message) throws Exception {
		final List<byte[]> packets = new ArrayList<byte[]>();
		// The proxy records each sendBinaryMessage call. Every other method does nothing: boolean
		// methods answer true and all others return null.
		IConnection sink = (IConnection)Proxy.newProxyInstance(IConnection.class.getClassLoader(), new Class<?>[] { IConnection.class },
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("sendBinaryMessage")) {
						// Both sendBinaryMessage overloads are stored as byte arrays, whether the
						// endpoint passes a FastByteArrayOutputStream or a byte array.
						packets.add(args[0] instanceof byte[] ? (byte[])args[0] : ((FastByteArrayOutputStream)args[0]).toByteArray());
					}
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				}
			});
		// A client endpoint with id 1 that discards anything it receives; only its sending side is
		// used.
		CommunicationEndpoint endpoint = new CommunicationEndpoint(1) {
			@Override
			public boolean isClientEndpoint() {
				return true;
			}

			@Override
			public void messageReceived(BrilabexMessage received) {
			}
		};
		endpoint.registerConnection(sink);
		// The list is returned right after this call, so the test relies on sendMessage writing
		// every packet before it returns.
		endpoint.sendMessage(message);
		return packets;
	}

	/** The message's parts as received, last part first. */
	private static List<BrilabexMessage> reversedParts(BrilabexMessage message) throws Exception {
		List<BrilabexMessage> parts = new ArrayList<BrilabexMessage>();
		for (byte[] packet : send(message)) {
			// Every packet, whether a whole message or one part, must fit within the packet limit.
			assertTrue(packet.length <= PacketCollection.MAX_PACKET_SIZE);
			parts.add(BrilabexMessageFactory.fromBinary(packet));
		}
		// Reversing puts the last part sent first, so the joining code must handle parts that
		// arrive out of order.
		Collections.reverse(parts);
		return parts;
	}

	private static APIRequestMessage request(String value) {
		APIRequestMessage request = new APIRequestMessage();
		// Request id 9 and target "t" are checked again on the joined request, and the response
		// below reuses id 9.
		request.getRequestContext().setRequestId(9);
		request.getRequestContext().setTarget("t");
		ValueCollection parameters = new ValueCollection();
		parameters.put("s", new StringPrimitive(value));
		request.getRequestContext().setParameters(parameters);
		return request;
	}

	@Test
	public void splitsOnlyMessagesOver8192Bytes() throws Exception {
		StringBuilder value = new StringBuilder();
		// The string grows one ASCII character per step until the message reaches the limit; the
		// assertion below checks that it lands exactly on it rather than overshooting.
		while (request(value.toString()).getMessageSize() < PacketCollection.MAX_PACKET_SIZE) {
			value.append('x');
		}
		APIRequestMessage whole = request(value.toString());
		assertEquals(PacketCollection.MAX_PACKET_SIZE, whole.getMessageSize());
		List<byte[]> packets = send(whole);
		// A message exactly at the limit goes out unsplit, as one packet equal to its own content.
		assertEquals(1, packets.size());
		assertArrayEquals(whole.getContent(), packets.get(0));

		// One more character pushes the message past the limit, and it goes out as two parts.
		assertEquals(2, reversedParts(request(value.append('x').toString())).size());
	}

	@Test
	public void joinsPartsArrivingInAnyOrder() throws Exception {
		StringBuilder text = new StringBuilder();
		// The text alternates U+00E4 (two UTF-8 bytes) and U+20AC (three) with decimal counters;
		// the first step gives those two characters followed by "0", at length 3.
		while (text.length() < 12000) {
			// Multi-byte characters, so that part boundaries cut through them.
			text.append("\u00e4\u20ac").append(text.length());
		}
		List<BrilabexMessage> parts = reversedParts(request(text.toString()));
		// More than two parts means at least one part arrives between the first and the last.
		assertTrue(parts.size() > 2);
		// The context is built from the first part to arrive, which the loop then also passes to
		// processRequest like every other part.
		RequestSynchronizationContext requests = new RequestSynchronizationContext((APIRequestMessage)parts.get(0));
		for (BrilabexMessage part : parts) {
			// The request must not count as complete until its last part has been processed.
			assertFalse(requests.isCompleted());
			requests.processRequest((APIRequestMessage)part);
		}
		assertTrue(requests.isCompleted());
		assertEquals("t", requests.getRequest().getRequestContext().getTarget());
		// Equality with the original text shows that characters cut at part boundaries are
		// rejoined intact.
		assertEquals(text.toString(), requests.getRequest().getRequestContext().getParameters().getValue("s"));

		// The request's body is used as the result, so the response is as large as the request and
		// is split as well.
		ResponseMessage response = new ResponseMessage(9, null, 4, StatusCode.STATUS_NOT_FOUND, "why", request(text.toString()).getBody());
		ResponseSynchronizationContext responses = new ResponseSynchronizationContext(request(""));
		for (BrilabexMessage part : reversedParts(response)) {
			// A zero timeout makes await a poll, which must answer false until the last part is
			// in.
			assertFalse(responses.await(0, TimeUnit.MILLISECONDS));
			responses.processResponse((ResponseMessage)part);
		}
		assertTrue(responses.await(0, TimeUnit.MILLISECONDS));
		ResponseMessage joined = responses.getResponse();
		// The joined response is decoded with populateFromMessage before its fields are checked.
		joined.populateFromMessage();
		assertEquals(StatusCode.STATUS_NOT_FOUND, joined.getResponseContext().getResultCode());
		assertEquals("why", joined.getResponseContext().getResultMessage());
		assertEquals(4, joined.getContext().getSessionId());
		// The null endpoint id passed to the constructor is still null after the join.
		assertNull(joined.getContext().getEndpointId());
		assertEquals(text.toString(), joined.getResponseContext().getResult().getFirstRow().getValue("s"));
	}
}

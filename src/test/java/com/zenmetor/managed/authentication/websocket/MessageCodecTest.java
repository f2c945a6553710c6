/*
 * Checks that the websocket message decoder picks the message class from the JSON "type" field. It
 * also checks that the encoder writes that field back, so an encoded message decodes to the same
 * class, and that willDecode rejects unknown types and malformed text.
 */
package com.zenmetor.managed.authentication.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageCodecTest {

    @Test
    void clientMessagesAreReadByTheirTypeAndWrittenBack() throws Exception {
        MessageDecoder decoder = new MessageDecoder();
        // The endpoint config is passed as null, so init must not need one for these codecs.
        decoder.init(null);
        MessageEncoder encoder = new MessageEncoder();
        encoder.init(null);

        AuthenticationMessage approve = decoder.decode("{\"type\":\"APPROVE_AUTHENTICATION\",\"id\":\"req-1\"}");
        assertEquals("req-1", assertInstanceOf(ApproveAuthentication.class, approve).id);
        assertInstanceOf(ConnectMessage.class, decoder.decode(encoder.encode(decoder.decode("{\"type\":\"CONNECT\",\"apiKey\":\"k\"}"))));
        assertTrue(encoder.encode(approve).contains("\"type\":\"APPROVE_AUTHENTICATION\""));
        AuthenticationRequest request = assertInstanceOf(AuthenticationRequest.class,
                decoder.decode("{\"type\":\"AUTHENTICATION_REQUEST\",\"applicationId\":\"app-1\",\"requestToken\":\"t-1\"}"));
        assertEquals("app-1", request.applicationId);
        assertEquals("t-1", request.requestToken);

        assertTrue(decoder.willDecode("{\"type\":\"DENY_AUTHENTICATION\",\"id\":\"x\"}"));
        // willDecode answers false instead of throwing, both for an unknown type and for text that
        // is not JSON.
        assertFalse(decoder.willDecode("{\"type\":\"SOMETHING_ELSE\"}"));
        assertFalse(decoder.willDecode("not json"));
    }
}

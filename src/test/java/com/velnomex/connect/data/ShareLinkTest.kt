/*
 * Pins the URLs ShareLink builds: a relay link with token, pin and relay, and its https mirror
 * with token and pin in the fragment. A cloud link form-encodes its endpoint, turning the space
 * into +, and an in-person grant link has no mirror.
 */
package com.velnomex.connect.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareLinkTest {
    @Test fun canonicalFormFollowsTheShapeOfTheLink() {
        val remote = ShareLink("rid1", "tok", "ab12", "relay.test")
        assertEquals("ohd://share/rid1?token=tok&pin=ab12&relay=relay.test", remote.canonicalUrl())
        assertEquals("https://relay.test/share/rid1#token=tok&pin=ab12", remote.httpsMirrorUrl())

        val cloud = remote.copy(cloudEndpoint = "https://s.test/a b")
        assertEquals("ohd://share/cloud?endpoint=https%3A%2F%2Fs.test%2Fa+b&token=tok", cloud.canonicalUrl())

        val grant = ShareLink.forInPersonGrant("t2")
        assertEquals("ohd://grant/t2", grant.canonicalUrl())
        assertNull(grant.httpsMirrorUrl())
        assertNull(remote.copy(relayHost = null).httpsMirrorUrl())
    }
}

package org.rallavan.ziwsh.intf;

/**
 * What a WebSocketFinder files a connection under beside its token.
 */
public interface EntryId {
}

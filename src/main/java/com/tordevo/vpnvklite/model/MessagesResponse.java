/*
 * Declares no fields or methods, so an instance holds no state.
 */
package com.tordevo.vpnvklite.model;

public class MessagesResponse {
}

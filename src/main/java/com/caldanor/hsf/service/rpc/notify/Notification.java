/*
 * Marker for notification payloads; extending Serializable lets one ride inside a response body.
 */
package com.caldanor.hsf.service.rpc.notify;

import java.io.Serializable;

public interface Notification  extends Serializable{

}

package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The server status, written as a single StatusResult element with a status attribute.
 */
@XStreamAlias("StatusResult")
class StatusResult {
	/**
	 * Written as <StatusResult status="active"/>.
	 */
	@XStreamAsAttribute
	public String status;

	StatusResult(String status) {
		this.status = status;
	}
}

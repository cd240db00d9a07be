/*
 * Holds a ticket check outcome: code is matched by enum constant name and ticketInfo is a nested
 * record mapped recursively by SoapMapper.map.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketCheckResultCode;

public class TicketCheckResult extends SoapMapper {

	public TicketCheckResultCode code;
	public TicketInfo ticketInfo;


	@Override
	public String toString() {
		return "TicketCheckResult{" +
				"code=" + code +
				", ticketInfo=" + ticketInfo +
				'}';
	}
}

/*
 * Holds one passage record filled by SoapMapper.map: an ISO 8601 dateTime, a direction enum
 * matched by constant name, and a nested terminal record mapped recursively.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import java.util.Date;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.PassageDirection;

public class PassageInfo extends SoapMapper {

	public Date dateTime;
	public PassageDirection direction;

	public SKDTerminalInfo skdTerminalInfo;

	@Override
	public String toString() {
		return "PassageInfo{" +
				"dateTime=" + dateTime +
				", direction=" + direction +
				", skdTerminalInfo=" + skdTerminalInfo +
				'}';
	}
}

/*
 * Holds terminal data mapped by SoapMapper.map; number is an Integer, yet empty text still maps to
 * 0, not null.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;

public class SKDTerminalInfo extends SoapMapper {

	public String buildingName;
	public String name;
	public Integer number;

	@Override
	public String toString() {
		return "SKDTerminalInfo{" +
				"buildingName='" + buildingName + '\'' +
				", name='" + name + '\'' +
				", number=" + number +
				'}';
	}
}

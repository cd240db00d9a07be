/*
 * Holds a performance record filled by SoapMapper.map; dateTime is parsed as ISO 8601 and empty id
 * text becomes 0.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import java.util.Date;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;

public class PerformanceInfo extends SoapMapper {

	public Date dateTime;
	public String hallName;
	public long id;
	public String name;

	@Override
	public String toString() {
		return "PerformanceInfo{" +
				"dateTime=" + dateTime +
				", hallName='" + hallName + '\'' +
				", id=" + id +
				", name='" + name + '\'' +
				'}';
	}
}

/*
 * Holds ticket details filled by SoapMapper.map; passageInfo and performanceInfo are mapped
 * recursively, empty id text becomes 0, and specialPayment is true only for 1, on, yes or true,
 * the last three in any case.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;

public class TicketInfo extends SoapMapper {

    public int id;
    public String line;
    public PassageInfo passageInfo;
    public PerformanceInfo performanceInfo;
    public String place;
    public String sectionName;
    public boolean specialPayment;
    public String spectatorName;
    public String spectatorDocumentNumber;

	@Override
	public String toString() {
		return "TicketInfo{" +
				"id=" + id +
				", line='" + line + '\'' +
				", passageInfo=" + passageInfo +
				", performanceInfo=" + performanceInfo +
				", place='" + place + '\'' +
				", sectionName='" + sectionName + '\'' +
				", specialPayment=" + specialPayment +
				", spectatorName=" + spectatorName +
				", spectatorDocumentNumber=" + spectatorDocumentNumber +
				'}';
	}
}

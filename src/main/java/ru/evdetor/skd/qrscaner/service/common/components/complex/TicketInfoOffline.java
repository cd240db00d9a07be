/*
 * Holds ticket data mapped by public field name through SoapMapper.map; state matches an enum
 * constant by exact name and passed follows the boolean text rules.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import ru.evdetor.skd.qrscaner.service.common.SoapMapper;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketState;

public class TicketInfoOffline extends SoapMapper {

    public Integer id;
    public String barcode;
    public long z0_perf_id;
    public TicketState state;
    public String line;
    public boolean passed;
    public String place;
    public String sectionName;

}

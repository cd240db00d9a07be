package ru.evdetor.skd.qrscaner.service;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketCheckResult;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;

/**
 * Operations of the ticket control terminal service. Server-reported faults come as
 * TerminalServiceException. Transport failures come as IOException. Unparseable SOAP responses
 * come as XmlPullParserException. Every call except getSKDTerminalInfo's authorisation is tied to
 * the session the implementation already holds, so callers pass only business data such as the bar
 * code, performance id or ticket id.
 */
public interface ISkdService {
    /**
     * Информация о терминале.
     * @return
     * @throws TerminalServiceException
     */
    SKDTerminalInfo getSKDTerminalInfo() throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Проверить билет.
     * @param barCode
     * @return
     * @throws TerminalServiceException
     */
    TicketCheckResult checkTicket(String barCode) throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Проверить и войти
     * @param barCode
     * @return
     * @throws TerminalServiceException
     */
    TicketCheckResult checkTicketAndRegisterIn(String barCode) throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Проверить и выйти
     * @param barCode
     * @return
     * @throws TerminalServiceException
     */
    TicketCheckResult checkTicketAndRegisterOut(String barCode) throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Получить актуальную информацию о терминале и список сеансов с авторизованными билетами.
     * @return
     * @throws TerminalServiceException
     */
    List<PerformanceInfo> getCheckablePerformancesInfo() throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Получить данные по билетам в рамках конкретного сеанса.
     * @param performanceId
     * @return
     * @throws TerminalServiceException
     */
    List<TicketInfoOffline> getTicketsOnPerformance(long performanceId) throws TerminalServiceException, IOException, XmlPullParserException;

    /**
     * Пожаловаться на билет.
     * @param ticketId
     * @throws TerminalServiceException
     */
    void complaintTicket(int ticketId) throws TerminalServiceException, IOException, XmlPullParserException;
}

package ru.evdetor.skd.qrscaner.service.common.components.emuns;

/**
 * Статус билета
 */
public enum TicketState {

    /**
     * Билет принят
     */
    OK,

    /**
     * Билет не принят
     */
    REJECTED,

    /**
     * Билет возвращён
     */
    RETURNED
}

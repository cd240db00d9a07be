package ru.evdetor.skd.qrscaner.service.common.components.emuns;

public enum TicketCheckResultCode {

    /**
     * Проверка выполнена успешно
     */
    OK,

    /**
     * Билет не активен
     */
    REJECTED,

    /**
     * Билет возвращён
     */
    RETURNED,

    /**
     * Билет не найден
     */
    TICKET_NOT_FOUND,

    /**
     * Сеанс не найден
     */
    PERFORMANCES_NOT_FOUND,

    /**
     * Проход невозможен
     */
    PASSAGE_IMPOSSIBLE,

    /**
     * Сеанс билета не гомогенен с сеансом на границе
     */
    TICKET_PERFORMANCE_MISMATCH
}

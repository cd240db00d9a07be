package ru.evdetor.skd.qrscaner.service.common.components.emuns;

/**
 * Ошибки сервиса терминалов
 */
@SuppressWarnings("unused")
public enum TerminalServiceErrors {

    /**
     * Общая ошибка сервиса
     */
    SERVICE_FAILURE,

    /**
     * Не найдена внешняя сессия
     */
    EXTERNAL_SESSION_NOT_FOUND
}
